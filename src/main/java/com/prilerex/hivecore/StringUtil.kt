package com.prilerex.hivecore

object StringUtil {
    /** Lower-case hex of bytes, two digits each. */
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
