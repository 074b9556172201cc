/*
 * Makes random 16-byte identifiers through Factory and renders any such bytes as hex text.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.util.Codecs;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * 16-byte unique identifiers as the engine uses them (for example RfcIoOpenCntl.rfc_uuid).
 */
public class GUID {

    /**
     * Renders the bytes as upper-case hex digits, two per byte; null gives "null".
     */
    public static String toString(byte[] guid) {
        return guid == null ? "null" : Codecs.Hex.encode(guid);
    }

    public static class Factory {

        /**
         * Creates a new random (version 4) GUID of 16 bytes.
         */
        public static byte[] createGUID() {
            UUID uuid = UUID.randomUUID();
            // ByteBuffer is big-endian by default, so the most significant long fills bytes 0 to 7
            // and the least significant bytes 8 to 15.
            return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        }
    }
}
