/*
 * Fixed platform name that putCI sends under the os key.
 */
package com.prilerex.hivecore

object Platform {
    const val platform = "android"
}
