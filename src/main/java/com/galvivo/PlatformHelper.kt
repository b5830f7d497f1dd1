/*
 * Requests Android runtime permissions and reports, for each requested permission, whether it is
 * granted or denied. Below Android 6.0 it reports PlatformHelperOSVersionNotSupported. When every
 * permission is already held, it reports at once. Otherwise it launches HiveUiActivity, asks in
 * that Activity's onStart, and on the answer finishes the Activity and checks each permission
 * again. The first two cases post the report to the main looper, so the listener never runs inside
 * the call itself.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

object PlatformHelper {
    private const val TAG = "PlatformHelper"
    /**
     * Ties the system's answer to this request; results with any other request code are ignored.
     */
    private const val REQUEST_PERMISSIONS = 7401

    interface RequestUserPermissionsListener {
        fun onRequestUserPermissions(resultAPI: ResultAPI, grantedList: List<String>?, deniedList: List<String>?)
    }

    /**
     * Asks Android for the permissions not yet granted (in HiveUiActivity) and reports every
     * requested permission as granted or denied once the user has answered.
     */
    fun requestUserPermissions(permissions: List<String>, listener: RequestUserPermissionsListener) {
        LoggerImpl.apiCalledLog(TAG, "requestUserPermissions $permissions")
        val handler = Handler(Looper.getMainLooper())
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handler.post {
                listener.onRequestUserPermissions(
                    ResultAPI(ResultAPI.Code.PlatformHelperOSVersionNotSupported, "runtime permissions need Android 6.0"), null, null)
            }
            return
        }
        val context = Configuration.context
        // Checks every requested permission, not only the ones asked for. For example, with CAMERA
        // already held and RECORD_AUDIO denied by the user, granted is [CAMERA] and denied is
        // [RECORD_AUDIO].
        fun report() {
            val (granted, denied) = permissions.partition { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            LoggerImpl.apiReturnLog(TAG, "requestUserPermissions granted: $granted, denied: $denied")
            listener.onRequestUserPermissions(ResultAPI(), granted, denied)
        }
        val asking = permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (asking.isEmpty()) {
            handler.post { report() }
            return
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), object : OnActivityLifecycle {
            private var isAsked = false

            override fun onStart(activity: Activity) {
                // onStart can run more than once in an Activity's life; this flag sends the
                // request only the first time.
                if (isAsked) return
                isAsked = true
                activity.requestPermissions(asking.toTypedArray(), REQUEST_PERMISSIONS)
            }

            override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                if (requestCode != REQUEST_PERMISSIONS) return
                // The helper Activity is closed before the listener hears the result.
                activity.finish()
                report()
            }
        })
    }
}
