/*
 * Declares the Auth listener interfaces and the value classes they deliver. Maintenance action
 * numbers 1 to 3 map to AuthMaintenanceActionType, and AuthMaintenanceInfo turns itself back into
 * JSON, writing the action as its number.
 */
package com.galvivo

import org.json.JSONArray
import org.json.JSONObject

object Auth {
    const val TAG = "Auth"

    interface AuthInitializeListener {
        fun onAuthInitialize(resultAPI: ResultAPI, authInitResult: AuthInitResult?)
    }

    interface AuthMaintenanceListener {
        fun onAuthMaintenance(resultAPI: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?)
    }

    interface AuthLoginListener {
        fun onAuthLogin(resultAPI: ResultAPI, loginType: LoginType, currentAccount: Account?, usedAccount: Account?)
    }

    interface AuthShowTermsListener {
        fun onAuthShowTerms(resultAPI: ResultAPI)
    }

    class AuthInitResult(val did: String?)

    enum class LoginType { SELECT, AUTO, ACCOUNT }

    data class Account(val vid: String?, val uid: String?, val did: String?, val sessionKey: String?)

    enum class AuthMaintenanceActionType(val value: Int) {
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        /**
         * Gives the number as text, e.g. "3" for DONE.
         */
        val stringValue: String get() = value.toString()

        companion object {
            // Returns null for any number other than 1, 2 or 3, e.g. findValue(4).
            fun findValue(value: Int): AuthMaintenanceActionType? = values().firstOrNull { it.value == value }
        }
    }

    class AuthMaintenanceExtraButton(val action: AuthMaintenanceActionType, val url: String, val button: String)

    class AuthMaintenanceInfo(
        val title: String?,
        val message: String?,
        val button: String?,
        val action: AuthMaintenanceActionType,
        val url: String?,
        val remainingTime: Int,
        val extraButtons: ArrayList<AuthMaintenanceExtraButton>,
        val originResponse: String?
    ) {
        /** originResponse is left out when there is none. */
        fun toJSON(): JSONObject = JSONObject().apply {
            // JSONObject.put with a null value removes the key, so a null title, message, button
            // or url is left out of the JSON.
            put("title", title)
            put("message", message)
            put("button", button)
            put("action", action.value)
            put("url", url)
            put("remainingTime", remainingTime)
            put("extraButtons", JSONArray().apply {
                extraButtons.forEach {
                    // Each extra button becomes its own object holding the action number, url and
                    // button text, in list order.
                    put(JSONObject().put("action", it.action.value).put("url", it.url).put("button", it.button))
                }
            })
            originResponse?.let { put("originResponse", it) }
        }
    }
}
