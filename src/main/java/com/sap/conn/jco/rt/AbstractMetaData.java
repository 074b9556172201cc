/*
 * Builds the field layout that records allocate from: addField appends a field and derives its
 * char length and offset, copyFields duplicates another layout, and lock trims the arrays and
 * freezes the layout. Records then read type, blength and boffset directly. getChild turns a
 * field's type name into record metadata through the repository the first time it is needed and
 * caches the result.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRuntimeException;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Fields of a record, parameter list or class: parallel arrays indexed by field number, of which
 * the first numFields entries are used. Besides the byte layouts ([0] non-Unicode, [1] Unicode)
 * every field has a place in the char buffer of the records built on it: blength chars at boffset,
 * packed one after the other. Char-like fields take one char per character, the binary and
 * numeric ones one char per byte (numbers big-endian); strings, structures, tables and references
 * take no chars and are kept as objects.
 */
public abstract class AbstractMetaData implements JCoMetaData, Serializable
{
    static final long serialVersionUID = 3000120080918L;

    String recName;
    String comment = "";
    /**
     * The count of used entries; the arrays may be longer until lock trims them.
     */
    int numFields;
    String[] name = {};
    int[] type = {};
    int[][] length = {{}, {}};
    int[][] offset = {{}, {}};
    int[] decimals = {};
    String[] description = {};
    int[] flags = {};
    /** Per field the record metadata (an AbstractMetaData) or only the name of its type. */
    Object[] tabMeta = {};
    int[] boffset = {};
    int[] blength = {};
    /**
     * Once true, addField and copyFields throw error 136.
     */
    boolean locked;
    /** The repository that resolves record type names; set when the metadata is cached there. */
    transient BasicRepository repository;

    AbstractMetaData(String name, int capacity)
    {
        recName = name;
        resize(capacity);
    }

    /**
     * Maps an ABAP type id (INTTYPE, EXID or DATA_TYPE) to a type code, -1 for an unknown id.
     */
    static int getJCOType(char abapTypeId)
    {
        // Several ids share a code (two map to 17), and callers must check for -1 before using the
        // result.
        switch (abapTypeId)
        {
        case 'C': return 0;
        case 'D': return 1;
        case 'P': return 2;
        case 'T': return 3;
        case 'X': return 4;
        case 'N': return 6;
        case 'F': return 7;
        case 'I': return 8;
        case 's': return 9;
        case 'b': return 10;
        case 'r': return 16;
        case 'u':
        case 'v': return 17;
        case 'a': return 23;
        case 'e': return 24;
        case 'g': return 29;
        case 'y': return 30;
        case 'j': return 31;
        case 'k': return 32;
        case 'h': return 99;
        default: return -1;
        }
    }

    /**
     * Arrays.copyOf keeps existing entries and either pads with zero or null or cuts at capacity;
     * lock uses this to trim the arrays to numFields.
     */
    private void resize(int capacity)
    {
        name = Arrays.copyOf(name, capacity);
        type = Arrays.copyOf(type, capacity);
        for (int cp = 0; cp < 2; cp++)
        {
            length[cp] = Arrays.copyOf(length[cp], capacity);
            offset[cp] = Arrays.copyOf(offset[cp], capacity);
        }
        decimals = Arrays.copyOf(decimals, capacity);
        description = Arrays.copyOf(description, capacity);
        flags = Arrays.copyOf(flags, capacity);
        tabMeta = Arrays.copyOf(tabMeta, capacity);
        boffset = Arrays.copyOf(boffset, capacity);
        blength = Arrays.copyOf(blength, capacity);
    }

    private void checkUnlocked()
    {
        if (locked)
            throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "The metadata " + recName + " is locked");
    }

    /**
     * Appends a field; the arrays grow past the initial capacity as needed.
     */
    void addField(String fieldName, int fieldType, int len, int off, int ucLen, int ucOff, int dec, String desc, Object meta)
    {
        // Checked before anything changes, so a locked layout is left untouched.
        checkUnlocked();
        int i = numFields;
        // Grows by doubling with a minimum of 4, so capacities go 0, 4, 8, 16 as fields are added.
        if (i == name.length)
            resize(Math.max(4, 2 * i));
        name[i] = fieldName;
        type[i] = fieldType;
        length[0][i] = len;
        offset[0][i] = off;
        length[1][i] = ucLen;
        offset[1][i] = ucOff;
        decimals[i] = dec;
        description[i] = desc;
        tabMeta[i] = meta;
        // Works out the char length. Char-like fields take their character count, which the
        // Unicode layout holds as twice the byte count (CHAR with len 0 and ucLen 20 gives 10).
        // Packed and BYTE fields take their byte count, fixed-size numbers take their width, and
        // everything kept in objects takes 0.
        switch (fieldType)
        {
        case 0:
        case 1:
        case 3:
        case 6:
            blength[i] = len > 0 ? len : ucLen / 2;
            break;
        case 2:
        case 4:
            blength[i] = len > 0 ? len : ucLen;
            break;
        case 7:
        case 23:
            blength[i] = 8;
            break;
        case 8:
            blength[i] = 4;
            break;
        case 9:
            blength[i] = 2;
            break;
        case 10:
            blength[i] = 1;
            break;
        case 24:
            blength[i] = 16;
            break;
        default:
            blength[i] = 0;
        }
        // Fields are packed in the order they are added: CHAR(10) followed by INT gives boffsets 0
        // and 10 and a row of 14 chars.
        boffset[i] = i == 0 ? 0 : boffset[i - 1] + blength[i - 1];
        numFields++;
    }

    /**
     * Takes over all fields, the name and the repository of source.
     */
    void copyFields(AbstractMetaData source)
    {
        // The arrays are cloned, so later changes to either layout don't reach the other, but
        // child metadata objects and the repository are shared.
        checkUnlocked();
        recName = source.recName;
        numFields = source.numFields;
        name = source.name.clone();
        type = source.type.clone();
        for (int cp = 0; cp < 2; cp++)
        {
            length[cp] = source.length[cp].clone();
            offset[cp] = source.offset[cp].clone();
        }
        decimals = source.decimals.clone();
        description = source.description.clone();
        flags = source.flags.clone();
        tabMeta = source.tabMeta.clone();
        boffset = source.boffset.clone();
        blength = source.blength.clone();
        repository = source.repository;
    }

    /**
     * The record metadata of a structure, table or class field. A field that only names its type
     * is resolved once through the repository, which the child then shares.
     */
    AbstractMetaData getChild(int index)
    {
        Object meta = tabMeta[index];
        // A String entry is a type name; without a repository it stays unresolved and the error
        // below is thrown.
        if (meta instanceof String && repository != null)
        {
            try
            {
                // The resolved metadata replaces the name in tabMeta, so once a lookup succeeds,
                // later calls skip the repository.
                DefaultRecordMetaData resolved = repository.getRecordMetaData((String)meta);
                if (resolved != null)
                    tabMeta[index] = meta = resolved;
            }
            catch (JCoException ex)
            {
                // The checked JCoException is rethrown unchecked, keeping its group and key,
                // because getChild declares no exceptions.
                throw new JCoRuntimeException(ex.getGroup(), ex.getKey(), ex.getMessage(), ex);
            }
        }
        if (meta instanceof AbstractMetaData)
        {
            AbstractMetaData child = (AbstractMetaData)meta;
            // A child that already has a repository keeps it; others inherit this one so that
            // their own nested fields can resolve.
            if (child.repository == null)
                child.repository = repository;
            return child;
        }
        // Reached for a field with no metadata at all and for a type name that could not be
        // resolved.
        throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "No metadata for field " + name[index] + " of " + recName
                + (meta == null ? "" : " (type " + meta + ")"));
    }

    /** The first field with that name, -1 if there is none. */
    int indexOf(String fieldName)
    {
        // A linear scan; when names repeat, the first one wins.
        for (int i = 0; i < numFields; i++)
            if (name[i].equals(fieldName))
                return i;
        return -1;
    }

    public boolean hasField(String fieldName)
    {
        return indexOf(fieldName) >= 0;
    }

    public String getName()
    {
        return recName;
    }

    public int getFieldCount()
    {
        return numFields;
    }

    public String getName(int index)
    {
        return name[index];
    }

    public int getType(int index)
    {
        return type[index];
    }

    public String getRecordTypeName(int index)
    {
        Object meta = tabMeta[index];
        // Returns either the child's record name or the stored type name without asking the
        // repository, and null when neither is set.
        return meta instanceof AbstractMetaData ? ((AbstractMetaData)meta).getName() : (String)meta;
    }

    /** Trims the arrays to the fields and forbids further changes. */
    public void lock()
    {
        // Trimming happens only once; repeated calls do nothing.
        if (!locked)
        {
            resize(numFields);
            locked = true;
        }
    }

    public boolean isLocked()
    {
        return locked;
    }
}
