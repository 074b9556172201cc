/*
 * Converts bytes to and from hexadecimal text. encode writes two upper-case digits per byte, and
 * decode reads pairs of digits back. Odd lengths and non-hex characters are rejected with
 * IllegalArgumentException.
 */
package com.sap.conn.jco.util;

/** Text encodings of binary data. */
public final class Codecs {

    private Codecs() {
    }

    /** Hexadecimal: two digits per byte, upper case out, either case in. */
    public static final class Hex {

        private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

        private Hex() {
        }

        public static String encode(byte[] data) {
            char[] out = new char[data.length * 2];
            for (int i = 0; i < data.length; i++) {
                // The mask is needed because >> keeps the sign: byte 0xA5 (-91) shifts to -6, and
                // -6 & 0xF is 10, so the byte gives "A5".
                out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
                out[2 * i + 1] = DIGITS[data[i] & 0xF];
            }
            return new String(out);
        }

        /** The byte value (0..255) of two hex digits. */
        public static int decode(char hi, char lo) {
            return (digit(hi) << 4) | digit(lo);
        }

        public static byte[] decode(String hex) {
            if (hex.length() % 2 != 0) {
                throw new IllegalArgumentException("odd number of hex digits: " + hex);
            }
            byte[] out = new byte[hex.length() / 2];
            for (int i = 0; i < out.length; i++) {
                // The int 0..255 is narrowed to a byte, so "a5" gives 165, which is stored as -91.
                out[i] = (byte) decode(hex.charAt(2 * i), hex.charAt(2 * i + 1));
            }
            return out;
        }

        private static int digit(char c) {
            // Character.digit accepts both cases and returns -1 for any other character, such as
            // 'g'.
            int d = Character.digit(c, 16);
            if (d < 0) {
                throw new IllegalArgumentException("not a hex digit: " + c);
            }
            return d;
        }
    }
}
