/*
 * Checks Result: a code counts as success exactly when its value is zero or more. A null or blank
 * message falls back to the code's name.
 */
package com.galvivo.ui.cache

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultTest {
    @Test
    fun successOnlyForNonNegativeCodes() {
        for (code in Result.Code.values()) {
            // Loops over every Code and passes its name as the assertion message, so a failure
            // shows which code broke the rule.
            assertEquals(code.name, code.value >= 0, Result(code).isSuccess())
            assertEquals(code.name, code.value < 0, Result(code, "m").isFailure())
        }
    }

    @Test
    fun blankMessageFallsBackToCodeName() {
        assertEquals("Success", Result().message)
        assertEquals("Timeout", Result(Result.Code.Timeout, null).message)
        assertEquals("Timeout", Result(Result.Code.Timeout, " \t").message)
        assertEquals("late", Result(Result.Code.Timeout, "late").message)
    }
}
