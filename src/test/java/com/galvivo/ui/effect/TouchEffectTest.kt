/*
 * Robolectric tests of the View extensions setTouchEffect and setVisibleEffect. Each runs a 100 by
 * 100 view through the same touch script in check and reads its background colour or alpha after
 * every event. JUnit makes a new instance for each test, so clicks starts at zero in each.
 */
package com.galvivo.ui.effect

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TouchEffectTest {
    private var clicks = 0

    /**
     * Sends one event at (x, 10), then advances the main looper 400 ms so that posted work runs
     * before state() is read.
     */
    private fun View.touch(action: Int, x: Float, state: () -> Any): Any {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return state()
    }

    // Press inside, move out, release outside (no click), press and cancel (no click), then press and
    // release inside (one click).
    private fun check(view: View, pressed: Any, released: Any, state: () -> Any) {
        view.layout(0, 0, 100, 100)
        assertEquals(pressed, view.touch(MotionEvent.ACTION_DOWN, 10f, state))
        // x 150 lies past the right edge set by layout, so this move and the release after it land
        // outside the view.
        assertEquals(released, view.touch(MotionEvent.ACTION_MOVE, 150f, state))
        assertEquals(released, view.touch(MotionEvent.ACTION_UP, 150f, state))
        view.touch(MotionEvent.ACTION_DOWN, 10f, state)
        assertEquals(released, view.touch(MotionEvent.ACTION_CANCEL, 10f, state))
        assertEquals(0, clicks)
        view.touch(MotionEvent.ACTION_DOWN, 10f, state)
        assertEquals(released, view.touch(MotionEvent.ACTION_UP, 10f, state))
        assertEquals(1, clicks)
    }

    @Test
    fun touchEffectTintsAndClicksOnlyInside() {
        val view = View(Robolectric.buildActivity(Activity::class.java).setup().get())
        view.setTouchEffect(Color.RED, Color.BLUE) { clicks++ }
        check(view, Color.argb(255, 127, 0, 127), Color.BLUE) { (view.background as ColorDrawable).color }
    }

    @Test
    fun visibleEffectFadesAndClicksOnlyInside() {
        val view = View(Robolectric.buildActivity(Activity::class.java).setup().get())
        view.setVisibleEffect(0.2f, 0.9f) { clicks++ }
        // Alpha is scaled by 100 and rounded so it compares as a whole number: pressed expects the
        // second argument, 90, and released the first, 20.
        check(view, 90, 20) { Math.round(view.alpha * 100) }
    }
}
