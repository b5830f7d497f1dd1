package com.galvivo

/**
 * AuthV4 types shared by the sign-in providers and the login dialog.
 */
object AuthV4 {
    const val TAG = "HiveAuthV4"

    enum class ProviderType { HIVE, LINE, QQ, WECHAT, SIGNIN_APPLE, TWITTER, WEIBO }

    interface AuthV4DisconnectListener {
        fun onAuthV4Disconnect(result: ResultAPI)
    }
}
