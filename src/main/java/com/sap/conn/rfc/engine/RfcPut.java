/*
 * Encodes outgoing units into the control block's m_buffer and hands full buffers to the driver,
 * so one unit may leave in several packets. A unit is built by put, putString or putOptional calls
 * and closed by end. end writes FF FF, sends the rest as the last packet and resets the read
 * position for RfcGet; error builds a whole ERROR unit in one step. The two ToMemory methods
 * encode the same items into a caller's array without touching the connection. A failed write
 * marks the connection closed and throws, and later sends are refused while open stays false.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.exceptions.RfcException;

import java.nio.charset.StandardCharsets;

/**
 * Writes the project's RFC protocol. This comment is its only description.
 *
 * <h3>1. Transport</h3>
 * Bytes travel through an RfcDriver: the in-process channel (driver type 18), a CPIC
 * conversation through the gateway (type 4 to an application server, type 0 to a registered
 * program, type 3 accepted from the ABAP side) or a recording (type 10). Both sides take turns:
 * one sends a whole unit, the other answers with a whole unit. A unit goes out in packets of at
 * most the driver's packet size (28000 bytes); the last packet of a unit is written with
 * {@code last == true}. The receiver reads chunks of any size and joins them, so an item may be
 * split across chunks. On the in-process channel the reply to a unit can come back in the
 * buffer the last packet was written from.
 * <p>
 * The side that opens a connection of type 4 (logon types 'A' and 'B') sends a 12-byte
 * communication header in front of its first unit: bytes 0-3 are 0x52 0x46 0x43 0x01 ("RFC"
 * and protocol version 1), bytes 4-10 are 0, byte 11 is 'T' (0x54) when the partner shall trace
 * the connection, else a blank (0x20). An accepting Java server (type 3) skips these 12 bytes
 * when the kernel reports them. On type 0 a single 'T' precedes the first unit when the caller
 * traces; types 10 and 18 have no header.
 *
 * <h3>2. Items and units</h3>
 * A unit is a sequence of items. An item is a 2-byte id (unsigned, big-endian), a 4-byte length
 * n (big-endian) and n data bytes. The item with id 0xFFFF ends the unit and is written as the
 * two bytes FF FF only (no length), so every unit ends with FF FF. The first item of a unit
 * names its kind. Texts in items (names, logon data, keys, messages) are UTF-8; only parameter
 * values use the connection's code page (section 5). A receiver skips items it does not know.
 * <pre>
 * kind    id      data                 answer
 * LOGON   0x0001  empty                LOGON_OK or ERROR
 * LOGON_OK 0x0002 empty
 * CALL    0x0003  function name        REPLY, EXCEPTION or ERROR (or a CALL back first, section 4)
 * REPLY   0x0004  empty
 * EXCEPTION 0x0005 ABAP exception key
 * PASSWORD 0x0006 empty                LOGON_OK or ERROR
 * RESET   0x0007  empty                REPLY (empty) or ERROR
 * CONFIRM 0x0008  empty                REPLY (empty) or ERROR
 * ERROR   0x0500  empty                none; a system failure, or the logon failure for LOGON/PASSWORD
 * </pre>
 * Item 0x0402 holds an error text (in ERROR) or the message of an ABAP exception (in EXCEPTION,
 * optional). A kernel that sees the partner deallocate hands the engine a unit
 * ERROR(0x0500), 0x0402 text, FF FF itself.
 *
 * <h3>3. Logon</h3>
 * Right after opening (types 0, 4, 10, 18) the client sends LOGON; the server side (types 3,
 * 18 accepted) sends and expects no logon: the kernel hands the partner's data to the accept.
 * LOGON items, each only when known:
 * 0x0101 client, 0x0102 user, 0x0103 password, 0x0104 language (as configured, e.g. "EN"),
 * 0x0105 logon ticket (replaces user and password), 0x0106 the code page the client proposes
 * (four digits, e.g. "4103"), 0x0107 the client's host, 0x0108 alias user.
 * LOGON_OK items: 0x0111 release of the partner (three digits, e.g. "750"), 0x0112 the code
 * page of this connection from now on, 0x0113 system ID, 0x0114 system number, 0x0115 host,
 * 0x0116 client, 0x0117 user, 0x0118 language, 0x0119 an SSO ticket for the user (optional),
 * 0x011A password state when it is not fine: "I" initial, "E" expired, "R" password rules
 * changed. The connection stays usable for a password change then.
 * PASSWORD changes the password on a logged-on connection: 0x0102 user, 0x0103 old password,
 * 0x0110 new password; the answer is LOGON_OK (with 0x011A absent) or ERROR.
 * RESET ends the partner's user context (what function modules keep between the calls of the
 * connection); the connection stays open and logged on. A pool sends it before it hands a
 * connection to its next user, and closes a connection whose partner answers ERROR.
 *
 * <h3>4. Calls</h3>
 * CALL carries the function name, optionally 0x0206 TID and 0x0207 queue name (a transactional
 * call the partner executes at most once per TID, until CONFIRM with 0x0206 the TID lets it forget
 * the TID), then parameters. REPLY carries parameters.
 * EXCEPTION carries the key and optionally 0x0402 the message. ERROR carries the text of a
 * system failure (e.g. "Function module X not found"); the connection stays open.
 * A parameter is 0x0201 (its name) followed by its value:
 * <ul>
 * <li>0x0202 the bytes of a field or structure in its fixed layout (section 5);</li>
 * <li>0x0203 the value of a STRING (characters in the code page, no padding) or XSTRING (raw);</li>
 * <li>0x0204 for a table, holding its number of rows (4 bytes, big-endian), followed by exactly
 * that many 0x0205 items (each a row's bytes in the row layout).</li>
 * </ul>
 * After the 0x0202 item of a structure and after each 0x0205 row come that record's deep fields
 * in field order, those of nested structures included (depth first): a STRING or XSTRING field as
 * one 0x0203 item, a table field as 0x0204 followed by its 0x0205 rows (each again followed by its
 * own deep fields). Deep fields carry no 0x0201 name.
 * The caller sends the import parameters it has set, all changing parameters and the active
 * tables; the callee answers with all export and changing parameters and all tables. Parameters
 * the receiver does not know or did not ask for are skipped; a parameter not sent keeps its
 * value (the callee uses the initial or default value). Names are unique within a function.
 * While a caller waits for the answer to CALL, the callee may send a CALL back over the same
 * connection; the caller answers it like a callee (a Java client without a server answers
 * with ERROR) and then waits on.
 *
 * <h3>5. Parameter values</h3>
 * The code page of the connection (0x0112; for accepted connections the one the kernel
 * reports) selects the layout: one starting with "4" (4102 UTF-16 big-endian, 4103 UTF-16
 * little-endian) is the Unicode layout, 2 bytes per character; any other (1100 ISO-8859-1,
 * 0100 EBCDIC) the non-Unicode one, 1 byte per character. Lengths and offsets are those of the
 * ABAP dictionary for that layout (metadata lengths [0] non-Unicode, [1] Unicode). A structure
 * or row is the row length of bytes with every field at its offset; bytes outside fields are
 * ignored by the reader. Per type: CHAR (0) characters padded with blanks; NUMC (6) digits
 * padded on the left with '0'; DATE (1) YYYYMMDD; TIME (3) HHMMSS; BCD (2) packed decimal,
 * two digits per byte, the last nibble the sign (0xC plus, 0xD minus); BYTE (4) raw; FLOAT (7)
 * IEEE 754 double, 8 bytes; INT (8) 4, INT2 (9) 2 bytes two's complement, INT1 (10) 1 byte
 * unsigned; DECF16 (23) and DECF34 (24) IEEE 754 decimal64 and decimal128 as the DecFloat
 * stand-in encodes them. Numbers are big-endian. A nested structure lies inline in the bytes of
 * its parent; STRING, XSTRING and table fields inside structures and rows have 8 bytes of 0 there
 * and travel as deep fields (section 4).
 */
public final class RfcPut {

    /**
     * END is checked before any length, both in head and in RfcGet.next, so it is the only id sent
     * without one. ERROR_TEXT is an item inside a unit, not a kind of unit.
     */
    public static final int LOGON = 0x0001, LOGON_OK = 0x0002, CALL = 0x0003, REPLY = 0x0004,
        EXCEPTION = 0x0005, PASSWORD = 0x0006, RESET = 0x0007, CONFIRM = 0x0008, ERROR = 0x0500, ERROR_TEXT = 0x0402, END = 0xFFFF;
    /**
     * Example: a LOGON unit carrying only client "100" is 00 01 00 00 00 00, then 01 01 00 00 00
     * 03 31 30 30, then FF FF, 17 bytes in all.
     */
    public static final int CLIENT = 0x0101, USER = 0x0102, PASSWD = 0x0103, LANGUAGE = 0x0104,
        LOGON_TICKET = 0x0105, CODEPAGE = 0x0106, HOST = 0x0107, ALIAS_USER = 0x0108, NEW_PASSWD = 0x0110;
    /**
     * Example: the password state of an expired password travels as 01 1A 00 00 00 01 45, which is
     * 7 bytes.
     */
    public static final int P_RELEASE = 0x0111, P_CODEPAGE = 0x0112, P_SYSID = 0x0113, P_SYSNR = 0x0114,
        P_HOST = 0x0115, P_CLIENT = 0x0116, P_USER = 0x0117, P_LANGUAGE = 0x0118, P_TICKET = 0x0119,
        P_PASSWORD_STATE = 0x011A;
    /**
     * Example: a table parameter with two 4-byte rows is NAME, then TABLE with data 00 00 00 02,
     * then two ROW items of 10 bytes each. The row count must match the number of ROW items that
     * follow.
     */
    public static final int NAME = 0x0201, VALUE = 0x0202, STRING = 0x0203, TABLE = 0x0204, ROW = 0x0205,
        TID = 0x0206, QUEUE = 0x0207;

    /**
     * A shared zero-length array for null strings and empty items. It is never written into,
     * because a length of 0 skips every copy.
     */
    private static final byte[] EMPTY = new byte[0];

    private RfcPut() {
    }

    /**
     * Writes one item (for id 0xFFFF only its id) into target at offset.
     * @return the number of bytes written
     */
    public static int ab_RfcPutToMemory(int id, byte[] data, int length, byte[] target, int offset) {
        // Example: id 3 with data "ABC" and length 3 writes 00 03 00 00 00 03 41 42 43 and returns
        // 9. Only the first length bytes of data are used, and target needs room for 6 plus length
        // bytes from offset.
        int n = head(id, length, target, offset);
        if (length > 0) {
            System.arraycopy(data, 0, target, offset + n, length);
        }
        return n + length;
    }

    /** Writes id and length (none for 0xFFFF) and returns their size. */
    private static int head(int id, int length, byte[] target, int offset) {
        // Only the low 16 bits of id are kept; for example 0x0402 gives 04 02.
        target[offset] = (byte) (id >> 8);
        target[offset + 1] = (byte) id;
        // END returns before any length is written, so a length passed with it is not encoded
        // here.
        if (id == END) {
            return 2;
        }
        for (int i = 0; i < 4; i++) {
            // The shifts 24, 16, 8 and 0 write the length big-endian; for example 28000 becomes 00
            // 00 6D 60.
            target[offset + 2 + i] = (byte) (length >>> (24 - 8 * i));
        }
        return 6;
    }

    /** Writes an item holding the UTF-8 bytes of value (none for null). */
    public static int ab_RfcPutStringToMemory(RfcIoOpenCntl cntl, int id, String value, byte[] target, int offset) {
        // null gives an empty 6-byte item, not a missing item.
        byte[] data = utf8(value);
        return ab_RfcPutToMemory(id, data, data.length, target, offset);
    }

    /**
     * Appends one item to the unit being written; full packets go out at once.
     */
    public static void put(RfcIoOpenCntl cntl, int id, byte[] data, int offset, int length) throws RfcException {
        // The 6-byte head goes through the same packet logic as the data, so a head can itself be
        // split between two packets. For END only 2 of these bytes are appended.
        byte[] head = new byte[6];
        append(cntl, head, 0, head(id, length, head, 0));
        // A length of 0 appends nothing more, so an empty item is its head alone.
        if (length > 0) {
            append(cntl, data, offset, length);
        }
    }

    /** Appends an item holding the UTF-8 bytes of value; null writes an empty item. */
    public static void putString(RfcIoOpenCntl cntl, int id, String value) throws RfcException {
        byte[] data = utf8(value);
        put(cntl, id, data, 0, data.length);
    }

    /** Appends the item only when value is not null. */
    public static void putOptional(RfcIoOpenCntl cntl, int id, String value) throws RfcException {
        if (value != null) {
            putString(cntl, id, value);
        }
    }

    /**
     * Ends the unit: writes 0xFFFF, sends the last packet and prepares the buffer for reading
     * the answer.
     */
    public static void end(RfcIoOpenCntl cntl) throws RfcException {
        // END is appended like any other item. If the buffer is exactly full, this first sends a
        // packet that is not the last, and FF FF then goes alone in the last packet.
        put(cntl, END, EMPTY, 0, 0);
        send(cntl, true);
        cntl.driver.wflush();
        // Clearing r_pos and r_len makes the next RfcGet read call the driver instead of treating
        // buffered bytes as input.
        cntl.r_pos = 0;
        cntl.r_len = 0;
    }

    /** Writes a whole ERROR unit with the text. */
    public static void error(RfcIoOpenCntl cntl, String text) throws RfcException {
        // The wire result is ERROR with no data, the text item, then FF FF; a null text gives an
        // empty text item.
        put(cntl, ERROR, EMPTY, 0, 0);
        putString(cntl, ERROR_TEXT, text);
        end(cntl);
    }

    static byte[] utf8(String value) {
        return value == null ? EMPTY : value.getBytes(StandardCharsets.UTF_8);
    }

    private static void append(RfcIoOpenCntl cntl, byte[] data, int offset, int length) throws RfcException {
        while (length > 0) {
            // The buffer is sent only when more bytes must go in, never right after it fills, so
            // end always has bytes left for the last packet. Example: with 10 bytes free,
            // appending 25 copies 10, sends a full packet that is not the last, then copies 15
            // into the emptied buffer.
            if (cntl.m_bytes_free == 0) {
                send(cntl, false);
            }
            int n = Math.min(length, cntl.m_bytes_free);
            System.arraycopy(data, offset, cntl.m_buffer, cntl.m_buffer_ptr, n);
            cntl.m_buffer_ptr += n;
            cntl.m_bytes_free -= n;
            offset += n;
            length -= n;
        }
    }

    private static void send(RfcIoOpenCntl cntl, boolean last) throws RfcException {
        // This is checked before every packet, so after one failure the rest of the unit is
        // refused with "connection closed".
        if (!cntl.open) {
            throw new RfcException(1, "connection closed", 102, cntl.hrfc, true);
        }
        if (cntl.trace) {
            Trc.ab_rfctrc("[" + cntl.hrfc + "] send " + cntl.m_buffer_ptr + " bytes" + (last ? " (last)" : "")
                + com.sap.conn.jco.rt.JCoRuntime.CRLF);
        }
        int rc = cntl.driver.write(cntl.m_buffer, cntl.m_buffer_ptr, last);
        // The buffer is reset whether or not the write worked, so a failed packet is not kept for
        // sending again.
        cntl.m_buffer_ptr = 0;
        cntl.m_bytes_free = cntl.m_buffer.length;
        if (rc != 0) {
            // A failed write also closes the control block for RfcGet, and the exception carries
            // the driver's message.
            cntl.open = false;
            throw new RfcException(1, cntl.driver.getMessage(), 102, cntl.hrfc, true);
        }
    }
}
