/*
 * Gives any View press feedback through its own touch listener: a color change with setTouchEffect
 * or an alpha change with setVisibleEffect. Both follow the same path. A down starts the forward
 * animation, a move inside the hit rectangle restarts it and a move outside reverses it, and an up
 * or cancel reverses it. On an up inside the rectangle, the optional click callback runs on the
 * main thread delayMillis later. Each call replaces any touch listener the view already had.
 */
package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import androidx.core.graphics.ColorUtils

fun View.setTouchEffect(
    @ColorInt changeColor: Int = Color.argb(117,0,0,0),
    @ColorInt originalColor: Int = Color.TRANSPARENT,
    delayMillis: Long = 150,
    customRect: Rect? = null,
    onClickListener: ((View) -> Unit)? = null
) {
    // With a non-transparent base, the pressed color is an even mix of the two colors. For
    // example, the default argb(117,0,0,0) over opaque white gives argb(186,127,127,127); with a
    // transparent base, changeColor is used as is.
    val targetColor: Int = if (originalColor != Color.TRANSPARENT) {
        ColorUtils.blendARGB(changeColor, originalColor, 0.5f)
    } else {
        changeColor
    }

    // Built once per call and shared by every gesture on this view.
    val colorAnimation = ColorAnimation(this, originalColor, targetColor, delayMillis)
    this.setOnTouchListener(object : View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
            // Without customRect, this is the view's bounds in its parent's coordinates. That is
            // why the event's view-local x and y are shifted by left and top before each contains
            // check, and a customRect has to use those parent coordinates too.
            val touchRect = customRect ?: Rect(v.left, v.top, v.right, v.bottom)

            when(motionEvent.action){
                MotionEvent.ACTION_DOWN -> {
                    colorAnimation.startChangeAnimation()
                }

                MotionEvent.ACTION_MOVE -> {
                    if(touchRect.contains(v.left + motionEvent.x.toInt(), v.top + motionEvent.y.toInt())){
                        colorAnimation.startChangeAnimation()
                    } else {
                        colorAnimation.startReverseAnimation()
                    }
                }

                MotionEvent.ACTION_UP -> {
                    colorAnimation.startReverseAnimation()
                    // The reverse animation has already started; the click is posted only for a
                    // release inside the rectangle, and a null onClickListener posts nothing.
                    if(touchRect.contains(v.left + motionEvent.x.toInt(), v.top + motionEvent.y.toInt())){
                        onClickListener?.let { listener ->
                            Handler(Looper.getMainLooper()).postDelayed({
                                listener.invoke(this@setTouchEffect)
                            }, delayMillis)
                        }
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    colorAnimation.startReverseAnimation()
                }

                else -> { return false }
            }

            // Returning true consumes down, move, up and cancel, so the view's own onTouchEvent
            // and click handling never see them. Any other action returns false.
            return true
        }
    })
}

/**
 * Same gesture handling as setTouchEffect, but the feedback moves the alpha between fromAlpha and
 * toAlpha, each in 0 to 1.
 */
fun View.setVisibleEffect(
    @FloatRange(0.0, 1.0) fromAlpha: Float = 0f,
    @FloatRange(0.0, 1.0) toAlpha: Float = 1f,
    delayMillis: Long = 150,
    customRect: Rect? = null,
    onClickListener: ((View) -> Unit)? = null
) {
    val visibleAnimation = VisibleAnimation(this, fromAlpha, toAlpha, delayMillis)
    this.setOnTouchListener(object : View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
            // Same hit rectangle rule as in setTouchEffect: parent coordinates, with the view's
            // bounds unless customRect is given.
            val touchRect = customRect ?: Rect(v.left, v.top, v.right, v.bottom)

            when(motionEvent.action){
                MotionEvent.ACTION_DOWN -> {
                    visibleAnimation.startVisibleAnimation()
                }

                MotionEvent.ACTION_MOVE -> {
                    if(touchRect.contains(v.left + motionEvent.x.toInt(), v.top + motionEvent.y.toInt())){
                        visibleAnimation.startVisibleAnimation()
                    } else {
                        visibleAnimation.startInvisibleAnimation()
                    }
                }

                MotionEvent.ACTION_UP -> {
                    visibleAnimation.startInvisibleAnimation()
                    // The click, if any, follows delayMillis after the invisible animation starts,
                    // and only when the finger lifts inside the rectangle.
                    if(touchRect.contains(v.left + motionEvent.x.toInt(), v.top + motionEvent.y.toInt())){
                        onClickListener?.let { listener ->
                            Handler(Looper.getMainLooper()).postDelayed({
                                listener.invoke(this@setVisibleEffect)
                            }, delayMillis) }
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    visibleAnimation.startInvisibleAnimation()
                }

                else -> {
                    return false
                }
            }

            // Consumes the handled actions, as in setTouchEffect.
            return true
        }
    })
}
