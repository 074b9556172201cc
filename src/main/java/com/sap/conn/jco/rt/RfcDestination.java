/*
 * Turns a destination's properties into a connection type, pool settings and a repository link,
 * and runs calls on connections borrowed from the session's runtime context. The constructor
 * derives everything once through typeOf and number, so a bad type or a non-numeric pool value
 * fails at construction as a configuration error. Calls and TID confirmation follow the same
 * borrow, execute, release pattern, while the password change takes its client straight from the
 * connection manager. getRepository builds the repository lazily and shares it through the
 * runtime's RepositoryManager, and Custom copies the properties and points its repository at the
 * base's.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.util.Codecs;

import java.util.Locale;
import java.util.Properties;

/**
 * A destination to a remote system, built from the properties a DestinationDataProvider gives.
 * Its type follows jco.client.type, or else the connection properties: 'A' an application server
 * (jco.client.ashost), 'B' a message server (jco.client.mshost), 'E' an external program started
 * on jco.client.tphost, 'R' an external program registered at the gateway; the type '3' means 'A'
 * or 'B', and 'T' the same as 'E'. Calls borrow their connection from the pool of the destination
 * ID, or, in a stateful sequence, from the context of the session.
 */
public class RfcDestination extends InternalDestination {

    /**
     * All these keys start with jco.destination., which equals ignores, so destinations that
     * differ only in them still compare equal.
     */
    static final String PEAK_LIMIT = "jco.destination.peak_limit";
    static final String POOL_CAPACITY = "jco.destination.pool_capacity";
    static final String EXPIRATION_TIME = "jco.destination.expiration_time";
    static final String EXPIRATION_CHECK_PERIOD = "jco.destination.expiration_check_period";
    static final String MAX_GET_CLIENT_TIME = "jco.destination.max_get_client_time";
    static final String REPOSITORY_DESTINATION = "jco.destination.repository_destination";

    private final String name;
    private final String id;
    /**
     * getProperties hands out a clone of this object, while Custom.setLogon changes it in place.
     */
    final Properties properties;
    private final char type;
    private final int peakLimit;
    private final int poolCapacity;
    private final long expirationTime;
    private final long expirationCheckPeriod;
    private final long maxGetClientTime;
    private final String repositoryDestination;
    /**
     * Set once by getRepository under the destination's lock; execute reads it without the lock
     * and passes null when no repository was built yet.
     */
    private JCoRepository repository = null;

    /**
     * @param properties the checked properties; the destination keeps them
     */
    RfcDestination(String name, String id, Properties properties) throws JCoException {
        this.name = name;
        this.id = id;
        this.properties = properties;
        type = typeOf(name, properties);
        poolCapacity = (int)number(properties, POOL_CAPACITY, 1);
        // the peak limit is never below the capacity; 0 (the default) means no limit, as a
        // repository may query on a second connection while it holds one (class metadata)
        int limit = (int)number(properties, PEAK_LIMIT, 0);
        // Example: with capacity 5, a limit of 3 gives 5, a limit of 10 gives 10, and a negative
        // limit such as -1 also gives 5.
        peakLimit = limit == 0 ? Integer.MAX_VALUE : Math.max(poolCapacity, limit);
        expirationTime = number(properties, EXPIRATION_TIME, 60000);
        expirationCheckPeriod = number(properties, EXPIRATION_CHECK_PERIOD, 60000);
        maxGetClientTime = number(properties, MAX_GET_CLIENT_TIME, 30000);
        // Null when no repository destination is set; getRepositoryDestinationID then falls back
        // to this destination's own ID.
        repositoryDestination = JCoRuntime.findProperty(REPOSITORY_DESTINATION, properties);
    }

    /**
     * The type of a destination with these properties; a type that cannot be told, or one without
     * its connection properties, is a configuration error.
     */
    static char typeOf(String name, Properties p) throws JCoException {
        // Only whether each connection property is present counts, not its value; an explicit type
        // uses just its first character, upper-cased, so "a" gives 'A'.
        String given = JCoRuntime.findProperty("jco.client.type", p);
        boolean ashost = JCoRuntime.findProperty(DestinationDataProvider.JCO_ASHOST, p) != null;
        boolean mshost = JCoRuntime.findProperty(DestinationDataProvider.JCO_MSHOST, p) != null;
        boolean tpname = JCoRuntime.findProperty(DestinationDataProvider.JCO_TPNAME, p) != null;
        boolean tphost = JCoRuntime.findProperty("jco.client.tphost", p) != null;
        // Without a type the first present of ashost, mshost and tpname decides; with none of them
        // t is ' ', which reaches the default branch and reports missing connection properties.
        char t = given == null ? (ashost ? 'A' : mshost ? 'B' : tpname ? 'T' : ' ')
            : Character.toUpperCase(given.charAt(0));
        switch (t) {
            case 'V':
                // 'V' is accepted without any connection property.
                return 'V';
            case '3':
                // Example: type 3 with jco.client.ashost set gives 'A'; without it 'B', which then
                // still needs jco.client.mshost.
                t = ashost ? 'A' : 'B';
                // fall through
            case 'A':
            case 'B':
                // The check uses the flag that matches t, so type A with only mshost set is an
                // error, not a B destination.
                if (t == 'A' ? ashost : mshost)
                    return t;
                throw configError(name, "needs the property " + (t == 'A' ? DestinationDataProvider.JCO_ASHOST
                    : DestinationDataProvider.JCO_MSHOST));
            case 'E':
            case 'T':
                if (tpname)
                    return tphost ? 'E' : 'R';
                throw configError(name, "needs the property " + DestinationDataProvider.JCO_TPNAME);
            default:
                throw configError(name, given == null ? "has no connection properties" : "has the unknown type " + given);
        }
    }

    /**
     * Returns the default when the key is absent; a value such as "10s" becomes error 101 naming
     * both the key and the value.
     */
    static long number(Properties p, String key, long defaultValue) throws JCoException {
        String value = JCoRuntime.findProperty(key, p);
        if (value == null)
            return defaultValue;
        try {
            return Long.parseLong(value);
        }
        catch (NumberFormatException ex) {
            throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "Value of " + key + " is not a number: " + value);
        }
    }

    static JCoException configError(String name, String message) {
        return new JCoException(101, "JCO_ERROR_CONFIGURATION", "Destination " + name + " " + message);
    }

    private Context context() {
        // getScopeType returns null here, so the runtime's default context of the current session
        // is used; an overriding scope type picks another context.
        return JCoRuntimeFactory.getRuntime().getRuntimeContext(getScopeType());
    }

    void execute(AbapFunction function) throws JCoException {
        execute(function, null, null);
    }

    /**
     * With a TID the call is a transactional one, with a queue name also a queued one.
     */
    void execute(AbapFunction function, String tid, String queueName) throws JCoException {
        // Checked before a connection is taken, so a refused call borrows nothing.
        if (isInPasswordChangeHandler())
            throw new JCoException(136, "JCO_ERROR_ILLEGAL_STATE",
                "Destination " + name + " cannot be called while its password is being changed");
        // the repository is not built for a call: templates from a repository are linked to it
        JCoRepository repo = repository;
        Context ctx = context();
        ClientConnection conn = ctx.getConnection(this, false);
        try {
            if (tid == null)
                conn.execute(function, repo);
            else
                conn.execute(function, tid, queueName, repo);
        }
        finally {
            // Released in finally, so the connection goes back to the context even when the call
            // throws.
            ctx.releaseConnection(this, conn);
        }
    }

    void execute(AbapFunctionUnit unit) throws JCoException {
        throw new JCoException(128, "JCO_ERROR_NOT_SUPPORTED", "Background units are not supported on destination " + name);
    }

    public String getDestinationName() {
        return name;
    }

    public String getDestinationID() {
        return id;
    }

    String getRepositoryKey() {
        return id + "#REPOSITORY";
    }

    /**
     * Remote destinations use the default scope of the session.
     */
    String getScopeType() {
        return null;
    }

    String getSystemID() throws JCoException {
        return getAttributes().getSystemID();
    }

    /**
     * @return the ID of the destination whose repository this one uses
     */
    String getRepositoryDestinationID() {
        return repositoryDestination != null ? repositoryDestination : id;
    }

    public char getType() {
        return type;
    }

    public String getUser() {
        // Read from the properties on each call, so a Custom destination's setUser shows up at
        // once.
        return JCoRuntime.findProperty(DestinationDataProvider.JCO_USER, properties);
    }

    public String getClient() {
        return JCoRuntime.findProperty(DestinationDataProvider.JCO_CLIENT, properties);
    }

    public JCoAttributes getAttributes() throws JCoException {
        // Queries the attributes through a connection factory of the connection manager, not
        // through the session context.
        return ConnectionManager.getConnectionManager().getFactory(this, false, true).getAttributes();
    }

    /**
     * The repository of the repository destination, else of this destination; a repository of
     * this ID that exists already is shared, and this destination becomes the one it queries.
     */
    public JCoRepository getRepository() throws JCoException {
        // A repository destination naming another ID delegates to that destination's repository,
        // which may delegate again; one naming this ID falls through to the own repository.
        if (repositoryDestination != null && !repositoryDestination.equals(id))
            return JCoRuntimeFactory.getRuntime().getDestinationManager()
                .getDestinationInstance(repositoryDestination, null).getRepository();
        synchronized (this) {
            if (repository == null) {
                RepositoryManager manager = JCoRuntimeFactory.getRuntime().getRepositoryManager();
                // Reusing the registered repository lets an instance recreated under the same ID
                // keep the repository earlier instances used, now querying through this instance.
                JCoRepository existing = manager.getRepository(id);
                if (existing instanceof AbapRepository) {
                    DestinationList<InternalDestination> list = ((AbapRepository)existing).destinationList;
                    list.replaceCurrentDestination(list.getCurrentDestination(), this);
                    repository = existing;
                }
                else {
                    // A registered repository of another kind, or none, is replaced, since
                    // registerRepository overwrites the entry under the new repository's name.
                    AbapRepository created = new AbapRepository(id, this);
                    manager.registerRepository(created);
                    repository = created;
                }
            }
            return repository;
        }
    }

    public void ping() throws JCoException {
        // A function with no template data, run through the normal execute path, including the
        // password-change check and the connection release.
        execute(new AbapFunction("RFC_PING", null, null, null, null));
    }

    public int getPeakLimit() {
        return peakLimit;
    }

    public int getPoolCapacity() {
        return poolCapacity;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public long getExpirationCheckPeriod() {
        return expirationCheckPeriod;
    }

    public long getMaxGetClientTime() {
        return maxGetClientTime;
    }

    public Properties getProperties() {
        // A clone, so changes the caller makes never reach the destination's own properties.
        return (Properties)properties.clone();
    }

    public boolean usesTrace() {
        return JCoRuntime.toBoolean(JCoRuntime.findProperty(DestinationDataProvider.JCO_TRACE, properties));
    }

    /**
     * A copy of this destination under an ID of its own, with a pool of its own, whose logon data
     * can be changed.
     */
    public JCoCustomDestination createCustomDestination() throws JCoException {
        return JCoRuntimeFactory.getRuntime().getDestinationManager().createCustomDestination(this);
    }

    /**
     * A TID from a UUID of the RFC runtime, as 32 hex digits.
     */
    public String createTID() {
        return Codecs.Hex.encode(JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().createUUID());
    }

    public void confirmTID(String tid) throws JCoException {
        Context ctx = context();
        // Borrowed from the context like in execute and released in finally, even when the
        // confirmation fails.
        ClientConnection conn = ctx.getConnection(this, false);
        try {
            conn.confirmTID(tid);
        }
        finally {
            ctx.releaseConnection(this, conn);
        }
    }

    /**
     * Changes the password of the destination's user on a connection that may log on with an
     * initial or expired password; the destination's own properties keep the old one.
     */
    public void changePassword(String oldPassword, String newPassword) throws JCoException {
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        // The client comes straight from the connection manager, not from the session context, and
        // goes back to the manager in finally.
        ClientConnection conn = manager.getClient(this, false, true);
        try {
            conn.changeBackendPassword(getUser(), oldPassword, newPassword);
        }
        finally {
            manager.releaseClient(conn);
        }
    }

    /**
     * Equal destinations differ at most in their pool settings, so a pool can go on with the new
     * one.
     */
    public boolean equals(Object other) {
        if (!(other instanceof RfcDestination))
            return false;
        RfcDestination that = (RfcDestination)other;
        // Example: two instances with ID ABC that differ only in jco.destination.pool_capacity are
        // equal, while a different jco.client.user makes them unequal; hashCode uses only the ID,
        // which equal destinations always share.
        return id.equals(that.id) && connectionProperties().equals(that.connectionProperties());
    }

    public int hashCode() {
        return id.hashCode();
    }

    private Properties connectionProperties() {
        Properties result = new Properties();
        for (String key : properties.stringPropertyNames()) {
            // The prefix test is case-insensitive, so JCO.DESTINATION.PEAK_LIMIT is dropped too;
            // English lower-casing keeps this independent of the default locale, and
            // stringPropertyNames also brings in default properties.
            if (!key.toLowerCase(Locale.ENGLISH).startsWith("jco.destination."))
                result.setProperty(key, properties.getProperty(key));
        }
        return result;
    }

    public String toString() {
        return new StringBuilder(100).append(id).append(" [type ").append(type).append(']')
            .append(Trace.bufferForConnectionProperties(properties)).toString();
    }

    /**
     * A destination derived from another one with its own logon data; it uses the repository of the
     * destination it was made from.
     */
    public static final class Custom extends RfcDestination implements JCoCustomDestination {
        private final String baseDestinationID;

        Custom(RfcDestination base, String id) throws JCoException {
            // Keeps the base's name under the new ID; the properties are a clone of the base's, so
            // later logon changes stay in the Custom.
            super(base.name, id, copyForCustom(base));
            baseDestinationID = base.id;
        }

        private static Properties copyForCustom(RfcDestination base) {
            Properties p = base.getProperties();
            // Pins the repository to the base's repository destination, or the base's own ID, so
            // getRepository delegates there instead of building a repository for the custom ID.
            p.setProperty(REPOSITORY_DESTINATION, base.getRepositoryDestinationID());
            return p;
        }

        String getBaseDestinationID() {
            return baseDestinationID;
        }

        public void setUser(String user) {
            setLogon(DestinationDataProvider.JCO_USER, user);
        }

        public void setPassword(String password) {
            // Stored as the runtime's secure string, not as given.
            setLogon(DestinationDataProvider.JCO_PASSWD, JCoRuntime.createSecureString(password));
        }

        public void setLanguage(String language) {
            setLogon(DestinationDataProvider.JCO_LANG, language);
        }

        /**
         * Connections opened with the old logon data are closed.
         */
        private void setLogon(String key, String value) {
            // Null removes the key, since Properties rejects null values.
            if (value == null)
                properties.remove(key);
            else
                properties.setProperty(key, value);
            ConnectionManager.getConnectionManager().removeFactories(this);
        }
    }
}
