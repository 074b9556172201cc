/*
 * Lets the RFC layer read and write a DefaultTable one row at a time as a flat byte buffer. Each
 * field is converted through a Converter that is chosen by the field's type code and placed at
 * offsets and lengths taken from the record metadata for a codepage type. getBytes builds a row
 * buffer using the converter's send codepage type, and setBytes fills a row from a buffer using
 * its receive codepage type. Both first move the table's row cursor to the requested row. The
 * number of fields a received buffer covers is computed once and reused until setTable swaps the
 * table.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoTable;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcTable;

import java.io.IOException;

public class TableParameter 
	implements IRfcTable, BasXMLAware
{
	DefaultTable table;
	Converter	 converter;
	String		 name;
	boolean		 active;
	/**
	 * Table number given to the constructor; it defaults to 0.
	 */
	int			 index;
	/**
	 * Number of fields that a received buffer covers, or -1 until setBytes first computes it.
	 */
	int			 numFields;
	IRfcTable.DeltaState state;
	
	/**
	 * The JCoTable must really be a DefaultTable, or the cast throws ClassCastException.
	 */
	protected TableParameter(JCoTable table, String name)
	{
		this((DefaultTable)table, name, null);
	}
	
	protected TableParameter(DefaultTable table, String name)
	{
		this(table, name, null);
	}
                                                                
	protected TableParameter(DefaultTable table, String name, Converter conv)
	{
		this(table, name, conv, 0);
	}

	protected TableParameter(DefaultTable table, String name, Converter conv, int tabnr)
	{		                                                           
		this.table = table;		
		this.name = name;
		this.converter = conv;                
		this.active = false;
		this.index = tabnr;
		this.numFields = -1;
	}

	public void setConverter(Converter conv)
	{
		converter = conv;
	}
	
	// IRfcTable
	public String getName()
	{
		return name;
	}
	
	/**
	 * Valid rows run from 0 to numRows-1. With 3 rows, nr 3 throws "possible: [0-2]".
	 */
	public byte[] getBytes(int nr)
	{
		if (nr >= table.numRows || nr < 0)
			throw new ArrayIndexOutOfBoundsException("No such row " + nr + "; possible: [0-" + (table.numRows - 1) + ']');
		// The row cursor is left on nr after the call returns.
		table.row = nr;
		DefaultRecordMetaData rmd = (DefaultRecordMetaData)(table.metaData);

		// The buffer is the full row length for the send codepage type. Bytes that no field writes
		// stay zero.
		byte []ret = new byte[rmd.tabLength[converter.sendCodepageType]];
		
		int i;
		   
		// char fields
		for (i = 0; i < rmd.numFields; i++)
		{
			// Fields are grouped by type code as the comments mark them; a code that is not listed
			// writes nothing.
			switch (rmd.type[i])
			{
			case 0:
			case 1:
			case 3:
			case 6:
				converter.decodeChar(table, ret, i, rmd.offset[converter.sendCodepageType][i], rmd.length[converter.sendCodepageType][i]);
				break;
					 
			//  binary fields
			case 2:
			case 4:
				converter.decodeBinary(table, ret, i, rmd.offset[converter.sendCodepageType][i], rmd.length[converter.sendCodepageType][i]);
				break;

			// numeric fields
			case 7:
			case 8:
			case 9:
			case 10:
				converter.decodeNumber(table, ret, i, rmd.offset[converter.sendCodepageType][i], rmd.length[converter.sendCodepageType][i]);
				break;

			case 23:
			case 24:
				converter.decodeDecNumber(table, ret, i, rmd.offset[converter.sendCodepageType][i], rmd.length[converter.sendCodepageType][i]);
				break;
			}
		} // for (i)
		// padd last field
		i--;
		// i was stepped back to the last field. If that field ends before the row does, for
		// example offset 40 plus length 10 gives 50 in a 56-byte row, the last 6 bytes are padded
		// with spaces for type 0 or with zeros for type 6, and any other type leaves them zero.
		int last = rmd.offset[converter.sendCodepageType][i] + rmd.length[converter.sendCodepageType][i];
		if (last < ret.length)
		{
			switch (rmd.type[i])
			{
			case 0:
				converter.padSpaces(ret, last);
				break;

			case 6:
				converter.padZeros(ret, last);
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Same row range check as getBytes. Fields are read from buf at the receive codepage type's
	 * offsets.
	 */
	public void setBytes(int nr, byte[] buf)
	{                
		if (nr >= table.numRows || nr < 0)
			throw new ArrayIndexOutOfBoundsException("No such row " + nr + "; possible: [0-" + (table.numRows - 1) + ']');
		table.row = nr;

		DefaultRecordMetaData rmd = (DefaultRecordMetaData) table.metaData;
		int i;
		int offs, len;

		if (numFields < 0)
		{
			// The count comes from the first buffer's length and is reused for later calls, so
			// every later buffer is treated as if it had the same length until setTable resets it.
			numFields = rmd.computeFieldNumber(buf.length, converter.receiveCodepageType);
		}

		for (i = 0; i < numFields; i++)
		{
			offs = rmd.offset[converter.receiveCodepageType][i];
			len  = rmd.length[converter.receiveCodepageType][i];

			switch (rmd.type[i])
			{
			case 6:
				converter.encodeNumchar(table, buf, i, offs, len);
				break;
			
			case 0:
			case 1:
			case 3:
				converter.encodeChar(table, buf, i, offs, len);
				break;
			
			case 7:
			case 8:
			case 9:
			case 10:
				converter.encodeNumber(table, buf, i, offs, len);
				break;
				
			case 2:
			case 4:
				converter.encodeBinary(table, buf, i, offs, len);
				break;                              

			case 23:
			case 24:
				converter.encodeDecNumber(table, buf, i, offs, len);
				break;                              
			}
		}

		// the last field may be only partly contained in the buffer
		if (i < rmd.numFields)
		{
			// The field after the last complete one is converted only if it starts inside the
			// buffer, and then only for types 6, 0 and 4; other types are skipped.
			offs = rmd.offset[converter.receiveCodepageType][i];
			if (offs < buf.length)
			{
				len  = rmd.length[converter.receiveCodepageType][i];
				switch (rmd.type[i])
				{
				case 6:
					converter.encodeNumchar(table, buf, i, offs, len);
					break;
					
				case 0:
					converter.encodeChar(table, buf, i, offs, len);
					break;
					
				case 4:
					converter.encodeBinary(table, buf, i, offs, len);
					break;                              
				}
			}
		}
	}
	
	public void appendRow(byte[] buf)
	{
		// The old row count is the index of the row that appendRow creates, so the new row is
		// filled from buf.
		int row	 = table.numRows;
		table.appendRow();
		setBytes(row, buf);
	}
	
	public void appendRows(int n)
	{
		table.appendRows(n);
	}
	
	public void clear()
	{
		table.clear();
	}

	public int getNumRows()
	{
		return table.numRows;
	}

	public int getRowLength()
	{                                                    
		// Reports the send codepage type's row length, the same size that getBytes allocates.
		return ((DefaultRecordMetaData)table.metaData).tabLength[converter.sendCodepageType];
	}

	// internal
	public boolean isActive()
	{
		return active;
	}

	public void setActive()
	{
		active = true;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void ensureBufferCapacity(int nRows)
	{
		table.ensureBufferCapacity(nRows);                        
	}

	void setTable(DefaultTable tab)
	{
		// Reset because the cached field count belongs to the previous table's buffers.
		numFields = -1;
		table = tab;
	}

	public DefaultTable getTable()
	{
		return table;
	}
	
	public AbstractRecord getParameterRecord()
	{
		return table;
	}

	public void writebASXML(BasXMLWriter writer) throws IOException {
		writer.encode(table, name);
	}
	
	public boolean deleteRow(int index) {
		// Out-of-range indexes return false instead of throwing.
		if (index >= 0 && index < table.getNumRows()) {
			table.deleteRow(index);
			return true;
		}
		return false;
	}
	
	public boolean insertRow(int index) {
		// Unlike deleteRow, index may equal the row count, which inserts after the last row.
		if (index >= 0 && index <= table.getNumRows()) {
			table.insertRow(index);
			return true;
		}
		return false;
	}
	
	
	
	public void setDmState(IRfcTable.DeltaState state) {
		this.state = state;
	}
}
