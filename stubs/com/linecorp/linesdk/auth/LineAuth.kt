// Stand-in for the LINE SDK's login API (com.linecorp.linesdk.auth): the login screen is an intent the LINE app answers.
package com.linecorp.linesdk.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.linecorp.linesdk.LineAccessToken
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.Scope
import java.util.UUID

class LineAuthenticationParams private constructor(val scopes: List<Scope>, val botPrompt: BotPrompt?) {
    enum class BotPrompt { normal, aggressive }

    class Builder {
        private var scopes: List<Scope> = emptyList()
        private var botPrompt: BotPrompt? = null
        fun scopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun botPrompt(botPrompt: BotPrompt) = apply { this.botPrompt = botPrompt }
        fun build() = LineAuthenticationParams(scopes, botPrompt)
    }
}

class LineLoginResult(val responseCode: LineApiResponseCode, val lineProfile: LineProfile?, val lineCredential: LineCredential?)

/**
 * The LINE app answers the login intent with EXTRA_STATUS (a LineApiResponseCode name) and, on
 * success, EXTRA_USER_ID and EXTRA_DISPLAY_NAME. A successful login starts the session that
 * LineApiClient verifies.
 */
object LineLoginApi {
    const val ACTION_LOGIN = "com.linecorp.linesdk.LOGIN"
    const val EXTRA_CHANNEL_ID = "channel_id"
    const val EXTRA_STATUS = "status"
    const val EXTRA_USER_ID = "user_id"
    const val EXTRA_DISPLAY_NAME = "display_name"

    class Session(val channelId: String, val credential: LineCredential, val profile: LineProfile)

    @Volatile
    var session: Session? = null
    private var pendingChannelId = ""

    @JvmStatic
    fun getLoginIntent(context: Context, channelId: String, params: LineAuthenticationParams): Intent {
        pendingChannelId = channelId
        return Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, channelId)
            .putExtra("scopes", params.scopes.joinToString(" ") { it.name.lowercase() })
    }

    @JvmStatic
    fun getLoginResultFromIntent(intent: Intent?): LineLoginResult {
        val code = intent?.getStringExtra(EXTRA_STATUS)?.let { status ->
            LineApiResponseCode.values().firstOrNull { it.name == status }
        } ?: LineApiResponseCode.INTERNAL_ERROR
        val userId = intent?.getStringExtra(EXTRA_USER_ID)
        if (code != LineApiResponseCode.SUCCESS || userId.isNullOrEmpty()) {
            return LineLoginResult(if (code == LineApiResponseCode.SUCCESS) LineApiResponseCode.INTERNAL_ERROR else code, null, null)
        }
        // Here the picture url and the fallback display name are built from the user id; the SDK
        // gets the profile from the LINE server.
        val profile = LineProfile(userId, intent.getStringExtra(EXTRA_DISPLAY_NAME) ?: userId,
            Uri.parse("https://profile.line-scdn.net/$userId"))
        // The token here is a random UUID made on the device; the SDK returns the token that the
        // LINE server issued.
        val credential = LineCredential(LineAccessToken(UUID.randomUUID().toString()))
        session = Session(pendingChannelId, credential, profile)
        return LineLoginResult(code, profile, credential)
    }
}
