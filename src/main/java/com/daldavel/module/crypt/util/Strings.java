package com.daldavel.module.crypt.util;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class Strings {
    /**
     * Decodes in two passes: count the chars, then fill them. The high bits of each lead byte set
     * the sequence length. Continuation bytes are not checked.
     */
    public static String fromUTF8ByteArray(byte[] bytes) {
        char[] chars;
        int i = 0;
        int i2 = 0;
        // First pass counts the UTF-16 chars needed; 4-byte sequences become surrogate pairs.
        while (i < bytes.length) {
            i2++;
            if ((bytes[i] & 240) == 240) {
                i2++;
                i += 4;
            } else if ((bytes[i] & 224) == 224) {
                i += 3;
            } else if ((bytes[i] & 192) == 192) {
                i += 2;
            } else {
                i++;
            }
        }
        chars = new char[i2];
        i = 0;
        int i3 = 0;
        while (i < bytes.length) {
            char c;
            if ((bytes[i] & 240) == 240) {
                int codePoint = ((((bytes[i] & 7) << 18) | ((bytes[i + 1] & 63) << 12)) | ((bytes[i + 2] & 63) << 6)) | (bytes[i + 3] & 63);
                // A code point above 0xFFFF becomes two chars. For U+1F600: 0x1F600-0x10000 =
                // 0xF600, giving high 0xD800|0x3D = 0xD83D and low 0xDC00|0x200 = 0xDE00.
                int i4 = codePoint - 65536;
                c = (char) ((i4 & 1023) | 56320);
                // The high surrogate goes in slot i3. The low one is stored one slot later, after
                // the increment below.
                chars[i3] = (char) (55296 | (i4 >> 10));
                i += 4;
                i3++;
            } else if ((bytes[i] & 224) == 224) {
                c = (char) ((((bytes[i] & 15) << 12) | ((bytes[i + 1] & 63) << 6)) | (bytes[i + 2] & 63));
                i += 3;
            } else if ((bytes[i] & 208) == 208) {
                c = (char) (((bytes[i] & 31) << 6) | (bytes[i + 1] & 63));
                i += 2;
            } else if ((bytes[i] & 192) == 192) {
                c = (char) (((bytes[i] & 31) << 6) | (bytes[i + 1] & 63));
                i += 2;
            } else {
                c = (char) (bytes[i] & 255);
                i++;
            }
            chars[i3] = c;
            i3++;
        }
        return new String(chars);
    }

    /**
     * A surrogate pair is written as 4 bytes. A high surrogate at the end of the text, or a low
     * surrogate coming first, throws IllegalStateException.
     */
    public static byte[] toUTF8ByteArray(String text) {
        int ch;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length; i++) {
            char ch2 = c[i];
            if (ch2 < '\u0080') {
                bOut.write(ch2);
            } else if (ch2 < '\u0800') {
                bOut.write((ch2 >> 6) | 0xc0);
                bOut.write((ch2 & 63) | 128);
            } else if (ch2 < 55296 || ch2 > 57343) {
                bOut.write((ch2 >> 12) | 0xe0);
                bOut.write(((ch2 >> 6) & 63) | 128);
                bOut.write((ch2 & 63) | 128);
            } else if (i + 1 >= c.length) {
                throw new IllegalStateException("invalid UTF-16 codepoint");
            } else {
                char ch3 = c[i + 1];
                i += 1;
                if (ch2 > 56319) {
                    throw new IllegalStateException("invalid UTF-16 codepoint");
                }
                // For 0xD83D, 0xDE00: (0x3D<<10 | 0x200) + 0x10000 = 0x1F600.
                ch = (((ch2 & 1023) << 10) | (ch3 & 1023)) + 65536;
                bOut.write((ch >> 18) | 240);
                bOut.write(((ch >> 12) & 63) | 128);
                bOut.write(((ch >> 6) & 63) | 128);
                bOut.write((ch & 63) | 128);
            }
        }
        return bOut.toByteArray();
    }

    /**
     * Maps only ASCII letters and ignores the locale. Returns the same instance when nothing
     * changed.
     */
    public static String toUpperCase(String s) {
        boolean changed = false;
        char[] c = s.toCharArray();
        for (int i = 0; i != c.length; i++) {
            char ch = c[i];
            if ('a' <= ch && 'z' >= ch) {
                changed = true;
                // 'a' (97) becomes 'A' (65).
                c[i] = (char) ((ch + 65) - 97);
            }
        }
        if (changed) {
            return new String(c);
        }
        return s;
    }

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
     * Keeps only the low 8 bits of each char, so chars above 0xFF lose their high byte.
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
