/*
 * Builds and sends push-related server requests. These cover looking up sender IDs, registering
 * the device's push token with device, account, consent, app and log details, reporting
 * notification opens, and fetching consent info. Each function creates a typed Protocol and fills
 * its parameters from stored properties, configuration and the current account. It then calls
 * request and passes the typed response to the caller's callback. Failures while building
 * parameters are caught and logged rather than thrown, and tokens is the only function that can
 * decline to send, reporting that through its Boolean result.
 */
package com.galvivo.push

import android.os.Bundle
import android.text.format.DateUtils
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.pushv4.AgreementInfo
import com.prilerex.hiveprotocol.pushv4.Opens
import com.prilerex.hiveprotocol.pushv4.SenderId
import com.prilerex.hiveprotocol.pushv4.Tokens
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray
import org.json.JSONObject

object PushNetwork {
    /**
     * senderId 조회
     *
     * @param callback 조회 결과를 반환한다.
     */
    fun senderId(callback:((SenderId, ArrayList<String>) ->Unit)) {
        val protocol = Protocol<SenderId>()
        try {
            // If setting the app id throws, the exception is only logged and the request below is
            // still sent without it.
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] sender Exception: $e")
        }
        // The callback receives the whole response and also its senderIds list, read from that
        // same response.
        protocol.request { response ->
            callback(response, response.senderIds)
        }
    }

    /**
     * token 등록(Setting)
     *
     * @param accountV4            account 정보가 담긴 객체 (null 이면 현재 계정을 사용한다)
     * @param remotePush           현재 설정된 RemotePush 객체를 넣는다.
     * @param remotePushType       설정된 Push Type
     * @param logMessage           로그에 담을 메시지
     * @param callback             토큰 등록 결과를 반환한다.
     * @return                     토큰 등록 요청 성공 여부
     */
    fun tokens(accountV4: AuthV4Impl.AccountV4?, remotePush: Push.RemotePush?, remotePushType: PushImpl.RemotePushType, logMessage: String, callback:((Tokens) ->Unit)): Boolean {
        // Returns false without sending only when the token or every account identifier is
        // missing. Any other exception inside the try block is logged, and the request is still
        // sent and true returned; if the exception came before the setParam calls at the end, the
        // request carries none of these parameters.
        val protocol = Protocol<Tokens>()
        try {
            val context = Configuration.context
            // A null argument falls back to the current account, and this local shadows the
            // parameter for the rest of the block.
            val accountV4: AuthV4Impl.AccountV4 = accountV4 ?: AuthV4Impl.accountV4

            // Without an explicit RemotePush, consent flags come from stored properties that
            // default to "false". toBoolean turns only "true" (any case) into true, so a missing
            // or odd value means no consent.
            val rp: Push.RemotePush = remotePush ?: Push.RemotePush(
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean(),
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
            )

            val market: String?
            var regId : String? = null
            var senderIds : JSONArray? = null
            // The push type picks the market label and which stored token is sent. Any type other
            // than FCM or ADM leaves regId null, so the blank check below returns false.
            when (remotePushType) {
                PushImpl.RemotePushType.FCM -> {
                    market = "google"
                    regId = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                    // Sender IDs are only gathered for FCM. If loadSenderIDs returns null the
                    // value stays null, and for ADM it is never set.
                    senderIds = PushConfig.loadSenderIDs(context)?.let { list ->
                        JSONArray().apply {
                            list.forEach { senderId ->
                                put(senderId)
                            }
                        }
                    }
                }
                PushImpl.RemotePushType.ADM -> {
                    market = "amazon"
                    regId = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON)
                }
                else -> {
                    // 지정하지 않은 경우
                    market = null
                }
            }

            // Blank counts as missing here, so an empty stored token also stops the request.
            if (regId.isNullOrBlank()) {
                LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) regId is empty.")
                return false
            }

            val device = JSONObject()
            try {
                device.put(HiveKeys.KEY_country, Android.country)
                device.put(HiveKeys.KEY_language, Android.language)
                device.put(HiveKeys.KEY_model, Android.deviceModel)
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (device) Exception: $e")
            }

            val identifier = JSONObject()
            try {
                // The account's vid goes under a key chosen by its type: "v1" uses KEY_vid, "v4"
                // uses KEY_playerId, and any other type adds no vid entry.
                when (accountV4.getVidType()) {
                    "v1" -> identifier.put(HiveKeys.KEY_vid, accountV4.getVid())
                    "v4" -> identifier.put(HiveKeys.KEY_playerId, accountV4.getVid())
                }

                if (!accountV4.getUid().isNullOrBlank()) {
                    identifier.put(HiveKeys.KEY_uid, accountV4.getUid())
                }
                if (!accountV4.getDid().isNullOrBlank()) {
                    identifier.put(HiveKeys.KEY_did, accountV4.getDid())
                } else {
                    // When the account has no did, the stored DID property is used instead. It is
                    // also written back into the account with setDid, so the check below and later
                    // callers see it.
                    Property.INSTANCE.getValue(AuthKeys.DID)?.let { did ->
                        if (!did.isBlank()) {
                            identifier.put(HiveKeys.KEY_did, did)
                            accountV4.setDid(did)
                        }
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
            }

            // This tests the account fields for null, not the identifier object, and runs after
            // the did fallback. For example, an account with null vid and uid but a stored DID "x"
            // passes, because setDid has filled in its did.
            if (accountV4.getVid() == null && accountV4.getUid() == null && accountV4.getDid() == null) {
                LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) identifier is empty.")
                return false
            }

            val agreement = JSONObject().apply {
                try {
                    // Consent flags are sent as integers: agreeing to notices but not to night
                    // pushes gives notice 1 and night 0.
                    put(HiveKeys.KEY_notice, if (rp.isAgreeNotice) 1 else 0)
                    put(HiveKeys.KEY_night, if (rp.isAgreeNight) 1 else 0)
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (agreement) Exception: $e")
                }
            }
            val app = JSONObject().apply {
                try {
                    put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    put(HiveKeys.KEY_version, Android.appVersion)
                    put(HiveKeys.KEY_sdk_version, Configuration.hiveSDKVersion)
                    put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    put(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
                }
            }

            // May be null, and it is passed to setParam as is.
            val timezone: JSONObject? = ConfigurationImpl.getHiveTimeZone()

            val log = JSONObject()
            try {
                // Whole seconds since the epoch, truncated by integer division: 12_345_678 ms
                // becomes 12_345.
                val timestamp: Long = System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS
                log.put(HiveKeys.KEY_msg, logMessage)
                log.put(HiveKeys.KEY_timestamp, timestamp)
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (log) Exception: $e")
            }

            protocol.setParam(HiveKeys.KEY_os, "android")
            protocol.setParam(HiveKeys.KEY_market, market)
            protocol.setParam(HiveKeys.KEY_token, regId)
            protocol.setParam(HiveKeys.KEY_senderIds, senderIds)
            protocol.setParam(HiveKeys.KEY_device, device)
            protocol.setParam(HiveKeys.KEY_identifier, identifier)
            protocol.setParam(HiveKeys.KEY_agreement, agreement)
            protocol.setParam(HiveKeys.KEY_app, app)
            protocol.setParam(HiveKeys.KEY_timezone, timezone)
            protocol.setParam(HiveKeys.KEY_log, log)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens Exception: $e")
        }
        // Reached both on success and after a caught exception; only the two early returns above
        // skip the request.
        protocol.request { callback(it) }
        return true
    }

    /**
     * opens 로그 수집
     *
     * @param data        "open" 항목에 JSON 문자열로 담긴 파라미터들
     * @param callback    요청 결과를 반환한다.
     */
    fun opens(data: Bundle, callback:((Opens) ->Unit)) {
        val protocol = Protocol<Opens>()
        try {
            // The "open" extra holds a JSON object string. When it is absent, the request is sent
            // with no parameters.
            val opens: String? = data.getString("open")
            opens?.let {
                val openObj = JSONObject(it)
                val iterator = openObj.keys()
                while (iterator.hasNext()) {
                    val key: String = iterator.next()
                    // Each top-level key becomes its own request parameter, with the value as
                    // JSONObject returns it, so nested objects and arrays are passed without
                    // flattening. Malformed JSON throws while parsing, before any key is copied.
                    protocol.setParam(key, openObj[key])
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] opens Exception: $e")
        }
        protocol.request { callback(it) }
    }

    /**
     * 푸시 동의정보 조회
     *
     * @param accountV4                 account 정보가 담긴 객체
     * @param callback                  푸시동의 정보가 반환된다.
     */
    @Deprecated("4.14.0")
    fun agreementInfo(accountV4: AuthV4Impl.AccountV4?, callback:((AgreementInfo) ->Unit)) {
        // Builds the same identifier and app objects as tokens, but has no token or
        // empty-identifier check, so it always sends a request.
        val protocol = Protocol<AgreementInfo>()
        val identifier = JSONObject()
        try {
            val accountV4 = accountV4 ?: AuthV4Impl.accountV4
            // Uses the same vid keying as tokens: "v1" goes to KEY_vid, "v4" goes to KEY_playerId,
            // and any other type gets no vid entry.
            when (accountV4.getVidType()) {
                "v1" -> identifier.put(HiveKeys.KEY_vid, accountV4.getVid())
                "v4" -> identifier.put(HiveKeys.KEY_playerId, accountV4.getVid())
            }
            if (!accountV4.getUid().isNullOrBlank()) {
                identifier.put(HiveKeys.KEY_uid, accountV4.getUid())
            }
            if (!accountV4.getDid().isNullOrBlank()) {
                identifier.put(HiveKeys.KEY_did, accountV4.getDid())
            } else {
                Property.INSTANCE.getValue(AuthKeys.DID)?.let { did ->
                    if (!did.isBlank()) {
                        identifier.put(HiveKeys.KEY_did, did)
                        accountV4.setDid(did)
                    }
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
        }
        val app = JSONObject().apply {
            try {
                put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                put(HiveKeys.KEY_version, Android.appVersion)
                put(HiveKeys.KEY_sdk_version, Configuration.hiveSDKVersion)
                put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                put(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
            }
        }
        try {
            protocol.setParam(HiveKeys.KEY_identifier, identifier)
            protocol.setParam(HiveKeys.KEY_app, app)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] agreementInfo Exception: $e")
        }
        protocol.request { callback(it) }
    }
}
