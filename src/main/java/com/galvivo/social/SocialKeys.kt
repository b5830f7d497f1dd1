package com.galvivo.social

/**
 * Property keys of the social (Peppermint) module.
 */
object SocialKeys {
    const val UID = "social.uid"
    const val SESSION_KEY = "social.sessionkey"
    const val PEPPERMINT = "social.peppermint"
    const val APP_ID = "social.appid"
    const val GAME_INDEX = "social.gameindex"
}
