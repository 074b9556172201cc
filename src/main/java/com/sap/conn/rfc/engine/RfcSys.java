/*
 * Reads two profile parameters of the kernel the runtime is embedded in and combines them with the
 * platform's native byte order into a three-element array. Unset or empty parameters get defaults.
 */
package com.sap.conn.rfc.engine;

import com.sap.vmc.krn.param.SapParam;

import java.nio.ByteOrder;

/**
 * Environment of the kernel the runtime lives in.
 */
public class RfcSys {

    /**
     * Returns {client, code page, byte order}: the profile parameters "login/system_client"
     * (default "000") and "install/codepage/appl_server" (default the platform's Unicode code page,
     * "4103" little or "4102" big endian), and "little" or "big" for the platform's byte order.
     */
    public static String[] getKernelEnvironment() {
        // The native byte order decides both the third entry and the default code page, so the two
        // always agree.
        boolean little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        String client = SapParam.getValue("login/system_client");
        String codepage = SapParam.getValue("install/codepage/appl_server");
        return new String[] {
            client == null || client.length() == 0 ? "000" : client,
            codepage == null || codepage.length() == 0 ? (little ? "4103" : "4102") : codepage,
            little ? "little" : "big" };
    }
}
