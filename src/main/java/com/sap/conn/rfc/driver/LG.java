/*
 * Resolves a logon group to one application server through a single request and a single reply
 * with the message server. The answer goes into output arrays that the caller supplies. Both entry
 * points share ask and differ only in whether an SNC name is requested. createErrorMessage turns
 * the resulting code into text, using the options the caller connected with. Each request opens
 * and closes its own socket, so no state is kept between calls.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Asks the message server for an application server of a logon group. The exchange is one
 * line each way over TCP, UTF-8, ending in '\n': the client connects to mshost (a router
 * prefix up to the last "/H/" is dropped) at the port msserv, which must be a number, and sends
 * "GROUP &lt;group&gt;" ("PUBLIC" when none is given), followed by " SNC" when the SNC name of the
 * server is wanted. The message server answers "OK &lt;host&gt; &lt;gateway port&gt;[ &lt;SNC name&gt;]"
 * or "ERROR &lt;text&gt;" and closes the connection.
 * Return codes: 0 ok, 1 message server not reachable, 2 the message server answered ERROR,
 * 3 msserv is not a port number, 4 invalid answer.
 */
class LG {

    static int get_MS_SNC(String group, String mshost, String msserv, byte[] sncNameApp, byte[] ipAdr, int[] port,
        RfcIoOpenCntl cntl) {
        // A non-null sncNameApp is what makes ask append " SNC" and require a fourth field in the
        // answer.
        return ask(group, mshost, msserv, sncNameApp, ipAdr, port, cntl);
    }

    static int get_MS(String group, String mshost, String msserv, byte[] ipAdr, int[] port, RfcIoOpenCntl cntl) {
        // With null as the SNC buffer, three answer fields are enough and any fourth one is
        // ignored.
        return ask(group, mshost, msserv, null, ipAdr, port, cntl);
    }

    static String createErrorMessage(int rc, RfcOptions options) {
        String where = " (message server " + options.getMshost() + '/' + options.getMsserv() + ", group "
            + options.getGroup() + ')';
        // Code 4, and any other unknown value, falls through to the default text, which shows the
        // number.
        switch (rc) {
            case 1:
                return "Connect to message server failed" + where;
            case 2:
                return "The message server knows no application server for the logon group" + where;
            case 3:
                return "The message server service is not a port number" + where;
            default:
                return "Invalid answer from the message server (rc=" + rc + ')' + where;
        }
    }

    private static int ask(String group, String mshost, String msserv, byte[] sncName, byte[] ipAdr, int[] port,
        RfcIoOpenCntl cntl) {
        int msport;
        try {
            // The port check runs before any network access, so "abc" returns 3 at once while
            // "3600" passes.
            msport = Integer.parseInt(msserv);
        } catch (NumberFormatException ex) {
            return 3;
        }
        // Example: "/H/router/H/msgsrv" has its last "/H/" at index 9, and substring(12) leaves
        // "msgsrv". A value without "/H/" is used whole.
        int hop = mshost.lastIndexOf("/H/");
        String host = hop < 0 ? mshost : mshost.substring(hop + 3);
        String answer;
        Socket socket = new Socket();
        try {
            // The engine-wide timeout is in seconds. A value of 0 gives a connect timeout of 0,
            // which Socket.connect treats as no timeout.
            socket.connect(new InetSocketAddress(host, msport), RfcIoOpenCntl.getClientConnectTimeout() * 1000);
            OutputStream out = socket.getOutputStream();
            out.write(("GROUP " + (group == null ? "PUBLIC" : group) + (sncName != null ? " SNC" : "") + '\n')
                .getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Only the first line is read. The socket is closed in finally right after, so
            // anything the server sends later is dropped.
            answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (Exception ex) {
            Trc.criticalTrace(cntl, "message server " + host + ':' + msport + ": " + ex);
            return 1;
        } finally {
            try {
                socket.close();
            } catch (Exception ex) {
                // closed anyway
            }
        }
        // A connection closed without a line yields null and then an empty array, which ends as 4.
        // The limit 4 keeps spaces inside the SNC name: "OK host 3300 p:CN=A B" splits into "OK",
        // "host", "3300" and "p:CN=A B".
        String[] parts = answer == null ? new String[0] : answer.trim().split(" +", 4);
        // ERROR is checked before the shape of an OK answer, so an error answer never becomes 4.
        if (parts.length > 0 && parts[0].equals("ERROR")) {
            Trc.criticalTrace(cntl, "message server " + host + ':' + msport + ": " + answer);
            return 2;
        }
        // When an SNC name was requested, "OK host 3300" alone gives 4.
        if (parts.length < 3 || !parts[0].equals("OK") || (sncName != null && parts.length < 4)) {
            return 4;
        }
        try {
            // The outputs are written only after every check has passed. Example: "OK appsrv 3301"
            // stores 3301 in port[0] and "appsrv" in ipAdr.
            port[0] = Integer.parseInt(parts[2]);
        } catch (NumberFormatException ex) {
            return 4;
        }
        copy(parts[1], ipAdr);
        if (sncName != null) {
            copy(parts[3], sncName);
        }
        return 0;
    }

    /** Copies the UTF-8 bytes of text into target, NUL-terminated and cut to fit. */
    private static void copy(String text, byte[] target) {
        // target needs at least one byte for the NUL. Example: a 10-byte target and "appserver01"
        // (11 bytes) copy 9 bytes and put 0 at index 9. The cut counts bytes, so a multi-byte
        // UTF-8 character can be split.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(bytes.length, target.length - 1);
        System.arraycopy(bytes, 0, target, 0, n);
        target[n] = 0;
    }
}
