/*
 * Builds metadata, functions, structures, tables, objects, repositories, units and throughput
 * counters directly through the JCo facade, without any destination. The add helper lays out
 * record metadata by placing each field after the previous one in both byte layouts. address()
 * supplies a locked two-field record reused by several tests. Each test fills or locks
 * descriptions, then reads values back to check conversions, copies and lookups.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The containers a user builds through the {@link JCo} facade. */
public class FacadeTest {

    /** Adds a field behind the last one; char-like fields take two bytes a character in Unicode. */
    static void add(JCoRecordMetaData md, String name, int type, int length, int decimals) {
        // Offsets follow on from the last field. For ADDR, CITY (type 0, length 10) gets offset 0
        // and Unicode length 20; ZIP (type 6, length 5) then gets offset 10, Unicode offset 20 and
        // Unicode length 10.
        int n = md.getFieldCount();
        int off = n == 0 ? 0 : md.getByteOffset(n - 1) + md.getByteLength(n - 1);
        int ucOff = n == 0 ? 0 : md.getUnicodeByteOffset(n - 1) + md.getUnicodeByteLength(n - 1);
        // Types 0, 1, 3 and 6 double their length in the Unicode layout; every other type keeps
        // it.
        int ucLength = type == 0 || type == 1 || type == 3 || type == 6 ? 2 * length : length;
        md.add(name, type, length, off, ucLength, ucOff, decimals, null, null, null);
        // Updated after every field so the record length always ends at the last field. ADDR ends
        // at 15 and 30 bytes, the lengths the HOME fields below use.
        md.setRecordLength(off + length, ucOff + ucLength);
    }

    static JCoRecordMetaData address() {
        JCoRecordMetaData md = JCo.createRecordMetaData("ADDR");
        add(md, "CITY", 0, 10, 0);
        add(md, "ZIP", 6, 5, 0);
        // Locked so the same description can be handed to several containers; adding to it
        // afterwards fails, as assertLocked checks.
        md.lock();
        return md;
    }

    /**
     * Passes only if the action throws JCoRuntimeException of group 136. Returning normally fails
     * the test, and any other exception type propagates.
     */
    private static void assertLocked(Runnable addField) {
        try {
            addField.run();
            fail("a locked description took a field");
        } catch (JCoRuntimeException ex) {
            assertEquals(136, ex.getGroup());
        }
    }

    @Test
    public void metaDataIsFilledThenLocked() {
        final JCoListMetaData list = JCo.createListMetaData("IMPORTS", 1);
        list.add("A", 0, 4, 0, 0, null, null, 2, null, null, null);
        list.add("B", 8, 4, 4, 0, null, null, 3, null, null, null);
        list.lock();
        assertTrue(list.isLocked());
        assertLocked(new Runnable() { public void run() { list.add("C", 0, 1, 0, 0, null, null, 2, null, null, null); } });
        // A copy of a locked list is unlocked and independent: adding C to it leaves the original
        // at two fields.
        JCoListMetaData listCopy = JCo.createListMetaData(list);
        assertFalse(listCopy.isLocked());
        listCopy.add("C", 0, 1, 0, 0, null, null, 2, null, null, null);
        assertEquals(3, listCopy.getFieldCount());
        assertEquals(2, list.getFieldCount());

        final JCoRecordMetaData record = address();
        assertLocked(new Runnable() { public void run() { add(record, "X", 0, 1, 0); } });
        // The record copy keeps the offsets computed by add: ZIP at byte 10 and at Unicode byte
        // 20.
        JCoRecordMetaData recordCopy = JCo.createRecordMetaData(record);
        assertFalse(recordCopy.isLocked());
        assertEquals(10, recordCopy.getByteOffset(1));
        assertEquals(20, recordCopy.getUnicodeByteOffset(1));

        final JCoClassMetaData cls = JCo.createClassMetaData("ZCL_PERSON", null, null, 1);
        cls.add("ZCL_PERSON", "NAME", 0, 10, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, false, null);
        // HOME refers to the locked ADDR record, and a copy of the class description still reports
        // ADDR as that attribute's record type name.
        cls.add("ZCL_PERSON", "HOME", 17, 15, 0, null, record, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, false, null);
        cls.lock();
        assertLocked(new Runnable() { public void run() {
            cls.add("ZCL_PERSON", "AGE", 8, 4, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.CLASS, true, null); } });
        assertEquals("ADDR", JCo.createClassMetaData(cls).getRecordTypeName(1));
    }

    @Test
    public void functionsFromATemplate() {
        JCoListMetaData imports = JCo.createListMetaData("IMPORTS");
        imports.add("NAME", 0, 10, 20, 0, null, null, 2, null, null, null);
        imports.add("HOME", 17, 15, 30, 0, null, null, 3, "ADDR", null, address());
        imports.lock();
        JCoListMetaData tables = JCo.createListMetaData("TABLES");
        tables.add("ADDRESSES", 99, 15, 30, 0, null, null, 0, "ADDR", null, address());
        tables.lock();
        // Only import and table lists are supplied, so getExportParameterList returns null, as
        // asserted below.
        JCoFunctionTemplate template = JCo.createFunctionTemplate("Z_MOVE", imports, null, null, tables,
                new AbapException[] { new AbapException("NOT_FOUND", "no such person") }, false);

        JCoFunction f = template.getFunction();
        assertEquals("Z_MOVE", f.getName());
        assertSame(template, f.getFunctionTemplate());
        assertNull(f.getExportParameterList());
        f.getImportParameterList().setValue("NAME", "Smith");
        // Import field 1 is the HOME structure, whose field 0 is CITY.
        f.getImportParameterList().getStructure(1).setValue(0, "Berlin");
        JCoTable rows = f.getTableParameterList().getTable("ADDRESSES");
        rows.appendRow();
        // Writes ZIP of the row just appended; reading it back as an int gives 12345.
        rows.setValue(1, "12345");
        assertEquals("Smith", f.getImportParameterList().getString(0));
        assertEquals("Berlin", f.getImportParameterList().getStructure(1).getString(0));
        assertEquals(12345, f.getTableParameterList().getTable(0).getInt("ZIP"));

        // A second function from the same template gets fresh, initial containers: an empty NAME
        // and no table rows.
        JCoFunction other = template.getFunction();
        assertEquals("", other.getImportParameterList().getString(0));
        assertEquals(0, other.getTableParameterList().getTable(0).getNumRows());
    }

    @Test
    public void structuresAndTablesConvertEachType() {
        JCoRecordMetaData md = JCo.createRecordMetaData("ALL");
        // Each entry is {type, length, decimals}, and the field is named "F" plus its type, so
        // "F6" is the field of type 6.
        int[][] fields = { { 0, 6, 0 }, { 1, 8, 0 }, { 3, 6, 0 }, { 6, 4, 0 }, { 2, 4, 2 }, { 4, 3, 0 }, { 7, 8, 0 },
            { 8, 4, 0 }, { 9, 2, 0 }, { 10, 1, 0 }, { 23, 8, 0 }, { 24, 16, 0 }, { 29, 8, 0 }, { 30, 8, 0 } };
        for (int[] f : fields)
            add(md, "F" + f[0], f[0], f[1], f[2]);
        md.lock();
        // in, out and initial are parallel by field index: the value set, the value read back, and
        // what a fresh structure returns. For example, "-12.345" with 2 decimals reads back as
        // "-12.35", "42" in the length-4 type 6 field as "0042", and "abc  " loses its trailing
        // blanks.
        String[] in = { "abc  ", "2024-02-29", "23:59:58", "42", "-12.345", "0a0b", "2.5", "-7", "-300", "200",
            "1.25", "-1E-21", "text", "cafe" };
        String[] out = { "abc", "20240229", "235958", "0042", "-12.35", "0A0B00", "2.5", "-7", "-300", "200", "1.25",
            "-0.000000000000000000001", "text", "CAFE" };
        String[] initial = { "", "00000000", "000000", "0000", "0.00", "000000", "0.0", "0", "0", "0", "0.0", "0.0", "",
            "" };

        JCoStructure s = JCo.createStructure(md);
        JCoTable t = JCo.createTable(md);
        // Two rows are appended before the loop, so values written to t land in the last appended
        // row while the first row stays initial, as the F6 check after firstRow shows.
        t.appendRow();
        t.appendRow();
        for (int i = 0; i < in.length; i++) {
            assertEquals(md.getName(i), initial[i], s.getString(i));
            s.setValue(i, in[i]);
            t.setValue(i, in[i]);
            assertEquals(md.getName(i), out[i], s.getString(i));
        }
        assertArrayEquals(new byte[] { 0x00, 0x01, 0x23, 0x5D }, s.getByteArray(4));
        assertEquals(-7, s.getInt(7));
        // Field 1 holds the date "20240229", whose first character is '2'.
        assertEquals('2', s.getChar(1));
        assertEquals(2, t.getNumRows());
        t.firstRow();
        assertEquals("0000", t.getString("F6"));
        assertTrue(t.nextRow());
        assertEquals("-0.000000000000000000001", t.getString(11));
        assertEquals("CAFE", t.getString(13));
        assertFalse(t.nextRow());
        assertTrue(t.previousRow());
        assertEquals(1, t.getRow());
    }

    @Test
    public void recordFieldIteratorGivesNamesAndValuesInOrder() {
        JCoStructure s = JCo.createStructure(address());
        s.setValue(0, "Berlin");
        s.setValue(1, "10115");
        JCoRecordFieldIterator it = s.getRecordFieldIterator();
        StringBuilder fields = new StringBuilder();
        // The iterator walks the fields in index order, so CITY comes before ZIP.
        while (it.hasNextField()) {
            JCoField field = it.nextField();
            fields.append(field.getName()).append('=').append(field.getValue()).append(';');
        }
        assertEquals("CITY=Berlin;ZIP=10115;", fields.toString());
    }

    @Test
    public void abapObjectTakesInitialValues() {
        JCoClassMetaData cls = JCo.createClassMetaData("ZCL_COUNTER", new String[] { "OBJECT" }, null, 2);
        cls.add("ZCL_COUNTER", "NAME", 0, 10, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, false, null);
        cls.add("ZCL_COUNTER", "COUNT", 8, 4, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, false, null);
        cls.add("ZCL_COUNTER", "DAY", 1, 8, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.CLASS, false, null);
        cls.lock();
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("NAME", "clicks");
        values.put("COUNT", Integer.valueOf(3));
        // A key that names no attribute is skipped rather than failing. DAY, given no value, keeps
        // its initial "00000000", and the Integer 3 reads back as "3".
        values.put("NO_SUCH_ATTRIBUTE", "skipped");
        JCoAbapObject object = JCo.constructAbapObject(cls, values);
        assertEquals("clicks", object.getString("NAME"));
        assertEquals("3", object.getString("COUNT"));
        assertEquals("00000000", object.getString("DAY"));
    }

    @Test
    public void customRepositoryHoldsWhatWasAdded() throws JCoException {
        JCoCustomRepository repository = JCo.createCustomRepository("MINE");
        repository.addRecordMetaData(address());
        JCoListMetaData imports = JCo.createListMetaData("IMPORTS");
        imports.add("HOME", 17, 15, 30, 0, null, null, 2, "ADDR", null, null);
        imports.lock();
        JCoFunctionTemplate template = JCo.createFunctionTemplate("Z_FIND", imports, null, null, null, null, false);
        repository.addFunctionTemplate(template);

        // Lookup ignores case, so "z_find" finds Z_FIND, and unknown names give null rather than
        // an exception.
        assertSame(template, repository.getFunctionTemplate("z_find"));
        // A freshly built address() equals the stored one, so the comparison is by content, not
        // identity.
        assertEquals(address(), repository.getRecordMetaData("ADDR"));
        assertNull(repository.getFunctionTemplate("Z_OTHER"));
        assertNull(repository.getRecordMetaData("OTHER"));
        // the structure names its type only; the repository resolves it
        JCoStructure home = repository.getFunctionTemplate("Z_FIND").getFunction().getImportParameterList().getStructure(0);
        assertEquals("ZIP", home.getRecordMetaData().getName(1));
        // Nothing was fetched remotely, so the remote query timestamp stays 0, while the lookups
        // above have set the access timestamp.
        assertEquals(0, repository.getMonitor().getLastRemoteQueryTimestamp());
        assertTrue(repository.getMonitor().getLastAccessTimestamp() > 0);
    }

    @Test
    public void unitsCarryAttributesAnd16ByteIds() {
        JCoBackgroundUnitAttributes attributes = JCo.createBackgroundUnitAttributes();
        JCoFunctionUnit unit = JCo.createFunctionUnit(attributes);
        JCoRequestUnit request = JCo.createRequestUnit(attributes);
        assertSame(attributes, unit.getAttributes());
        assertSame(attributes, request.getAttributes());
        // Generated IDs are 32 upper-case hex digits and differ between units.
        assertTrue(unit.getID().matches("[0-9A-F]{32}"));
        assertTrue(request.getID().matches("[0-9A-F]{32}"));
        assertNotEquals(unit.getID(), request.getID());
        String id = "00112233445566778899aabbccddeeff";
        // A given ID is taken over in upper case, and a request unit also accepts null attributes.
        assertEquals(id.toUpperCase(), JCo.createFunctionUnit(id, attributes).getID());
        assertEquals(id.toUpperCase(), JCo.createRequestUnit(id, null).getID());
    }

    /** Nothing in the runtime hands a throughput to a destination or server, so it counts nothing. */
    @Test
    public void throughputCountersResetAndText() {
        JCoThroughput throughput = JCo.createThroughput();
        throughput.reset();
        assertEquals(0, throughput.getNumCalls() + throughput.getNumSentBytes() + throughput.getNumReceivedBytes()
                + throughput.getMarshallTime() + throughput.getUnmarshallTime() + throughput.getMiddlewareTime()
                + throughput.getHandleRequestTime() + throughput.getTotalTime());
        String text = throughput.toString();
        assertTrue(text, text.startsWith("No. of calls:                   0"));
        assertTrue(text, text.contains("Total elapsed time (ms):        0"));
        // The text spans eight lines when split by the platform's line separator.
        assertEquals(8, text.split(System.getProperty("line.separator")).length);
    }
}
