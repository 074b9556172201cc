/*
 * Serves destination properties straight from files. The constructor checks the folder once, and
 * each getDestinationProperties call builds a new Properties from the matching file. It reports no
 * support for events, so the registered listener is ignored.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the properties of destination NAME from the file NAME.jcoDestination in a folder. The
 * file is read on every request, so changes take effect without events.
 */
class FileDestinationsDataProvider implements DestinationDataProvider {

    private final File directory;

    FileDestinationsDataProvider(String directory) throws FileNotFoundException {
        File dir = new File(directory);
        // A missing folder fails at construction rather than at the first lookup.
        if (!dir.isDirectory())
            throw new FileNotFoundException("The destination folder " + dir.getAbsolutePath() + " does not exist");
        this.directory = dir;
    }

    /**
     * @return the properties of the file, with the password kept as a secure string, or null when
     *         there is no file for the name
     */
    public Properties getDestinationProperties(String destinationName) {
        File file = new File(directory, destinationName + ".jcoDestination");
        // Also null when the path names a folder rather than a file.
        if (!file.isFile())
            return null;
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            // The stream is closed in finally, also when load fails.
            try {
                properties.load(in);
            }
            finally {
                in.close();
            }
        }
        catch (IOException ex) {
            // An IOException from opening or reading the file becomes a configuration error, group
            // 101, carrying the path and the cause.
            throw new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION", "The file " + file.getAbsolutePath() + " cannot be read", ex);
        }
        String password = properties.getProperty(JCO_PASSWD);
        // Only a password that is present is converted; its value in the returned Properties is
        // replaced by the result of createSecureString.
        if (password != null)
            properties.setProperty(JCO_PASSWD, JCoRuntime.createSecureString(password));
        return properties;
    }

    public boolean supportsEvents() {
        return false;
    }

    /**
     * Without events the destination manager reads the file again on each lookup, so the listener
     * is not needed.
     */
    public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
    }
}
