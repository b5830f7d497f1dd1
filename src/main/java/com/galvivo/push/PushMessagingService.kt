package com.galvivo.push

import android.os.Bundle
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the push token and the remote pushes from Firebase Cloud Messaging. A new token is
 * stored and registered with the push server; a push is shown as a local push is and handed to
 * the push callback. A push's data has the local push's keys (LocalPushReceiver.KEY_) as strings,
 * and "open": the parameters (JSON) the push server gets when its notification is opened.
 */
class PushMessagingService : FirebaseMessagingService() {
    companion object {
        const val KEY_open = "open"
        /** A push of this type is shown only with the notice agreement. */
        const val TYPE_NOTICE = 1
        /** A push of this type is shown only with the night agreement. */
        const val TYPE_NIGHT = 2
    }

    override fun onNewToken(token: String) {
        Property.INSTANCE.setValue(PushKeys.REGID_FCM, token)
        // Without sender IDs of its own the app registers the ones the push server hands out.
        if (PushConfig.loadSenderIDs(this) != null) registerToken()
        else PushNetwork.senderId { response, senderIds ->
            if (response.response.isSuccess) Property.INSTANCE.setValue(PushKeys.SENDER_IDS, senderIds.joinToString(","))
            registerToken()
        }
    }

    /** Registers the stored token with the stored agreement. */
    private fun registerToken() {
        PushNetwork.tokens(null, null, PushImpl.RemotePushType.FCM, "onNewToken") {
            LoggerImpl.i(Push.TAG, "[PushMessagingService] onNewToken tokens: ${it.response}")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = Bundle().apply { message.data.forEach { (key, value) -> putString(key, value) } }
        val type = data.getString(LocalPushReceiver.KEY_type)?.toIntOrNull() ?: 0
        val noticeID = data.getString(LocalPushReceiver.KEY_noticeID)?.toIntOrNull() ?: 0
        val agreed = when (type) {
            TYPE_NOTICE -> Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
            TYPE_NIGHT -> Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
            else -> true
        }
        if (agreed) LocalPushReceiver.notify(this, noticeID, data, PushImpl.getOperationRemotePushOnRunning())
        PushImpl.onReceivedPush(false, type, noticeID)
    }
}
