/*
 * Computes, once when the class is first used, static facts about the own system. The Unicode code
 * page and integer byte order come from the kernel environment. Host and instance number come from
 * the runtime's server information or, when there is none, from the local host and a profile
 * parameter.
 */
package com.sap.conn.rfc.engine;

import com.sap.vmc.krn.param.SapParam;
import com.sap.vmc.runtime.RuntimeInformation;
import com.sap.vmc.runtime.info.ApplicationServerInstance;

import java.net.InetAddress;

/**
 * Facts about the own application server, read once from the kernel environment and the host.
 */
public class AbSysInfo {

    /** true when the kernel code page is not a Unicode one (does not start with "4"). */
    public static boolean nonUnicodePlatform;
    /** the Unicode code page of this platform: the kernel's, or "4103"/"4102" by byte order */
    public static String charset;
    /** byte order of integers: 1 little endian, 0 big endian */
    public static byte intformat;
    public static String host;
    public static String systemNumber;
    /** the profile parameter SAPSYSTEMNAME */
    public static String systemID;

    static {
        // env[1] is read as the kernel code page and env[2] as the byte order; any value other
        // than "little" counts as big endian.
        String[] env = RfcSys.getKernelEnvironment();
        boolean little = "little".equals(env[2]);
        nonUnicodePlatform = !env[1].startsWith("4");
        // Example: a code page not starting with "4" on a little-endian kernel gives "4103", while
        // a kernel code page starting with "4" is kept as it is.
        charset = nonUnicodePlatform ? (little ? "4103" : "4102") : env[1];
        intformat = (byte) (little ? 1 : 0);
        ApplicationServerInstance instance = RuntimeInformation.getInstance().getServerInfo();
        if (instance != null) {
            host = instance.getHostname();
            systemNumber = instance.getInstanceNumber();
        } else {
            try {
                // If the local name cannot be resolved, the host is "localhost".
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception ex) {
                host = "localhost";
            }
            systemNumber = SapParam.getValue("SAPSYSTEM");
        }
        systemID = SapParam.getValue("SAPSYSTEMNAME");
    }
}
