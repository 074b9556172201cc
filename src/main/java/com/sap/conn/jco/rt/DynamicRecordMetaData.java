/*
 * A record layout that starts empty and is filled later by merge from a resolved layout, keeping
 * the name of the parent structure it depends on.
 */
package com.sap.conn.jco.rt;

/**
 * The record of a generic box: its layout depends on the client and is read later from the
 * parent structure (see AbapRepository.DDICHelper.resolveDynamicRecordMetaData).
 */
public class DynamicRecordMetaData extends DefaultRecordMetaData
{
    static final long serialVersionUID = 3000120080918L;

    final String parentStruct;
    /** true once resolved, or once the partner has no layout for this client: no further query. */
    boolean allTypesResolved;

    public DynamicRecordMetaData(String name, String parentStructName)
    {
        super(name);
        parentStruct = parentStructName;
    }

    public String getParentStruct()
    {
        return parentStruct;
    }

    /** Takes over the fields and lengths of source and keeps its own name. */
    void merge(DefaultRecordMetaData source)
    {
        // copy replaces recName with the source's name, so the own name is saved here and put back
        // afterwards.
        String ownName = recName;
        copy(source);
        recName = ownName;
    }
}
