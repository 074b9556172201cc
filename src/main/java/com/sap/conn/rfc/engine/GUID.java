package com.sap.conn.rfc.engine;

import java.util.UUID;

/**
 * 16-byte unique identifiers as the engine uses them (for example RfcIoOpenCntl.rfc_uuid).
 */
public class GUID {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Renders the bytes as upper-case hex digits, two per byte; null gives "null".
     */
    public static String toString(byte[] guid) {
        if (guid == null) {
            return "null";
        }
        char[] text = new char[guid.length * 2];
        for (int i = 0; i < guid.length; i++) {
            text[2 * i] = HEX[(guid[i] >> 4) & 0xf];
            text[2 * i + 1] = HEX[guid[i] & 0xf];
        }
        return new String(text);
    }

    public static class Factory {

        /**
         * Creates a new random (version 4) GUID of 16 bytes.
         */
        public static byte[] createGUID() {
            UUID uuid = UUID.randomUUID();
            byte[] guid = new byte[16];
            long bits = uuid.getMostSignificantBits();
            for (int i = 0; i < 8; i++) {
                guid[i] = (byte) (bits >>> (56 - 8 * i));
            }
            bits = uuid.getLeastSignificantBits();
            for (int i = 0; i < 8; i++) {
                guid[8 + i] = (byte) (bits >>> (56 - 8 * i));
            }
            return guid;
        }
    }
}
