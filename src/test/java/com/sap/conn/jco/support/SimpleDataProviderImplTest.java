/*
 * Drives SimpleDataProviderImpl with typed answers from a string and a StringWriter as its
 * console, with .jcoDestination and .jcoServer files written into the working directory and
 * deleted after each test. When a file loads, the provider asks whether to keep it: "N" asks every
 * question again with the loaded values as defaults, and a missing or empty file asks them from
 * scratch. Once registered, the provider also answers the runtime's lookups, and it tells its
 * event listeners of changed or removed properties.
 */
package com.sap.conn.jco.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** Runs in the surefire working directory (target/test-run), where the provider reads its files. */
public class SimpleDataProviderImplTest {

    private final StringWriter console = new StringWriter();
    private final List<File> files = new ArrayList<File>();

    private SimpleDataProviderImpl provider(String typed) {
        // Every provider gets its own answers but writes into this test's one console buffer.
        return new SimpleDataProviderImpl(new PrintWriter(console), new BufferedReader(new StringReader(typed)));
    }

    private void write(String name, String content) throws IOException {
        File f = new File(name);
        // Recorded before writing, so removeFiles deletes it even if the write fails.
        files.add(f);
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
    }

    @After
    public void removeFiles() {
        for (File f : files) {
            f.delete();
        }
    }

    @Test
    public void loadsFilesFromWorkingDirectory() throws IOException {
        write("T1.jcoDestination", "jco.client.ashost=h1\njco.client.client=001\n");
        write("T1.jcoServer", "jco.server.progid=PROG\n");
        // An empty line keeps the loaded destination and "Y" the loaded server; any answer but "N"
        // keeps, as T4 shows below.
        SimpleDataProviderImpl p = provider("\nY\n");
        assertEquals("h1", p.getDestinationProperties("T1").getProperty("jco.client.ashost"));
        assertEquals("PROG", p.getServerProperties("T1").getProperty("jco.server.progid"));
        assertTrue(console.toString().contains("Loaded properties for the destination T1"));
        assertTrue(console.toString().contains("Loaded properties for the server T1"));
    }

    @Test
    public void asksWhenFileMissingOrEmpty() throws IOException {
        write("T2.jcoDestination", "");
        // destination: type 3, no load balancing, then host and system number; the rest defaults
        Properties d = provider("\nN\nhostA\n07\n").getDestinationProperties("T2");
        assertEquals("hostA", d.getProperty("jco.client.ashost"));
        assertEquals("07", d.getProperty("jco.client.sysnr"));
        assertEquals("000", d.getProperty("jco.client.client"));
        assertNull(d.getProperty("jco.client.mshost"));

        // server: program id, then the defaults up to the trace answer
        Properties s = provider("PRG\n\n\n\n\n1\n").getServerProperties("MISSING");
        assertEquals("PRG", s.getProperty("jco.server.progid"));
        assertEquals("sapgw53", s.getProperty("jco.server.gwserv"));
        assertEquals("1", s.getProperty("jco.server.trace"));
    }

    @Test
    public void answerNAsksAgainWithLoadedValuesAsDefaults() throws IOException {
        write("T3.jcoDestination", "jco.client.type=E\njco.client.trace=1\nother=dropped\n");
        // "N" asks again; empty answers keep loaded values as defaults, so type E and trace 1
        // survive, while a key no question covers is dropped.
        Properties d = provider("N\n\n\n").getDestinationProperties("T3");
        assertEquals("E", d.getProperty("jco.client.type"));
        assertEquals("1", d.getProperty("jco.client.trace"));
        assertNull(d.getProperty("other"));
        // any other answer keeps the loaded values
        write("T4.jcoServer", "jco.server.progid=KEEP\nother=kept\n");
        // Lowercase "n" is not "N", so the file's values, "other" included, stay.
        assertEquals("kept", provider("n\n").getServerProperties("T4").getProperty("other"));
    }

    @Test
    public void answersTheRuntimesLookupsFromFileAndTypedAnswers() throws Exception {
        write("T5.jcoDestination", "jco.client.ashost=h5\njco.client.sysnr=00\njco.client.client=001\njco.client.user=ANNA\n");
        // T5: keep the loaded values; T6: type 3 without load balancing, host, number, client, user, password
        SimpleDataProviderImpl p = provider("Y\n\nN\nhostB\n07\n002\nBOB\nx\n\n\n");
        Environment.registerDestinationDataProvider(p);
        Environment.registerServerDataProvider(p);
        try {
            JCoDestination fromFile = JCoDestinationManager.getDestination("T5");
            // A file with ashost and sysnr gives a type A destination.
            assertEquals('A', fromFile.getType());
            assertEquals("001", fromFile.getClient());
            assertEquals("ANNA", fromFile.getUser());
            JCoDestination typed = JCoDestinationManager.getDestination("T6");
            assertEquals("002", typed.getClient());
            assertEquals("BOB", typed.getUser());
            assertEquals("hostB", p.getDestinationProperties("T6").getProperty("jco.client.ashost"));
            // The runtime caches the destination, so a second lookup returns the same object.
            assertSame(fromFile, JCoDestinationManager.getDestination("T5"));
            // a change reported by the provider replaces the destination
            Properties changed = p.getDestinationProperties("T5");
            changed.setProperty("jco.client.user", "OTTO");
            // setDestinationProperties reports the change, and the runtime replaces its cached
            // destination on the next lookup.
            p.setDestinationProperties("T5", changed);
            assertEquals("OTTO", JCoDestinationManager.getDestination("T5").getUser());
        } finally {
            Environment.unregisterDestinationDataProvider(p);
        }
    }

    @Test
    public void firesUpdatedAndDeleted() {
        final List<String> events = new ArrayList<String>();
        SimpleDataProviderImpl p = provider("");
        p.setDestinationDataEventListener(new DestinationDataEventListener() {
            public void deleted(String name) {
                events.add("deleted " + name);
            }

            public void updated(String name) {
                events.add("updated " + name);
            }
        });
        p.setServerDataEventListener(new ServerDataEventListener() {
            public void deleted(String name) {
                events.add("server deleted " + name);
            }

            public void updated(String name) {
                events.add("server updated " + name);
            }
        });
        // Two sets of equal properties yield one updated event and null yields deleted; the server
        // side does the same through its own listener.
        p.setDestinationProperties("D", new Properties());
        p.setDestinationProperties("D", new Properties());
        p.setDestinationProperties("D", null);
        p.setServerProperties("S", new Properties());
        p.setServerProperties("S", new Properties());
        p.setServerProperties("S", null);
        assertEquals("[updated D, deleted D, server updated S, server deleted S]", events.toString());
    }
}
