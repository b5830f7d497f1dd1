/*
 * Turns a maintenance-notice response into one action. It first logs the maintenance-popup funnel
 * step. It then separates four cases: a network failure, a server error, a response with no
 * notice, and a notice to present. Each of the first three posts its own runnable to the main
 * thread. A notice is parsed into AuthMaintenanceInfo with its extra buttons. It is then either
 * shown through HiveUiActivity with MaintenanceLifecycle when isShow is set, or posted to the
 * listener through MaintenanceRunnableWithInfo.
 */
package com.galvivo.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Util

class MaintenanceNoticeCallback(
    private val isShow: Boolean,
    private val fApiName: String,
    private val authMaintenanceListener: Auth.AuthMaintenanceListener?
) : (GetNotice) -> kotlin.Unit {
    override fun invoke(callback: GetNotice) {
        // The funnel log is sent before any result check, so failures are logged too.
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelsTrack = AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        if (callback.response.result.isSuccess()) {
            if (callback.response.isSuccess()) {
                // Only notice_show equal to 1 counts as a notice; any other value takes the
                // no-notice path.
                if (callback.response.notice_show == 1) {
                    // Action codes 1, 2 and 3 map to OPEN_URL, EXIT and DONE. Any other value
                    // falls back to EXIT, whereas an unknown button action below falls back to
                    // DONE.
                    val noticeAction = when (callback.response.notice_action) {
                        1 -> Auth.AuthMaintenanceActionType.OPEN_URL
                        2 -> Auth.AuthMaintenanceActionType.EXIT
                        3 -> Auth.AuthMaintenanceActionType.DONE
                        else -> Auth.AuthMaintenanceActionType.EXIT
                    }

                    // Stays empty when button_list is null, so the info always gets a list, never
                    // null.
                    val extraButtonList = ArrayList<Auth.AuthMaintenanceExtraButton>()
                    callback.response.button_list?.let {

                        // Entries that are not JSON objects are skipped, and an exception while
                        // building one button drops only that button. A missing url or label comes
                        // back as optString's default.
                        for (i in 0 until it.length()) {
                            try {
                                val jo = it.optJSONObject(i)
                                jo?.let {
                                    extraButtonList.add(
                                        Auth.AuthMaintenanceExtraButton(
                                            Auth.AuthMaintenanceActionType.findValue(it.optInt("action"))
                                                ?: Auth.AuthMaintenanceActionType.DONE,
                                            it.optString("url"),
                                            it.optString("button")
                                        )
                                    )
                                }
                            } catch (ignore: Exception) {
                            }
                        }
                    }

                    // noticeAction and extraButtonList are the only values derived here; every
                    // other field is copied straight from the response.
                    val authMaintenanceInfo = Auth.AuthMaintenanceInfo(
                        callback.response.notice_title,
                        callback.response.notice_message,
                        callback.response.notice_button,
                        noticeAction,
                        callback.response.notice_url,
                        callback.response.remaining_time,
                        extraButtonList,
                        callback.response.contentString
                    )

                    // The popup path needs HiveActivity.recentActivity to be set, because reading it
                    // throws otherwise. Without isShow, the info goes to the listener on the
                    // main thread and no UI is shown.
                    if (isShow) {
                        HiveUiActivity.launch(
                            HiveActivity.recentActivity, Intent().apply {
                                putExtra(
                                    "hive_ui_activity_orientation",
                                    if (Util.isPortrait(
                                            HiveActivity.recentActivity
                                        )
                                    ) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                )
                            },
                            MaintenanceLifecycle(
                                authMaintenanceInfo,
                                callback,
                                fApiName,
                                authMaintenanceListener
                            )
                        )
                    } else {
                        Handler(Looper.getMainLooper()).post(
                            MaintenanceRunnableWithInfo(
                                callback,
                                fApiName,
                                authMaintenanceListener,
                                authMaintenanceInfo
                            )
                        )
                    }
                } else {
                    // A response without a notice still notifies the listener, via
                    // MaintenanceRunnableNoNotice on the main thread.
                    Handler(Looper.getMainLooper()).post(
                        MaintenanceRunnableNoNotice(
                            callback,
                            fApiName,
                            authMaintenanceListener
                        )
                    )
                }
            } else {
                // The server answered but reported failure.
                Handler(Looper.getMainLooper()).post(
                    MaintenanceRunnableError(
                        callback,
                        fApiName,
                        authMaintenanceListener
                    )
                )
            }
        } else {
            // Transport failure; the response body is not read in this branch.
            Handler(Looper.getMainLooper()).post(
                MaintenanceRunnableNetworkError(
                    callback,
                    fApiName,
                    authMaintenanceListener
                )
            )
        }
    }

}
