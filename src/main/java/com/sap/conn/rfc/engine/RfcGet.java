/*
 * Parses incoming units one item at a time. next reads a 2-byte id and a 4-byte length and leaves
 * the data in cntl.item. It pulls more chunks from the driver whenever m_buffer[r_pos..r_len) is
 * used up. The read position lives in the control block, so RfcPut.end must clear it before an
 * answer is read. Every failure clears open and the buffered bytes.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.nio.charset.StandardCharsets;

/**
 * Reads the items that RfcPut describes, chunk by chunk from the connection's shared buffer.
 */
public final class RfcGet {

    private RfcGet() {
    }

    /**
     * Reads the next item. Its data is then in cntl.item.
     * @return the item's id, 0xFFFF at the end of a unit
     */
    public static int next(RfcIoOpenCntl cntl) throws RfcException {
        byte[] head = new byte[6];
        read(cntl, head, 0, 2);
        // Example: bytes 00 03 give id 3, a CALL. FF FF gives END, after which no length follows,
        // so none is read.
        int id = ((head[0] & 0xff) << 8) | (head[1] & 0xff);
        if (id == RfcPut.END) {
            cntl.item = new byte[0];
            return id;
        }
        read(cntl, head, 2, 4);
        int length = ((head[2] & 0xff) << 24) | ((head[3] & 0xff) << 16) | ((head[4] & 0xff) << 8) | (head[5] & 0xff);
        // A first length byte of 0x80 or more makes the int negative. Such a length is rejected
        // with code 8, and the connection is marked closed. Example: 00 00 01 00 is 256.
        if (length < 0) {
            cntl.open = false;
            throw new RfcGetException(8, "invalid item length " + length + " received for item " + id);
        }
        // Each item gets a fresh array, so earlier cntl.item references stay intact. A length of 0
        // reads nothing.
        cntl.item = new byte[length];
        read(cntl, cntl.item, 0, length);
        return id;
    }

    /** The current item as UTF-8 text. */
    public static String string(RfcIoOpenCntl cntl) {
        return new String(cntl.item, StandardCharsets.UTF_8);
    }

    /** Reads up to the end of the current unit. */
    public static void skip(RfcIoOpenCntl cntl) throws RfcException {
        // Only FF FF stops the loop. A broken connection ends it through the exception from next.
        while (next(cntl) != RfcPut.END) {
            // skip
        }
    }

    /**
     * Waits for the next unit as a server does (driver.listen) and returns the id of its first
     * item.
     */
    public static int listen(RfcIoOpenCntl cntl) throws RfcException {
        // The driver is asked only when no buffered bytes remain, so leftover bytes from the last
        // chunk are parsed first. The timeout -1 is passed to the driver unchanged.
        if (cntl.r_pos == cntl.r_len) {
            int[] count = new int[1];
            int rc = cntl.driver.listen(cntl.m_buffer, cntl.m_buffer.length, count, -1);
            // rc 0 with no bytes leaves the buffer empty, so next falls back to a blocking
            // driver.read.
            if (rc == 0 && count[0] > 0) {
                received(cntl, count[0]);
            } else if (rc != 0) {
                failed(cntl, rc);
            }
        }
        return next(cntl);
    }

    private static void read(RfcIoOpenCntl cntl, byte[] target, int offset, int length) throws RfcException {
        while (length > 0) {
            if (cntl.r_pos == cntl.r_len) {
                int[] count = new int[1];
                int rc = cntl.driver.read(cntl.m_buffer, cntl.m_buffer.length, count);
                // A successful read of zero bytes also counts as failure; without that, this loop
                // would never end.
                if (rc != 0 || count[0] <= 0) {
                    failed(cntl, rc);
                }
                received(cntl, count[0]);
                continue;
            }
            // Copies as much of the request as the chunk holds. Example: 6 bytes wanted with 4
            // left copies 4, then a new chunk supplies the other 2.
            int n = Math.min(length, cntl.r_len - cntl.r_pos);
            System.arraycopy(cntl.m_buffer, cntl.r_pos, target, offset, n);
            cntl.r_pos += n;
            offset += n;
            length -= n;
        }
    }

    private static void received(RfcIoOpenCntl cntl, int count) {
        if (cntl.trace) {
            Trc.ab_rfctrc("[" + cntl.hrfc + "] received " + count + " bytes" + JCoRuntime.CRLF);
        }
        cntl.r_pos = 0;
        cntl.r_len = count;
    }

    private static void failed(RfcIoOpenCntl cntl, int rc) throws RfcException {
        cntl.open = false;
        cntl.r_pos = 0;
        cntl.r_len = 0;
        // The driver's own text is preferred; an empty or null text gives "receive failed (rc=N)".
        String message = cntl.driver.getMessage();
        throw new RfcException(1, message == null || message.length() == 0 ? "receive failed (rc=" + rc + ')' : message,
            102, cntl.hrfc, true);
    }
}
