/*
 * Moves one field at a time between a record's char storage (rec.data at rec.pos(field),
 * blength[field] chars) and a partner byte buffer. The constructor fixes the charset, the codepage
 * type and the space and zero units once, and every decode/encode pair then uses them. Encoders
 * clamp their read to the buffer through available() and OR bit 1 into rec.flags[field] to mark
 * the field set. Decoders write into buf and leave the flags alone.
 */
package com.sap.conn.jco.rt;

import java.nio.charset.Charset;

/**
 * Converts the fields of a record's current row to and from the RFC byte layout of one partner:
 * decode* writes field bytes into a buffer at offset (length bytes), encode* reads them from
 * there. Char-like fields travel in the partner's code page (UTF-16 for a Unicode partner, whose
 * layout is then codepage type 1), numbers (INT, INT1, INT2, FLOAT) and decimal floats in the
 * partner's byte order, packed numbers and BYTE fields as they are. A buffer that ends inside a
 * field fills only the part that is there and leaves the rest of the field initial (spaces,
 * zeros).
 */
public class Converter
{
    /** Index into the [codepageType] arrays of the metadata: 0 non-Unicode, 1 Unicode. */
    int sendCodepageType;
    /**
     * Starts equal to sendCodepageType. Both are non-final, so they can differ after construction.
     */
    int receiveCodepageType;
    /** The partner's character set, also for STRING values. */
    final Charset charset;
    /**
     * Chooses in decodeNumber and encodeNumber whether bytes are reversed between rec.data and the
     * buffer.
     */
    final boolean littleEndian;
    /**
     * The charset's encoding of one space, for example two bytes 00 20 for UTF-16BE and one byte
     * for ISO-8859-1, kept so pad can repeat multi-byte units.
     */
    private final byte[] space;
    private final byte[] zero;

    /**
     * codepage is the partner's code page number ("4102" UTF-16 big endian, "4103" UTF-16 little
     * endian, "4110" UTF-8, "0100" EBCDIC, "1100" Latin-1, ...); littleEndian tells the partner's
     * integer format.
     */
    public Converter(String codepage, boolean littleEndian)
    {
        // Any code page missing from charsetName's switch falls back to ISO-8859-1, so the lookup
        // itself does not decide which numbers are accepted.
        charset = Charset.forName(charsetName(codepage));
        // Only the two UTF-16 charsets give type 1; UTF-8 (4110) stays type 0.
        sendCodepageType = receiveCodepageType = charset.name().startsWith("UTF-16") ? 1 : 0;
        this.littleEndian = littleEndian;
        space = " ".getBytes(charset);
        zero = "0".getBytes(charset);
    }

    /**
     * Switching on a null String throws NullPointerException, so codepage must not be null.
     */
    static String charsetName(String codepage)
    {
        switch (codepage)
        {
        case "4102": return "UTF-16BE";
        case "4103": return "UTF-16LE";
        case "4110": return "UTF-8";
        case "0100": return "IBM1047";
        case "1160": return "windows-1252";
        case "8000": return "Shift_JIS";
        default: return "ISO-8859-1";
        }
    }

    private static int available(byte[] buf, int offset, int length)
    {
        // Example: buf.length 10, offset 8, length 4 gives min(4, 2) = 2; an offset at or past the
        // end gives 0 instead of a negative count.
        return Math.max(0, Math.min(length, buf.length - offset));
    }

    private static void pad(byte[] buf, int from, int to, byte[] unit)
    {
        // The unit index restarts at from, so a multi-byte unit is aligned to from, and the last
        // unit is cut when to - from is not a multiple of its length.
        for (int j = from; j < to; j++)
            buf[j] = unit[(j - from) % unit.length];
    }

    public void padSpaces(byte[] buf, int from)
    {
        pad(buf, from, buf.length, space);
    }

    public void padZeros(byte[] buf, int from)
    {
        pad(buf, from, buf.length, zero);
    }

    /** A CHAR, DATE, TIME or NUM field, cut or padded with spaces. */
    public void decodeChar(AbstractRecord rec, byte[] buf, int field, int offset, int length)
    {
        // The blength chars are re-encoded, so the byte count can differ from blength; a 3-char
        // field in UTF-16 becomes 6 bytes.
        byte[] b = new String(rec.data, rec.pos(field), rec.metaData.blength[field]).getBytes(charset);
        // Example: b has 6 bytes; length 4 copies 4 bytes and pads nothing, length 8 copies 6 and
        // pads 2 bytes with spaces.
        int n = Math.min(b.length, length);
        System.arraycopy(b, 0, buf, offset, n);
        pad(buf, offset + n, offset + length, space);
    }

    public void encodeChar(AbstractRecord rec, byte[] buf, int field, int offset, int length)
    {
        // Only bytes inside the buffer are decoded; putChars then fills the field's remaining
        // chars with spaces.
        putChars(rec, field, new String(buf, offset, available(buf, offset, length), charset), ' ');
    }

    public void encodeNumchar(AbstractRecord rec, byte[] buf, int field, int offset, int length)
    {
        putChars(rec, field, new String(buf, offset, available(buf, offset, length), charset), '0');
    }

    private static void putChars(AbstractRecord rec, int field, String s, char fill)
    {
        int p = rec.pos(field);
        int len = rec.metaData.blength[field];
        // Longer input is cut at the field length, shorter input is filled with fill up to blength
        // chars.
        int n = Math.min(len, s.length());
        s.getChars(0, n, rec.data, p);
        for (int k = n; k < len; k++)
            rec.data[p + k] = fill;
        rec.flags[field] |= 1;
    }

    /** A packed number or BYTE field, cut or padded with zero bytes. */
    public void decodeBinary(AbstractRecord rec, byte[] buf, int field, int offset, int length)
    {
        int p = rec.pos(field);
        int len = rec.metaData.blength[field];
        // The (byte) cast keeps the low 8 bits of each char; positions past the field's length get
        // zero bytes.
        for (int k = 0; k < length; k++)
            buf[offset + k] = k < len ? (byte)rec.data[p + k] : 0;
    }

    public void encodeBinary(AbstractRecord rec, byte[] buf, int field, int offset, int length)
    {
        int p = rec.pos(field);
        int len = rec.metaData.blength[field];
        int n = available(buf, offset, length);
        // The loop covers the whole field, so bytes missing from the buffer become 0 and buffer
        // bytes beyond blength are ignored; & 0xff stores each byte as an unsigned 0..255 char.
        for (int k = 0; k < len; k++)
            rec.data[p + k] = k < n ? (char)(buf[offset + k] & 0xff) : 0;
        rec.flags[field] |= 1;
    }

    /** An INT, INT1, INT2 or FLOAT field in the partner's byte order. */
    public void decodeNumber(AbstractRecord rec, byte[] buf, int field, int offset, int length)
    {
        int p = rec.pos(field);
        int n = Math.min(length, rec.metaData.blength[field]);
        // Example with n = 4 and littleEndian: rec.data[p] goes to buf[offset + 3], so rec.data
        // keeps the most significant byte first for both partners.
        for (int k = 0; k < n; k++)
            buf[offset + (littleEndian ? n - 1 - k : k)] = (byte)rec.data[p + k];
    }

    public void encodeNumber(AbstractRecord rec, byte[] buf, int field, int offset, int length)
    {
        int p = rec.pos(field);
        // Here n is also clamped to the buffer. When fewer bytes are there, only n chars are
        // written and reversed over n, and the rest of the field keeps its old value.
        int n = Math.min(available(buf, offset, length), rec.metaData.blength[field]);
        for (int k = 0; k < n; k++)
            rec.data[p + k] = (char)(buf[offset + (littleEndian ? n - 1 - k : k)] & 0xff);
        rec.flags[field] |= 1;
    }

    /** A DECF16 or DECF34 field: the big-endian encoding, turned round for a little-endian partner. */
    public void decodeDecNumber(AbstractRecord rec, byte[] buf, int field, int offset, int length)
    {
        // Decimal floats reuse the integer path, so they get the same byte reversal and the same
        // clamping.
        decodeNumber(rec, buf, field, offset, length);
    }

    public void encodeDecNumber(AbstractRecord rec, byte[] buf, int field, int offset, int length)
    {
        encodeNumber(rec, buf, field, offset, length);
    }
}
