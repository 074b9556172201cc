/*
 * Keeps one InternalDestination per name and answers lookups under this object's monitor. Property
 * checks go through checkAndCopyProperties, and pool handling is left to the ConnectionManager.
 * Event-capable providers are trusted between their deleted/updated callbacks; otherwise every
 * lookup rereads the properties and compares them with the cached copy. Custom destinations are
 * derived from a base with IDs "baseID#n" and are dropped with it. Monitors are created lazily per
 * pool and shared.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Builds destinations from the properties of the destination data provider and keeps them by
 * name. A provider that reports changes is read once per destination and then only on its events;
 * any other is read on every lookup, and a destination whose properties changed is replaced. The
 * pool of a replaced destination goes on when only pool settings changed, and is closed otherwise.
 */
public class DefaultDestinationManager extends JCoDestinationManager {

    /**
     * May be null; lookup then fails with error 101 unless an event-capable provider
     * short-circuits first.
     */
    DestinationDataProvider provider;
    /**
     * Keyed by destination name. Every read and write happens while holding this object's monitor.
     */
    final Map<String, InternalDestination> destinations = new HashMap<String, InternalDestination>();
    /**
     * Keyed by custom destination ID, not by name.
     */
    private final Map<String, RfcDestination.Custom> customDestinations = new HashMap<String, RfcDestination.Custom>();
    /**
     * Only ever incremented, so custom IDs are not reused within this manager.
     */
    private int customCount = 0;
    /**
     * Registered only with providers whose supportsEvents() is true; it routes deletions to remove
     * and updates to refresh.
     */
    private final DestinationDataEventListener listener = new DestinationDataEventListener() {
        public void deleted(String destinationName) {
            if (Trace.isOn(64))
                Trace.fireTrace(64, "[JCoAPI] DestinationDataEventListener.deleted(" + destinationName + ")");
            remove(destinationName);
        }

        public void updated(String destinationName) {
            if (Trace.isOn(64))
                Trace.fireTrace(64, "[JCoAPI] DestinationDataEventListener.updated(" + destinationName + ")");
            refresh(destinationName);
        }
    };

    DefaultDestinationManager(DestinationDataProvider provider) {
        updateDestinationDataProvider(provider);
    }

    /**
     * Takes the new provider and checks every cached destination against it.
     */
    void updateDestinationDataProvider(DestinationDataProvider newProvider) {
        // The names are snapshotted under the lock and refreshed afterwards, so each refresh takes
        // the lock on its own.
        List<String> names;
        synchronized (this) {
            provider = newProvider;
            if (newProvider != null && newProvider.supportsEvents())
                newProvider.setDestinationDataEventListener(listener);
            names = new ArrayList<String>(destinations.keySet());
        }
        for (String name : names)
            refresh(name);
    }

    private void refresh(String name) {
        try {
            synchronized (this) {
                // Checking again under the lock keeps a destination removed in the meantime from
                // being created anew.
                if (destinations.containsKey(name))
                    lookup(name, null, true);
            }
        }
        catch (JCoException ex) {
            // Any failure while rereading drops the destination and its pools, rather than keeping
            // stale settings.
            Trace.fireTraceCritical("[JCoAPI] Destination " + name + " could not be updated and is removed", ex);
            remove(name);
        }
    }

    public JCoDestination getDestinationInstance(String destinationName, String repositoryDestination) throws JCoException {
        if (destinationName == null)
            throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The destination name is null");
        // A null result means the provider does not know the name; it becomes a JCO_ERROR_RESOURCE
        // exception.
        JCoDestination destination = searchDestination(destinationName, repositoryDestination);
        if (destination == null)
            throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Destination " + destinationName + " does not exist");
        return destination;
    }

    /**
     * @return the destination, or null when the provider does not know it
     */
    protected JCoDestination searchDestination(String destinationName, String repositoryDestination) throws JCoException {
        synchronized (this) {
            return lookup(destinationName, repositoryDestination, false);
        }
    }

    /**
     * A destination with another repository destination than its own is made for the caller and
     * not kept.
     */
    private InternalDestination lookup(String name, String repositoryDestination, boolean reread) throws JCoException {
        InternalDestination cached = destinations.get(name);
        // Fast path: with an event-capable provider, the default repository and no forced reread,
        // the cached instance is returned without asking the provider.
        if (cached != null && repositoryDestination == null && !reread && provider != null && provider.supportsEvents())
            return cached;
        if (provider == null)
            throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "No destination data provider is registered, destination " + name + " is unknown");
        Properties properties = provider.getDestinationProperties(name);
        if (Trace.isOn(64))
            Trace.fireTrace(64, new StringBuilder(200).append("[JCoAPI] DestinationDataProvider ").append(provider.getClass().getName())
                .append(" returns for ").append(name).append(':').append(Trace.bufferForConnectionProperties(properties)).toString());
        // A provider that no longer knows the name also drops the cached destination and its
        // pools.
        if (properties == null) {
            if (cached != null)
                remove(name);
            return null;
        }
        // Working on a checked copy keeps the cached properties independent of later changes made
        // by the provider.
        properties = checkAndCopyProperties(name, properties);
        // The per-caller destination gets the extra repository property and is neither cached nor
        // allowed to replace the cached one.
        if (repositoryDestination != null) {
            properties.setProperty(RfcDestination.REPOSITORY_DESTINATION, repositoryDestination);
            return create(name, properties);
        }
        // A 'V' destination is always kept; otherwise equal properties keep the same instance and
        // so its pools.
        if (cached != null && (cached.getType() == 'V' || properties.equals(cached.getProperties())))
            return cached;
        InternalDestination fresh = create(name, properties);
        destinations.put(name, fresh);
        // The new destination is cached first; only then are the old pools moved to it or closed.
        if (cached != null)
            replacePools(cached, fresh);
        return fresh;
    }

    private static InternalDestination create(String name, Properties properties) throws JCoException {
        if (RfcDestination.typeOf(name, properties) == 'V')
            return new DestinationSpace();
        return new RfcDestination(name, name, properties);
    }

    private static void replacePools(InternalDestination old, InternalDestination fresh) {
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        // Pools are carried over only when the old and new destinations compare equal and the old
        // one already has a pool; the casts assume both are RfcDestinations.
        if (old.equals(fresh) && manager.getFactoryByDestinationID(old.getDestinationID()) != null)
            manager.updateFactory((RfcDestination)old, (RfcDestination)fresh);
        else
            manager.removeFactories(old);
    }

    /**
     * Drops the destination and the custom destinations made from it, and closes their pools.
     */
    synchronized void remove(String name) {
        InternalDestination removed = destinations.remove(name);
        // An unknown name is a no-op, so repeated deletions are harmless.
        if (removed == null)
            return;
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        manager.removeFactories(removed);
        // Iterates over a copy because entries are removed from customDestinations inside the
        // loop.
        for (RfcDestination.Custom custom : new ArrayList<RfcDestination.Custom>(customDestinations.values())) {
            if (custom.getBaseDestinationID().equals(removed.getDestinationID())) {
                customDestinations.remove(custom.getDestinationID());
                manager.removeFactories(custom);
            }
        }
    }

    /**
     * A copy of the properties, checked: the type of the destination and its connection
     * properties, the numbers of the pool settings, and a client for destinations to ABAP systems.
     */
    protected Properties checkAndCopyProperties(String destinationName, Properties properties) throws JCoException {
        Properties copy = new Properties();
        // stringPropertyNames also includes keys from the properties' defaults, so the copy is
        // flat.
        for (String key : properties.stringPropertyNames())
            copy.setProperty(key, properties.getProperty(key));
        char type = RfcDestination.typeOf(destinationName, copy);
        // Types 'A' and 'B' fail without a client property; other types are not checked for one.
        if ((type == 'A' || type == 'B') && JCoRuntime.findProperty(DestinationDataProvider.JCO_CLIENT, copy) == null)
            throw RfcDestination.configError(destinationName, "needs the property " + DestinationDataProvider.JCO_CLIENT);
        String[] numbers = {RfcDestination.PEAK_LIMIT, RfcDestination.POOL_CAPACITY, RfcDestination.EXPIRATION_TIME,
            RfcDestination.EXPIRATION_CHECK_PERIOD, RfcDestination.MAX_GET_CLIENT_TIME};
        for (String key : numbers) {
            // Example: a POOL_CAPACITY of -1 fails here; 0 and positive values pass.
            if (RfcDestination.number(copy, key, 0) < 0)
                throw RfcDestination.configError(destinationName, "has a negative value for " + key);
        }
        return copy;
    }

    synchronized RfcDestination.Custom createCustomDestination(RfcDestination base) throws JCoException {
        // The counter is incremented first, so a base with ID D gets custom IDs D#1, D#2 and so
        // on.
        RfcDestination.Custom custom = new RfcDestination.Custom(base, base.getDestinationID() + '#' + (++customCount));
        customDestinations.put(custom.getDestinationID(), custom);
        return custom;
    }

    synchronized List<String> getDestinationIDs() {
        List<String> ids = new ArrayList<String>();
        for (InternalDestination destination : destinations.values())
            ids.add(destination.getDestinationID());
        return ids;
    }

    synchronized List<String> getCustomDestinationIDs(String baseDestinationID) {
        List<String> ids = new ArrayList<String>();
        for (RfcDestination.Custom custom : customDestinations.values()) {
            if (custom.getBaseDestinationID().equals(baseDestinationID))
                ids.add(custom.getDestinationID());
        }
        return ids;
    }

    /**
     * @return the ID of the destination whose repository the destination uses, or null for an
     *         unknown ID
     */
    synchronized String getRepositoryDestinationID(String customDestinationID) {
        InternalDestination destination = findByID(customDestinationID);
        // An RfcDestination answers with its repository destination ID, any other destination with
        // its own ID, and an unknown ID gives null.
        return destination instanceof RfcDestination ? ((RfcDestination)destination).getRepositoryDestinationID()
            : destination == null ? null : destination.getDestinationID();
    }

    /**
     * Checks custom destinations by key first, then scans the named destinations linearly; callers
     * hold the lock.
     */
    private InternalDestination findByID(String id) {
        if (customDestinations.containsKey(id))
            return customDestinations.get(id);
        for (InternalDestination destination : destinations.values()) {
            if (destination.getDestinationID().equals(id))
                return destination;
        }
        return null;
    }

    /**
     * @return the monitor of the destination's pool, or null while it has no pool
     */
    JCoDestinationMonitor getDestinationMonitor(String destinationID) {
        return monitorOf(ConnectionManager.getConnectionManager().getFactoryByDestinationID(destinationID));
    }

    /**
     * @return the monitor of the pool for the destination's repository calls, or null while it has
     *         none
     */
    JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID) {
        InternalDestination destination;
        synchronized (this) {
            destination = findByID(destinationID);
        }
        // An unknown ID is used as the pool key itself.
        String key = destination == null ? destinationID : destination.getRepositoryKey();
        return monitorOf(ConnectionManager.getConnectionManager().getFactoryByDestinationID(key));
    }

    private static JCoDestinationMonitor monitorOf(ClientFactory pool) {
        if (pool == null)
            return null;
        // Lazy creation under the pool's mutex, so concurrent callers get one shared monitor per
        // pool.
        synchronized (pool.mutex) {
            if (pool.destinationMonitor == null)
                pool.destinationMonitor = new DestinationMonitor(pool);
            return pool.destinationMonitor;
        }
    }

    /**
     * The usage figures of one connection pool.
     */
    public static final class DestinationMonitor implements JCoDestinationMonitor {
        /**
         * Every getter reads the live pool at call time, not a snapshot.
         */
        private final ClientFactory pool;

        DestinationMonitor(ClientFactory pool) {
            this.pool = pool;
        }

        /** The connections leased now. */
        public int getUsedConnectionCount() {
            return pool.getNumUsed();
        }

        /** The open connections, leased and idle. */
        public int getPoolSize() {
            return pool.getCurrentPoolSize();
        }

        /** The most connections leased at the same time. */
        public int getMaxUsedCount() {
            return pool.maxUsed;
        }
    }
}
