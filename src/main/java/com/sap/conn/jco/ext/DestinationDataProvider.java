/*
 * The source of destination properties. The runtime asks it by name for a Properties object keyed
 * by the constants below. When supportsEvents is true, the runtime learns of changes through the
 * listener it hands in.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Supplies the logon and connection data of destinations by name. */
public interface DestinationDataProvider {

    /**
     * Each constant is the key under which a destination's Properties entry for that setting is
     * looked up.
     */
    String JCO_ASHOST = "jco.client.ashost";
    String JCO_SYSNR = "jco.client.sysnr";
    String JCO_CLIENT = "jco.client.client";
    String JCO_LANG = "jco.client.lang";
    String JCO_USER = "jco.client.user";
    /**
     * The password entry; JCoInterface.createSecureString prepares values for it.
     */
    String JCO_PASSWD = "jco.client.passwd";
    String JCO_MSHOST = "jco.client.mshost";
    String JCO_R3NAME = "jco.client.r3name";
    String JCO_GROUP = "jco.client.group";
    String JCO_TRACE = "jco.client.trace";
    String JCO_CODEPAGE = "jco.client.codepage";
    String JCO_MYSAPSSO2 = "jco.client.mysapsso2";
    String JCO_TPNAME = "jco.client.tpname";
    String JCO_GWHOST = "jco.client.gwhost";
    String JCO_GWSERV = "jco.client.gwserv";
    String JCO_SNC_MODE = "jco.client.snc_mode";
    String JCO_SNC_PARTNERNAME = "jco.client.snc_partnername";
    String JCO_SNC_QOP = "jco.client.snc_qop";
    String JCO_PCS = "jco.client.pcs";

    /** The properties of the destination, or null when it is unknown. */
    Properties getDestinationProperties(String destinationName);

    /** True when the provider reports changes to its listener, so the runtime need not poll. */
    boolean supportsEvents();

    /**
     * The provider reports changes through deleted and updated on this listener.
     */
    void setDestinationDataEventListener(DestinationDataEventListener eventListener);
}
