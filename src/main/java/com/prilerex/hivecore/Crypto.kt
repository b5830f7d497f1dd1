package com.prilerex.hivecore

import java.security.MessageDigest

object Crypto {
    /** SHA-256 digest of data, or null when the platform has no SHA-256. */
    fun sha256(data: ByteArray): ByteArray? = try {
        MessageDigest.getInstance("SHA-256").digest(data)
    } catch (e: Exception) {
        null
    }
}
