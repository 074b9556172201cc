/*
 * Holds the logon data of one connection. The no-argument constructor gives an initial object
 * whose strings are all null. The RfcIoOpenCntl constructor copies the partner's fields once.
 * getPartnerReleaseNumber derives a three-digit number from the release string, and toString lists
 * the fields.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * What the logon (or, on a server connection, the accept) reported about the partner system and
 * the session. Initial until filled from a connection.
 */
public class ConnectionAttributes implements JCoAttributes {

    /** the destination whose connections these attributes describe, when one is known */
    InternalDestination attributesProvider;

    /**
     * Becomes false only in the RfcIoOpenCntl constructor.
     */
    private boolean initial = true;
    private String host;
    private String systemNumber;
    private String systemID;
    private String client;
    private String user;
    private String language;
    private String ssoTicket;
    private String partnerRelease;
    private String partnerCodepage;

    ConnectionAttributes() {
    }

    /** The partner's data of an open connection. */
    ConnectionAttributes(RfcIoOpenCntl cntl) {
        initial = false;
        host = cntl.target;
        systemNumber = cntl.systnr;
        systemID = cntl.sysid;
        client = cntl.mandt;
        user = cntl.userid;
        language = cntl.lang;
        ssoTicket = cntl.ticket;
        partnerRelease = cntl.partner_rel;
        partnerCodepage = cntl.codepage;
    }

    public boolean isInitial() {
        return initial;
    }

    public String getHost() {
        return host;
    }

    public String getSystemNumber() {
        return systemNumber;
    }

    public String getSystemID() {
        return systemID;
    }

    public String getClient() {
        return client;
    }

    public String getLanguage() {
        return language;
    }

    public String getUser() {
        return user;
    }

    public String getSSOTicket() {
        return ssoTicket;
    }

    /** The release of the partner system, e.g. "750". */
    public String getPartnerRelease() {
        return partnerRelease;
    }

    /**
     * The release as a number of three digits: the digits of the release, filled up with zeros
     * ("750" and "7.5" give 750, "46C" 460); 0 when unknown.
     */
    public int getPartnerReleaseNumber() {
        int number = 0;
        int digits = 0;
        // Collects at most three digits and skips every other character. A null release skips the
        // loop and gives 0, and "1234" gives 123.
        for (int i = 0; partnerRelease != null && i < partnerRelease.length() && digits < 3; i++) {
            char c = partnerRelease.charAt(i);
            if (c >= '0' && c <= '9') {
                // Trace for "46C": '4' gives 4, '6' gives 46, 'C' is skipped, and digits ends at
                // 2.
                number = number * 10 + (c - '0');
                digits++;
            }
        }
        // Pads to three digits: 46 becomes 460, and "7.5" gives 75 and then 750. A release with no
        // digits leaves digits at 0 and returns 0.
        while (digits > 0 && digits++ < 3) {
            number *= 10;
        }
        return number;
    }

    /** The code page of the connection, e.g. "4103"; one starting with "4" means a Unicode partner. */
    public String getPartnerCodepage() {
        return partnerCodepage;
    }

    @Override
    public String toString() {
        // Null fields print as null; the SSO ticket is not included.
        return new StringBuilder(160).append("system ID: ").append(systemID).append(", host: ").append(host)
            .append(", system number: ").append(systemNumber).append(", client: ").append(client)
            .append(", user: ").append(user).append(", language: ").append(language).append(", release: ")
            .append(partnerRelease).append(", code page: ").append(partnerCodepage).toString();
    }
}
