/*
 * Supplies connection properties for named client destinations and servers to the JCo runtime,
 * caching each set in a map after its first lookup. On a cache miss, getDestinationProperties and
 * getServerProperties read a properties file named after the entry from the working directory,
 * print it, and ask the console user to keep it or re-enter every value; if there is no file or
 * the load fails, the user is prompted straight away. The chosen set is cached through
 * setDestinationProperties or setServerProperties, which notify the registered listener when an
 * entry is replaced or deleted. For that reason the listener setters must run before any
 * replacement or deletion. saveAll writes every cached set back to its file, and the out/in
 * console pair is shared by all prompts and displays.
 */
package com.sap.conn.jco.support;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SimpleDataProviderImpl implements DestinationDataProvider,
		ServerDataProvider {

	/**
	 * Appended to a destination name to form its file name in the working directory, so
	 * destination "ABC" maps to "ABC.jcoDestination"; the listing helper also strips it off again.
	 */
	private static String DESTINATION_FILES_SUFFIX = ".jcoDestination";
	private static String SERVER_CFG_FILES_SUFFIX = ".jcoServer";
	/**
	 * Receives updated and deleted notices from setDestinationProperties; it is assigned by
	 * setDestinationDataEventListener.
	 */
	DestinationDataEventListener ddel = null;
	ServerDataEventListener sdel = null;
	/**
	 * Cache keyed by destination name; once a name has an entry, later lookups return it without
	 * touching the file or the console.
	 */
	Map<String, Properties> destProps = new HashMap<String, Properties>();
	Map<String, Properties> servProps = new HashMap<String, Properties>();
	/**
	 * Console output for every display and prompt; paired with in, which supplies the answers to
	 * those prompts.
	 */
	PrintWriter out;
	BufferedReader in;

	public SimpleDataProviderImpl(PrintWriter out, BufferedReader in) {
		this.out = out;
		this.in = in;
	}

	/*
	 * This is a helper method for the test environment. It returns the names of
	 * all available servers.
	 */
	public List<String> getAvailableServerConfigurations() {
		return getAvailableFileNameWithExtention(SERVER_CFG_FILES_SUFFIX);
	}

	/*
	 * This is a helper method for the test environment. It returns the names of
	 * all available client destinations.
	 */
	public List<String> getAvailableClientDestinations() {
		return getAvailableFileNameWithExtention(DESTINATION_FILES_SUFFIX);
	}

	/**
	 * Lists entries of the current working directory whose names end with the given suffix and
	 * returns them with the suffix removed, so "ABC.jcoServer" becomes "ABC".
	 */
	private List<String> getAvailableFileNameWithExtention(final String extention) {
		File currDir = new File(".");
		String[] fileNames = currDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(extention);
			}
		});

		List<String> names = new ArrayList<String>(fileNames.length);
		for (int i = 0; i < fileNames.length; ++i) {
			// The name is cut at the first position where the suffix text begins.
			names.add(fileNames[i].substring(0, fileNames[i].indexOf(extention)));
		}

		return names;
	}

	// ----------- DestinationDataProvider Interface Implementation ----------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.conn.jco.ext.DestinationDataProvider#getDestinationProperties()
	 */
	@Override
	public Properties getDestinationProperties(String destinationName) {
		// A cache hit returns the same Properties object; only a miss performs file I/O and
		// prompting.
		Properties p = destProps.get(destinationName);
		if (p == null) {
			p = new Properties();
			File destDataFile = new File(destinationName
					+ DESTINATION_FILES_SUFFIX);
			// A missing file leaves p empty, which sends control to the full interactive prompt
			// below.
			if (destDataFile.exists()) {
				try (FileInputStream fin = new FileInputStream(destDataFile)) {
					p.load(fin);
				} catch (Exception e) {
					// Any load failure clears whatever was partly read, so a broken file is
					// handled the same way as no file.
					p.clear();
				}
			}

			if (!p.isEmpty()) {
				out.println(
						"Loaded properties for the destination " + destinationName);
				displayDestionationData(destinationName, p);
				// Only an exact "N" answer triggers re-entry, and any other answer keeps the
				// loaded values. The loaded set is passed in as the source of prompt defaults.
				if (Test.ask(out, in, "use this parameters (Y/N)", "Y")
						.equals("N")) {
					/*
					 * this is only for the test environment - user enters all
					 * data interactively
					 */
					p = askForDestionationData(p, destinationName);
				}
			} else {
				/*
				 * this is only for the test environment - user enters all data
				 * interactively
				 */
				p = askForDestionationData(p, destinationName);
			}

			// Because this is a cache miss there is no previous entry, so put returns null and no
			// updated event is fired for a first load.
			setDestinationProperties(destinationName, p);
		}
		return p;
	}

	// ----------- ServerDataProvider Interface Implementation ----------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.conn.jco.ext.ServerDataProvider#getServerProperties(java.lang
	 * .String)
	 */
	@Override
	public Properties getServerProperties(String serverName) {
		// Same flow as getDestinationProperties, but it uses the server cache, the server file
		// suffix and the server prompts.
		Properties p = servProps.get(serverName);
		if (p == null) {
			p = new Properties();
			File serverDataFile = new File(serverName
					+ SERVER_CFG_FILES_SUFFIX);
			if (serverDataFile.exists()) {
				try (FileInputStream fin = new FileInputStream(serverDataFile)) {
					p.load(fin);
				} catch (Exception e) {
					p.clear();
				}
			}

			if (!p.isEmpty()) {
				out.println(
						"Loaded properties for the server " + serverName);
				displayServerData(serverName, p);
				if (Test.ask(out, in, "use this parameters (Y/N)", "Y")
						.equals("N")) {
					/*
					 * this is only for the test environment - user enters all
					 * data interactively
					 */
					p = askForServerData(p, serverName);
				}
			} else {
				/*
				 * this is only for the test environment - user enters all data
				 * interactively
				 */
				p = askForServerData(p, serverName);
			}

			setServerProperties(serverName, p);
		}
		return p;
	}

	// ----------- common methods ----------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.conn.jco.ext.DestinationDataProvider#supportsEvents()
	 */
	@Override
	public boolean supportsEvents() {
		// Returning true lets the runtime register the listeners that receive update and delete
		// notices from the setters below.
		return true;
	}

	/**
	 * A null set means deletion: the listener is told first and then the entry is removed. A
	 * non-null set replaces the entry and fires updated only if an earlier entry existed, so
	 * inserting a name for the first time is silent.
	 */
	void setDestinationProperties(String name, Properties p) {
		if (p == null) {
			ddel.deleted(name);
			destProps.remove(name);
		} else {
			Properties removed = destProps.put(name, p);
			if (removed != null)
				ddel.updated(name);
		}
	}

	/**
	 * Mirrors setDestinationProperties for the server cache and the server listener.
	 */
	void setServerProperties(String name, Properties p) {
		if (p == null) {
			sdel.deleted(name);
			servProps.remove(name);
		} else {
			Properties removed = servProps.put(name, p);
			if (removed != null)
				sdel.updated(name);
		}
	}

	/**
	 * The stored listener is called directly by setDestinationProperties on replacement or
	 * deletion, so it has to be set before either happens.
	 */
	@Override
	public void setDestinationDataEventListener(
			DestinationDataEventListener eventListener) {
		ddel = eventListener;
	}

	@Override
	public void setServerDataEventListener(
			ServerDataEventListener eventListener) {
		sdel = eventListener;
	}

	/*
	 * This is only for the test environment - it saves properties permanently
	 */
	void saveAll() {
		String name;
		Iterator<String> i = destProps.keySet().iterator();
		while (i.hasNext()) {
			name = i.next();
			try (FileOutputStream fout = new FileOutputStream(name
						+ DESTINATION_FILES_SUFFIX, false)) {
				destProps.get(name).store(fout, "Destination data for " + name);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		i = servProps.keySet().iterator();
		while (i.hasNext()) {
			name = i.next();
			try (FileOutputStream fout = new FileOutputStream(name
						+ SERVER_CFG_FILES_SUFFIX, false)) {
				servProps.get(name).store(fout, "Server data for " + name);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * This is only for the test environment.
	 * 
	 * The user is asked to provide the configuration parameters for the
	 * destination.
	 */
	private Properties askForDestionationData(Properties oldP, String destName) {
		// Built fresh so that the result holds only the keys asked in this session; keys in oldP
		// that are not prompted for are dropped.
		Properties newP = new Properties();
		String key;
		String value;

		out.println();
		out.println("\t****************************************");
		out.println();
		out.println("\tProvide the configuration parameters for");
		out.println("\tthe destination:" + destName);
		out.println();
		out.println("\t****************************************");

		// The answer decides which questions follow. Only "3" leads to connection and logon
		// questions; any other type is asked only for the trace flag.
		key = "jco.client.type";
		value = Test.ask(out, in,
				"Server is R/2, R/3 or External (2/3/F/E):",
				oldP.getProperty(key, "3"));
		newP.setProperty(key, value);

		if (value.equals("3")) {
			// The load-balancing answer itself is not stored, and its default is always "Y" rather
			// than taken from oldP; equalsIgnoreCase accepts "y" as well.
			value = Test.ask(out, in,
					"Use load balancing (Y/N)Y...............:", "Y");
			if (value.equalsIgnoreCase("Y")) {
				key = "jco.client.r3name";
				value = Test.ask(out, in,
						"R/3 system name.........................:",
						oldP.getProperty(key, "BIN"));
				newP.setProperty(key, value);
				key = "jco.client.mshost";
				value = Test.ask(out, in,
						"Message server..........................:",
						oldP.getProperty(key, "binmain"));
				newP.setProperty(key, value);
				key = "jco.client.msserv";
				value = Test.ask(out, in,
						"Message server service..................:",
						oldP.getProperty(key, "sapmsBIN"));
				newP.setProperty(key, value);
				key = "jco.client.group";
				value = Test.ask(out, in,
						"Selected group..........................:",
						oldP.getProperty(key, "SPACE"));
				newP.setProperty(key, value);
			} else {
				// Direct connection path, which asks for a single application server host and a
				// system number instead of message server data.
				key = "jco.client.ashost";
				value = Test
						.ask(
								out,
								in,
								"Host name of an application server......:",
								oldP.getProperty(key, "binmain"));
				newP.setProperty(key, value);
				key = "jco.client.sysnr";
				value = Test.ask(out, in,
						"System number...........................:", oldP
								.getProperty(key, "53"));
				newP.setProperty(key, value);
			}

			key = "jco.client.client";
			value = Test.ask(out, in,
					"Client..................................:", oldP
							.getProperty(key, "000"));
			newP.setProperty(key, value);
			key = "jco.client.user";
			value = Test.ask(out, in,
					"UserID..................................:", oldP
							.getProperty(key, "JCOTEST"));
			newP.setProperty(key, value);
			key = "jco.client.passwd";
			value = Test.ask(out, in,
					"Password................................:", oldP
							.getProperty(key, ""));

			newP.setProperty(key, value);
			key = "jco.client.lang";
			value = Test.ask(out, in,
					"Language (EN)...........................:", oldP
							.getProperty(key, "EN"));

			newP.setProperty(key, value);
		}
		// Asked for every client type, including those that skip the connection and logon
		// questions.
		key = "jco.client.trace";
		value = Test.ask(out, in, "RFC trace (1/0)0........................:",
				oldP.getProperty(key, "0"));
		newP.setProperty(key, value);

		return newP;
	}

	/*
	 * This is only for the test environment.
	 * 
	 * The user is asked to provide the configuration parameters for the server.
	 */
	private Properties askForServerData(Properties oldP, String servName) {
		// Always asks the same six server keys in a fixed order, with each default taken from oldP
		// or a built-in value.
		Properties newP = new Properties();
		String key;
		String value;

		out.println();
		out.println("\t****************************************");
		out.println();
		out.println("\tProvide the configuration parameters for");
		out.println("\tthe server " + servName);
		out.println();
		out.println("\t****************************************");

		key = "jco.server.progid";
		value = Test.ask(out, in,
				"Program id..............................:", oldP
						.getProperty(key, ""));
		newP.setProperty(key, value);
		key = "jco.server.gwhost";
		value = Test.ask(out, in,
				"Gateway server..........................:", oldP
						.getProperty(key, "binmain"));
		newP.setProperty(key, value);
		key = "jco.server.gwserv";
		value = Test.ask(out, in,
				"Gateway server service..................:", oldP
						.getProperty(key, "sapgw53"));
		newP.setProperty(key, value);
		key = "jco.server.repository_destination";
		value = Test.ask(out, in,
				"Destintation for repository queries.....:", oldP
						.getProperty(key, "BIN"));
		newP.setProperty(key, value);
		key = "jco.server.connection_count";
		value = Test.ask(out, in,
				"Number of registered connections........:", oldP
						.getProperty(key, "1"));
		newP.setProperty(key, value);

		key = "jco.server.trace";
		value = Test.ask(out, in, "RFC trace (1/0)0........................:",
				oldP.getProperty(key, "0"));
		newP.setProperty(key, value);

		return newP;
	}

	/**
	 * The mode shown is inferred from whether r3name is present, since no load-balancing flag is
	 * stored. For type "3", a set with r3name shows the message server block and a set without it
	 * shows ashost and sysnr, and missing values there print the literal text "null". Logon lines
	 * are printed for every type.
	 */
	private void displayDestionationData(String destName, Properties oldP) {
		String key;
		String value;

		key = "jco.client.type";
		value = oldP.getProperty(key, "3");
		out.println("Server type :...........................:" + value);
		if (value.equals("3")) {
			key = "jco.client.r3name";
			value = oldP.getProperty(key, null);
			if (value != null) {
				out.println("Using load balancing");
				out
						.println("R/3 system name.........................:"
								+ value);
				value = oldP.getProperty("jco.client.mshost", "null");
				out.println("Message server..........................:"
								+ value);
				value = oldP.getProperty("jco.client.msserv", "null");
				out.println("Message server service..................:"
								+ value);
				value = oldP.getProperty("jco.client.group", "null");
				out.println("Selected group..........................:"
								+ value);
			} else {
				out.println("Using direct connection");
				value = oldP.getProperty("jco.client.ashost", "null");
				out.println("Host name of an application server......:"
								+ value);
				value = oldP.getProperty("jco.client.sysnr", "null");
				out.println("System number...........................:"
								+ value);
			}
		}
		out.println("Logon data");
		value = oldP.getProperty("jco.client.client", "");
		out.println("Client..................................:" + value);
		value = oldP.getProperty("jco.client.user", "");
		out.println("UserID..................................:" + value);
		value = oldP
				.getProperty("jco.client.passwd", "");
		out.println("Password................................:" + value);
		value = oldP.getProperty("jco.client.lang", "");
		out.println("Language (EN)...........................:" + value);
		
		// The repository destination line is printed only when that key is present.
		value = oldP.getProperty("jco.destination.repository_destination",null);
		if(value!=null)
			out.println("Destination.............................:"+value);

		key = "jco.client.trace";
		value = oldP.getProperty(key, "0");
		out.println("RFC trace (1/0)0........................:" + value);
	}

	/**
	 * Prints all six server keys, showing empty text for missing values except the connection
	 * count and trace, which fall back to "1" and "0".
	 */
	private void displayServerData(String servName, Properties oldP) {
		String key;
		String value;

		out.println("Server configuration data");

		key = "jco.server.progid";
		value = oldP.getProperty(key, "");
		out.println("Program id..............................:" + value);
		key = "jco.server.gwhost";
		value = oldP.getProperty(key, "");
		out.println("Gateway host............................:" + value);
		key = "jco.server.gwserv";
		value = oldP.getProperty(key, "");
		out.println("Gateway service.........................:" + value);
		key = "jco.server.repository_destination";
		value = oldP.getProperty(key, "");
		out.println("Repository destination..................:" + value);
		key = "jco.server.connection_count";
		value = oldP.getProperty(key, "1");
		out.println("Connections.............................:" + value);

		key = "jco.server.trace";
		value = oldP.getProperty(key, "0");
		out.println("RFC trace (1/0)0........................:" + value);
	}
}
