/*
 * Keeps rows in flat buffers inherited from AbstractRecord, with row r at r * rowLength in data
 * and at r * numFields in objects, and moves a cursor row over them. Appending and inserting grow
 * the buffers when needed and initialize the new rows. Deleting and inserting shift the later rows
 * with System.arraycopy. Field access goes through rowIndex, which fails while the cursor stands
 * past the last row.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.Arrays;

/**
 * Rows of one record type with a cursor. The buffers hold capacity rows, of which the first
 * numRows are used. The cursor may stand on numRows, past the last row (for example after nextRow
 * returned false, or on an empty table); the field accessors need it on a row.
 */
public class DefaultTable extends AbstractRecord implements JCoTable
{
    static final long serialVersionUID = 3000120080918L;

    int numRows;
    int capacity;

    public DefaultTable(JCoRecordMetaData metaData)
    {
        // 1: table record
        super(1, metaData);
    }

    /**
     * A one-row table over the buffers of a structure, so that a structure can go through
     * TableParameter; whatever is written into the row is written into the structure.
     */
    DefaultTable(DefaultStructure structure)
    {
        super(1, structure.metaData);
        data = structure.data;
        objects = structure.objects;
        flags = structure.flags;
        // Both are 1, so the structure's single row is the current and valid row 0.
        numRows = capacity = 1;
    }

    @Override
    int rowIndex()
    {
        if (row >= numRows)
            throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "No current row in table " + metaData.getName()
                    + ": row " + row + " of " + numRows);
        return row;
    }

    public int getNumRows()
    {
        return numRows;
    }

    public int getRow()
    {
        return row;
    }

    /** Accepts 0 to numRows, so that 0 works on an empty table. */
    public void setRow(int row)
    {
        if (row < 0 || row > numRows)
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Row " + row + " is out of range [0.." + numRows
                    + ") in table " + metaData.getName());
        this.row = row;
    }

    public boolean nextRow()
    {
        // Never moves past numRows. Example: with 2 rows and the cursor on 1, nextRow moves to 2
        // and returns false; a further call stays on 2 and returns false again.
        if (row < numRows)
            row++;
        return row < numRows;
    }

    public boolean previousRow()
    {
        if (row == 0)
            return false;
        row--;
        return true;
    }

    public void firstRow()
    {
        row = 0;
    }

    /** Grows the buffers to hold at least nRows rows. */
    public void ensureBufferCapacity(int nRows)
    {
        // Only grows; a smaller nRows leaves the buffers and the capacity untouched.
        if (nRows > capacity)
        {
            data = Arrays.copyOf(data, nRows * rowLength);
            objects = Arrays.copyOf(objects, nRows * metaData.numFields);
            capacity = nRows;
        }
    }

    public void appendRow()
    {
        appendRows(1);
    }

    /** Appends n initial rows and moves the cursor to the first of them. */
    public void appendRows(int n)
    {
        if (numRows + n > capacity)
            ensureBufferCapacity(Math.max(numRows + n, 2 * capacity));
        for (int r = numRows; r < numRows + n; r++)
            initializeRow(r);
        // Set before numRows grows, so the cursor lands on the first appended row.
        row = numRows;
        numRows += n;
    }

    /** Inserts an initial row before index (numRows appends) and moves the cursor to it. */
    public void insertRow(int index)
    {
        if (numRows + 1 > capacity)
            ensureBufferCapacity(Math.max(numRows + 1, 2 * capacity));
        int nf = metaData.numFields;
        // Shifts rows index to numRows-1 up by one row, in data and objects alike, before the free
        // row is initialized; with index equal to numRows nothing is moved.
        System.arraycopy(data, index * rowLength, data, (index + 1) * rowLength, (numRows - index) * rowLength);
        System.arraycopy(objects, index * nf, objects, (index + 1) * nf, (numRows - index) * nf);
        initializeRow(index);
        numRows++;
        row = index;
    }

    /** Removes the row; the cursor stays on the same index, or on the new last row. */
    public void deleteRow(int index)
    {
        int nf = metaData.numFields;
        System.arraycopy(data, (index + 1) * rowLength, data, index * rowLength, (numRows - index - 1) * rowLength);
        System.arraycopy(objects, (index + 1) * nf, objects, index * nf, (numRows - index - 1) * nf);
        numRows--;
        // The objects of the old last row, a duplicate after the shift, are cleared.
        Arrays.fill(objects, numRows * nf, numRows * nf + nf, null);
        // Example: with 3 rows and the cursor on 2, deleting any row leaves 2 rows and moves the
        // cursor to 1; deleting the only row puts the cursor on 0.
        if (row >= numRows)
            row = numRows > 0 ? numRows - 1 : 0;
    }

    /** Removes all rows; the buffers are kept. */
    public void clear()
    {
        // Only objects are cleared; data keeps its bytes, and rows appended later are reset by
        // initializeRow.
        Arrays.fill(objects, null);
        numRows = 0;
        row = 0;
    }

    @Override
    public void copyFrom(JCoStructure source)
    {
        // Gives an empty table a row for the structure to be copied into.
        if (numRows == 0)
            appendRow();
        super.copyFrom(source);
    }

    @Override
    protected void copyContent(AbstractRecord source)
    {
        super.copyContent(source);
        // Takes over the row count and capacity along with the buffers the superclass copies;
        // source must be a DefaultTable, or the cast throws.
        numRows = ((DefaultTable)source).numRows;
        capacity = ((DefaultTable)source).capacity;
    }
}
