/*
 * Drives a connection's life cycle over an RfcIoOpenCntl handle. RfcOpen and RfcAccept create the
 * handle, attach a driver from the current runtime with a buffer of the packet size, and settle
 * the codepage. RfcOpen then sends a LOGON unit and reads the reply through readLogonReply, which
 * fills in the handle's partner data. After that, calls, resets, confirms and password changes
 * each write a unit and read the answer through RfcReceive, which turns an ERROR unit into an
 * exception. RfcClose and RfcAbort clear the open flag before closing the driver.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.PasswordState;
import com.sap.conn.rfc.engine.RfcGet;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Connection-level API of the RFC engine: open (with logon), accept, the start of a call, the
 * receipt of a unit, password change and close. The units themselves are described in RfcPut;
 * parameters are written with RfcPut and read with RfcGet.
 */
public final class RfcApi {

    private static final String VERSION = "1.0";

    private RfcApi() {
    }

    /** The version of the RFC engine and its protocol. */
    public static String RfcGetVersion() {
        return VERSION;
    }

    /**
     * This is looked up on every open or accept, so each connection uses the RfcRuntime that is
     * current at that moment.
     */
    private static RfcRuntime runtime() {
        return JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance();
    }

    /**
     * Opens a connection as the options describe and logs on.
     * @throws RfcException group 101 for unusable options, 102 when the partner cannot be
     *         reached, 103 when the logon is refused
     */
    public static RfcIoOpenCntl RfcOpen(RfcOptions options) throws RfcException {
        // A type of -1 means RfcOptions matched no kind of connection, for example no mshost,
        // ashost or tpname and no type V or P. It fails with group 101 before any handle or driver
        // exists.
        if (options.getConnectionType() < 0) {
            throw new RfcException(19, "Incomplete connection parameters: " + options.toString(true), 101, 0L, true);
        }
        RfcIoOpenCntl cntl = new RfcIoOpenCntl();
        cntl.type = options.getConnectionType();
        // Any positive jco.client.trace value, such as "2", switches tracing on, as does the
        // general trace.
        cntl.trace = options.isTrace() > 0 || RfcIoOpenCntl.isGeneralTraceOn();
        cntl.destination = options.getDestination();
        cntl.mandt = options.getClient();
        cntl.userid = options.getUser();
        cntl.alias_user = options.getAliasUser();
        cntl.lang = options.getLanguage();
        cntl.mysapsso2 = options.getMysapsso2();
        cntl.x509cert = options.getX509cert();
        RfcRuntime runtime = runtime();
        // The handle is initialized before channel creates the driver and before the trace line
        // below reads cntl.hrfc.
        runtime.initializeHandle(cntl);
        RfcDriver driver = channel(cntl, runtime);
        if (cntl.trace) {
            // toString(true) masks passwords, tickets and certificates, so the trace never shows
            // them.
            Trc.ab_rfctrc("RfcOpen [" + cntl.hrfc + "] " + options.toString(true) + JCoRuntime.CRLF);
        }
        // A nonzero result means the partner was not reached: the driver is closed and group 102
        // is thrown while cntl.open is still false.
        if (driver.open(options) != 0) {
            driver.close();
            throw new RfcException(1, driver.getMessage(), 102, cntl.hrfc, true);
        }
        // The flag is set before the logon, so every RfcException from here on goes through
        // RfcClose below, and the driver is closed before the exception reaches the caller.
        cntl.open = true;
        try {
            // The codepage comes from jco.client.codepage, then from one already on the handle,
            // then from the runtime's own; "4103" from the options gives pcs 2.
            String codepage = options.getCodepage() != null ? options.getCodepage()
                : cntl.codepage != null ? cntl.codepage : runtime.getOwnCodepage();
            useCodepage(cntl, codepage);
            // The LOGON unit carries its items in this order and is closed by RfcPut.end before
            // the reply is read. The password goes straight from the options and is not kept on
            // the handle.
            RfcPut.put(cntl, RfcPut.LOGON, null, 0, 0);
            RfcPut.putOptional(cntl, RfcPut.CLIENT, cntl.mandt);
            RfcPut.putOptional(cntl, RfcPut.USER, cntl.userid);
            RfcPut.putOptional(cntl, RfcPut.PASSWD, options.getPassword());
            RfcPut.putOptional(cntl, RfcPut.LANGUAGE, cntl.lang);
            RfcPut.putOptional(cntl, RfcPut.LOGON_TICKET, cntl.mysapsso2);
            RfcPut.putOptional(cntl, RfcPut.CODEPAGE, codepage);
            RfcPut.putOptional(cntl, RfcPut.HOST, AbSysInfo.host);
            RfcPut.putOptional(cntl, RfcPut.ALIAS_USER, cntl.alias_user);
            RfcPut.end(cntl);
            // A refused logon arrives here as group 103. Otherwise the partner's release, system
            // data and possibly a new codepage are stored on cntl.
            readLogonReply(cntl);
        } catch (RfcException ex) {
            RfcClose(cntl);
            throw ex;
        }
        return cntl;
    }

    /**
     * Accepts a connection as the accept info describes; the partner's data come with it.
     */
    public static RfcIoOpenCntl RfcAccept(RfcAcceptInfo info) throws RfcException {
        // Unusable accept parameters fail here, before a handle or driver is made.
        info.checkParameters();
        RfcIoOpenCntl cntl = new RfcIoOpenCntl();
        cntl.type = info.getConnectionType();
        // Records the server role on the handle, unlike RfcOpen, which leaves the role unset.
        cntl.rfc_role = 'S';
        cntl.trace = info.rfc_trace || RfcIoOpenCntl.isGeneralTraceOn();
        RfcRuntime runtime = runtime();
        runtime.initializeHandle(cntl);
        RfcDriver driver = channel(cntl, runtime);
        int rc = driver.accept(info);
        if (cntl.trace) {
            // The trace gets handle 0 when the accept failed, which is what toStringTrace takes
            // for a failure.
            Trc.ab_rfctrc(info.toStringTrace(rc == 0 ? cntl.hrfc : 0) + JCoRuntime.CRLF);
        }
        if (rc != 0) {
            driver.close();
            // A failed accept yields group 102 with handle 0, since no connection came about.
            throw new RfcException(1, driver.getMessage(), 102, 0L, true);
        }
        cntl.open = true;
        // When the accept left no codepage on the handle, the runtime's own codepage is used as
        // both charset and communication codepage.
        if (cntl.codepage == null) {
            cntl.charset = runtime.getOwnCodepage();
            cntl.setCommunicationCodepage(cntl.charset);
        }
        // pcs is derived only when it is still 0: a codepage starting with "4", such as "4103",
        // gives 2, and others such as "1100" give 1.
        if (cntl.pcs == 0) {
            cntl.pcs = (byte) (cntl.codepage.startsWith("4") ? 2 : 1);
        }
        return cntl;
    }

    /**
     * Gets the driver for cntl.type from the runtime and fails with group 101 when there is none.
     * It then gives the handle an empty send buffer of the driver's packet size: write position 0
     * and all bytes free.
     */
    private static RfcDriver channel(RfcIoOpenCntl cntl, RfcRuntime runtime) throws RfcException {
        RfcDriver driver = runtime.createChannel(cntl);
        if (driver == null) {
            throw new RfcException(19, "Unsupported connection type " + cntl.type, 101, 0L, true);
        }
        cntl.driver = driver;
        cntl.m_buffer = new byte[driver.getPacketSize()];
        cntl.m_buffer_ptr = 0;
        cntl.m_bytes_free = cntl.m_buffer.length;
        return driver;
    }

    /** Character data of the connection in codepage; one starting with "4" is a Unicode one (pcs 2). */
    private static void useCodepage(RfcIoOpenCntl cntl, String codepage) {
        cntl.charset = codepage;
        cntl.setCommunicationCodepage(codepage);
        cntl.pcs = (byte) (codepage.startsWith("4") ? 2 : 1);
    }

    /**
     * Reads the answer to LOGON or PASSWORD. An ERROR answer (code 4, group 104 from RfcReceive)
     * becomes code 3, group 103, a refused logon; other exceptions pass through unchanged.
     */
    private static void readLogonReply(RfcIoOpenCntl cntl) throws RfcException {
        int id;
        try {
            id = RfcReceive(cntl, false);
        } catch (RfcException ex) {
            throw ex.getCode() != 4 ? ex : new RfcException(3, ex.getMessage(), 103, cntl.hrfc, false);
        }
        // Any other unit is skipped to its end, so the stream stays aligned, and then fails with
        // code 8.
        if (id != RfcPut.LOGON_OK) {
            RfcGet.skip(cntl);
            throw new RfcGetException(8, "unexpected answer " + id + " to the logon");
        }
        // This is cleared first, so it remains null when the reply carries no password state.
        cntl.passwordState = null;
        // Each item id is followed by its string value, up to END; ids not listed below are read
        // and ignored.
        while ((id = RfcGet.next(cntl)) != RfcPut.END) {
            String value = RfcGet.string(cntl);
            switch (id) {
                case RfcPut.P_RELEASE:
                    cntl.partner_rel = value;
                    break;
                case RfcPut.P_CODEPAGE:
                    useCodepage(cntl, value);
                    break;
                case RfcPut.P_SYSID:
                    cntl.sysid = value;
                    break;
                case RfcPut.P_SYSNR:
                    cntl.systnr = value;
                    break;
                case RfcPut.P_HOST:
                    cntl.target = value;
                    break;
                case RfcPut.P_CLIENT:
                    cntl.mandt = value;
                    break;
                case RfcPut.P_USER:
                    cntl.userid = value;
                    break;
                case RfcPut.P_LANGUAGE:
                    cntl.lang = value;
                    break;
                case RfcPut.P_TICKET:
                    cntl.ticket = value;
                    break;
                case RfcPut.P_PASSWORD_STATE:
                    // "I" means initial, "E" means expired, and any other value counts as rules
                    // enforced.
                    cntl.passwordState = "I".equals(value) ? PasswordState.INITIAL
                        : "E".equals(value) ? PasswordState.EXPIRED : PasswordState.RULES_ENFORCED;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a CALL unit; the caller adds the parameters and ends the unit with RfcPut.end.
     * tid and queueName may be null.
     */
    public static void RfcCall(RfcIoOpenCntl cntl, String function, String tid, String queueName) throws RfcException {
        // The items go out in the order function, TID, queue, ahead of the parameters the caller
        // adds.
        RfcPut.putString(cntl, RfcPut.CALL, function);
        RfcPut.putOptional(cntl, RfcPut.TID, tid);
        RfcPut.putOptional(cntl, RfcPut.QUEUE, queueName);
    }

    /**
     * Reads the first item of the next unit (with listen, waiting as a server). An ERROR unit is
     * read to its end and thrown as group 104 (103 when it answers a logon or password change).
     * @return the kind of the unit; its data is in cntl.item
     */
    public static int RfcReceive(RfcIoOpenCntl cntl, boolean listen) throws RfcException {
        int id = listen ? RfcGet.listen(cntl) : RfcGet.next(cntl);
        if (id == RfcPut.ERROR) {
            String text = null;
            // The whole ERROR unit is consumed, so the next read starts at the following unit. The
            // last ERROR_TEXT wins, and the text stays null when none came.
            while ((id = RfcGet.next(cntl)) != RfcPut.END) {
                if (id == RfcPut.ERROR_TEXT) {
                    text = RfcGet.string(cntl);
                }
            }
            // Code 4 is what readLogonReply looks for to recast the error as a refused logon.
            throw new RfcException(4, text, 104, cntl.hrfc, false);
        }
        return id;
    }

    /** Changes the password on a logged-on connection; throws group 103 when refused. */
    public static void RfcChangePassword(RfcIoOpenCntl cntl, String user, String oldPassword, String newPassword)
        throws RfcException {
        // The reply has the same form as the logon reply, so readLogonReply checks it and
        // refreshes the partner data on the handle.
        RfcPut.put(cntl, RfcPut.PASSWORD, null, 0, 0);
        RfcPut.putOptional(cntl, RfcPut.USER, user);
        RfcPut.putOptional(cntl, RfcPut.PASSWD, oldPassword);
        RfcPut.putOptional(cntl, RfcPut.NEW_PASSWD, newPassword);
        RfcPut.end(cntl);
        readLogonReply(cntl);
    }

    /** Ends the partner's user context (RESET); the connection stays open. ERROR is thrown as group 104. */
    public static void RfcReset(RfcIoOpenCntl cntl) throws RfcException {
        RfcPut.put(cntl, RfcPut.RESET, null, 0, 0);
        RfcPut.end(cntl);
        // RfcReceive throws on an ERROR reply; otherwise skip discards the rest of the answer so
        // the next read starts at a new unit.
        RfcReceive(cntl, false);
        RfcGet.skip(cntl);
    }

    /** Lets the partner forget the TID (CONFIRM); ERROR is thrown as group 104. */
    public static void RfcConfirmTransID(RfcIoOpenCntl cntl, String tid) throws RfcException {
        RfcPut.put(cntl, RfcPut.CONFIRM, null, 0, 0);
        RfcPut.putOptional(cntl, RfcPut.TID, tid);
        RfcPut.end(cntl);
        // The reply is handled as in RfcReset: ERROR throws, and anything else is skipped to the
        // end of its unit.
        RfcReceive(cntl, false);
        RfcGet.skip(cntl);
    }

    public static boolean RfcIsAlive(RfcIoOpenCntl cntl) {
        // A closed handle answers false without asking the driver.
        return cntl.open && cntl.driver.isPartnerReachable();
    }

    public static void RfcClose(RfcIoOpenCntl cntl) {
        // The flag is cleared before the driver closes, so RfcIsAlive reports false from here on.
        cntl.open = false;
        cntl.driver.close();
    }

    /**
     * Sends the text as ERROR when it is not null and the connection is open, then aborts the
     * connection.
     */
    public static void RfcAbort(RfcIoOpenCntl cntl, String text) {
        // The ERROR unit is only tried on an open connection; a closed one goes straight to the
        // driver abort.
        if (text != null && cntl.open) {
            try {
                RfcPut.error(cntl, text);
            } catch (RfcException ex) {
                // the connection is aborted anyway
            }
        }
        cntl.open = false;
        cntl.driver.abort();
    }
}
