/*
 * Converts table rows to and from the two RFC byte layouts through TableParameter, and flattens a
 * type 1 structure into one character buffer and back. row() builds a locked record with an offset
 * and length per layout, and the tests index those arrays with the converter's sendCodepageType,
 * so row size, padding and a cut buffer are all checked against the layout that converter sends.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Rows in the RFC byte layouts (TableParameter) and the flat form of type 1 structures. */
public class TableParameterTest {

    /** ID INT, RAW BYTE(2), CODE NUM(3), then LAST of lastType (CHAR or NUM, 5 characters) and alignment padding. */
    static DefaultRecordMetaData row(int lastType) {
        // Read as one offset and byte length per layout, LAST ends at 14 of 16 bytes in the first
        // layout and at 22 of 24 in the second, so two padding bytes follow it in both.
        DefaultRecordMetaData md = new DefaultRecordMetaData("ROW");
        md.add("ID", 8, 4, 0, 4, 0);
        md.add("RAW", 4, 2, 4, 2, 4);
        md.add("CODE", 6, 3, 6, 6, 6);
        md.add("LAST", lastType, 5, 9, 10, 12);
        md.setRecordLength(16, 24);
        md.lock();
        return md;
    }

    @Test
    public void bytesRoundTripInBothLayoutsAndPadTheLastField() {
        String[][] rows = { { "-7", "0A0B", "012", "123" }, { "300", "FF00", "999", "42" } };
        for (Converter conv : new Converter[] { new Converter("1100", false), new Converter("4103", true) }) {
            for (int lastType : new int[] { 0, 6 }) {
                DefaultRecordMetaData md = row(lastType);
                DefaultTable source = new DefaultTable(md);
                for (String[] r : rows) {
                    source.appendRow();
                    for (int i = 0; i < r.length; i++)
                        source.setValue(i, r[i]);
                }
                TableParameter out = new TableParameter(source, "T", conv);
                TableParameter in = new TableParameter(new DefaultTable(md), "T", conv);
                // end is where LAST stops; every byte after it up to tabLength is padding, blanks
                // after a CHAR field and zeros after a NUM field.
                int end = md.offset[conv.sendCodepageType][3] + md.length[conv.sendCodepageType][3];
                for (int r = 0; r < rows.length; r++) {
                    byte[] b = out.getBytes(r);
                    assertEquals(md.tabLength[conv.sendCodepageType], b.length);
                    assertTrue(new String(b, end, b.length - end, conv.charset).matches(lastType == 0 ? " +" : "0+"));
                    // Each row is read back from its own bytes and must give the four strings it
                    // was built from.
                    in.appendRow(b);
                    for (int i = 0; i < 4; i++)
                        assertEquals(source.getString(i), in.getTable().getString(i));
                }
                // a buffer that ends inside the last field fills the part it holds
                TableParameter shortRows = new TableParameter(new DefaultTable(md), "T", conv);
                // The cut keeps two characters of LAST: with sendCodepageType 0 it is 9 + 2 = 11,
                // with 1 it is 12 + 4 = 16.
                int cut = md.offset[conv.sendCodepageType][3] + 2 * (conv.sendCodepageType + 1);
                shortRows.appendRow(Arrays.copyOf(out.getBytes(0), cut));
                // CHAR keeps the two characters it received, "12"; NUM comes out as "00000" rather
                // than a partial number, while the fields before LAST stay complete.
                assertEquals(lastType == 0 ? "12" : "00000", shortRows.getTable().getString(3));
                assertEquals("012", shortRows.getTable().getString(2));
            }
        }
    }

    @Test
    public void type1StructureFlattensNestedFieldsInOrder() {
        DefaultRecordMetaData inner = new DefaultRecordMetaData("INNER");
        inner.add("X", 0, 2, 0, 4, 0);
        inner.add("Y", 6, 3, 2, 6, 4);
        inner.setRecordLength(5, 10);
        inner.lock();
        DefaultRecordMetaData outer = new DefaultRecordMetaData("OUTER");
        outer.add("A", 0, 4, 0, 8, 0);
        outer.add("S", 17, 5, 4, 10, 8, 0, null, inner, null);
        outer.add("B", 0, 6, 9, 12, 18);
        outer.setRecordLength(15, 30);
        // Created and filled before lock(), after every field has been added.
        outer.type1MetaData = outer.new Type1MetaData();
        outer.type1MetaData.constructMetaData();
        outer.lock();

        DefaultStructure s = new DefaultStructure(outer);
        s.setValue(0, "abcd");
        s.getStructure(1).setValue(0, "xy");
        s.getStructure(1).setValue(1, "123");
        s.setValue(2, "efghij");
        DefaultStructure.Type1Record flat = s.type1Record;
        flat.nested2Flat();
        // Flat order follows the fields with S expanded in place: A "abcd", X "xy", Y "123", B
        // "efghij", 15 characters.
        assertEquals("abcdxy123efghij", new String(flat.type1Data, 0, flat.type1RowLength));

        // Writing into the flat buffer changes nothing until flat2Nested copies it back into the
        // nested fields.
        System.arraycopy("ABCDXY987EFGHIJ".toCharArray(), 0, flat.type1Data, 0, 15);
        flat.flat2Nested();
        assertEquals("ABCD", s.getString(0));
        assertEquals("XY", s.getStructure(1).getString(0));
        assertEquals("987", s.getStructure(1).getString(1));
        assertEquals("EFGHIJ", s.getString(2));

        // a copy flattens its own fields into its own buffer
        flat.nested2Flat();
        // The copy has its own type1Record, so changing its inner X and flattening it leaves the
        // original's buffer as it was.
        DefaultStructure copy = (DefaultStructure) AbstractRecord.copyObject(s);
        copy.getStructure(1).setValue(0, "zz");
        copy.type1Record.nested2Flat();
        assertEquals("ABCDzz987EFGHIJ", new String(copy.type1Record.type1Data, 0, 15));
        assertEquals("ABCDXY987EFGHIJ", new String(flat.type1Data, 0, 15));
    }
}
