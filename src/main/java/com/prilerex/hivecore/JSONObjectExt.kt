package com.prilerex.hivecore

import android.os.Build
import org.json.JSONObject

/** Puts every entry of values; a null value removes its key, as JSONObject.put does. */
fun JSONObject.put(values: Map<String, Any?>): JSONObject {
    values.forEach { (key, value) -> put(key, value) }
    return this
}

/** Puts the common information (app, server, language, platform, SDK version) that web requests carry. */
fun putCI(json: JSONObject): JSONObject = json.put(
    mapOf(
        HiveKeys.KEY_appid to Configuration.appId,
        HiveKeys.KEY_server_id to Configuration.getServerId(),
        HiveKeys.KEY_game_language to Configuration.getGameLanguage(),
        HiveKeys.KEY_country to Configuration.getHiveCountry(),
        HiveKeys.KEY_os to Platform.platform,
        HiveKeys.KEY_os_version to Build.VERSION.RELEASE,
        HiveKeys.KEY_sdk_version to Configuration.sdkVersion
    )
)
