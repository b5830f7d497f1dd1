package com.galvivo.ui.effect

import android.view.View

/**
 * Fades the view's alpha to toAlpha (visible) or back to fromAlpha (invisible) over delayMillis.
 * The view rests at fromAlpha.
 */
internal class VisibleAnimation(
    private val view: View,
    private val fromAlpha: Float,
    private val toAlpha: Float,
    private val delayMillis: Long
) {
    init {
        view.alpha = fromAlpha
    }

    fun startVisibleAnimation() = animateTo(toAlpha)

    fun startInvisibleAnimation() = animateTo(fromAlpha)

    // A new alpha animation replaces the running one and starts from the current alpha.
    private fun animateTo(alpha: Float) {
        view.animate().alpha(alpha).setDuration(delayMillis).start()
    }
}
