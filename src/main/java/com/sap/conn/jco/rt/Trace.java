/*
 * Fans each trace line out by level: trace writers filter with their own masks, while listeners
 * and the file only get lines the runtime's mask enables. Writers and listeners sit in
 * copy-on-write lists, so they can change while lines are written. The file writer is opened,
 * reopened and closed under the class lock as jco.trace_path changes. The dump helpers build
 * readable text for functions and properties, which callers then pass to the trace methods.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.util.JCoTraceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The runtime's trace. A level is a bit mask: 1 critical, 2 errors, 4 warnings, 8 and up more and
 * more detail, up to 128. A line goes to every trace writer whose own level has its bit, and, when
 * the runtime's level (jco.trace_level) has it, to the trace listeners and to a file in the trace
 * path (jco.trace_path) when one is set.
 */
public class Trace {

    /**
     * The runtime's own level as a bit mask; external level n enables the n lowest bits.
     */
    static volatile int internalLogLevel = 0;

    private static final List<JCoTraceWriter> writers = new CopyOnWriteArrayList<JCoTraceWriter>();
    private static final List<JCoTraceListener> listeners = new CopyOnWriteArrayList<JCoTraceListener>();

    // the default writer: a file in the trace path, opened on first use and again when the path changes
    private static String filePath = null;
    private static Writer file = null;
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized writeFile.
     */
    private static final SimpleDateFormat lineDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    protected Trace() {
    }

    protected static void addTraceWriter(JCoTraceWriter writer) {
        if (writer != null)
            writers.add(writer);
    }

    static void addTracelistener(JCoTraceListener listener) {
        // A listener already present is not added again, so it never gets a line twice.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    static void removeTraceListener(JCoTraceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets the runtime's own level from an external level 0..10; 8 and above enable all bits.
     */
    static void setJCoTrace(int level) {
        // Example: level 3 gives (1 << 3) - 1 = 7, the critical, error and warning bits; 8 gives
        // 0xff, and a negative level gives 0.
        internalLogLevel = level <= 0 ? 0 : level >= 8 ? 0xff : (1 << level) - 1;
    }

    /**
     * The external level of a bit mask: the position of its highest bit.
     */
    static int toExternalTraceLevel(int internalLevel) {
        // Example: 7 gives 32 - 29 = 3 and 0xff gives 8; bits above 0xff are ignored, and 0 gives
        // 0.
        return 32 - Integer.numberOfLeadingZeros(internalLevel & 0xff);
    }

    public static boolean isOn(int level) {
        // The runtime's mask is checked first; a writer whose own level has the bit also turns the
        // level on.
        if ((internalLogLevel & level) != 0)
            return true;
        for (JCoTraceWriter writer : writers) {
            if ((writer.getTraceLevel() & level) != 0)
                return true;
        }
        return false;
    }

    /**
     * With runtimeOnly set only the runtime's own level counts, not the levels of the trace
     * writers.
     */
    public static boolean isOn(int level, boolean runtimeOnly) {
        return runtimeOnly ? (internalLogLevel & level) != 0 : isOn(level);
    }

    public static void fireTrace(int level, String message) {
        write(level, message);
    }

    public static void fireTrace(int level, String message, Throwable t) {
        write(level, t == null ? message : message + JCoRuntime.CRLF + stackTrace(t));
    }

    /**
     * With callStack set the stack of the calling thread is appended.
     */
    public static void fireTrace(int level, String message, boolean callStack) {
        // A new Throwable records the stack at this point, including the trace methods' own
        // frames.
        write(level, callStack ? message + JCoRuntime.CRLF + stackTrace(new Throwable("Call stack")) : message);
    }

    public static void fireTraceCritical(String message) {
        write(1, message);
    }

    public static void fireTraceCritical(String message, Throwable t) {
        fireTrace(1, message, t);
    }

    public static void fireTraceCritical(String message, boolean callStack) {
        fireTrace(1, message, callStack);
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    private static void write(int level, String message) {
        // Writers are served before the runtime mask is tested, so they get lines even when
        // jco.trace_level is off.
        for (JCoTraceWriter writer : writers) {
            if ((writer.getTraceLevel() & level) != 0)
                writer.trace(level, message);
        }
        if ((internalLogLevel & level) == 0)
            return;
        for (JCoTraceListener listener : listeners) {
            try {
                listener.trace(level, message);
            }
            catch (RuntimeException ex) {
                // a failing listener must not break the traced operation
            }
        }
        writeFile(message);
    }

    private static synchronized void writeFile(String message) {
        // The path is read for every line, so a change to jco.trace_path takes effect on the next
        // line.
        String path = JCoRuntime.properties.getProperty("jco.trace_path");
        try {
            // Example: path /t after /s closes the old file and opens a new one in /t; a null path
            // closes the file and writes nothing.
            if (path == null || !path.equals(filePath)) {
                if (file != null)
                    file.close();
                file = null;
                filePath = path;
                if (path == null)
                    return;
                File dir = new File(path);
                // The result of mkdirs is not checked; a directory that could not be made shows up
                // as the IOException of the open below.
                dir.mkdirs();
                // Each open gets a new timestamped name and appends in UTF-8, so every path change
                // starts a new file.
                String name = new SimpleDateFormat("'JCO'yyMMdd'_'HHmmssSSS'.trc'").format(new Date());
                file = new OutputStreamWriter(new FileOutputStream(new File(dir, name), true), "UTF-8");
            }
            if (file != null) {
                file.write(new StringBuilder(message.length() + 60).append('[').append(lineDate.format(new Date()))
                    .append("] [").append(Thread.currentThread().getName()).append("] ").append(message)
                    .append(JCoRuntime.CRLF).toString());
                // Flushed after every line, so the file holds all lines written so far.
                file.flush();
            }
        }
        catch (IOException ex) {
            // the file trace stays off for this path; the other targets still get the lines
            file = null;
        }
    }

    /**
     * Appends the parameters of a function: with input those sent into it (imports, changing,
     * tables), with output those it returns (exports, changing, tables); with metaData each
     * parameter also shows its type and record type.
     */
    static void dumpFunction(StringBuilder buf, boolean metaData, boolean input, boolean output, JCoFunction function) {
        // The table list is passed as both the input and the output tables.
        dumpFunction(buf, metaData, input, output, function.getName(),
            (DefaultParameterList)function.getImportParameterList(),
            (DefaultParameterList)function.getChangingParameterList(),
            (DefaultParameterList)function.getExportParameterList(),
            (DefaultParameterList)function.getTableParameterList(),
            (DefaultParameterList)function.getTableParameterList(),
            function.getFunctionTemplate().supportsASXML());
    }

    static void dumpFunction(StringBuilder buf, boolean metaData, boolean input, boolean output, String functionName,
                             DefaultParameterList imports, DefaultParameterList changing, DefaultParameterList exports,
                             DefaultParameterList inputTables, DefaultParameterList outputTables, boolean supportsASXML) {
        buf.append(JCoRuntime.CRLF).append("  function ").append(functionName);
        if (supportsASXML)
            buf.append(" (basXML)");
        if (input) {
            dumpList(buf, "imports", imports, metaData);
            dumpList(buf, "changing", changing, metaData);
            dumpList(buf, "tables", inputTables, metaData);
        }
        if (output) {
            dumpList(buf, "exports", exports, metaData);
            // With both input and output, changing and tables appear once, under the input part;
            // output alone lists exports, changing and the output tables.
            if (!input) {
                dumpList(buf, "changing", changing, metaData);
                dumpList(buf, "tables", outputTables, metaData);
            }
        }
    }

    private static void dumpList(StringBuilder buf, String title, DefaultParameterList list, boolean metaData) {
        // A null list is skipped without a title.
        if (list == null)
            return;
        buf.append(JCoRuntime.CRLF).append("  ").append(title).append(':');
        // A failure ends the dump of this list after the fields already written; the other lists
        // still follow.
        try {
            JCoListMetaData meta = list.getMetaData();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                int type = meta.getType(i);
                buf.append(JCoRuntime.CRLF).append("    ").append(meta.getName(i));
                if (metaData) {
                    buf.append(" [type ").append(type);
                    if (meta.getRecordTypeName(i) != null)
                        buf.append(' ').append(meta.getRecordTypeName(i));
                    buf.append(']');
                }
                // Type 99 shows only the table's row count and 17 only the word structure; every
                // other type shows its string value.
                if (type == 99)
                    buf.append(" = table with ").append(list.getTable(i).getNumRows()).append(" rows");
                else if (type == 17)
                    buf.append(" = structure");
                else
                    buf.append(" = ").append(list.getString(i));
            }
        }
        catch (Exception ex) {
            // the dump is for the trace only; a value that cannot be read is shown as the failure
            buf.append(JCoRuntime.CRLF).append("    <").append(ex.toString()).append('>');
        }
    }

    /**
     * The properties one per line, sorted by key; values of keys that carry credentials are
     * masked.
     */
    static StringBuilder bufferForConnectionProperties(Properties properties) {
        StringBuilder buf = new StringBuilder(512);
        if (properties == null)
            return buf.append("null");
        // The TreeSet gives key order, e.g. jco.client.ashost before jco.client.user.
        for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
            String lower = key.toLowerCase(Locale.ENGLISH);
            // Example: jco.client.passwd and a key containing X509 are masked, since the test is
            // on the lower-cased key.
            boolean secret = lower.contains("passw") || lower.contains("sso2") || lower.contains("x509");
            // Each entry starts with CRLF, so the buffer can be appended straight after a header
            // such as the destination's ID.
            buf.append(JCoRuntime.CRLF).append("  ").append(key).append('=')
                .append(secret ? "********" : properties.getProperty(key));
        }
        return buf;
    }
}
