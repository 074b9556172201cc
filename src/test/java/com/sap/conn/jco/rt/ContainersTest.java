/*
 * Checks containers the runtime builds from metadata: a structure taken from a table row, function
 * templates built from parameter lists, unit identifiers, and the conversions of a record's
 * fields. record builds one locked four-field layout that the table and structure tests share.
 * assertFailsWith runs an action and requires a JCoRuntimeException of the given group.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoUnitIdentifier;
import org.junit.Test;

/** The containers the runtime creates: structures from table rows, templates, unit IDs, records. */
public class ContainersTest {

    /**
     * The two record lengths, 14 and 22, equal the last field's offset plus length in each of the
     * two layouts (12+2 and 20+2). lock is called before any container is built on the metadata.
     */
    static DefaultRecordMetaData record() {
        DefaultRecordMetaData md = new DefaultRecordMetaData("REC");
        md.add("TEXT", 0, 4, 0, 8, 0);
        md.add("NUMC", 6, 3, 4, 6, 8);
        md.add("INT", 8, 4, 8, 4, 16);
        md.add("SHORT", 9, 2, 12, 2, 20);
        md.setRecordLength(14, 22);
        md.lock();
        return md;
    }

    static void assertFailsWith(int group, Runnable action) {
        try {
            action.run();
            fail();
        } catch (JCoRuntimeException ex) {
            assertEquals(group, ex.getGroup());
        }
    }

    @Test
    public void structureFromTableRowKeepsCursor() {
        DefaultTable table = new DefaultTable(record());
        for (String s : new String[] { "a", "b", "c" }) {
            table.appendRow();
            table.setValue(0, s);
        }
        table.setRow(2);
        // The structure is built from row 0 while the table's cursor stays on row 2.
        JCoStructure s = JCo.createStructure(table, 0);
        assertEquals("a", s.getString(0));
        assertEquals(2, table.getRow());
    }

    @Test
    public void functionTemplateNeedsLockedLists() {
        // An unlocked list must be refused both by JCo.createFunctionTemplate and by the runtime's
        // own method, where it is passed in another list position. After lock, the same list is
        // accepted.
        JCoListMetaData imports = JCo.createListMetaData("IMPORTS");
        imports.add("P", 0, 3, 6, 0, null, null, 0, null, null, null);
        try {
            JCo.createFunctionTemplate("F", imports, null, null, null, null, false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            JCoRuntimeFactory.getRuntime().createFunctionTemplate("F", null, null, null, imports, (AbapExceptionModel[]) null, false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        imports.lock();
        assertNotNull(JCo.createFunctionTemplate("F", imports, null, null, null, null, false));
    }

    @Test
    public void unitIdentifierNeedsTypeAnd16Bytes() {
        // A 32-digit hex ID (16 bytes) given in lowercase comes back uppercased. A null type, or
        // the ID cut to 30 digits by substring(2), gives group 131.
        final String id = "0123456789ABCDEF0123456789ABCDEF";
        JCoUnitIdentifier identifier = JCo.createUnitIdentifier(id.toLowerCase(), JCoUnitIdentifier.Type.QUEUED);
        assertEquals(id, identifier.getID());
        assertEquals(JCoUnitIdentifier.Type.QUEUED, identifier.getType());
        assertFailsWith(131, new Runnable() { public void run() { JCo.createUnitIdentifier(id, null); } });
        assertFailsWith(131, new Runnable() {
            public void run() { JCo.createUnitIdentifier(id.substring(2), JCoUnitIdentifier.Type.TRANSACTIONAL); } });
    }

    @Test
    public void recordConversionsAndTheirErrors() {
        // TEXT parses "042" as 42, NUMC of length 3 pads "7" to "007", and INT keeps the sign of
        // -5.
        final DefaultStructure s = new DefaultStructure(record());
        s.setValue(0, "042");
        s.setValue(1, "7");
        s.setValue(2, "-5");
        assertEquals(42, s.getInt(0));
        assertEquals("007", s.getString(1));
        assertEquals("-5", s.getString(2));
        // Group 122 comes from "12a" in INT, four digits in a three-digit NUMC, and 70000 beyond
        // SHORT's range of at most 32767. "x1" is stored in TEXT but fails at getInt, and TEXT
        // cannot be read as bytes. An unknown field name gives 131 instead.
        assertFailsWith(122, new Runnable() { public void run() { s.setValue(2, "12a"); } });
        assertFailsWith(122, new Runnable() { public void run() { s.setValue(1, "1234"); } });
        assertFailsWith(122, new Runnable() { public void run() { s.setValue(3, "70000"); } });
        assertFailsWith(122, new Runnable() { public void run() { s.setValue(0, "x1"); s.getInt(0); } });
        assertFailsWith(122, new Runnable() { public void run() { s.getByteArray(0); } });
        assertFailsWith(131, new Runnable() { public void run() { s.setValue("NOPE", "1"); } });
        // The failed assignment of "12a" left INT at its earlier value.
        assertEquals("-5", s.getString(2));
    }
}
