package com.galvivo

/**
 * Push types and listeners shared by the push modules.
 */
object Push {
    const val TAG = "HivePush"

    /**
     * A notification shown on the device `after` seconds from its registration.
     */
    class LocalPush {
        var noticeID: Int = 0
        var title: String? = ""
        var msg: String? = ""
        var bigmsg: String? = ""
        var ticker: String? = ""
        var type: String? = ""
        var icon: String? = ""
        var sound: String? = ""
        var active: String? = ""
        var after: Long = 0L
        var broadcastAction: String? = ""
        var buckettype: Int = 0
        var bucketsize: Int = 0
        var bigpicture: String? = ""
        var icon_color: String? = ""
    }

    /**
     * Agreement to notice and night remote pushes.
     */
    class RemotePush(var isAgreeNotice: Boolean, var isAgreeNight: Boolean) {
        constructor() : this(false, false)
    }

    interface LocalPushListener {
        fun onRegisterLocalPush(resultAPI: ResultAPI, push: LocalPush?)
    }

    interface RemotePushListener {
        fun onPushToken(resultAPI: ResultAPI, push: RemotePush?)
    }
}
