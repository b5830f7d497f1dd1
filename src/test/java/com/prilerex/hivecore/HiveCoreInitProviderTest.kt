/*
 * Reads the one provider that the app's manifest declares, creates it through Robolectric by its
 * class name and authority, and checks that HiveCoreInitProvider.initContext then holds the very
 * same application object. single() fails if the manifest declares no provider or more than one.
 */
package com.prilerex.hivecore

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HiveCoreInitProviderTest {
    @Test
    fun startCreatesTheManifestsProviderWhichKeepsTheApplicationContext() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.single()
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(info.name) as Class<ContentProvider>, info.authority)
        assertSame(app, HiveCoreInitProvider.initContext)
    }
}
