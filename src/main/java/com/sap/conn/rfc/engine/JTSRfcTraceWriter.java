/*
 * Sends RFC trace output to the "com.sap.conn.rfc" logging location. A header with the open time
 * and version strings is written once, when the class loads. Each trace method logs at its own
 * severity and then flushes, and closeTrace and infoLog do nothing.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.vmc.logging.Location;

import java.util.Date;

class JTSRfcTraceWriter implements RfcTraceWriter {

    static Location m_loc = Location.getLocation("com.sap.conn.rfc");
    
    static {
        // Runs once per class load, so only the first writer created logs the header.
        m_loc.infoT(new StringBuilder(100).append("**** Trace file opened at ").append(openFileDateFormat.get().format(new Date()))
              .append(" Rel. ").append(JCoRuntimeFactory.getRuntime().getVersion()).append(" [").append(RfcApi.RfcGetVersion())
              .append(']').append(JCoRuntime.CRLF).toString());
    }

    public JTSRfcTraceWriter() {}

    public void closeTrace(){}

    public void debugTrace(String out) {
        // Flushes after every entry; closeTrace does nothing, so nothing is left to flush at
        // close.
        m_loc.debugT(out);
        m_loc.flushAll();
    }

    public void criticalTrace(String out) {
        m_loc.errorT(out);
        m_loc.flushAll();
    }

    public void infoTrace(String text) {
        // Info text goes through pathT rather than an info-level call.
        m_loc.pathT(text);
        m_loc.flushAll();
    }

    public void infoLog(String text) {
    }
}
