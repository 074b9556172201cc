/*
 * Base of the transport drivers. A subclass moves the bytes for one kind of connection, while this
 * class keeps the control block it serves and the text of the last error. The engine calls open or
 * accept first, then write and read, wait or listen. It checks each return code before it reads
 * getMessage.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * Moves the bytes of one connection. Return codes of read, wait and listen: 0 ok, -1 timeout,
 * 1 recoverable error, 5 not recoverable, 8 protocol error, 10 deallocated, 29 connection closed;
 * of write: 0 ok, 1 send failed, 5 connection closed. The text of the last error is getMessage().
 */
public abstract class RfcDriver {

    /**
     * setMessageTRC traces against this block, so errors are reported for the connection given to
     * the constructor.
     */
    protected RfcIoOpenCntl act_cntl;

    /**
     * The message starts empty, not null. RfcGet treats an empty message as no text and builds
     * "receive failed (rc=N)" instead.
     */
    private String message = "";

    protected RfcDriver(RfcIoOpenCntl cntl) {
        act_cntl = cntl;
    }

    protected void setMessage(String msg) {
        message = msg;
    }

    public String getMessage() {
        return message;
    }

    protected void clearMessage() {
        message = "";
    }

    /** Sets the message and writes it to the error trace. */
    protected void setMessageTRC(String msg) {
        setMessage(msg);
        Trc.criticalTrace(act_cntl, msg);
    }

    /**
     * The 12-byte communication header an opening side sends first: "RFC", the protocol version
     * 1, seven zero bytes and 'T' (trace requested) or a blank.
     */
    protected byte[] get_com_head(boolean trace) {
        // Bytes 4 to 10 stay 0 because a new array is zero-filled. Example: get_com_head(true)
        // gives 52 46 43 01 00 00 00 00 00 00 00 54.
        byte[] head = new byte[12];
        head[0] = 'R';
        head[1] = 'F';
        head[2] = 'C';
        head[3] = 1;
        head[11] = (byte) (trace ? 'T' : ' ');
        return head;
    }

    /**
     * open may throw RfcException, while accept reports failure only through its return code and
     * getMessage.
     */
    public abstract int open(RfcOptions options) throws RfcException;

    public abstract int accept(RfcAcceptInfo acceptInfo);

    public abstract int write(byte[] buffer, int buffersize, boolean last);

    public abstract int read(byte[] buffer, int bufsize, int[] pReadBytes);

    public abstract int wait(byte[] buffer, int bufsize, int[] pReadBytes);

    public abstract int listen(byte[] buffer, int bufsize, int[] pReadBytes, int timeout);

    public abstract int rflush();

    public abstract int wflush();

    public abstract void close();

    public abstract void abort();

    /** Copies the 8-byte conversation ID into info. */
    public abstract void info(byte[] info);

    public abstract int proto(int set_get, int proto);

    public abstract int getPacketSize();

    public abstract boolean isPartnerReachable();

    public abstract RfcDriverState getRfcDriverState();

    public abstract void restoreState(RfcDriverState driverState);

    public abstract String getSncPartnerName();

    public abstract byte[] getSncPartnerAclKey();

    public abstract boolean isSncMode();
}
