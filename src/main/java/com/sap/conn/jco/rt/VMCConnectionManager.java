/*
 * Uses a VMCLocalClientFactory, initialized with the destination, for destinations of type 'V'.
 * Every other type goes to the inherited factory creation, together with the isRepoProvider flag.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

public class VMCConnectionManager extends ConnectionManager {
    protected ClientFactory createFactory(InternalDestination dest, boolean isRepoProvider) throws JCoException {
        ClientFactory factory = null;
        if (dest.getType() == 'V') {
            factory = new VMCLocalClientFactory(dest);
            factory.init(dest);
        } else {
            factory = super.createFactory(dest, isRepoProvider);
        }
        return factory;
    }
}
