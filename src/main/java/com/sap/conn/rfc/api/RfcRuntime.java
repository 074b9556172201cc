/*
 * Declares what the engine takes from its environment instead of implementing it: a driver and a
 * completed control block for each connection, RFC and CPIC trace settings, connect timeouts and
 * DNS cache lifetimes, the listener and request wait of server connections, keep-alive of
 * registered servers, and platform facts such as the own code page, byte order and UUIDs. The only
 * code here is the default keep-alive overload, which reorders and converts its arguments for the
 * full form.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcTraceWriter;

import java.util.Properties;

/**
 * The environment-specific part of the RFC engine: drivers, handle defaults and kernel settings.
 */
public interface RfcRuntime {

    RfcAcceptInfo createAcceptInfo(Properties props);

    String getVersion();

    /** The driver for currentControl.type, null for an unknown type. */
    RfcDriver createChannel(RfcIoOpenCntl currentControl);

    RfcTraceWriter getRfcTraceWriter();

    void updateClientConnectionProperties(char connectionType, Properties properties);

    /** Completes a new control block before its driver opens or accepts. */
    void initializeHandle(RfcIoOpenCntl currentControl);

    int changeCpicTraceFile(String newFilename);

    int changeCpicTraceLevel(int level);

    int setCpicAcceptRemoteTrace(int rc);

    int setCpicTrace(int level, String traceDir);

    String getTraceFileName();

    void setRfcTrace(boolean rfcTrace);

    void setRfcConnectTimeout(int rfcConnectTimeout);

    RfcIoOpenCntl getNextListener();

    int waitForCpicRequest(int maxWaittime);

    int getNumServerConnections(RfcAcceptInfo acceptInfo);

    GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl control);

    int setCpicMaxConv(int maxConnections);

    int setCpicConnectTimeout(int timeout);

    int setCpicLocalAddress(String address);

    int setDNSCacheTTL(int timeout);

    int getDNSCacheTTL();

    int setDNSNegativeCacheTTL(int timeout);

    int getDNSNegativeCacheTTL();

    /**
     * The two middle timing values are in seconds and the last is in milliseconds, and the read
     * timeout comes before the period.
     */
    void setupRegKeepAlive(boolean pingTimerActivated, boolean checkPing, int gw_read_timeout_sec, int ping_period_sec,
        int ping_write_timeout_ms);

    /**
     * Keep-alive of registered server connections: a ping every period seconds, each to be
     * answered within timeout seconds, which serves both as the read timeout and, in
     * milliseconds, as the write timeout of the ping.
     */
    default void setupRegKeepAlive(boolean enabled, boolean checkPing, int period, int timeout) {
        // The single timeout fills two slots, once in seconds and once times 1000. Example: period
        // 60 and timeout 10 become (enabled, checkPing, 10, 60, 10000).
        setupRegKeepAlive(enabled, checkPing, timeout, period, timeout * 1000);
    }

    String[] launchSapGui(RfcIoOpenCntl cntl, String value, String sapSystemName, String descr, int netRouterEntry);

    String getOwnCodepage();

    boolean isLittleEndian();

    /** A new 16-byte UUID, or null when the kernel could not create one. */
    byte[] createUUID();
}
