/*
 * Reads the app's install referrer from the Google Play Install Referrer service and reports it to
 * the server once. send works in a coroutine on Dispatchers.Default and stops at once when the
 * stored flag auth.is_sent_referrer is "true". Otherwise it queries the referrer, stores any
 * non-null value under auth.referrer, and then sends a request built from that stored value. The
 * flag is set only after a successful response, so a failed report is tried again on the next call
 * to send. Property.INSTANCE carries the state between these steps.
 */
package com.galvivo.analytics

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.Referrer
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AnalyticsReferrerSender {

    fun getReferrer(): String? {
        // Returns the stored value, which can come from an earlier run when the current query gave
        // no referrer.
        return Property.INSTANCE.getValue("auth.referrer")
    }

    internal fun send(context: Context) {
        LoggerImpl.i("[AnalyticsReferrerSender] send")

        // Runs off the caller's thread in a new scope on Dispatchers.Default.
        CoroutineScope(Dispatchers.Default).launch {
            if (isSentReferrer()) return@launch

            // The callback gets null on any failure, and the request is still sent with whatever
            // referrer is already stored.
            playServiceReferrerStart(context) { referrer ->
                if (referrer != null) {
                    Property.INSTANCE.setValue("auth.referrer", referrer)
                }
                sendToReferrer()
            }
        }
    }

    private fun isSentReferrer(): Boolean {
        // A missing value counts as not sent.
        val isSent = Property.INSTANCE.getValue("auth.is_sent_referrer") ?: "false"

        return isSent == "true"
    }

    private fun playServiceReferrerStart(context: Context, listener: (String?) -> Unit) {
        var isExistInstallReferrerClient: Boolean = true
        try {
            // Checks at runtime that the Install Referrer library is present; Class.forName throws
            // ClassNotFoundException when it is not.
            Class.forName("com.android.installreferrer.api.InstallReferrerClient")
            isExistInstallReferrerClient = true
        } catch (e: Exception) {
            LoggerImpl.w("playServiceReferrerStart Exception: ${e}")
            isExistInstallReferrerClient = false
        }

        LoggerImpl.d("[AnalyticsReferrerSender] isExistInstallReferrerClient($isExistInstallReferrerClient)")
        val isGooglePlayServiceAvailable = Android.isGooglePlayServicesAvailable(context)
        LoggerImpl.d("[AnalyticsReferrerSender] isGooglePlayServicesAvailable($isGooglePlayServiceAvailable)")

        // If either check fails, null is reported right away and no connection is attempted.
        if (!isExistInstallReferrerClient || !isGooglePlayServiceAvailable) {
            LoggerImpl.w("[AnalyticsReferrerSender] google service not available")
            listener(null)
            return
        }

        try {
            val client: InstallReferrerClient = InstallReferrerClient.newBuilder(context).build()
            // startConnection is asynchronous; the result arrives in
            // onInstallReferrerSetupFinished.
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // The service can still fail on the read; that counts as no referrer.
                            val referrer = try {
                                client.installReferrer.installReferrer
                            } catch (e: Exception) {
                                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient read Exception: ${e}")
                                null
                            }
                            LoggerImpl.d("[AnalyticsReferrerSender] InstallReferrerClient response OK \n  $referrer")
                            listener(referrer)
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                        InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR,
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                            LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response FAILED ($responseCode)")
                            listener(null)
                        }
                        else -> {
                            LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response FAILED else ($responseCode)")
                            listener(null)
                        }
                    }

                    // The connection is closed after the single read, whatever the response code
                    // was.
                    if (client.isReady) {
                        client.endConnection()
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrer Service Disconnected")
                    // A dropped service connection is also reported as no referrer.
                    listener(null)
                }
            })
        } catch (e: Exception) {
            LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient Exception: ${e}")
            listener(null)
        }
    }


    private fun sendToReferrer() {
        LoggerImpl.i("[AnalyticsReferrerSender] request Send Referrer")

        val protocol = referrer()
        // Only a successful response sets the sent flag; failures leave it unset and are not
        // logged here.
        protocol.request { result ->
            if (result.response?.isSuccess == true) {
                Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
            }
        }
    }

    private fun referrer(): Protocol<Referrer> {
        val protocol = Protocol<Referrer>()

        val referrerValue = getReferrer()
        try {
            protocol.setParam(HiveKeys.KEY_api, "referrer")
            // A null package name is sent as an empty string.
            protocol.setParam(HiveKeys.KEY_appid, Android.packageName ?: "")
            protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
            protocol.setParam(HiveKeys.KEY_referrer, referrerValue)
        } catch (e: Exception) {
            // The protocol is still returned, holding the params set before the failing call.
            LoggerImpl.w("[AnalyticsReferrerSender] referrer Exception: ${e}")
        }

        return protocol
    }
}
