/*
 * Runs a host and an application in one VM. It sets the system properties the AbapSystem reads,
 * starts that system and registers a session reference provider. It then pings two destinations,
 * calls STFC_CONNECTION on each, and lets the system call back into an in-process Java server. The
 * finally block stops the system even when the application part throws.
 */
package example;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.rt.VMCServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import standin.abap.AbapSystem;

/**
 * Starts the runtime the way a host does and uses it the way an application does.
 * <p>
 * Host part: the stand-in ABAP system runs in this VM on gateway port 3300 (system number 00, so
 * the destination ABAP_AS of its destination table reaches its dispatcher port 3200), the VM runs
 * in a work process of that system (settings standin.server.*), and a session reference provider
 * is registered. Application part: the destinations SPACE (the local system) and ABAP_AS (the same
 * system over TCP) are pinged and STFC_CONNECTION is called on both with its metadata from the
 * repository; then an in-process server answers one call that the ABAP system makes into Java.
 * <p>
 * Argument: the data folder of the stand-in ABAP system (default: the setting standin.abap.data).
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        // the host's part
        String data = args.length > 0 ? args[0] : System.getProperty("standin.abap.data", "stubs/data");
        // A command-line argument takes precedence over the property, which itself falls back to
        // "stubs/data". The chosen folder is written back so later readers of the property see the
        // same one.
        System.setProperty("standin.abap.data", data);
        System.setProperty("standin.server.host", "localhost");
        System.setProperty("standin.server.sysnr", "00");
        System.setProperty("standin.user.client", "001");
        System.setProperty("standin.user.name", "DEVELOPER");
        // The system listens on gateway port 3300; the returned AbapSystem is kept to call Java
        // later and to stop it.
        AbapSystem system = new AbapSystem(new File(data)).start(3300);
        Environment.registerSessionReferenceProvider(new SessionReferenceProvider() {
            // Every call returns a new reference object, but all carry the same ID, so every scope
            // type maps to one session; the context callbacks do nothing.
            public JCoSessionReference getCurrentSessionReference(String scopeType) {
                return new JCoSessionReference() {
                    public String getID() {
                        return "example session";
                    }

                    public void contextStarted() {
                    }

                    public void contextFinished() {
                    }
                };
            }
        });

        // the application's part
        try {
            for (String name : new String[] {"SPACE", "ABAP_AS"}) {
                JCoDestination destination = JCoDestinationManager.getDestination(name);
                destination.ping();
                JCoAttributes attributes = destination.getAttributes();
                System.out.println(name + ": ping ok, system " + attributes.getSystemID() + ", client "
                        + attributes.getClient() + ", user " + attributes.getUser() + ", host " + attributes.getHost());
                // The function template is looked up in the repository of the destination being
                // looped over, not a shared one.
                JCoFunction function = destination.getRepository().getFunctionTemplate("STFC_CONNECTION").getFunction();
                function.getImportParameterList().setValue("REQUTEXT", "Hello from " + name);
                function.execute(destination);
                System.out.println(name + ": STFC_CONNECTION ECHOTEXT=" + function.getExportParameterList().getString("ECHOTEXT"));
                System.out.println(name + ": STFC_CONNECTION RESPTEXT=" + function.getExportParameterList().getString("RESPTEXT"));
            }

            Properties properties = new Properties();
            // Type "V" is passed as is to VMCServer; the repository of SPACE supplies the metadata
            // of the functions the server handles.
            properties.setProperty("jco.server.type", "V");
            VMCServer server = new VMCServer(properties, JCoDestinationManager.getDestination("SPACE").getRepository()) {
                // Copies REQUTEXT into ECHOTEXT and sets a fixed RESPTEXT, so the printed result
                // shows that the call reached this Java code.
                protected void handleRequest(JCoFunction function) {
                    String text = function.getImportParameterList().getString("REQUTEXT");
                    function.getExportParameterList().setValue("ECHOTEXT", text);
                    function.getExportParameterList().setValue("RESPTEXT", "Answered by the in-process Java server");
                }
            };
            server.start();
            Map<String, Object> imports = new HashMap<String, Object>();
            imports.put("REQUTEXT", "Hello from ABAP");
            // Imports are keyed by parameter name, and the returned map holds the export values
            // printed below.
            Map<String, Object> result = system.callJava(true, "STFC_CONNECTION", imports);
            System.out.println("Java server: ECHOTEXT=" + result.get("ECHOTEXT") + ", RESPTEXT=" + result.get("RESPTEXT"));
            server.stop();
        } finally {
            system.stop();
        }
        // Reached only when everything succeeded, and exits with status 0 even if threads of the
        // system or server are still running.
        System.exit(0);
    }
}
