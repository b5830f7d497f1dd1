// Stand-in for the QQ SDK's token holder (com.tencent.connect.auth.QQToken).
package com.tencent.connect.auth

class QQToken(val appId: String) {
    @Volatile var openId: String? = null
    @Volatile var accessToken: String? = null
}
