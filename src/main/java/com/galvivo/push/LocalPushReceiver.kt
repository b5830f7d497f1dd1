/*
 * Shows a local push when its alarm broadcast arrives, then reports the push to PushImpl.
 * onReceive reads the notice id and the extras from the intent and hands them to notify. notify
 * reads the foreground state, sound and vibration settings at call time. It can also be called
 * directly with any Bundle that uses the KEY_ names.
 */
package com.galvivo.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.galvivo.HiveActivity

/**
 * Shows a local push when its alarm fires and tells the registered push callback.
 */
class LocalPushReceiver : BroadcastReceiver() {
    /**
     * These names are the extras of the alarm intent, and they are copied onto the launch intent
     * too.
     */
    companion object {
        const val KEY_noticeID = "noticeID"
        const val KEY_type = "type"
        const val KEY_title = "title"
        const val KEY_msg = "msg"
        const val KEY_bigmsg = "bigmsg"
        const val KEY_ticker = "ticker"
        const val KEY_icon = "icon"
        /**
         * All local pushes share this one channel.
         */
        private const val CHANNEL_ID = "hive_local_push"

        /**
         * Shows the push that extras describe (the KEY_ strings) as notification noticeID, with the
         * sound and vibration settings; opening it starts the app with extras. While the game's
         * Activity is in front it is shown only when onRunning is 1.
         */
        fun notify(context: Context, noticeID: Int, extras: Bundle, onRunning: Int) {
            // While the game is in front, the push is shown only when onRunning is 1; any other
            // value skips it.
            if (HiveActivity.isResumed && onRunning != 1) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeating this with the same id does not make a second channel.
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT))
            }
            // An empty icon name, or one that names no drawable (getIdentifier returns 0), falls
            // back to the app icon and then to the system info icon.
            val icon = extras.getString(KEY_icon).orEmpty()
                .let { if (it.isEmpty()) 0 else context.resources.getIdentifier(it, "drawable", context.packageName) }
            var defaults = 0
            // Builds the defaults bit mask. With sound and vibration both 1 it is DEFAULT_SOUND or
            // DEFAULT_VIBRATE, which is 1 or 2, giving 3.
            if (PushImpl.getSound() == 1) defaults = defaults or Notification.DEFAULT_SOUND
            if (PushImpl.getVib() == 1) defaults = defaults or Notification.DEFAULT_VIBRATE
            @Suppress("DEPRECATION")
            val builder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context))
                .setSmallIcon(if (icon != 0) icon else context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info)
                .setContentTitle(extras.getString(KEY_title))
                .setContentText(extras.getString(KEY_msg))
                .setTicker(extras.getString(KEY_ticker))
                .setDefaults(defaults)
                .setAutoCancel(true)
            // The expanded text style is used only for a non-empty bigmsg.
            extras.getString(KEY_bigmsg)?.takeIf { it.isNotEmpty() }?.let {
                builder.setStyle(Notification.BigTextStyle().bigText(it))
            }
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                // noticeID is the request code, so each notice keeps its own PendingIntent.
                // FLAG_UPDATE_CURRENT refreshes the extras when an id is reused. A mutability flag
                // is required on newer Android.
                builder.setContentIntent(PendingIntent.getActivity(context, noticeID, it.putExtras(extras),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
            // A new push with the same noticeID replaces the one already shown.
            manager.notify(noticeID, builder.build())
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id becomes 0, so such pushes share one notification slot.
        val noticeID = intent.getIntExtra(KEY_noticeID, 0)
        // Missing extras become an empty Bundle, which shows a notification with null title and
        // text.
        notify(context, noticeID, intent.extras ?: Bundle(), PushImpl.getOperationLocalPushOnRunning())

        // Runs even when notify skipped the push in the foreground. A missing or non-numeric type
        // becomes 0.
        PushImpl.onReceivedPush(true, intent.getStringExtra(KEY_type)?.toIntOrNull() ?: 0, noticeID)
    }
}
