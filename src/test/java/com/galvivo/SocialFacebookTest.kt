/*
 * Checks SocialFacebook's profile and friends calls against SocialRoutes under Robolectric,
 * switching the current AccessToken between none, a registered token and an unregistered one. Each
 * answer is appended to profiles, and waitFor polls by count.
 */
package com.galvivo

import org.robolectric.RuntimeEnvironment
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend
import stubs.backend.SocialRoutes

@RunWith(RobolectricTestRunner::class)
class SocialFacebookTest {
    private val profiles = ArrayList<Pair<ResultAPI, List<SocialFacebook.ProfileFacebook>?>>()

    /**
     * Polls up to 500 rounds until profiles has count entries.
     */
    private fun waitFor(count: Int) { awaitOnMainLooper(500) { if (profiles.size >= count) Unit else null } }

    @Test
    fun profileAndFriendsOfTheSignedInUser() {
        Backend.start()
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        FacebookSdk.setApplicationId("4242")
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
        assertFalse(SocialFacebook.isLogin())
        SocialFacebook.getMyProfile { result, list -> profiles.add(result to list) }
        // Read without waiting, because with no token the not-logged-in answer is expected during
        // the getMyProfile call itself.
        assertEquals(ResultAPI.Code.SocialFacebookNotLoggedIn, profiles[0].first.code)

        // tok1 belongs to user 11, Ann, whose friend list holds only 12, Bob.
        SocialRoutes.registerFacebookUser("tok1", "11", "Ann", "ann@example.com", listOf("12"))
        SocialRoutes.registerFacebookUser("tok2", "12", "Bob", "bob@example.com")
        AccessToken.setCurrentAccessToken(AccessToken("tok1", "4242", "11", null, null, null, null, null, null, null))
        SocialFacebook.getMyProfile { result, list -> profiles.add(result to list) }
        waitFor(2)
        assertEquals("Ann", profiles[1].second!!.single().username)
        SocialFacebook.getFriends { result, list -> profiles.add(result to list) }
        waitFor(3)
        assertEquals(listOf("12"), profiles[2].second!!.map { it.uid })

        // The token "expired" is never registered, so the check fails with
        // AuthServerResponseNotSuccessful.
        AccessToken.setCurrentAccessToken(AccessToken("expired", "4242", "11", null, null, null, null, null, null, null))
        SocialFacebook.getMyProfile { result, list -> profiles.add(result to list) }
        waitFor(4)
        assertEquals(ResultAPI.Code.AuthServerResponseNotSuccessful, profiles[3].first.code)
    }
}
