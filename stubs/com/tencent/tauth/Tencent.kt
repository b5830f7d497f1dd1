// Stand-in for the QQ SDK's entry points (com.tencent.tauth): login is an intent the QQ app answers.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.connect.auth.QQToken
import org.json.JSONObject

interface IUiListener {
    fun onComplete(response: Any)
    fun onError(uiError: UiError)
    fun onCancel()
}

class UiError(@JvmField val errorCode: Int, @JvmField val errorMessage: String?, @JvmField val errorDetail: String?)

/**
 * The QQ app answers the login intent (REQUEST_LOGIN) with its JSON reply in EXTRA_RESPONSE
 * ({"ret":0,"openid":...,"access_token":...}) or with EXTRA_ERROR_CODE and EXTRA_ERROR_MSG; a
 * canceled result without either is a cancel. A reply with ret 0 signs the user in.
 */
class Tencent private constructor(val appId: String) {
    val qqToken = QQToken(appId)

    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        current = this
        // Only an intent for the QQ app goes out, and 0 comes back every time. With no activity
        // for the action, startActivityForResult throws ActivityNotFoundException, whereas the QQ
        // SDK falls back to a web login when the QQ app is missing.
        activity.startActivityForResult(Intent(ACTION_LOGIN).putExtra("appid", appId).putExtra("scope", scope), REQUEST_LOGIN)
        return 0
    }

    fun logout(context: Context) {
        qqToken.openId = null
        qqToken.accessToken = null
    }

    companion object {
        const val ACTION_LOGIN = "com.tencent.open.LOGIN"
        const val REQUEST_LOGIN = 11101
        const val EXTRA_RESPONSE = "key_response"
        const val EXTRA_ERROR_CODE = "key_error_code"
        const val EXTRA_ERROR_MSG = "key_error_msg"

        private val instances = HashMap<String, Tencent>()
        @Volatile
        private var current: Tencent? = null

        @JvmStatic
        @Synchronized
        fun createInstance(appId: String, context: Context): Tencent? = instances.getOrPut(appId) { Tencent(appId) }

        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
            if (listener == null) return false
            val errorCode = data?.getIntExtra(EXTRA_ERROR_CODE, 0) ?: 0
            val reply = data?.getStringExtra(EXTRA_RESPONSE)
            when {
                errorCode != 0 -> listener.onError(UiError(errorCode, data?.getStringExtra(EXTRA_ERROR_MSG), null))
                reply == null -> listener.onCancel()
                else -> {
                    val json = runCatching { JSONObject(reply) }.getOrElse {
                        listener.onError(UiError(-4, "invalid response", reply))
                        return true
                    }
                    if (json.optInt("ret", -1) == 0) current?.qqToken?.apply {
                        openId = json.optString("openid").ifEmpty { null }
                        accessToken = json.optString("access_token").ifEmpty { null }
                    }
                    listener.onComplete(json)
                }
            }
            return true
        }
    }
}
