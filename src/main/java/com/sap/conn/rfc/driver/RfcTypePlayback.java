/*
 * Replays a recorded conversation so the engine can run without a live partner. open opens the
 * file, and each read returns the next bytes in file order, while a write only reports whether the
 * file is still open. After close or abort the stream is gone: reads then give 29 and writes give
 * 5. There is no driver state to save or restore, and SNC is never used.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Driver type 10: plays back a recorded partner. Reads return the bytes of the recording (the
 * partner's side of a conversation, "jco.client.playback_file") in order; what is written is
 * dropped. It cannot accept.
 */
public class RfcTypePlayback extends RfcDriver {

    /**
     * This is null before open and after close, and every method that uses the file checks for
     * that.
     */
    private InputStream recording;

    public RfcTypePlayback(RfcIoOpenCntl cntl) {
        super(cntl);
    }

    public int open(RfcOptions options) {
        try {
            // Since the client sends LOGON right after opening, the recording must hold the
            // partner's units in the order the client expects them, starting with the answer to
            // LOGON.
            recording = new FileInputStream(options.getPlaybackFile());
            return 0;
        } catch (Exception ex) {
            setMessage("cannot open playback file " + options.getPlaybackFile() + ": " + ex);
            return 1;
        }
    }

    public int accept(RfcAcceptInfo acceptInfo) {
        setMessage("a playback connection cannot be accepted");
        return 1;
    }

    public int write(byte[] buffer, int buffersize, boolean last) {
        // Written bytes are discarded, so the engine's own units never need to match anything in
        // the file.
        return recording == null ? 5 : 0;
    }

    public int read(byte[] buffer, int bufsize, int[] pReadBytes) {
        try {
            // A read may return fewer bytes than bufsize; RfcGet joins chunks, so items split
            // across reads still parse. End of file gives -1 and so 29, as if the partner had
            // closed.
            int n = recording == null ? -1 : recording.read(buffer, 0, bufsize);
            if (n < 0) {
                setMessage("connection closed (no data)");
                return 29;
            }
            pReadBytes[0] = n;
            return 0;
        } catch (IOException ex) {
            setMessage("reading the playback file failed: " + ex);
            return 5;
        }
    }

    public int wait(byte[] buffer, int bufsize, int[] pReadBytes) {
        // No waiting happens, because the file answers at once.
        return read(buffer, bufsize, pReadBytes);
    }

    public int listen(byte[] buffer, int bufsize, int[] pReadBytes, int timeout) {
        // The timeout is ignored, for the same reason.
        return read(buffer, bufsize, pReadBytes);
    }

    public int rflush() {
        return 0;
    }

    public int wflush() {
        return 0;
    }

    public void close() {
        try {
            if (recording != null) {
                recording.close();
            }
        } catch (IOException ex) {
            // closed anyway
        }
        // This is set even when closing fails, so later calls see a closed connection.
        recording = null;
    }

    public void abort() {
        close();
    }

    /**
     * The conversation ID buffer is left unchanged.
     */
    public void info(byte[] info) {
    }

    public int proto(int set_get, int proto) {
        // The value passed in comes back for set and get alike.
        return proto;
    }

    public int getPacketSize() {
        // A fixed value, since there is no transport to agree one with.
        return 28000;
    }

    public boolean isPartnerReachable() {
        return recording != null;
    }

    public RfcDriverState getRfcDriverState() {
        return null;
    }

    public void restoreState(RfcDriverState driverState) {
    }

    public String getSncPartnerName() {
        return null;
    }

    public byte[] getSncPartnerAclKey() {
        return null;
    }

    public boolean isSncMode() {
        return false;
    }
}
