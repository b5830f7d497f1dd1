// Stand-in for the LINE SDK's API client (com.linecorp.linesdk.api): tokens verify only within a login session of its channel.
package com.linecorp.linesdk.api

import android.content.Context
import com.linecorp.linesdk.LineApiResponse
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.auth.LineLoginApi

class LineApiClient(private val channelId: String) {
    private fun current() = LineLoginApi.session?.takeIf { it.channelId == channelId }

    private fun <R> answer(data: R?) =
        LineApiResponse(if (data != null) LineApiResponseCode.SUCCESS else LineApiResponseCode.INTERNAL_ERROR, data)

    /**
     * Checks only the in-process session here; the SDK sends the token to the LINE server.
     */
    fun verifyToken(): LineApiResponse<LineCredential> = answer(current()?.credential)

    val profile: LineApiResponse<LineProfile>
        get() = answer(current()?.profile)

    fun logout(): LineApiResponse<*> {
        val signedIn = current() != null
        if (signedIn) LineLoginApi.session = null
        return answer(if (signedIn) Unit else null)
    }
}

class LineApiClientBuilder(context: Context, private val channelId: String) {
    fun build() = LineApiClient(channelId)
}
