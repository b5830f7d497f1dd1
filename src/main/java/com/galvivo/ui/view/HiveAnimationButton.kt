/*
 * Swaps in an animation drawable for each touch phase: a press plays the off resource, and a
 * release or cancel plays the on resource. Only a release within the view's bounds calls the
 * listener from setOnClickedListener.
 */
package com.galvivo.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton

/**
 * An image button that plays its "off" animation while pressed and its "on" animation when
 * released; a release inside the button is a click.
 */
class HiveAnimationButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ImageButton(context, attrs, defStyleAttr) {
    private var onAnimationResId = 0
    private var offAnimationResId = 0
    private var clickedListener: ((View) -> Unit)? = null

    fun setOnAnimationResourcesId(resId: Int) {
        onAnimationResId = resId
    }

    fun setOffAnimationResourcesId(resId: Int) {
        offAnimationResId = resId
    }

    fun setOnClickedListener(listener: (View) -> Unit) {
        clickedListener = listener
    }

    private fun play(resId: Int) {
        // An unset resource id of 0 leaves the current image; a drawable that is not Animatable is
        // shown without being started.
        if (resId == 0) return
        setImageResource(resId)
        (drawable as? Animatable)?.start()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> play(offAnimationResId)
            MotionEvent.ACTION_UP -> {
                play(onAnimationResId)
                // Bounds are local coordinates: on a 200-pixel-wide button, a release at x 250
                // plays the animation but makes no click.
                if (event.x in 0f..width.toFloat() && event.y in 0f..height.toFloat()) clickedListener?.invoke(this)
            }
            MotionEvent.ACTION_CANCEL -> play(onAnimationResId)
        }
        // The base handling still runs, so the usual pressed state and click listeners also work.
        return super.onTouchEvent(event)
    }
}
