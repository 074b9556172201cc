/*
 * Reruns every inherited in-process server test out of process: the inherited inProcess flag is
 * cleared and a free accept port is published as a system property before any test runs.
 */
package com.sap.conn.jco.rt;

import java.net.ServerSocket;
import org.junit.BeforeClass;

/**
 * The rules of the in-process server for a server of another type, which the ABAP system calls
 * over an incoming conversation (RfcTypeInternal).
 */
public class ServerOutOfProcessTest extends ServerInProcessTest {

    @BeforeClass
    public static void outOfProcess() throws Exception {
        inProcess = false;
        // Port 0 asks the OS for any free port, and closing the socket frees that port again for
        // the server under test.
        ServerSocket free = new ServerSocket(0);
        System.setProperty("standin.kernel.accept_port", String.valueOf(free.getLocalPort()));
        free.close();
    }
}
