/*
 * Checks the Strings helpers: UTF-8 encoding matched against Kotlin's encoder and round-tripped,
 * errors on lone surrogates, ASCII-only case changes, splitting that keeps empty fields, and byte
 * conversion that keeps each char's low byte.
 */
package com.daldavel.module.crypt.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringsTest {
    @Test
    fun utf8RoundTripIncludingSurrogatePairs() {
        // Covers empty text, two- and three-byte chars, a surrogate pair, the highest code point
        // and the 0x7FF/0x800/0xFFFF length boundaries.
        for (text in listOf("", "a\u00e9\u20ac", "x\uD83D\uDE00y", "\uDBFF\uDFFF", "\u07ff\u0800\uffff")) {
            val bytes = Strings.toUTF8ByteArray(text)
            assertArrayEquals(text, text.toByteArray(Charsets.UTF_8), bytes)
            assertEquals(text, Strings.fromUTF8ByteArray(bytes))
        }
    }

    @Test
    fun loneSurrogatesThrow() {
        for (text in listOf("a\uD83D", "\uDE00\uD83D")) {
            try {
                Strings.toUTF8ByteArray(text)
                // Reached only if no exception was thrown; AssertionError is not an
                // IllegalStateException, so the catch lets it fail the test.
                throw AssertionError(text)
            } catch (e: IllegalStateException) {
                assertEquals("invalid UTF-16 codepoint", e.message)
            }
        }
    }

    @Test
    fun caseChangesAsciiOnly() {
        // é and dotless ı pass through unchanged, because only a-z and A-Z are mapped.
        assertEquals("ABC\u00e9\u0131Z", Strings.toUpperCase("abC\u00e9\u0131z"))
        assertEquals("abc\u00c9\u0130z", Strings.toLowerCase("ABc\u00c9\u0130Z"))
        val same = "NO-CHANGE 1"
        // Input with nothing to change comes back as the same instance.
        assertSame(same, Strings.toUpperCase(same))
    }

    @Test
    fun splitKeepsEmptyFields() {
        // Unlike Java's String.split, this keeps trailing empty fields.
        assertArrayEquals(arrayOf("a", "", "b", ""), Strings.split("a,,b,", ','))
        assertArrayEquals(arrayOf("", "a"), Strings.split(",a", ','))
        assertArrayEquals(arrayOf("abc"), Strings.split("abc", ','))
    }

    @Test
    fun toByteArrayKeepsLowByte() {
        // U+0141 keeps only its low byte 0x41, and é becomes 0xE9.
        assertArrayEquals(byteArrayOf(0x41, 0x41, 0xe9.toByte()), Strings.toByteArray("A\u0141\u00e9"))
    }
}
