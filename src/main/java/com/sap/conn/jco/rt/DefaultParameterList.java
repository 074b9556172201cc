/*
 * Holds the values of one function parameter list in AbstractRecord storage, with per-parameter
 * record flags beside the list metadata flags. Bit 1 of the record flags means initialized and bit
 * 4 means inactive. checkIfInitialized combines both flag sets to reject a call whose required
 * inputs are missing.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;

/**
 * The values of one parameter list of a function. A parameter is initialized (flag 1) once it is
 * set, received, or its structure or table is fetched; setActive(i, false) sets flag 4, and the
 * middleware transfers only active parameters without flag 8.
 */
public class DefaultParameterList extends AbstractRecord implements JCoParameterList
{
    static final long serialVersionUID = 3000120080918L;

    public DefaultParameterList(JCoListMetaData metaData)
    {
        // 3: parameter list
        super(3, metaData);
    }

    public JCoListMetaData getMetaData()
    {
        // The cast assumes the list was built with DefaultListMetaData.
        return (DefaultListMetaData)metaData;
    }

    /**
     * Fails for an active import or changing parameter (list flag 2 or 8) that is neither optional
     * (list flag 1) nor initialized.
     */
    public void checkIfInitialized() throws JCoException
    {
        for (int i = 0; i < metaData.numFields; i++)
            if ((metaData.flags[i] & 1) == 0 && (metaData.flags[i] & 10) != 0 && isActive(i) && !isInitialized(i))
                throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The mandatory parameter " + metaData.name[i] + " of "
                        + metaData.getName() + " is not set");
    }

    public boolean isActive(int index)
    {
        return (flags[index] & 4) == 0;
    }

    public void setActive(int index, boolean active)
    {
        // Only bit 4 changes, so the initialized bit survives toggling.
        if (active)
            flags[index] &= ~4;
        else
            flags[index] |= 4;
    }

    public boolean isInitialized(int index)
    {
        return (flags[index] & 1) != 0;
    }
}
