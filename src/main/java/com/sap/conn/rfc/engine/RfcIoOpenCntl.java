/*
 * Holds everything one connection needs, as public fields that the drivers, RfcPut and RfcGet read
 * and update in place. Settings for all connections live in static fields. One m_buffer serves
 * both directions: RfcPut fills and sends it, RfcGet refills it from the driver, and RfcPut.end
 * switches to reading by clearing r_pos and r_len. Nothing here synchronizes the instance fields.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.driver.ThCpicDriver;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Control block of one RFC connection: the driver, the shared I/O buffer, the protocol values
 * agreed with the partner and the partner's logon data. The drivers read and write its fields
 * directly; RfcApi, RfcPut and RfcGet run the protocol on it.
 */
public class RfcIoOpenCntl {

    /**
     * Static and volatile: one setting for all connections, seen by every thread without locking.
     */
    private static volatile boolean generalTrace = false;
    private static volatile int clientConnectTimeout = 0;
    /**
     * A shared counter for hrfc; incrementAndGet gives 1 to the first control block, 2 to the
     * next, and so on.
     */
    private static final AtomicLong handles = new AtomicLong();

    /** connection handle, unique in this VM */
    public long hrfc = handles.incrementAndGet();
    /** driver type: 0 registered program, 3 internal accept, 4 application server, 10 playback, 18 in-process */
    public int type;
    /** 'C' client, 'S' server */
    public char rfc_role = 'C';
    /**
     * When set, RfcPut and RfcGet write the size of every sent packet and received chunk to the
     * RFC trace.
     */
    public boolean trace;
    public boolean traceSetByPartner;
    public String destination;

    /**
     * RfcPut.send and RfcGet use it for every transfer and for the error text of a failure.
     */
    public RfcDriver driver;
    /** true from a successful open or accept until close, abort or a broken connection */
    public boolean open;

    // shared I/O buffer: writing fills m_buffer from m_buffer_ptr, reading consumes m_buffer[r_pos..r_len)
    public byte[] m_buffer;
    /**
     * m_buffer_ptr is the next write position and m_bytes_free what is left. RfcPut.append keeps
     * their sum unchanged, and send resets it to m_buffer.length.
     */
    public int m_buffer_ptr;
    public int m_bytes_free;
    /**
     * When r_pos equals r_len nothing is buffered, and the next RfcGet read calls the driver.
     */
    public int r_pos;
    public int r_len;
    /** data of the item RfcGet.next read last */
    public byte[] item = new byte[0];

    // protocol values
    public boolean close_pending;
    public boolean send_conn_header_info = true;
    public boolean read_conn_header_info = true;
    public byte version;
    public byte intformat;
    public byte floatformat;
    public byte compression;
    public byte ignoreConvErr;
    public byte real_pcs;
    /** 1 one byte per character (non-Unicode layout), 2 (or 4) Unicode layout */
    public byte pcs;
    public byte[] unicodeHeader;
    public String charset;
    /** the code page of character data on this connection, see setCommunicationCodepage */
    public String codepage;
    /**
     * updateConvID fills this array in place; it is not replaced.
     */
    public byte[] conv_id = new byte[ThCpicDriver.SAP_CONV_ID_LN];
    public byte[] rfc_uuid;
    public boolean rfc_uuid_set;
    public boolean snc;
    /** the opening side signs on with user data */
    public boolean signon;

    // partner and logon data
    public String target;
    public String systnr;
    public String sysid;
    public String mandt;
    public String userid;
    public String lang;
    public char partner_type;
    public String partner_rel;
    public String alias_user;
    public String mysapsso2;
    public String x509cert;
    public String extid_data;
    /** SSO ticket issued by the partner's logon reply */
    public String ticket;
    public PasswordState passwordState;

    public static boolean isGeneralTraceOn() {
        return generalTrace;
    }

    public static void setGeneralTrace(boolean on) {
        generalTrace = on;
    }

    /** Connect timeout in seconds for outgoing TCP connections of the engine; 0 means none. */
    public static void setClientConnectTimeout(int timeout) {
        clientConnectTimeout = timeout;
    }

    public static int getClientConnectTimeout() {
        return clientConnectTimeout;
    }

    /**
     * Sets the code page (a four-digit code page number such as "4103") of character data on
     * this connection. Callers set pcs themselves.
     */
    public void setCommunicationCodepage(String codepage) {
        // Only the code page is stored; pcs, and with it getCodepageType, stays unchanged.
        this.codepage = codepage;
    }

    /** Takes over the conversation ID of the driver. */
    public void updateConvID() {
        if (driver != null) {
            // Without a driver, conv_id keeps its previous contents.
            driver.info(conv_id);
        }
    }

    public PasswordState getPasswordState() {
        return passwordState;
    }

    /** The layout index of the metadata: 0 non-Unicode, 1 Unicode. */
    public int getCodepageType() {
        // Any pcs other than 1 counts as Unicode, including the initial 0. Example: pcs 2 gives 1.
        return pcs == 1 ? 0 : 1;
    }
}
