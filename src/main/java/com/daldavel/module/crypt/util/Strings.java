/*
 * A final class of static helpers that convert between Java strings and UTF-8 bytes by hand, map
 * ASCII letter case, narrow chars to bytes and split on a delimiter. The UTF-8 decoder makes two
 * passes: the first sizes the char array from lead bytes alone, and the second fills it. The
 * encoder writes into a growing byte stream. The methods share no state and can be called in any
 * order.
 */
package com.daldavel.module.crypt.util;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class Strings {
    /**
     * Decodes by lead byte only, checking high bits first, so 0xF0 is tested before 0xE0 and 0xC0.
     * Continuation bytes are not validated, and a lead byte whose sequence runs past the end of
     * the array throws ArrayIndexOutOfBoundsException in the second pass.
     */
    public static String fromUTF8ByteArray(byte[] bytes) {
        char[] chars;
        int i = 0;
        int charCount = 0;
        // First pass counts the UTF-16 chars needed; 4-byte sequences become surrogate pairs.
        while (i < bytes.length) {
            charCount++;
            if ((bytes[i] & 240) == 240) {
                charCount++;
                i += 4;
            } else if ((bytes[i] & 224) == 224) {
                i += 3;
            } else if ((bytes[i] & 192) == 192) {
                i += 2;
            } else {
                i++;
            }
        }
        chars = new char[charCount];
        i = 0;
        int charIndex = 0;
        while (i < bytes.length) {
            char c;
            if ((bytes[i] & 240) == 240) {
                // Example: F0 9F 98 80 gives 0x1F000 | 0x600 | 0 = 0x1F600. The offset is 0xF600,
                // so the high surrogate is D800|0x3D = D83D and the low one is DC00|0x200 = DE00.
                int codePoint = ((((bytes[i] & 7) << 18) | ((bytes[i + 1] & 63) << 12)) | ((bytes[i + 2] & 63) << 6)) | (bytes[i + 3] & 63);
                int offset = codePoint - Character.MIN_SUPPLEMENTARY_CODE_POINT;
                c = (char) ((offset & 1023) | Character.MIN_LOW_SURROGATE);
                // The high surrogate goes in slot charIndex. The low one is stored one slot later, after
                // the increment below.
                chars[charIndex] = (char) (Character.MIN_HIGH_SURROGATE | (offset >> 10));
                i += 4;
                charIndex++;
            } else if ((bytes[i] & 224) == 224) {
                // Example: E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
                c = (char) ((((bytes[i] & 15) << 12) | ((bytes[i + 1] & 63) << 6)) | (bytes[i + 2] & 63));
                i += 3;
            } else if ((bytes[i] & 208) == 208) {
                c = (char) (((bytes[i] & 31) << 6) | (bytes[i + 1] & 63));
                i += 2;
            } else if ((bytes[i] & 192) == 192) {
                c = (char) (((bytes[i] & 31) << 6) | (bytes[i + 1] & 63));
                i += 2;
            } else {
                // ASCII bytes, and any byte matching no lead pattern, map to their unsigned value
                // through & 255.
                c = (char) (bytes[i] & 255);
                i++;
            }
            chars[charIndex] = c;
            charIndex++;
        }
        return new String(chars);
    }

    /**
     * Encodes each UTF-16 char as one to three bytes, or a surrogate pair as four. A surrogate in
     * the last position, or a low surrogate met first, throws IllegalStateException.
     */
    public static byte[] toUTF8ByteArray(String text) {
        int codePoint;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length; i++) {
            char ch = c[i];
            if (ch < '\u0080') {
                bOut.write(ch);
            } else if (ch < '\u0800') {
                // Example: U+00E9 gives (0xE9 >> 6) | 0xC0 = C3, then (0xE9 & 63) | 0x80 = A9.
                bOut.write((ch >> 6) | 0xc0);
                bOut.write((ch & 63) | 128);
            } else if (ch < Character.MIN_SURROGATE || ch > Character.MAX_SURROGATE) {
                bOut.write((ch >> 12) | 0xe0);
                bOut.write(((ch >> 6) & 63) | 128);
                bOut.write((ch & 63) | 128);
            } else if (i + 1 >= c.length) {
                throw new IllegalStateException("invalid UTF-16 codepoint");
            } else {
                char low = c[i + 1];
                // The second char of the pair is consumed here, so the loop's own increment steps
                // past both chars.
                i += 1;
                if (ch > Character.MAX_HIGH_SURROGATE) {
                    throw new IllegalStateException("invalid UTF-16 codepoint");
                }
                // Example: D83D DE00 gives (0x3D << 10) | 0x200 = 0xF600, plus 0x10000 = 0x1F600,
                // which is written as F0 9F 98 80.
                codePoint = (((ch & 1023) << 10) | (low & 1023)) + Character.MIN_SUPPLEMENTARY_CODE_POINT;
                bOut.write((codePoint >> 18) | 240);
                bOut.write(((codePoint >> 12) & 63) | 128);
                bOut.write(((codePoint >> 6) & 63) | 128);
                bOut.write((codePoint & 63) | 128);
            }
        }
        return bOut.toByteArray();
    }

    /**
     * Only ASCII a to z are raised, by subtracting 32, and non-ASCII letters are left alone. If
     * nothing changed, the same String instance is returned.
     */
    public static String toUpperCase(String s) {
        boolean changed = false;
        char[] c = s.toCharArray();
        for (int i = 0; i != c.length; i++) {
            char ch = c[i];
            if ('a' <= ch && 'z' >= ch) {
                changed = true;
                c[i] = (char) ((ch + 65) - 97);
            }
        }
        if (changed) {
            return new String(c);
        }
        return s;
    }

    /**
     * Only ASCII A to Z are lowered, by adding 32. An unchanged input is returned as the same
     * instance.
     */
    public static String toLowerCase(String s) {
        boolean changed = false;
        char[] c = s.toCharArray();
        for (int i = 0; i != c.length; i++) {
            char ch = c[i];
            if ('A' <= ch && 'Z' >= ch) {
                changed = true;
                c[i] = (char) ((ch + 97) - 65);
            }
        }
        if (changed) {
            return new String(c);
        }
        return s;
    }

    /**
     * Keeps the low 8 bits of each char, so only chars up to U+00FF survive intact. For example,
     * U+0141 becomes byte 0x41.
     */
    public static byte[] toByteArray(String s) {
        byte[] bs = new byte[s.length()];
        for (int i = 0; i != bs.length; i++) {
            bs[i] = (byte) s.charAt(i);
        }
        return bs;
    }

    /**
     * Every delimiter ends a field, so empty fields are kept: "a,,b," gives "a", "", "b", "".
     */
    public static String[] split(String input, char delimiter) {
        boolean more = true;
        Vector vector = new Vector();
        while (more) {
            // Input without the delimiter, including the empty string, yields a one-element array
            // holding it unchanged.
            int index = input.indexOf(delimiter);
            if (index >= 0) {
                vector.addElement(input.substring(0, index));
                input = input.substring(index + 1);
            } else {
                vector.addElement(input);
                more = false;
            }
        }
        String[] result = new String[vector.size()];
        for (int i = 0; i != result.length; i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }
}
