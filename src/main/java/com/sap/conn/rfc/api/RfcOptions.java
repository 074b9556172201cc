/*
 * Reads outgoing connection settings from a private copy of the given Properties, taken at
 * construction, so later changes to the caller's object are not seen. Every getter looks up
 * "jco.client." plus its key. get turns empty strings into null, and getInt turns missing or
 * unparsable values into 0. getType picks the kind of connection from type, mshost, ashost and
 * tpname, and getConnectionType maps that kind to the driver code RfcApi.RfcOpen needs. toString
 * lists the settings for traces.
 */
package com.sap.conn.rfc.api;

import java.util.Properties;
import java.util.TreeSet;

/**
 * The parameters of an outgoing connection, read from the client properties ("jco.client.*").
 * Empty values count as missing (null).
 */
public class RfcOptions {

    private static final String PREFIX = "jco.client.";

    private final Properties properties;

    public RfcOptions(Properties properties) {
        // A null argument fails here with a NullPointerException.
        this.properties = (Properties) properties.clone();
    }

    private String get(String key) {
        String value = properties.getProperty(PREFIX + key);
        // A line "jco.client.user=" with nothing after it reads as null, the same as a missing
        // key.
        return value == null || value.length() == 0 ? null : value;
    }

    private int getInt(String key) {
        String value = get(key);
        try {
            // Surrounding blanks are trimmed, so " 3 " gives 3, while "abc" or a missing key gives
            // 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * 'V' in-process ("jco.client.type" V), 'P' playback (type P), 'B' load balancing (a message
     * server host), 'A' an application server host, 'E' a registered program (a tpname), else ' '.
     */
    public char getType() {
        String type = get("type");
        // An explicit type V or P wins over any host settings.
        if ("V".equals(type) || "P".equals(type)) {
            return type.charAt(0);
        }
        // Otherwise mshost beats ashost, and ashost beats tpname: with both mshost and ashost set,
        // the type is 'B'.
        return getMshost() != null ? 'B' : getAshost() != null ? 'A' : getReg_name() != null ? 'E' : ' ';
    }

    /** The driver type (RfcIoOpenCntl.type) for getType(), -1 when none fits. */
    public int getConnectionType() {
        switch (getType()) {
            case 'A':
            case 'B':
                // Both 'A' and 'B' connect through driver type 4.
                return 4;
            case 'E':
                return 0;
            case 'P':
                return 10;
            case 'V':
                return 18;
            default:
                // A type of ' ' gives -1, which RfcApi.RfcOpen rejects as incomplete parameters.
                return -1;
        }
    }

    public String getDestination() {
        return get("destination");
    }

    public String getAshost() {
        return get("ashost");
    }

    public String getSysnr() {
        return get("sysnr");
    }

    public String getGwhost() {
        return get("gwhost");
    }

    public String getGwserv() {
        return get("gwserv");
    }

    public String getMshost() {
        return get("mshost");
    }

    public String getMsserv() {
        return get("msserv");
    }

    public String getR3name() {
        return get("r3name");
    }

    public String getGroup() {
        return get("group");
    }

    /** "jco.client.use_symbolic_names" = "1": gateway services as "sapgwNN" instead of port numbers */
    public boolean useSymbolicService() {
        return "1".equals(get("use_symbolic_names"));
    }

    public int getSnc_mode() {
        return getInt("snc_mode");
    }

    public String getSnc_partnername() {
        return get("snc_partnername");
    }

    public int getSnc_qop() {
        return getInt("snc_qop");
    }

    public String getSaprouter() {
        return get("saprouter");
    }

    /** "jco.client.trace" as a number, 0 when missing */
    public int isTrace() {
        return getInt("trace");
    }

    /** the program ID of a registered server program ("jco.client.tpname") */
    public String getReg_name() {
        return get("tpname");
    }

    public String getClient() {
        return get("client");
    }

    public String getUser() {
        return get("user");
    }

    public String getAliasUser() {
        return get("alias_user");
    }

    public String getPassword() {
        return get("passwd");
    }

    public String getLanguage() {
        return get("lang");
    }

    public String getMysapsso2() {
        return get("mysapsso2");
    }

    public String getX509cert() {
        return get("x509cert");
    }

    public String getCodepage() {
        return get("codepage");
    }

    /** the recording a playback connection replays ("jco.client.playback_file") */
    public String getPlaybackFile() {
        return get("playback_file");
    }

    /**
     * The client parameters as "KEY=value" pairs; with hideSecrets, passwords, tickets and
     * certificates show as "********".
     */
    public String toString(boolean hideSecrets) {
        StringBuilder text = new StringBuilder(128);
        // The TreeSet sorts the keys, so the output order is stable. stringPropertyNames also
        // includes keys from the defaults, and keys outside "jco.client." are skipped.
        for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
            if (!key.startsWith(PREFIX)) {
                continue;
            }
            String name = key.substring(PREFIX.length());
            boolean secret = name.equals("passwd") || name.equals("mysapsso2") || name.equals("x509cert");
            if (text.length() > 0) {
                text.append(' ');
            }
            // With hideSecrets, jco.client.user=ME and jco.client.passwd=x give "PASSWD=********
            // USER=ME"; without it, the password shows as it is.
            text.append(name.toUpperCase()).append('=').append(hideSecrets && secret ? "********" : properties.getProperty(key));
        }
        return text.toString();
    }
}
