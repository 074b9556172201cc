/*
 * Stores the field values of one or more rows: fixed-size fields as chars in data and variable
 * ones in objects, laid out by AbstractMetaData. Every accessor goes through pos or obj, which add
 * the row reported by rowIndex, so the same accessors serve any row of a table. Getters decode a
 * field's chars by type (packed BCD, big-endian integers, decimal floats, hex), and setters encode
 * them back, marking the field initialized only after a successful write. copyRow, copyContent and
 * copyObject move values between records, copying nested structures and tables deeply.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.Codecs;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * The field values of a structure, table, parameter list or ABAP object. The fields of a row lie
 * in data at row * rowLength + metaData.boffset[i] (see AbstractMetaData for the chars each type
 * takes); the values of strings, structures, tables and references lie in objects at
 * row * numFields + i. flags per field: 1 initialized, 4 inactive (parameter lists), 8 left out of
 * the current call (set around a middleware call). Getters and setters convert between the field
 * type and the Java type, and throw JCoRuntimeException 122 where that is not possible.
 */
public abstract class AbstractRecord implements Serializable
{
    static final long serialVersionUID = 3000120080918L;

    protected AbstractMetaData metaData;
    /**
     * One flag byte per field, not per row.
     */
    protected byte[] flags;
    /**
     * Holds all rows back to back, rowLength chars each.
     */
    protected char[] data;
    /**
     * numFields entries per row, null for fields whose value lives in data.
     */
    protected Object[] objects;
    /** The current row; always 0 unless this is a table. */
    int row;
    /** Chars per row: the end of the last field. */
    int rowLength;

    /**
     * recordType 1 is a table, which starts without rows; any other record (2 structure) gets its
     * one row with the initial values.
     */
    protected AbstractRecord(int recordType, JCoMetaData metaData)
    {
        this.metaData = (AbstractMetaData)metaData;
        int n = this.metaData.numFields;
        flags = new byte[n];
        // With no fields the row is empty; otherwise it ends where the last field ends, for
        // example 14 for CHAR(10) followed by INT.
        rowLength = n == 0 ? 0 : this.metaData.boffset[n - 1] + this.metaData.blength[n - 1];
        if (recordType == 1)
        {
            // Shared empty arrays, so a new table allocates no row storage.
            data = JCoRuntime.EMPTY_CHAR_ARRAY;
            objects = JCoRuntime.EMPTY_OBJ_ARRAY;
        }
        else
        {
            data = new char[rowLength];
            objects = new Object[n];
            initializeRow(0);
        }
    }

    /** Sets every field of row r to its initial value. */
    protected void initializeRow(int r)
    {
        int n = metaData.numFields;
        for (int i = 0; i < n; i++)
            initField(r * rowLength + metaData.boffset[i], i);
        // Nested structures, tables, strings and byte values of the row are dropped; the getters
        // treat null as unset or create the value again on demand.
        Arrays.fill(objects, r * n, r * n + n, null);
    }

    /**
     * Initial values: spaces for CHAR, '0' digits for NUM, DATE and TIME, a positive zero for
     * packed numbers and decimal floats, zero bytes for the rest.
     */
    private void initField(int p, int i)
    {
        int len = metaData.blength[i];
        switch (metaData.type[i])
        {
        case 0:
            Arrays.fill(data, p, p + len, ' ');
            break;
        case 1:
        case 3:
        case 6:
            Arrays.fill(data, p, p + len, '0');
            break;
        case 23:
            // Decimal floats are set from the runtime's zero encodings rather than from zero
            // chars.
            putBytes(p, len, JCoRuntime.DECF16_ZERO);
            break;
        case 24:
            putBytes(p, len, JCoRuntime.DECF34_ZERO);
            break;
        default:
            Arrays.fill(data, p, p + len, (char)0);
            // A packed field's last byte carries the sign nibble, so PACKED(2) starts as 0x00
            // 0x0C, a positive zero.
            if (metaData.type[i] == 2 && len > 0)
                data[p + len - 1] = 0x0C;
        }
    }

    /** The row the field accessors work on; a table checks it against its rows. */
    int rowIndex()
    {
        return row;
    }

    /** The position of the field in data, in the current row. */
    int pos(int index)
    {
        // For example, with rowLength 14, row 2 and boffset 10, the field starts at char 38.
        return rowIndex() * rowLength + metaData.boffset[index];
    }

    private int obj(int index)
    {
        return rowIndex() * metaData.numFields + index;
    }

    /** Checks the index and returns the field's type. */
    private int type(int index)
    {
        // The accessors call this before computing positions, so a bad index gives error 131
        // rather than an array index exception.
        if (index < 0 || index >= metaData.numFields)
            throw new JCoRuntimeException(131, "JCO_ERROR_FIELD_NOT_FOUND", "Field index " + index + " is out of range [0.."
                    + metaData.numFields + ") in " + metaData.getName());
        return metaData.type[index];
    }

    int index(String fieldName)
    {
        int i = metaData.indexOf(fieldName);
        if (i < 0)
            throw new JCoRuntimeException(131, "JCO_ERROR_FIELD_NOT_FOUND", "Field " + fieldName + " is not a member of " + metaData.getName());
        return i;
    }

    private JCoRuntimeException conversion(int index, String detail)
    {
        return new JCoRuntimeException(122, "JCO_ERROR_CONVERSION", "Field " + metaData.name[index] + " of type " + metaData.type[index]
                + " in " + metaData.getName() + ": cannot convert " + detail);
    }

    private byte[] getBytes(int p, int len)
    {
        byte[] b = new byte[len];
        for (int k = 0; k < len; k++)
            b[k] = (byte)data[p + k];
        return b;
    }

    /** Writes len bytes at p: those of b, then zeros. */
    private void putBytes(int p, int len, byte[] b)
    {
        for (int k = 0; k < len; k++)
            data[p + k] = k < b.length ? (char)(b[k] & 0xff) : 0;
    }

    /** The field's bytes as a big-endian number; INT and INT2 are signed. */
    private long num(int index)
    {
        int p = pos(index);
        int len = metaData.blength[index];
        long v = 0;
        // Bytes are read most significant first, so chars 0x01 0x00 give 256.
        for (int k = 0; k < len; k++)
            v = v << 8 | data[p + k] & 0xff;
        int t = metaData.type[index];
        if (t == 8 || t == 9)
            v = v << (64 - 8 * len) >> (64 - 8 * len);
        return v;
    }

    private void putNum(int index, long v)
    {
        int p = pos(index);
        // Fills from the last byte backwards, keeping the low bytes of v: INT 1 becomes 0 0 0 1,
        // and higher bytes that don't fit are dropped.
        for (int k = metaData.blength[index] - 1; k >= 0; k--, v >>= 8)
            data[p + k] = (char)(v & 0xff);
    }

    /** Packed number: two digits a byte, the last half byte is the sign (0xD or 0xB negative). */
    private BigDecimal bcd(int index)
    {
        int p = pos(index);
        int len = metaData.blength[index];
        // len bytes hold 2*len-1 digits, because the last half byte is the sign.
        char[] digits = new char[2 * len - 1];
        for (int j = 0; j < digits.length; j++)
        {
            // Even positions take the high nibble; for example, 0x12 0x34 0x5D with 2 decimals
            // gives digits 12345 and sign D, so -123.45.
            int d = (j % 2 == 0 ? data[p + j / 2] >> 4 : data[p + j / 2]) & 0x0f;
            if (d > 9)
                throw conversion(index, "an invalid packed number");
            digits[j] = (char)('0' + d);
        }
        int sign = data[p + len - 1] & 0x0f;
        BigDecimal v = new BigDecimal(new BigInteger(new String(digits)), metaData.decimals[index]);
        return sign == 0x0D || sign == 0x0B ? v.negate() : v;
    }

    private void putBcd(int index, BigDecimal value)
    {
        int p = pos(index);
        int len = metaData.blength[index];
        // Rounds half up to the field's decimals before the digit count is checked, so 1.005 in a
        // 2-decimal field becomes 1.01.
        value = value.setScale(metaData.decimals[index], RoundingMode.HALF_UP);
        String d = value.unscaledValue().abs().toString();
        // For example, a PACKED(2) field holds at most 3 digits.
        if (d.length() > 2 * len - 1)
            throw conversion(index, value + ": too many digits");
        Arrays.fill(data, p, p + len, (char)0);
        data[p + len - 1] = (char)(value.signum() < 0 ? 0x0D : 0x0C);
        for (int k = 0; k < d.length(); k++)
        {
            // Digits are placed from the right, starting just before the sign nibble: -1.5 with 2
            // decimals in 2 bytes gives 0x15 0x0D.
            int j = 2 * len - 2 - k;
            int digit = d.charAt(d.length() - 1 - k) - '0';
            data[p + j / 2] |= j % 2 == 0 ? digit << 4 : digit;
        }
    }

    private static DecFloatType decFloatType(int type)
    {
        // Any other type gets the 34-digit kind; the callers here only pass 23 or 24.
        return type == 23 ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE;
    }

    public JCoRecordMetaData getRecordMetaData()
    {
        return (DefaultRecordMetaData)metaData;
    }

    /**
     * CHAR without trailing spaces; NUM, DATE (yyyyMMdd) and TIME (HHmmss) as they are; numbers
     * as decimal text; BYTE and XSTRING as hex.
     */
    public String getString(int index)
    {
        int t = type(index);
        switch (t)
        {
        case 0:
            int p = pos(index);
            int len = metaData.blength[index];
            // Only trailing spaces are removed; leading spaces stay.
            while (len > 0 && data[p + len - 1] == ' ')
                len--;
            return new String(data, p, len);
        case 1:
        case 3:
        case 6:
            return new String(data, pos(index), metaData.blength[index]);
        case 2:
            return bcd(index).toPlainString();
        case 4:
        case 30:
            return Codecs.Hex.encode(getByteArray(index));
        case 7:
            return Double.toString(Double.longBitsToDouble(num(index)));
        case 8:
        case 9:
        case 10:
            return Long.toString(num(index));
        case 23:
        case 24:
            return DecFloat.toString(decFloatType(t), getByteArray(index), 0, metaData.blength[index]);
        case 29:
            Object s = objects[obj(index)];
            // An unset string field reads as empty text, not null.
            return s == null ? "" : (String)s;
        default:
            throw conversion(index, "to String");
        }
    }

    public String getString(String name)
    {
        return getString(index(name));
    }

    /** The first character of a char-like field or string, or the character of an integer. */
    public char getChar(int index)
    {
        switch (type(index))
        {
        case 0:
        case 1:
        case 3:
        case 6:
            // A zero-length field reads as a space.
            return metaData.blength[index] == 0 ? ' ' : data[pos(index)];
        case 29:
            String s = getString(index);
            return s.length() == 0 ? ' ' : s.charAt(0);
        case 8:
        case 9:
        case 10:
            // The numeric value becomes the char code, so INT 65 gives 'A'.
            return (char)num(index);
        default:
            throw conversion(index, "to char");
        }
    }

    public char getChar(String name)
    {
        return getChar(index(name));
    }

    /**
     * Integers directly, BYTE fields of up to 4 bytes as unsigned big-endian numbers, FLOAT
     * truncated; other fields through their text, which must be an integral number (blank is 0).
     */
    public int getInt(int index)
    {
        int t = type(index);
        // BYTE(4) 0x00 0x00 0x01 0x00 gives 256 directly, while longer BYTE fields go through
        // their hex text instead.
        if (t >= 8 && t <= 10 || t == 4 && metaData.blength[index] <= 4)
            return (int)num(index);
        if (t == 7)
            return (int)Double.longBitsToDouble(num(index));
        String s = getString(index).trim();
        try
        {
            // intValueExact rejects fractions and values beyond int: "1.0" gives 1, but "1.5"
            // throws error 122.
            return s.length() == 0 ? 0 : new BigDecimal(s).intValueExact();
        }
        catch (ArithmeticException | NumberFormatException ex)
        {
            throw conversion(index, "\"" + s + "\" to int");
        }
    }

    public int getInt(String name)
    {
        return getInt(index(name));
    }

    /** The bytes of a BYTE, packed or decimal float field, or the value of an XSTRING. */
    public byte[] getByteArray(int index)
    {
        switch (type(index))
        {
        case 2:
        case 4:
        case 23:
        case 24:
            return getBytes(pos(index), metaData.blength[index]);
        case 30:
            Object b = objects[obj(index)];
            // An unset XSTRING reads as an empty array rather than null.
            return b == null ? JCoRuntime.EMPTY_BYTE_ARRAY : (byte[])b;
        default:
            throw conversion(index, "to byte[]");
        }
    }

    public DefaultStructure getStructure(int index)
    {
        if (type(index) != 17)
            throw conversion(index, "to a structure");
        int k = obj(index);
        if (objects[k] == null)
            objects[k] = new DefaultStructure((DefaultRecordMetaData)metaData.getChild(index));
        flags[index] |= 1;
        return (DefaultStructure)objects[k];
    }

    public DefaultTable getTable(int index)
    {
        if (type(index) != 99)
            throw conversion(index, "to a table");
        int k = obj(index);
        if (objects[k] == null)
            objects[k] = new DefaultTable((DefaultRecordMetaData)metaData.getChild(index));
        flags[index] |= 1;
        return (DefaultTable)objects[k];
    }

    public DefaultTable getTable(String name)
    {
        return getTable(index(name));
    }

    /**
     * Sets a field from text in the form getString returns (DATE and TIME also with '-' or ':');
     * CHAR, DATE and TIME are cut to the field length, NUM must be digits that fit. null sets the
     * initial value.
     */
    public void setValue(int index, String value)
    {
        int t = type(index);
        int p = pos(index);
        int len = metaData.blength[index];
        try
        {
            if (value == null)
            {
                // Null resets the field: its fixed chars go back to the initial value and any
                // object becomes null.
                initField(p, index);
                objects[obj(index)] = null;
            }
            else switch (t)
            {
            case 1:
            case 3:
                // Separators are removed before cutting, so "12:30:00" in a TIME field becomes
                // 123000.
                value = value.replace("-", "").replace(":", "");
                // fall through
            case 0:
                // Longer text is cut to the field length, and shorter text is padded with spaces.
                int n = Math.min(len, value.length());
                value.getChars(0, n, data, p);
                Arrays.fill(data, p + n, p + len, ' ');
                break;
            case 6:
                String v = value.trim();
                // Only digits fit: NUM(5) "42" becomes 00042, while "-1" or six digits throw error
                // 122.
                if (v.length() > len || !v.matches("[0-9]*"))
                    throw conversion(index, "\"" + value + "\" to NUM(" + len + ")");
                Arrays.fill(data, p, p + len - v.length(), '0');
                v.getChars(0, v.length(), data, p + len - v.length());
                break;
            case 2:
                putBcd(index, new BigDecimal(value.trim()));
                break;
            case 4:
                // Hex text that decodes to fewer bytes than the field is padded with zero bytes,
                // and longer text is cut.
                putBytes(p, len, Codecs.Hex.decode(value));
                break;
            case 7:
                putNum(index, Double.doubleToLongBits(Double.parseDouble(value.trim())));
                break;
            case 8:
            case 9:
            case 10:
                long l = Long.parseLong(value.trim());
                // Range checks follow the width: INT2 40000 fails because (short)40000 differs
                // from it, and the one-byte type takes only 0 to 255.
                if (t == 8 && l != (int)l || t == 9 && l != (short)l || t == 10 && (l < 0 || l > 255))
                    throw conversion(index, value + ": out of range");
                putNum(index, l);
                break;
            case 23:
            case 24:
                byte[] b = new byte[len];
                DecFloat.fromString(decFloatType(t), value, b, 0, len);
                putBytes(p, len, b);
                break;
            case 29:
                objects[obj(index)] = value;
                break;
            case 30:
                objects[obj(index)] = Codecs.Hex.decode(value);
                break;
            default:
                throw conversion(index, "from String");
            }
        }
        catch (JCoRuntimeException ex)
        {
            // Errors already in conversion form are passed on unchanged rather than wrapped again
            // below.
            throw ex;
        }
        catch (RuntimeException ex)
        {
            // Parse failures such as NumberFormatException become error 122 carrying the rejected
            // text.
            throw conversion(index, "\"" + value + "\": " + ex);
        }
        // Reached only after a successful write, so a failed set leaves the flag as it was.
        flags[index] |= 1;
    }

    public void setValue(int index, char value)
    {
        setValue(index, String.valueOf(value));
    }

    /** Sets a BYTE, packed or decimal float field (cut or padded with zeros) or an XSTRING. */
    public void setValue(int index, byte[] value)
    {
        if (value == null)
        {
            setValue(index, (String)null);
            return;
        }
        switch (type(index))
        {
        case 2:
        case 4:
        case 23:
        case 24:
            // Copied byte by byte, so the caller's array is not shared; shorter arrays are padded
            // with zeros and longer ones cut.
            putBytes(pos(index), metaData.blength[index], value);
            break;
        case 30:
            // Cloned so that later changes to the caller's array don't reach the record.
            objects[obj(index)] = value.clone();
            break;
        default:
            throw conversion(index, "from byte[]");
        }
        flags[index] |= 1;
    }

    public void setValue(String name, String value)
    {
        setValue(index(name), value);
    }

    /**
     * Sets a field from any value: bytes, a record (copied) for a structure or table, any object
     * for a reference, anything else through its text.
     */
    void setObject(int index, Object value)
    {
        int t = type(index);
        // A byte[] is checked first, so it always goes to the byte setter, even for a reference
        // field. A non-record value for a structure or table field falls to the text path at the
        // end, where setValue rejects types without a text form.
        if (value instanceof byte[])
            setValue(index, (byte[])value);
        else if (t == 16 || t == 31 || t == 32 || (t == 17 || t == 99) && value instanceof AbstractRecord)
        {
            // References keep any object as it is, while structure and table values are
            // deep-copied so the two records don't share them.
            objects[obj(index)] = copyObject(value);
            flags[index] |= 1;
        }
        else
            setValue(index, value == null ? null : value.toString());
    }

    public void copyFrom(JCoStructure source)
    {
        copyRow((AbstractRecord)source);
    }

    /** Copies the table's current row. */
    public void copyFrom(JCoTable source)
    {
        copyRow((AbstractRecord)source);
    }

    /**
     * Copies the current row of source into the current row, by field index when both share the
     * metadata, else by field name. A field of the same type and size is copied as it is
     * (structures and tables deeply), any other through its text.
     */
    void copyRow(AbstractRecord source)
    {
        AbstractMetaData md = metaData;
        AbstractMetaData smd = source.metaData;
        for (int i = 0; i < md.numFields; i++)
        {
            // The same metadata object means the same layout, so the index is used directly;
            // otherwise fields missing from source are skipped.
            int j = md == smd ? i : smd.indexOf(md.name[i]);
            if (j < 0)
                continue;
            if (md.type[i] == smd.type[j] && md.blength[i] == smd.blength[j])
            {
                // Raw chars are copied, so the value moves without conversion; mismatched pairs go
                // through getString and setValue instead and can throw error 122.
                System.arraycopy(source.data, source.pos(j), data, pos(i), md.blength[i]);
                objects[obj(i)] = copyObject(source.objects[source.obj(j)]);
                flags[i] |= 1;
            }
            else
                setValue(i, source.getString(j));
        }
    }

    /** Makes this record a deep copy of source. */
    protected void copyContent(AbstractRecord source)
    {
        // Metadata and rowLength are not copied; copyObject creates the copy from the source's
        // metadata first, so the layouts match.
        data = source.data.clone();
        flags = source.flags.clone();
        objects = source.objects.clone();
        for (int k = 0; k < objects.length; k++)
            objects[k] = copyObject(objects[k]);
        row = source.row;
    }

    /** A deep copy of a structure or table value; other values are shared. */
    static Object copyObject(Object value)
    {
        // Nested records are rebuilt recursively through copyContent, so the copy shares no
        // structure or table with the original.
        if (value instanceof DefaultStructure)
        {
            DefaultStructure s = new DefaultStructure(((DefaultStructure)value).getRecordMetaData());
            s.copyContent((DefaultStructure)value);
            return s;
        }
        if (value instanceof DefaultTable)
        {
            DefaultTable t = new DefaultTable(((DefaultTable)value).getRecordMetaData());
            t.copyContent((DefaultTable)value);
            return t;
        }
        return value;
    }
}
