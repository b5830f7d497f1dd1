package com.galvivo

import android.app.Activity
import android.content.Intent
import com.galvivo.push.PushImpl
import com.galvivo.ui.OnActivityLifecycle

/**
 * The game's current Activity and its lifecycle. The game forwards its Activity callbacks here;
 * each call records the Activity and passes it on to every registered listener.
 */
object HiveActivity {
    @get:JvmName("recentActivityOrThrow")
    lateinit var recentActivity: Activity

    /** True from the game's onResume to its onPause: the game is in front. */
    @Volatile
    var isResumed = false
        private set

    private val listeners = ArrayList<OnActivityLifecycle>()

    fun getRecentActivity(): Activity = recentActivity

    @Synchronized
    fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @Synchronized
    private fun snapshot(activity: Activity): List<OnActivityLifecycle> {
        recentActivity = activity
        return ArrayList(listeners)
    }

    fun onCreate(activity: Activity) = snapshot(activity).forEach { it.onCreate(activity, null) }
    fun onStart(activity: Activity) = snapshot(activity).forEach { it.onStart(activity) }
    fun onResume(activity: Activity) {
        isResumed = true
        PushImpl.reportOpen(activity.intent)
        snapshot(activity).forEach { it.onResume(activity) }
    }

    fun onPause(activity: Activity) {
        isResumed = false
        snapshot(activity).forEach { it.onPause(activity) }
    }

    fun onStop(activity: Activity) = snapshot(activity).forEach { it.onStop(activity) }
    fun onDestroy(activity: Activity) = snapshot(activity).forEach { it.onDestroy(activity) }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        snapshot(activity).forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}
