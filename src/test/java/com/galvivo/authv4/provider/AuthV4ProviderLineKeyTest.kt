/*
 * Checks that AuthV4ProviderLine.login fails with AuthV4ProviderMissingKey, without starting any
 * activity, when the config gives no Line channel id.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The shared sandbox's hive_config has no "line" provider.
@RunWith(RobolectricTestRunner::class)
class AuthV4ProviderLineKeyTest {
    @Test
    fun blankChannelIdFailsBeforeAnySdkCall() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity)
        var result: ResultAPI? = null
        AuthV4ProviderLine.login { result = it }
        // Idles the main looper so a posted result reaches the listener before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ResultAPI.Code.AuthV4ProviderMissingKey, result?.code)
        // No activity for result means the Line login screen was never started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
