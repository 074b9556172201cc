/*
 * Holds a structure record whose fields all start flagged as initialized. When the metadata marks
 * it as a nested type-1 structure, it also keeps a flat char buffer holding this structure and all
 * its nested structures end to end. nested2Flat copies each field run and each nested structure,
 * recursively, into that buffer. flat2Nested walks the fields in the same order to copy the data
 * back and clears the initialized flags. Copies and clones get their own buffer.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;

import java.io.Serializable;

/**
 * This is the <em>default</em> implementation of the interface
 * <code>JCoStructure</code>.
 *
 */
public class DefaultStructure extends AbstractRecord implements JCoStructure
{
  static final long serialVersionUID = 3000120080918L;
  /**
   * Stays null unless the metadata reports a nested type-1 structure.
   */
  protected Type1Record type1Record = null;

  DefaultStructure(JCoRecordMetaData metaData)
  {
    // 2: structure record
    super(2, metaData);
    // Created only after super has set metaData, because the Type1Record constructor reads the
    // type-1 metadata from it.
    if (metaData.isNestedType1Structure())
    {
      type1Record = new Type1Record();
    }
    // mark all fields as initialized
    for (int i = 0; i < this.metaData.numFields; i++)
      flags[i] |= 1;
  }

  @Override
  public DefaultRecordMetaData getRecordMetaData()
  {
    return (DefaultRecordMetaData)metaData;
  }

  protected void copyContent(DefaultStructure src)
  {
    // If the source has no flat record, this structure's own type1Record is left as it was.
    super.copyContent(src);
    // A new record of this structure, so the copy owns its own flat buffer and flattens its own
    // fields.
    if (src.type1Record != null)
    {
      type1Record = new Type1Record();
      type1Record.copy(src.type1Record);
    }
  }

  @Override
  public JCoRecordFieldIterator getRecordFieldIterator()
  {
    return new DefaultRecordFieldIterator(this);
  }

  protected class Type1Record implements Cloneable, Serializable
  {
    static final long serialVersionUID = 3000120080918L;

    /**
     * Starts as the shared empty array and only grows; cleanup returns it to empty.
     */
    protected char type1Data[] = JCoRuntime.EMPTY_CHAR_ARRAY;
    /**
     * Zero means not yet computed; ensureBufferCapacity fills it in.
     */
    protected int type1RowLength = 0;
    protected DefaultRecordMetaData.Type1MetaData type1MetaData;
  
    protected Type1Record()
    {
      type1MetaData = ((DefaultRecordMetaData)metaData).type1MetaData;
    }

    @Override
    public Object clone()
    {
      try {
        // super.clone would share the array, so it is swapped for the empty array before copy. The
        // clone then owns its buffer but stays bound to the same outer structure.
        Type1Record obj = (Type1Record) super.clone();
        obj.type1Data = JCoRuntime.EMPTY_CHAR_ARRAY;
        obj.copy(this);
        return obj;
      } catch (CloneNotSupportedException ex) {
        return null;
      }
    }
    
    protected void copy(Type1Record type1TemplateRecord)
    {
      // A null template is ignored. Only type1RowLength chars are copied, so any chars beyond that
      // in a larger buffer stay as they were.
      if (type1TemplateRecord == null)
        return;
      
      ensureCapacity(type1TemplateRecord.type1RowLength);
      type1RowLength = type1TemplateRecord.type1RowLength;
      System.arraycopy(type1TemplateRecord.type1Data, 0, type1Data, 0, type1RowLength);
    }
  
    private void ensureCapacity(int capacity)
    {
      if (type1Data.length < capacity)
      {
        char[] old_data = type1Data;
        type1Data = new char[capacity];
        System.arraycopy(old_data, 0, type1Data, 0, old_data.length);
      }
    }

    /**
     * Computes the row length from the type 1 metadata on first call.
     * Grows the internal buffer to the row length, keeping its old content.
     */
    protected void ensureBufferCapacity()
    {
      if (type1RowLength == 0 && type1MetaData.type1NumFields > 0)
      {
        // Example: if the last type-1 field has offset 40 and length 10, the row length is 50.
        // With no type-1 fields it stays 0.
        type1RowLength = type1MetaData.type1BOffset[type1MetaData.type1NumFields - 1]
                        + type1MetaData.type1BLength[type1MetaData.type1NumFields - 1];
      }
      
      if (type1Data.length < type1RowLength)
      {
        char[] old_data = type1Data;
        type1Data = new char[type1RowLength];
        System.arraycopy(old_data, 0, type1Data, 0, old_data.length);
      }
    }
    
    protected void initialize()
    {
      // Flattens right after initializeRow(0), so the buffer is built from the field data as that
      // call leaves it.
      initializeRow(0);
      nested2Flat();
    }
  
    protected void nested2Flat()
    {
      // The buffer must be grown first, because the recursive copy writes into it without checking
      // bounds.
      ensureBufferCapacity();
      nested2Flat(DefaultStructure.this, 0);
    }
  
    /**
     * Copies each run of consecutive non-nested fields as one block, from the first field's offset
     * to the last field's end. Each nested field ends a run, and its structure is flattened
     * recursively in its place while its own parent bytes are skipped. Example: A (offset 0,
     * length 4), nested S holding 8 chars, then B (offset 12, length 6) gives A at 0-3, S at 4-11,
     * B at 12-17, and a result of 18.
     */
    private final int nested2Flat(DefaultStructure record, int dataOffset)
    {
      char[] data = record.data;
      int[] boff = record.metaData.boffset;
      int[] blength = record.metaData.blength;
      int[] type = record.metaData.type;
      int numFields = record.metaData.numFields;
    
      int i, lastCopyIndex, startOffset, dataLength;

      for (i = 0, lastCopyIndex = 0; i < numFields; i++)
      {
        // 17: nested structure field
        if (type[i] == 17)
        {
          if (i > lastCopyIndex)
          {
            startOffset = boff[lastCopyIndex];
            dataLength = (boff[i - 1] + blength[i - 1]) - startOffset;
            System.arraycopy(data, startOffset, type1Data, dataOffset, dataLength);
            dataOffset += dataLength;
          }
          lastCopyIndex = i + 1;
          dataOffset = nested2Flat(record.getStructure(i), dataOffset);
        }
      }
      if (i > lastCopyIndex)
      {
        startOffset = boff[lastCopyIndex];
        dataLength = (boff[i - 1] + blength[i - 1]) - startOffset;
        System.arraycopy(data, startOffset, type1Data, dataOffset, dataLength);
        dataOffset += dataLength;
      }
      
      return dataOffset;
    }
  
    protected void flat2Nested()
    {
      flat2Nested(DefaultStructure.this, 0);
    }
    
    /**
     * Mirrors nested2Flat with the same offsets in reverse direction. Every field at every level
     * ends up with its initialized flag cleared.
     */
    private final int flat2Nested(DefaultStructure record, int dataOffset)
    {
      char[] data = record.data;
      int[] boff = record.metaData.boffset;
      int[] blength = record.metaData.blength;
      int[] type = record.metaData.type;
      int numFields = record.metaData.numFields;
      int i, lastCopyIndex, startOffset, dataLength;
  
      for (i = 0, lastCopyIndex = 0; i < numFields; i++)
      {
        // 17: nested structure field
        if (type[i] == 17)
        {
          if (i > lastCopyIndex)
          {
            startOffset = boff[lastCopyIndex];
            dataLength = (boff[i - 1] + blength[i - 1]) - startOffset;
            System.arraycopy(type1Data, dataOffset, data, startOffset, dataLength);
            dataOffset += dataLength;
          }
          lastCopyIndex = i + 1;
          dataOffset = flat2Nested(record.getStructure(i), dataOffset);
        }
        // clear the initialized flag
        record.flags[i] &= ~1;
      }
      if (i > lastCopyIndex)
      {
        startOffset = boff[lastCopyIndex];
        dataLength = (boff[i - 1] + blength[i - 1]) - startOffset;
        System.arraycopy(type1Data, dataOffset, data, startOffset, dataLength);
        dataOffset += dataLength;
      }
  
      return dataOffset;
    }
    
    protected void cleanup()
    {
      // A zero length makes the next ensureBufferCapacity recompute the row length from metadata.
      type1RowLength = 0;
      type1Data = JCoRuntime.EMPTY_CHAR_ARRAY;
    }
  }

}
