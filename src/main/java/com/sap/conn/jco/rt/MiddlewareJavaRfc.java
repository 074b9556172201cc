/*
 * Implements the middleware on top of the RFC engine. Clients open and close RfcIoOpenCntl handles
 * that are stored in the connection, and each call goes out as a CALL unit of named parameter
 * items ended by END. call writes the unit and then loops over the received units until it gets
 * REPLY or EXCEPTION, serving callbacks through serve. serve reads an incoming CALL, runs it on
 * the worker with TID bookkeeping and writes the answer. putValue/putDeep and readValue/readDeep
 * encode and decode one field each, and nested builds the flat structure bytes. The settings live
 * in a Properties table that getMaxStartupDelay and monitoring read.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.engine.RfcGet;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.util.Arrays;
import java.util.Properties;

/**
 * The middleware over the runtime's own RFC engine (com.sap.conn.rfc): connections are
 * RfcIoOpenCntl handles, calls are CALL units whose parameters this class writes and reads
 * (protocol in RfcPut).
 */
public class MiddlewareJavaRfc implements JCoMiddleware {

    private static final String MONITORING = "jco.middleware.monitoring";
    private static final String MAX_STARTUP_DELAY = "jco.server.max_startup_delay";

    /**
     * Rows of {name, description}, which getPropertyInfo returns as copies.
     */
    private static final String[][] SERVER_PROPERTIES = {
        { "jco.server.type", "V: in-process server; anything else: out-of-process server" },
        { "jco.server.trace", "1: trace the server's connections" },
        { MAX_STARTUP_DELAY, "maximum delay in seconds between two start attempts" },
        { "jco.server.snc_mode", "1: secure network connection" },
        { "jco.server.snc_qop", "SNC quality of protection" },
        { "jco.server.snc_myname", "own SNC name" },
        { "jco.server.snc_lib", "SNC library" } };

    private final Properties properties = new Properties();
    private final JavaRfcServer server = new JavaRfcServer();

    public MiddlewareJavaRfc() {
        // Defaults: monitoring off, delta management on, and a maximum startup delay of 3600
        // seconds.
        properties.setProperty(MONITORING, "0");
        properties.setProperty("jco.delta_management", "1");
        properties.setProperty(MAX_STARTUP_DELAY, "3600");
    }

    public Server getServerInterface() {
        return server;
    }

    public Client createClient() {
        return new JavaRfcClient();
    }

    public int getMaxStartupDelay() {
        try {
            // A missing or non-numeric value falls back to 3600; when the value is missing,
            // parseInt gets null, which also throws NumberFormatException.
            return Integer.parseInt(properties.getProperty(MAX_STARTUP_DELAY));
        } catch (NumberFormatException ex) {
            return 3600;
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        // null removes the key, since Properties does not accept null values.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    private boolean monitoring() {
        // Only the exact value "1" turns monitoring on; values such as "true" or " 1" do not.
        return "1".equals(properties.getProperty(MONITORING));
    }

    private static RfcRuntime rfcRuntime() {
        // Looked up through the factory on each use, so no runtime reference is kept here.
        return JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance();
    }

    static JCoException toJCoException(RfcException ex) {
        String key;
        // The RFC group number is kept in the JCoException and only the key is chosen here; any
        // group without a case gets JCO_ERROR_COMMUNICATION.
        switch (ex.getGroup()) {
            case 101:
                key = "JCO_ERROR_CONFIGURATION";
                break;
            case 103:
                key = "JCO_ERROR_LOGON_FAILURE";
                break;
            case 104:
                key = "JCO_ERROR_SYSTEM_FAILURE";
                break;
            case 108:
                key = "JCO_ERROR_INTERNAL";
                break;
            default:
                key = "JCO_ERROR_COMMUNICATION";
                break;
        }
        return new JCoException(ex.getGroup(), key, ex.getMessage(), ex);
    }

    /**
     * Calls a function in the partner and reads the answer. CALLs the partner sends back meanwhile
     * are served by the worker, or refused when there is none.
     */
    static void call(RfcIoOpenCntl cntl, ServerWorker worker, String name, String tid, String queueName,
        DefaultParameterList imports, DefaultParameterList changing, DefaultParameterList tables,
        DefaultParameterList exports) throws JCoException {
        // A null or closed handle fails with group 102 before anything is sent.
        if (cntl == null || !cntl.open) {
            throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "connection closed");
        }
        // The import and changing lists are checked before the unit is started, so anything the
        // checks raise comes before anything goes out.
        if (imports != null) {
            imports.checkIfInitialized();
        }
        if (changing != null) {
            changing.checkIfInitialized();
        }
        try {
            // Order on the wire: RfcCall starts the unit, then come the imports (only those set),
            // changing, tables and END; exports are never sent.
            RfcApi.RfcCall(cntl, name, tid, queueName);
            putParameters(cntl, imports, true);
            putParameters(cntl, changing, false);
            putParameters(cntl, tables, false);
            RfcPut.end(cntl);
            // This loops because the partner may send callback CALL units before it answers; each
            // one is handled and the wait goes on.
            while (true) {
                int id = RfcApi.RfcReceive(cntl, false);
                if (id == RfcPut.REPLY) {
                    // The answer fills exports, changing and tables; when a name is in several
                    // lists, the first list wins.
                    readParameters(cntl, exports, changing, tables);
                    return;
                } else if (id == RfcPut.EXCEPTION) {
                    // The first item of an EXCEPTION unit is the exception key; of the items up to
                    // END, only ERROR_TEXT is kept, and the last one wins.
                    String key = RfcGet.string(cntl);
                    String message = null;
                    while ((id = RfcGet.next(cntl)) != RfcPut.END) {
                        if (id == RfcPut.ERROR_TEXT) {
                            message = RfcGet.string(cntl);
                        }
                    }
                    throw new AbapException(key, message);
                } else if (id == RfcPut.CALL && worker != null) {
                    serve(worker, cntl);
                } else {
                    // The unexpected unit is skipped so the stream stays in step; a CALL is then
                    // refused with an error and the wait goes on, while any other unit makes the
                    // call fail.
                    RfcGet.skip(cntl);
                    if (id != RfcPut.CALL) {
                        throw new RfcGetException(8, "unexpected answer " + id + " to the call of " + name);
                    }
                    RfcPut.error(cntl, "Callback of " + name + " refused: the caller serves no calls");
                }
            }
        } catch (RfcException ex) {
            // Engine failures become JCoExceptions through toJCoException.
            throw toJCoException(ex);
        }
    }

    /**
     * Serves the CALL whose first item was just read: reads the parameters, checks, dispatches to
     * the worker and answers with REPLY, EXCEPTION or ERROR.
     */
    static void serve(ServerWorker worker, RfcIoOpenCntl cntl) throws RfcException {
        // The first item of the CALL is the function name.
        String name = RfcGet.string(cntl);
        JCoFunction function = null;
        String failure = null;
        try {
            function = worker.getFunction(name);
        } catch (JCoException ex) {
            failure = ex.getMessage();
        }
        // An unknown function, or one whose lookup failed, is refused after the rest of the unit
        // is skipped, with the lookup's message when there is one.
        if (function == null) {
            RfcGet.skip(cntl);
            RfcPut.error(cntl, failure != null ? failure : "Function module " + name + " not found");
            return;
        }
        // All parameters are read before any check, so the unit is consumed even when the call is
        // then refused for lack of authorization.
        String tid = readParameters(cntl, (DefaultParameterList) function.getImportParameterList(),
            (DefaultParameterList) function.getChangingParameterList(),
            (DefaultParameterList) function.getTableParameterList());
        RfcDriver driver = cntl.driver;
        // The authorization data is SNC, with the partner's name and ACL key, when the driver runs
        // in SNC mode, and basic without names otherwise.
        ServerAuthorizationData authData = driver.isSncMode()
            ? new ServerAuthorizationData(VMCServer.AUTHORIZATION_MODE_SNC, driver.getSncPartnerName(), driver.getSncPartnerAclKey())
            : new ServerAuthorizationData(VMCServer.AUTHORIZATION_MODE_BASIC, null, null);
        if (!worker.checkAuthorization(name, authData)) {
            RfcPut.error(cntl, "No authorization to call the function module " + name);
            return;
        }
        // Without a TID the function always runs. With a TID it runs only when onCheckTID
        // approves; otherwise the REPLY below is sent without running the function.
        if (tid == null || worker.onCheckTID(tid)) {
            try {
                worker.dispatchRequest(function);
            } catch (AbapException ex) {
                // A failed transactional call is rolled back before the EXCEPTION unit is written.
                if (tid != null) {
                    worker.onRollback(tid);
                }
                // The EXCEPTION unit holds the key, an optional ERROR_TEXT and then END.
                RfcPut.putString(cntl, RfcPut.EXCEPTION, ex.getKey());
                RfcPut.putOptional(cntl, RfcPut.ERROR_TEXT, ex.getMessage());
                RfcPut.end(cntl);
                return;
            } catch (RuntimeException ex) {
                if (tid != null) {
                    worker.onRollback(tid);
                }
                // Any other runtime failure is answered with its toString as the error message.
                RfcPut.error(cntl, ex.toString());
                return;
            }
            // The commit comes after a successful run and before the reply is written.
            if (tid != null) {
                worker.onCommit(tid);
            }
        }
        // REPLY carries exports, changing and tables; imports are not sent back.
        RfcPut.put(cntl, RfcPut.REPLY, null, 0, 0);
        putParameters(cntl, (DefaultParameterList) function.getExportParameterList(), false);
        putParameters(cntl, (DefaultParameterList) function.getChangingParameterList(), false);
        putParameters(cntl, (DefaultParameterList) function.getTableParameterList(), false);
        RfcPut.end(cntl);
        // The TID is confirmed only after the whole reply has been written.
        if (tid != null) {
            worker.onConfirmTID(tid);
        }
    }

    /** The converter for the connection's code page and layout; numbers are big-endian. */
    private static Converter converter(RfcIoOpenCntl cntl) {
        Converter conv = new Converter(cntl.codepage, false);
        // Both directions use the connection's layout, so lookups in length[] and offset[] by
        // sendCodepageType or receiveCodepageType pick the same index.
        conv.sendCodepageType = conv.receiveCodepageType = cntl.getCodepageType();
        return conv;
    }

    /**
     * Writes the active parameters of the list (those left out of the call, flag 8, excepted);
     * with imports, only those set.
     */
    static void putParameters(RfcIoOpenCntl cntl, DefaultParameterList list, boolean imports) throws RfcException {
        if (list == null) {
            return;
        }
        // One converter serves all fields of the list.
        Converter conv = converter(cntl);
        AbstractMetaData md = list.metaData;
        for (int i = 0; i < md.numFields; i++) {
            // Each parameter written is a NAME item followed by its value items, with the lengths
            // taken from the connection's layout.
            if (list.isActive(i) && (list.flags[i] & 8) == 0 && (!imports || list.isInitialized(i))) {
                RfcPut.putString(cntl, RfcPut.NAME, md.name[i]);
                putValue(cntl, conv, list, i, md.length[conv.sendCodepageType][i]);
            }
        }
    }

    /** Writes field i of rec: a VALUE (a structure followed by its deep fields), a STRING or a table. */
    private static void putValue(RfcIoOpenCntl cntl, Converter conv, AbstractRecord rec, int i, int length)
        throws RfcException {
        switch (rec.metaData.type[i]) {
            case 17:
                // The structure is wrapped in a one-row table that shares its buffers, so that
                // TableParameter can produce its row bytes.
                TableParameter structure = new TableParameter(new DefaultTable(rec.getStructure(i)), null, conv);
                byte[] bytes = structure.getBytes(0);
                // Nested structures are copied into the row at their offsets before the row is
                // sent; deep fields follow as separate items.
                nested(conv, structure.getTable(), bytes, true);
                RfcPut.put(cntl, RfcPut.VALUE, bytes, 0, bytes.length);
                putDeep(cntl, conv, structure.getTable());
                break;
            case 99:
                TableParameter table = new TableParameter(rec.getTable(i), null, conv);
                int n = table.getNumRows();
                // The row count goes first, as 4 big-endian bytes. Example: 258 rows give 0, 0, 1,
                // 2.
                RfcPut.put(cntl, RfcPut.TABLE, new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
                // Each row is a ROW item followed by the deep fields of the current row of
                // table.getTable().
                for (int r = 0; r < n; r++) {
                    byte[] row = table.getBytes(r);
                    nested(conv, table.getTable(), row, true);
                    RfcPut.put(cntl, RfcPut.ROW, row, 0, row.length);
                    putDeep(cntl, conv, table.getTable());
                }
                break;
            case 29:
                // Type 29 is sent as text bytes in the connection's charset and type 30 as its raw
                // bytes; both use a STRING item with no fixed length.
                byte[] text = rec.getString(i).getBytes(conv.charset);
                RfcPut.put(cntl, RfcPut.STRING, text, 0, text.length);
                break;
            case 30:
                byte[] raw = rec.getByteArray(i);
                RfcPut.put(cntl, RfcPut.STRING, raw, 0, raw.length);
                break;
            default:
                // A fixed-length value of the layout's length for this field; a type with no case
                // below is sent as zero bytes.
                byte[] value = new byte[length];
                switch (rec.metaData.type[i]) {
                    case 0:
                    case 1:
                    case 3:
                    case 6:
                        conv.decodeChar(rec, value, i, 0, length);
                        break;
                    case 2:
                    case 4:
                        conv.decodeBinary(rec, value, i, 0, length);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        conv.decodeNumber(rec, value, i, 0, length);
                        break;
                    case 23:
                    case 24:
                        conv.decodeDecNumber(rec, value, i, 0, length);
                        break;
                    default:
                        break;
                }
                RfcPut.put(cntl, RfcPut.VALUE, value, 0, value.length);
                break;
        }
    }

    /** Writes the deep fields (STRING, XSTRING, tables) of the current row of rec, depth first. */
    private static void putDeep(RfcIoOpenCntl cntl, Converter conv, AbstractRecord rec) throws RfcException {
        // Walks the fields in order and descends into type 17 structures, so the deep items come
        // out in the order readDeep expects them.
        for (int k = 0; k < rec.metaData.numFields; k++) {
            int type = rec.metaData.type[k];
            if (type == 17) {
                putDeep(cntl, conv, new DefaultTable(rec.getStructure(k)));
            } else if (type == 29 || type == 30 || type == 99) {
                // The length 0 is not used, since only the STRING, XSTRING and table branches of
                // putValue are reached here.
                putValue(cntl, conv, rec, k, 0);
            }
        }
    }

    /**
     * Copies the nested structures of the current row of rec into (send) or out of the row bytes,
     * at their offsets.
     */
    private static void nested(Converter conv, AbstractRecord rec, byte[] row, boolean send) {
        AbstractMetaData md = rec.metaData;
        for (int k = 0; k < md.numFields; k++) {
            if (md.type[k] != 17) {
                continue;
            }
            // Offset and length come from the send layout in both directions; converter sets both
            // layouts alike.
            int offset = md.offset[conv.sendCodepageType][k];
            int length = md.length[conv.sendCodepageType][k];
            TableParameter structure = new TableParameter(new DefaultTable(rec.getStructure(k)), null, conv);
            // On send, the structure's own bytes are taken; on receive, the slice of the row at
            // this offset is written into the structure.
            byte[] bytes = send ? structure.getBytes(0) : Arrays.copyOfRange(row, offset, offset + length);
            if (!send) {
                structure.setBytes(0, bytes);
            }
            // Recurses into structures inside structures before the bytes are copied into the row
            // on send, so the inner levels are already in place.
            nested(conv, structure.getTable(), bytes, send);
            if (send) {
                // At most length bytes are copied, so a longer structure row cannot overrun the
                // field. Example: a length of 8 with 10 structure bytes copies 8.
                System.arraycopy(bytes, 0, row, offset, Math.min(length, bytes.length));
            }
        }
    }

    /**
     * Reads parameters up to the end of the unit into the first list that has an active
     * parameter of each name; others are skipped. Also takes a TID.
     * @return the TID of a transactional call, else null
     */
    static String readParameters(RfcIoOpenCntl cntl, DefaultParameterList... lists) throws RfcException {
        Converter conv = converter(cntl);
        String tid = null;
        // Reads items until END; a TID item is kept, and other items before a NAME are passed
        // over.
        int id = RfcGet.next(cntl);
        while (id != RfcPut.END) {
            if (id == RfcPut.TID) {
                tid = RfcGet.string(cntl);
            }
            // For a TID item, id is still TID here, so it also falls through to reading the next
            // item.
            if (id != RfcPut.NAME) {
                id = RfcGet.next(cntl);
                continue;
            }
            String name = RfcGet.string(cntl);
            id = RfcGet.next(cntl);
            for (DefaultParameterList list : lists) {
                // The name is looked up in each list in the order given; the first list with an
                // active, included parameter of that name takes the value.
                int i = list == null ? -1 : list.metaData.indexOf(name);
                if (i >= 0 && list.isActive(i) && (list.flags[i] & 8) == 0) {
                    id = readValue(cntl, conv, list, i, id, list.metaData.length[conv.receiveCodepageType][i]);
                    break;
                }
            }
            // Skips the items of an unmatched name, or whatever readValue did not consume, up to
            // the next NAME, TID or END. Example: for NAME X, VALUE, NAME Y with X unknown, the
            // VALUE is skipped and Y is read next.
            while (id != RfcPut.NAME && id != RfcPut.END && id != RfcPut.TID) {
                id = RfcGet.next(cntl);
            }
        }
        return tid;
    }

    /**
     * Reads field i of rec from the item id just read (and the items of its rows and deep
     * fields); an item of another kind leaves the field as it is.
     * @return the id of the next item
     */
    private static int readValue(RfcIoOpenCntl cntl, Converter conv, AbstractRecord rec, int i, int id, int length)
        throws RfcException {
        int type = rec.metaData.type[i];
        // item is the content of the item id that was read last.
        byte[] item = cntl.item;
        if (type == 99) {
            if (id != RfcPut.TABLE) {
                return id;
            }
            TableParameter table = new TableParameter(rec.getTable(i), null, conv);
            // The table is emptied first, so it holds only the rows received.
            table.clear();
            // The row count is read from 4 big-endian bytes, the reverse of putValue. Example: 0,
            // 0, 1, 2 gives 258.
            int n = ((item[0] & 0xff) << 24) | ((item[1] & 0xff) << 16) | ((item[2] & 0xff) << 8) | (item[3] & 0xff);
            id = RfcGet.next(cntl);
            // Stops after n rows or at the first item that is not a ROW, so a short table ends the
            // loop early.
            for (int r = 0; r < n && id == RfcPut.ROW; r++) {
                byte[] row = cntl.item;
                table.appendRow(row);
                nested(conv, table.getTable(), row, false);
                // After each row, its deep fields are read, in the same order putDeep writes them.
                id = readDeep(cntl, conv, table.getTable(), RfcGet.next(cntl));
            }
            // The cursor goes back to row 0, which setRow also accepts on an empty table.
            table.getTable().setRow(0);
            return id;
        }
        if (type == 29 || type == 30) {
            if (id != RfcPut.STRING) {
                return id;
            }
            if (type == 29) {
                // Type 29 is decoded with the connection's charset; type 30 takes the bytes as
                // they are.
                rec.setValue(i, new String(item, conv.charset));
            } else {
                rec.setValue(i, item);
            }
            return RfcGet.next(cntl);
        }
        if (id != RfcPut.VALUE) {
            return id;
        }
        switch (type) {
            case 17:
                // The structure is filled from its row bytes, its nested structures from their
                // slices, and then its deep fields from the items that follow.
                TableParameter structure = new TableParameter(new DefaultTable(rec.getStructure(i)), null, conv);
                structure.setBytes(0, item);
                nested(conv, structure.getTable(), item, false);
                return readDeep(cntl, conv, structure.getTable(), RfcGet.next(cntl));
            case 6:
                conv.encodeNumchar(rec, item, i, 0, length);
                break;
            case 0:
            case 1:
            case 3:
                conv.encodeChar(rec, item, i, 0, length);
                break;
            case 2:
            case 4:
                conv.encodeBinary(rec, item, i, 0, length);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                conv.encodeNumber(rec, item, i, 0, length);
                break;
            case 23:
            case 24:
                conv.encodeDecNumber(rec, item, i, 0, length);
                break;
            default:
                break;
        }
        // A fixed-length field takes exactly one item, so the next item is read for the caller.
        return RfcGet.next(cntl);
    }

    /** Reads the deep fields of the current row of rec, starting with the item id. */
    private static int readDeep(RfcIoOpenCntl cntl, Converter conv, AbstractRecord rec, int id) throws RfcException {
        // Mirrors putDeep: the same order, the same descent into type 17 structures, with the id
        // of the next item passed on through each read.
        for (int k = 0; k < rec.metaData.numFields; k++) {
            int type = rec.metaData.type[k];
            if (type == 17) {
                id = readDeep(cntl, conv, new DefaultTable(rec.getStructure(k)), id);
            } else if (type == 29 || type == 30 || type == 99) {
                id = readValue(cntl, conv, rec, k, id, 0);
            }
        }
        return id;
    }

    /**
     * Takes the open connection from conn and closes it; with abort, sends the message, if any, to
     * the partner as an error first.
     */
    private static void close(AbstractConnection conn, boolean abort, String message) {
        RfcIoOpenCntl handle = conn.rfcHandle;
        // The handle is cleared before closing, so a second close, such as a disconnect after
        // cancel, finds null and does nothing.
        conn.rfcHandle = null;
        if (handle == null) {
            return;
        }
        if (abort) {
            RfcApi.RfcAbort(handle, message);
        } else {
            RfcApi.RfcClose(handle);
        }
    }

    /** The client side of one connection. */
    private class JavaRfcClient implements Client {

        /**
         * The options of the last successful initialize; null until then, which makes connect
         * initialize from the connection's properties.
         */
        private RfcOptions options;

        public void initialize(Properties props) throws JCoException {
            // Works on a copy, so the runtime's updates do not change the caller's Properties.
            Properties copy = (Properties) props.clone();
            rfcRuntime().updateClientConnectionProperties(new RfcOptions(copy).getType(), copy);
            RfcOptions newOptions = new RfcOptions(copy);
            // A negative connection type means the parameters do not define a connection; options
            // then keep their old value.
            if (newOptions.getConnectionType() < 0) {
                throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
                    "Incomplete connection parameters: " + newOptions.toString(true));
            }
            options = newOptions;
        }

        public void connect(ClientConnection conn) throws JCoException {
            if (options == null) {
                initialize(conn.properties);
            }
            // Any handle already open is closed first, so connect also serves to reconnect.
            disconnect(conn);
            try {
                conn.rfcHandle = RfcApi.RfcOpen(options);
            } catch (RfcException ex) {
                throw toJCoException(ex);
            }
            conn.attributes = new ConnectionAttributes(conn.rfcHandle);
            // The connected bit is set only after the handle and the attributes are in place.
            conn.state |= ClientConnection.STATE_CONNECTED;
        }

        public void execute(ClientConnection conn, AbapFunction function, String tid, String queueName)
            throws JCoException {
            // The function name is recorded only while monitoring is on, and it is cleared when
            // the call ends, whatever the outcome.
            conn.functionName = monitoring() ? function.getName() : null;
            try {
                // No worker is passed, so callbacks from the partner are refused.
                call(conn.rfcHandle, null, function.getName(), tid, queueName,
                    (DefaultParameterList) function.getImportParameterList(),
                    (DefaultParameterList) function.getChangingParameterList(),
                    (DefaultParameterList) function.getTableParameterList(),
                    (DefaultParameterList) function.getExportParameterList());
            } finally {
                conn.functionName = null;
                // A connection that is no longer valid after the call is closed.
                if (!conn.isValid()) {
                    disconnect(conn);
                }
            }
        }

        public void changePassword(ClientConnection conn, String user, String oldPassword, String newPassword)
            throws JCoException {
            try {
                RfcApi.RfcChangePassword(conn.rfcHandle, user, oldPassword, newPassword);
            } catch (RfcException ex) {
                throw toJCoException(ex);
            }
        }

        public void confirmTID(ClientConnection conn, String tid) throws JCoException {
            try {
                RfcApi.RfcConfirmTransID(conn.rfcHandle, tid);
            } catch (RfcException ex) {
                throw toJCoException(ex);
            }
        }

        public boolean isAlive(ClientConnection conn) {
            RfcIoOpenCntl handle = conn.rfcHandle;
            return handle != null && RfcApi.RfcIsAlive(handle);
        }

        public void reset(ClientConnection conn) {
            try {
                // A failed reset closes the connection instead of throwing.
                RfcApi.RfcReset(conn.rfcHandle);
            } catch (RfcException ex) {
                disconnect(conn);
            }
        }

        public void disconnect(ClientConnection conn) {
            // The bit is cleared before the handle is closed.
            conn.state &= ~ClientConnection.STATE_CONNECTED;
            close(conn, false, null);
        }

        public void cancel(ClientConnection conn) {
            conn.state &= ~ClientConnection.STATE_CONNECTED;
            // cancel aborts without sending a message.
            close(conn, true, null);
        }
    }

    /** The server side, one for all server connections. */
    private class JavaRfcServer implements Server {

        public String[][] getPropertyInfo() {
            String[][] info = new String[SERVER_PROPERTIES.length][];
            // Each row is copied, so callers cannot change the shared table.
            for (int i = 0; i < info.length; i++) {
                info[i] = SERVER_PROPERTIES[i].clone();
            }
            return info;
        }

        public void getAttributes(ServerConnection conn) {
            RfcIoOpenCntl handle = conn.rfcHandle;
            if (handle != null) {
                conn.attributes = new ConnectionAttributes(handle);
            }
        }

        public boolean isAlive(ServerConnection conn) {
            RfcIoOpenCntl handle = conn.rfcHandle;
            return handle != null && RfcApi.RfcIsAlive(handle);
        }

        public void accept(ServerConnection conn) throws JCoException {
            RfcAcceptInfo info = rfcRuntime().createAcceptInfo(conn.properties);
            info.setProperties(conn.properties);
            try {
                conn.rfcHandle = RfcApi.RfcAccept(info);
            } catch (RfcException ex) {
                // Any accept failure is reported as a startup failure, group 129, whatever its RFC
                // group.
                throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP", ex.getMessage(), ex);
            }
            // The attributes start empty; getAttributes fills them from the handle later.
            conn.attributes = new ConnectionAttributes();
            conn.last_active_timestamp = System.currentTimeMillis();
        }

        public void listen(ServerWorker worker) throws JCoException {
            ServerConnection conn = worker.conn;
            RfcIoOpenCntl handle = conn.rfcHandle;
            // LISTENING is set only while waiting for a unit, and every outcome of the receive
            // clears it.
            conn.state |= VMCServer.STATE_LISTENING;
            int id;
            try {
                id = RfcApi.RfcReceive(handle, true);
            } catch (RfcException ex) {
                conn.state &= ~VMCServer.STATE_LISTENING;
                // A closed connection ends listen normally, so the worker sees no error.
                if (ex.isConnectionClosed()) {
                    return;
                }
                throw toJCoException(ex);
            }
            // Swaps LISTENING for BUSY in a single write while the unit is served.
            conn.state = (byte) ((conn.state & ~VMCServer.STATE_LISTENING) | VMCServer.STATE_BUSY);
            conn.last_active_timestamp = System.currentTimeMillis();
            try {
                if (id == RfcPut.CALL) {
                    conn.functionName = monitoring() ? RfcGet.string(handle) : null;
                    serve(worker, handle);
                } else {
                    // Anything other than a CALL is skipped and answered with an error.
                    RfcGet.skip(handle);
                    RfcPut.error(handle, "unexpected unit " + id + " instead of a call");
                }
            } catch (RfcException ex) {
                // A connection closed while serving is not an error; other engine failures are
                // converted.
                if (!ex.isConnectionClosed()) {
                    throw toJCoException(ex);
                }
            } finally {
                conn.functionName = null;
                // BUSY is cleared and the activity time refreshed, whatever the outcome.
                conn.state &= ~VMCServer.STATE_BUSY;
                conn.last_active_timestamp = System.currentTimeMillis();
            }
        }

        public void execute(ServerWorker worker, String functionName, DefaultParameterList input,
            DefaultParameterList inputTables, DefaultParameterList changing, DefaultParameterList output,
            boolean supportsASXML, AbapClassException.Mode mode) throws JCoException {
            // The worker is passed, so callbacks the partner makes during this call are served; no
            // TID or queue is used.
            call(worker.conn.rfcHandle, worker, functionName, null, null, input, changing, inputTables, output);
        }

        public void close(ServerConnection conn, String abortMessage) {
            // A non-null message means an abort that sends that message; null means a plain close.
            MiddlewareJavaRfc.close(conn, abortMessage != null, abortMessage);
        }
    }
}
