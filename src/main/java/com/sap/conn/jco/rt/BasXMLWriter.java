/*
 * Serialises a table to XML by recursion. encode walks the rows, writeFields writes each field of
 * the current row, and writeValue either descends into a structure read with getStructure or
 * writes the escaped getString value. A field of type 99 is read with getTable and goes back
 * through encode.
 */
package com.sap.conn.jco.rt;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes parameters as XML for functions that take their parameters that way (supportsASXML): a
 * table is an element named after the parameter with one item element per row, whose field
 * elements hold the values as getString gives them. A field without a name (the single field of
 * a table of a simple type) is written straight into the item; nested structures and tables are
 * written the same way inside their field element.
 */
public class BasXMLWriter
{
    private final Writer out;

    public BasXMLWriter(Writer out)
    {
        this.out = out;
    }

    /** The table's cursor is left where it was. */
    public void encode(DefaultTable table, String name) throws IOException
    {
        // writeFields reads each row through the table itself, so the cursor is moved for every
        // row. The finally block restores it even when the writer throws.
        int current = table.row;
        out.write('<' + name + '>');
        try
        {
            // An empty table (numRows 0) writes only the open and close tags, e.g. <T></T>.
            for (table.row = 0; table.row < table.numRows; table.row++)
            {
                out.write("<item>");
                writeFields(table);
                out.write("</item>");
            }
        }
        finally
        {
            table.row = current;
        }
        out.write("</" + name + '>');
    }

    private void writeFields(AbstractRecord rec) throws IOException
    {
        AbstractMetaData md = rec.metaData;
        for (int i = 0; i < md.numFields; i++)
        {
            String field = md.name[i];
            if (field.length() == 0)
            {
                writeValue(rec, i);
                continue;
            }
            // A nested table is written through encode with the field name as element name. It
            // gets its own item elements and its own save and restore of its cursor.
            if (md.type[i] == 99)
            {
                encode(rec.getTable(i), field);
                continue;
            }
            out.write('<' + field + '>');
            writeValue(rec, i);
            out.write("</" + field + '>');
        }
    }

    private void writeValue(AbstractRecord rec, int i) throws IOException
    {
        // The fields of a structure are written as child elements of the field element, with no
        // item wrapper around them.
        if (rec.metaData.type[i] == 17)
        {
            writeFields(rec.getStructure(i));
            return;
        }
        String s = rec.getString(i);
        for (int k = 0; k < s.length(); k++)
        {
            char c = s.charAt(k);
            // Only <, > and & are replaced, one character at a time. Example: the value a<b&c is
            // written as a&lt;b&amp;c.
            out.write(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
        }
    }
}
