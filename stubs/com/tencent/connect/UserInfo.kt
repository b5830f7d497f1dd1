// Stand-in for the QQ SDK's user-info call (com.tencent.connect.UserInfo): the reply is computed from the signed-in user.
package com.tencent.connect

import android.content.Context
import com.tencent.connect.auth.QQToken
import com.tencent.tauth.IUiListener
import org.json.JSONObject

class UserInfo(context: Context, private val token: QQToken) {
    /**
     * Answers at once on the caller's thread; the SDK answers after a network request.
     */
    fun getUserInfo(listener: IUiListener) {
        val openId = token.openId
        val reply = if (openId == null || token.accessToken == null) {
            JSONObject().put("ret", 1002).put("msg", "Please log in first.")
        } else {
            JSONObject().put("ret", 0).put("msg", "").put("nickname", "QQ-" + openId.takeLast(6))
                .put("figureurl", "https://qzapp.qlogo.cn/qzapp/${token.appId}/$openId/30")
                .put("figureurl_qq_2", "https://q.qlogo.cn/qqapp/${token.appId}/$openId/100")
        }
        listener.onComplete(reply)
    }
}
