/*
 * Runs an SDK screen whose behaviour lives in a caller-supplied OnActivityLifecycle. launch stores
 * the lifecycle in a static map under a fresh integer id and puts that id in the intent. onCreate
 * looks the id up, applies the orientation and background extras, and then each callback is
 * forwarded to the lifecycle. The entry is dropped only when the activity is destroyed while
 * finishing, so an instance recreated after rotation finds the same lifecycle.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's own screen. launch starts it and hands every Activity callback to the given
 * lifecycle object, which draws the content.
 * Extras: "hive_ui_activity_orientation" (requested orientation), "hive_ui_clear_background"
 * (no dimmed background).
 */
class HiveUiActivity : Activity() {
    private var lifecycle: OnActivityLifecycle? = null
    private var lifecycleId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // launch never issues 0, since ids start at 1, so a missing extra finds no entry.
        lifecycleId = intent.getIntExtra(EXTRA_LIFECYCLE_ID, 0)
        val lifecycle = lifecycles[lifecycleId]
        // With no entry, as after the process restarts with an empty static map, the screen
        // finishes at once without calling any lifecycle.
        if (lifecycle == null) {
            finish()
            return
        }
        this.lifecycle = lifecycle
        requestedOrientation = intent.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        val clear = intent.getBooleanExtra(EXTRA_CLEAR_BACKGROUND, false)
        window.setBackgroundDrawable(ColorDrawable(if (clear) Color.TRANSPARENT else DIM_COLOR))
        lifecycle.onCreate(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        lifecycle?.onStart(this)
    }

    override fun onResume() {
        super.onResume()
        lifecycle?.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        lifecycle?.onPause(this)
    }

    override fun onStop() {
        super.onStop()
        lifecycle?.onStop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle?.onDestroy(this)
        // A destroy for rotation keeps the entry so the next instance can reuse it; only a
        // finishing destroy removes it.
        if (isFinishing) lifecycles.remove(lifecycleId)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        lifecycle?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The system's back handling runs unless the lifecycle returns true, and also when no
        // lifecycle was found.
        if (lifecycle?.onBackPressed(this) != true) super.onBackPressed()
    }

    companion object {
        private const val EXTRA_LIFECYCLE_ID = "hive_ui_lifecycle_id"
        private const val EXTRA_ORIENTATION = "hive_ui_activity_orientation"
        private const val EXTRA_CLEAR_BACKGROUND = "hive_ui_clear_background"
        private const val DIM_COLOR = 0x99000000.toInt()

        private val nextId = AtomicInteger(1)
        private val lifecycles = ConcurrentHashMap<Int, OnActivityLifecycle>()

        @JvmStatic
        fun launch(context: Context, lifecycle: OnActivityLifecycle) = launch(context, Intent(), lifecycle)

        @JvmStatic
        fun launch(context: Context, intent: Intent, lifecycle: OnActivityLifecycle) {
            // getAndIncrement gives each launch its own id, even from different threads; the first
            // two launches get 1 and 2.
            val id = nextId.getAndIncrement()
            lifecycles[id] = lifecycle
            intent.setClass(context, HiveUiActivity::class.java).putExtra(EXTRA_LIFECYCLE_ID, id)
            // Starting an activity from a context that is not an Activity needs the new-task flag.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
