/*
 * Formats trace lines for native calls, connection handles and conversation IDs, and forwards them
 * to one lazily created RfcTraceWriter shared by all threads. Begin lines start with ">>" and end
 * lines with "<<", followed by the function name and, where given, the handle in brackets, so
 * matching pairs can be found in the trace. The formatting methods append JCoRuntime.CRLF
 * themselves, while ab_rfctrc adds nothing. Critical texts go to the writer's critical channel and
 * everything else to its debug channel.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.JCoRuntime;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static trace API of the RFC engine; all texts go to the engine's RfcTraceWriter. The callers
 * check the trace flags, except where a method takes the flag itself.
 */
public final class Trc {

    /**
     * Assigned once by writer() and never replaced; read only through that synchronized method.
     */
    private static RfcTraceWriter writer;

    private Trc() {
    }

    /**
     * Synchronized so that concurrent first calls create only one JTSRfcTraceWriter.
     */
    private static synchronized RfcTraceWriter writer() {
        if (writer == null) {
            writer = new JTSRfcTraceWriter();
        }
        return writer;
    }

    /** Writes the text as it is; callers add the line ends. */
    public static void ab_rfctrc(String text) {
        writer().debugTrace(text);
    }

    public static void criticalTrace(long hrfc, String text) {
        // Prefixes the handle: hrfc 7 and text "lost" give "[7] lost" plus CRLF. The 24 extra
        // characters cover the brackets, the handle digits and the line end.
        writer().criticalTrace(new StringBuilder(text.length() + 24).append('[').append(hrfc).append("] ")
            .append(text).append(JCoRuntime.CRLF).toString());
    }

    public static void criticalTrace(RfcIoOpenCntl cntl, String text) {
        criticalTrace(cntl.hrfc, text);
    }

    /** Writes the message and the stack trace of t. */
    public static void criticalTrace(String message, Throwable t) {
        // Collects the message and stack trace in memory, so the writer receives them as one text;
        // a null t writes only the message line.
        StringWriter text = new StringWriter(512);
        PrintWriter out = new PrintWriter(text);
        out.println(message);
        if (t != null) {
            t.printStackTrace(out);
        }
        out.flush();
        writer().criticalTrace(text.toString());
    }

    public static void TCpicNativeBegin(String function, long hrfc, byte[] convId) {
        ab_rfctrc(new StringBuilder(64).append(">> ").append(function).append(" [").append(hrfc)
            .append("] CONVID ").append(convIDToString(convId)).append(JCoRuntime.CRLF).toString());
    }

    public static void TCpicNativeEnd(String function, long hrfc, byte[] convId, int rc) {
        TCpicNativeEnd(function, hrfc, convId, "rc=" + rc);
    }

    /** result may be null when the native call returns nothing. */
    public static void TCpicNativeEnd(String function, long hrfc, byte[] convId, String result) {
        StringBuilder text = new StringBuilder(80).append("<< ").append(function).append(" [").append(hrfc)
            .append("] CONVID ").append(convIDToString(convId));
        if (result != null) {
            text.append(' ').append(result);
        }
        ab_rfctrc(text.append(JCoRuntime.CRLF).toString());
    }

    /**
     * A conversation ID of printable ASCII characters is shown as text, any other as hex digits.
     */
    public static String convIDToString(byte[] convId) {
        if (convId == null) {
            return "null";
        }
        for (int i = 0; i < convId.length; i++) {
            // Java bytes are signed, so values 0x80 and above are negative and also fail this
            // range check. One non-printable byte switches the whole ID to GUID.toString, while an
            // empty array passes the loop and yields an empty string.
            if (convId[i] < 0x20 || convId[i] > 0x7e) {
                return GUID.toString(convId);
            }
        }
        return new String(convId, java.nio.charset.StandardCharsets.US_ASCII);
    }

    public static void nativeBegin(String function) {
        ab_rfctrc(">> " + function + JCoRuntime.CRLF);
    }

    public static void nativeEnd(String function) {
        ab_rfctrc("<< " + function + JCoRuntime.CRLF);
    }

    public static void tConNativeBegin(boolean trace, String function, long hrfc) {
        if (trace) {
            ab_rfctrc(">> " + function + " [" + hrfc + ']' + JCoRuntime.CRLF);
        }
    }

    public static void tConNativeEnd(boolean trace, String function, long hrfc) {
        if (trace) {
            ab_rfctrc("<< " + function + " [" + hrfc + ']' + JCoRuntime.CRLF);
        }
    }

    public static void tConStringHandle(boolean trace, String text, long hrfc) {
        if (trace) {
            ab_rfctrc(text + " [" + hrfc + ']' + JCoRuntime.CRLF);
        }
    }

    public static void tConString(boolean trace, String text) {
        if (trace) {
            ab_rfctrc(text + JCoRuntime.CRLF);
        }
    }
}
