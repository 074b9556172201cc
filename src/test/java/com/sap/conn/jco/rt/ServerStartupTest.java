/*
 * Checks where servers start listening and how a failed start is retried. JTSServerGroupManager
 * hands type V servers one shared in-process group and every other, typeless or null configuration
 * one shared out-of-process group. A VMCServer whose accept always fails retries with a delay that
 * doubles up to jco.server.max_startup_delay, and each failure reaches the static exception
 * listeners.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import org.junit.Test;

/** Where a server's listening starts: its server group, and the delay after a failed start. */
public class ServerStartupTest {

    @Test
    public void typeVSharesTheInProcessGroupAllOthersTheOutOfProcessGroup() {
        JTSServerGroupManager groups = new JTSServerGroupManager();
        Properties v = new Properties();
        v.setProperty("jco.server.type", "V");
        Properties other = new Properties();
        other.setProperty("jco.server.type", "A");
        DefaultServer inProcess = groups.getServer(v, true);
        DefaultServer outOfProcess = groups.getServer(other, true);
        assertEquals("In-Process-Group", inProcess.key);
        assertEquals("Out-Of-Process-Group", outOfProcess.key);
        // A clone of the V properties, asked for with false, still returns the same group server,
        // so the group follows the type and not the Properties object.
        assertSame(inProcess, groups.getServer((Properties) v.clone(), false));
        // Null properties and properties without jco.server.type both land in the out-of-process
        // group.
        assertSame(outOfProcess, groups.getServer(null, true));
        assertSame(outOfProcess, groups.getServer(new Properties(), true));
    }

    @Test
    public void delayBetweenFailedStartsDoublesUpToTheMaximum() throws Exception {
        // no accept port is set (standin.kernel.accept_port), so every accept of the out-of-process server fails
        Properties p = new Properties();
        p.setProperty("jco.server.max_startup_delay", "2");
        VMCServer server = new VMCServer(p);
        // Synchronized lists, since the listener may run on another thread than the one that reads
        // the lists here.
        final List<Long> failures = Collections.synchronizedList(new ArrayList<Long>());
        final List<Exception> exceptions = Collections.synchronizedList(new ArrayList<Exception>());
        VMCServer.addServerExceptionListener(new VMCServer.ExceptionListener() {
            public void serverExceptionOccurred(VMCServer s, Exception ex) {
                failures.add(System.currentTimeMillis());
                exceptions.add(ex);
            }
        });
        server.start();
        Thread thread = server.getThread();
        // Waits at most 80 × 100 ms = 8 s for four failures, enough for gaps of 1 s, 2 s and 2 s.
        for (int i = 0; i < 80 && failures.size() < 4; i++) {
            Thread.sleep(100);
        }
        server.stop();
        thread.join(1000);
        assertEquals(VMCServer.STATE_STOPPED, server.getState());
        assertTrue(failures.toString(), failures.size() >= 4);
        // With a maximum of 2 s the delay goes 1 s, then 2 s, then stays at 2 s; each gap may be
        // 50 ms short or up to 899 ms long.
        long[] expected = { 1000, 2000, 2000 };
        for (int i = 0; i < 3; i++) {
            long gap = failures.get(i + 1) - failures.get(i);
            assertTrue(i + ": " + gap, gap >= expected[i] - 50 && gap < expected[i] + 900);
        }
        JCoException first = (JCoException) exceptions.get(0);
        assertEquals(129, first.getGroup());
        assertTrue(first.getMessage(), first.getMessage().startsWith("Server startup failed at "));
    }
}
