package com.galvivo.authv4

/**
 * Property keys of the HIVE membership session that the login dialog stores.
 */
object AuthV4Keys {
    const val HIVE_UID = "authv4.hive_uid"
    const val HIVE_SESSION = "authv4.hive_session"
    const val HIVE_MEMBER_SESSION = "authv4.hive_member_session"
    const val HIVE_PROFILE_NAME = "authv4.hive_profile_name"
    const val HIVE_PROFILE_IMG = "authv4.hive_profile_img"
}
