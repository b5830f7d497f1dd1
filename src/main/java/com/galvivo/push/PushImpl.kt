/*
 * Stores push settings and the scheduled local push IDs in Property as strings, registers the
 * user's agreement with the push server, and schedules and cancels local pushes through
 * AlarmManager. Remote and local pushes both end in onReceivedPush. It hands each push to the
 * registered PushCallback, or queues it in pendingPushes until sendPushCallback is called; those
 * two methods share the queue and the callback under the object's lock. A local push ID is added
 * on registerLocalPush and removed when the push fires or is unregistered, so
 * unregisterAllLocalPush only cancels alarms that are still recorded.
 */
package com.galvivo.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

object PushImpl {

    interface PushCallback {
        fun onReceivedGCMPush(pushType: Int, pushId: Int)
        fun onReceivedLocalPush(pushType: Int, pushId: Int)
    }

    enum class RemotePushType { FCM, ADM }

    /** Amazon devices receive remote pushes through ADM, every other device through FCM. */
    val remotePushType: RemotePushType
        get() = if (Build.MANUFACTURER.equals("Amazon", true)) RemotePushType.ADM else RemotePushType.FCM

    /**
     * Set by sendPushCallback and read by onReceivedPush; both touch it only inside
     * synchronized(this).
     */
    private var pushCallback: PushCallback? = null

    /** Pushes received while no callback is registered: (isLocal, type, id). */
    private val pendingPushes = ArrayList<Triple<Boolean, Int, Int>>()

    /**
     * A missing or non-numeric stored value gives the default, so push, sound and vibration count
     * as on (1) until they are set.
     */
    private fun getInt(key: String, default: Int): Int = Property.INSTANCE.getValue(key)?.toIntOrNull() ?: default

    fun setPush(push: Int) = Property.INSTANCE.setValue(PushKeys.USE_PUSH, push.toString())
    fun getPush(): Int = getInt(PushKeys.USE_PUSH, 1)
    fun setSound(sound: Int) = Property.INSTANCE.setValue(PushKeys.USE_SOUND, sound.toString())
    fun getSound(): Int = getInt(PushKeys.USE_SOUND, 1)
    fun setVib(vib: Int) = Property.INSTANCE.setValue(PushKeys.USE_VIB, vib.toString())
    fun getVib(): Int = getInt(PushKeys.USE_VIB, 1)

    /**
     * Writes both running-state switches to the same value.
     */
    fun setOperationOnRunning(operation: Boolean) {
        setOperationLocalPushOnRunning(operation)
        setOperationRemotePushOnRunning(operation)
    }

    fun setOperationLocalPushOnRunning(operation: Boolean) =
        Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, if (operation) "1" else "0")

    fun getOperationLocalPushOnRunning(): Int = getInt(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, 1)

    fun setOperationRemotePushOnRunning(operation: Boolean) =
        Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, if (operation) "1" else "0")

    fun getOperationRemotePushOnRunning(): Int = getInt(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, 1)

    /**
     * The key is picked by remotePushType, so an Amazon device reads only the ADM token and every
     * other device only the FCM token.
     */
    fun getRegistrationId(): String? = Property.INSTANCE.getValue(
        if (remotePushType == RemotePushType.ADM) PushKeys.REGID_AMAZON else PushKeys.REGID_FCM)

    /**
     * Stores the agreement and registers it with the push server; the listener is called once the
     * server answered (RESPONSE_FAIL when it refused, NETWORK when no answer came), or at once with
     * INVALID_PARAM when no request could be sent (no regId or no identifier).
     */
    fun setRemotePush(remotePush: Push.RemotePush, listener: Push.RemotePushListener?) {
        // The agreements are stored before the request, so getRemotePush returns them even when
        // the request is not sent or fails.
        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, remotePush.isAgreeNotice.toString())
        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, remotePush.isAgreeNight.toString())

        // tokens returns false when it sent nothing, and the line below then answers the listener
        // itself.
        val sent = PushNetwork.tokens(null, remotePush, remotePushType, "setRemotePush") { tokens ->
            LoggerImpl.i(Push.TAG, "[PushImpl] setRemotePush tokens: ${tokens.response}")
            val response = tokens.response
            listener?.onPushToken(when {
                response.isSuccess -> ResultAPI()
                // A result code of -1 is treated as no answer and reported as NETWORK; any other
                // failure carries the server's reply text.
                response.result.code == -1 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthServerResponseNotSuccessful, "[setRemotePush] ${response.result}")
                else -> ResultAPI(ResultAPI.Code.AuthServerResponseNotSuccessful, "[setRemotePush] ${response.contentString}")
            }, remotePush)
        }
        if (!sent) listener?.onPushToken(ResultAPI(ResultAPI.Code.AuthV4ProviderMissingKey, "[setRemotePush] no regId or identifier"), remotePush)
    }

    fun getRemotePush(listener: Push.RemotePushListener?) {
        // Agreements that were never stored read as false; the listener always gets a success
        // result and no server call is made.
        val push = Push.RemotePush(
            Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean(),
            Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean())
        listener?.onPushToken(ResultAPI(), push)
    }

    /**
     * Stored as a comma-joined list, e.g. "3,7". A missing or empty value splits to [""], which
     * mapNotNull drops, giving an empty list. The setter drops duplicates, so registering ID 7
     * twice keeps one entry.
     */
    private var localPushIds: List<Int>
        get() = Property.INSTANCE.getValue(PushKeys.LOCAL_PUSH_IDS).orEmpty().split(",").mapNotNull { it.toIntOrNull() }
        set(value) = Property.INSTANCE.setValue(PushKeys.LOCAL_PUSH_IDS, value.distinct().joinToString(","))

    /**
     * The notice ID is the request code, so each ID has its own PendingIntent; FLAG_IMMUTABLE is
     * added to every flag given.
     */
    private fun alarmIntent(context: Context, noticeID: Int, intent: Intent, flag: Int): PendingIntent? =
        PendingIntent.getBroadcast(context, noticeID, intent, flag or PendingIntent.FLAG_IMMUTABLE)

    /** Schedules the local push to be shown `after` seconds from now. */
    fun registerLocalPush(localPush: Push.LocalPush, listener: Push.LocalPushListener?) {
        val context = Configuration.context
        val intent = Intent(context, LocalPushReceiver::class.java)
            .putExtra(LocalPushReceiver.KEY_noticeID, localPush.noticeID)
            .putExtra(LocalPushReceiver.KEY_type, localPush.type)
            .putExtra(LocalPushReceiver.KEY_title, localPush.title)
            .putExtra(LocalPushReceiver.KEY_msg, localPush.msg)
            .putExtra(LocalPushReceiver.KEY_bigmsg, localPush.bigmsg)
            .putExtra(LocalPushReceiver.KEY_ticker, localPush.ticker)
            .putExtra(LocalPushReceiver.KEY_icon, localPush.icon)
        // FLAG_UPDATE_CURRENT reuses the PendingIntent of an ID that is already scheduled and
        // swaps in the new extras, so registering an ID again replaces its earlier push.
        val operation = alarmIntent(context, localPush.noticeID, intent, PendingIntent.FLAG_UPDATE_CURRENT)!!
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // after is in seconds: after = 60 fires 60000 ms from now, waking the device if needed.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + localPush.after * 1000L, operation)
        localPushIds = localPushIds + localPush.noticeID
        LoggerImpl.i(Push.TAG, "[PushImpl] registerLocalPush ${localPush.noticeID} after ${localPush.after}s")
        listener?.onRegisterLocalPush(ResultAPI(), localPush)
    }

    fun unregisterLocalPush(noticeID: Int) {
        val context = Configuration.context
        // PendingIntent matching ignores extras, so a bare intent finds the scheduled one.
        // FLAG_NO_CREATE gives null when none exists, and then only the ID is dropped.
        alarmIntent(context, noticeID, Intent(context, LocalPushReceiver::class.java), PendingIntent.FLAG_NO_CREATE)?.let {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it)
            // Cancelling the PendingIntent itself makes a later FLAG_NO_CREATE lookup for this ID
            // give null.
            it.cancel()
        }
        localPushIds = localPushIds - noticeID
    }

    /**
     * Works on the list read at the start; each unregisterLocalPush call rewrites the stored list.
     */
    fun unregisterAllLocalPush() = localPushIds.forEach { unregisterLocalPush(it) }

    /** Sets the callback and hands it the pushes received while none was set. */
    fun sendPushCallback(callback: PushCallback) {
        // Setting the callback and draining the queue happen in one locked step, so a push that
        // arrives meanwhile is either queued and drained here or delivered directly. Delivery
        // itself runs outside the lock.
        val pending = synchronized(this) {
            pushCallback = callback
            ArrayList(pendingPushes).also { pendingPushes.clear() }
        }
        pending.forEach { deliver(callback, it) }
    }

    /** Reports to the push server that the game was opened from a remote push's notification, once per intent. */
    internal fun reportOpen(intent: Intent?) {
        // Returns when there is no intent or its extras lack KEY_open.
        val data = intent?.extras?.takeIf { it.containsKey(PushMessagingService.KEY_open) } ?: return
        // Removing the key makes a second call with the same intent return early.
        intent.removeExtra(PushMessagingService.KEY_open)
        PushNetwork.opens(data) { LoggerImpl.i(Push.TAG, "[PushImpl] opens: ${it.response}") }
    }

    internal fun onReceivedPush(isLocal: Boolean, pushType: Int, pushId: Int) {
        // A local push that has fired is no longer scheduled, so its ID leaves the stored list.
        if (isLocal) localPushIds = localPushIds - pushId
        val push = Triple(isLocal, pushType, pushId)
        // Under the lock, an existing callback is taken; without one, the push is queued and the
        // method returns.
        val callback = synchronized(this) { pushCallback ?: null.also { pendingPushes.add(push) } } ?: return
        deliver(callback, push)
    }

    private fun deliver(callback: PushCallback, push: Triple<Boolean, Int, Int>) {
        // An exception from the game's callback is only logged, so it neither reaches the code
        // that delivered the push nor stops the draining loop in sendPushCallback.
        try {
            if (push.first) callback.onReceivedLocalPush(push.second, push.third)
            else callback.onReceivedGCMPush(push.second, push.third)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushImpl] push callback Exception: $e")
        }
    }
}
