package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Activity callbacks passed on by HiveActivity (the game's Activity) and HiveUiActivity (the
 * SDK's own screen). A listener overrides the callbacks it needs.
 */
interface OnActivityLifecycle {
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    fun onStart(activity: Activity) {}
    fun onResume(activity: Activity) {}
    fun onPause(activity: Activity) {}
    fun onStop(activity: Activity) {}
    fun onDestroy(activity: Activity) {}
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    /** Returns true when the back press was handled. */
    fun onBackPressed(activity: Activity): Boolean = false
}
