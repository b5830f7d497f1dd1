// Stand-in for the LINE SDK's result and profile types (com.linecorp.linesdk), which no registry here serves.
package com.linecorp.linesdk

import android.net.Uri

enum class LineApiResponseCode { SUCCESS, CANCEL, NETWORK_ERROR, INTERNAL_ERROR }

enum class Scope { PROFILE }

class LineAccessToken(val tokenString: String)

class LineCredential(val accessToken: LineAccessToken)

class LineProfile(val userId: String, val displayName: String, val pictureUrl: Uri?) {
    override fun toString() = "LineProfile(userId=$userId, displayName=$displayName, pictureUrl=$pictureUrl)"
}

/** A call's outcome; like the SDK, reading the data of a failed call throws. */
class LineApiResponse<R>(val responseCode: LineApiResponseCode, private val data: R?) {
    val responseData: R
        get() = data ?: throw NoSuchElementException("No response data: $responseCode")
}
