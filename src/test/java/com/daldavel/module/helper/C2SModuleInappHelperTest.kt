/*
 * Tests C2SModuleInappHelper built from a C2SModuleArgument: restore data is found through a
 * properties file in the activity's files directory, and the target number comes from the
 * marketTarget argument.
 */
package com.daldavel.module.helper

import android.app.Activity
import com.daldavel.module.C2SModuleArgument
import com.daldavel.module.C2SModuleError
import com.galvivo.HiveActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class C2SModuleInappHelperTest {
    /**
     * marketTarget is put only when target is non-null, so helper(null) tests the default.
     */
    private fun helper(target: String?) = C2SModuleInappHelper(C2SModuleArgument().apply { target?.let { put("marketTarget", it) } })

    @Test
    fun propertiesFileWithBillingNumIsRestoreData() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity)
        val file = File(activity.filesDir, "ThirdPartyBilling.properties")
        val helper = helper("thirdpartybilling")
        assertFalse(helper.isExistRestoreData())
        // A file without billingNum is not restore data; only a billingNum line makes it count.
        file.writeText("other=1\n")
        assertFalse(helper.isExistRestoreData())
        file.writeText("billingNum=20231\n")
        assertTrue(helper.isExistRestoreData())
    }

    @Test
    fun targetComesFromTheArguments() {
        val error = C2SModuleError()
        // No marketTarget gives 15 and an unknown one gives -1, and the unknown target reports no
        // restore data.
        assertEquals(15, helper(null).getTarget(error))
        val unknown = helper("nostore")
        assertEquals(-1, unknown.getTarget(error))
        assertFalse(unknown.isExistRestoreData())
        // googleplay's BillingDatabase module is not installed
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertFalse(helper("googleplay").isExistRestoreData())
    }
}
