package com.galvivo.ui.effect

import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.annotation.ColorInt

/**
 * Animates the view's background colour toward targetColor (start) or back to originalColor
 * (reverse) over delayMillis, from whatever colour it shows at that moment.
 */
internal class ColorAnimation(
    private val view: View,
    @ColorInt private val originalColor: Int,
    @ColorInt private val targetColor: Int,
    private val delayMillis: Long
) {
    private var animator: ValueAnimator? = null
    private var endColor = originalColor

    fun startChangeAnimation() = animateTo(targetColor)

    fun startReverseAnimation() = animateTo(originalColor)

    private fun animateTo(@ColorInt color: Int) {
        // A move event repeats the same request; only a change of direction restarts it.
        if (endColor == color) return
        endColor = color
        animator?.cancel()
        val from = (view.background as? ColorDrawable)?.color ?: originalColor
        animator = ValueAnimator.ofArgb(from, color).apply {
            duration = delayMillis
            addUpdateListener { view.setBackgroundColor(it.animatedValue as Int) }
            start()
        }
    }
}
