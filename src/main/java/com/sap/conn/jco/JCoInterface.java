/*
 * An abstract runtime whose subclass is kept in a single static field; every facade method routes
 * through getRuntime(). getRuntime() returns that field, or loads a runtime factory by reflection
 * when the field is empty. For later calls to skip the reflective lookup, setRuntime must run,
 * directly or from the factory. Otherwise each getRuntime() call invokes the factory again. A
 * failure to start becomes a JCoRuntimeException of group 104, except that unchecked exceptions
 * and errors thrown by the factory pass through unchanged.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * The runtime behind the public facades. The facades reach its protected methods through
 * {@link #getRuntime()}, which starts the runtime on first use.
 */
public abstract class JCoInterface {

    /**
     * Null until setRuntime runs; getRuntime reads it once per call.
     */
    private static JCoInterface runtime;

    protected JCoInterface() {
    }

    /**
     * Protected, so only subclasses and classes of this package can install a runtime; a later
     * call replaces the earlier one.
     */
    protected static void setRuntime(JCoInterface r) {
        runtime = r;
    }

    /**
     * The installed runtime. While there is none, it is started through
     * com.sap.conn.jco.rt.JCoRuntimeFactory.getRuntime(), which installs it.
     */
    static JCoInterface getRuntime() {
        // Copies the field into a local, so that the null check and the return see the same value
        // even if setRuntime runs in between.
        JCoInterface r = runtime;
        if (r != null) {
            return r;
        }
        try {
            // The factory method is static with no arguments, hence invoke(null). The cast is
            // unchecked, so a factory returning another type throws ClassCastException, which the
            // catch of Exception below wraps as group 104.
            r = (JCoInterface) Class.forName("com.sap.conn.jco.rt.JCoRuntimeFactory").getMethod("getRuntime")
                    .invoke(null);
        } catch (InvocationTargetException ex) {
            // Unwraps what the factory itself threw, so callers see the real failure instead of
            // the reflection wrapper.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // A checked exception from the factory cannot be rethrown from this method as is, so
            // it becomes the cause of a group-104 runtime exception.
            throw new JCoRuntimeException(104, "JCO_ERROR_SYSTEM_FAILURE", "The runtime could not be started", cause);
        } catch (Exception ex) {
            // Catches lookup failures such as ClassNotFoundException, NoSuchMethodException and
            // IllegalAccessException, and wraps them the same way as a checked factory failure.
            throw new JCoRuntimeException(104, "JCO_ERROR_SYSTEM_FAILURE", "The runtime could not be started", ex);
        }
        // Returned as the factory gave it; this method does not store it, and a null result would
        // reach the caller.
        return r;
    }

    /**
     * The password as it is kept in destination properties: a string of its own, not sharing the
     * caller's characters.
     */
    public static String createSecureString(String value) {
        // toCharArray makes a fresh array and new String builds a distinct object from it, so the
        // result is never the caller's instance. For example, createSecureString(s) equals s but
        // is not the same object as s, and null maps to null.
        return value == null ? null : new String(value.toCharArray());
    }

    /**
     * Used by JCoDestinationManager.getDestination to reach the manager that looks destinations
     * up.
     */
    protected abstract JCoDestinationManager getDestinationManager();

    protected abstract String getVersion();

    protected abstract void setPropertyValue(String key, String value);

    protected abstract String getPropertyValue(String key);

    protected abstract String getMiddlewarePropertyValue(String key);

    protected abstract void setMiddlewarePropertyValue(String key, String value);

    /**
     * This method, endSequence and isStateful back the static methods of JCoContext.
     */
    protected abstract void beginSequence(JCoDestination destination);

    protected abstract void endSequence(JCoDestination destination) throws JCoException;

    protected abstract boolean isStateful(JCoDestination destination);

    protected abstract void addTraceListener(JCoTraceListener listener);

    protected abstract void removeTraceListener(JCoTraceListener listener);

    protected abstract void setRuntimeTrace(int level, String path);

    protected abstract int getTraceLevel();

    protected abstract String getTracePath();

    protected abstract JCoCustomRepository createCustomRepository(String name);

    protected abstract JCoStructure createStructure(JCoRecordMetaData metaData);

    /**
     * Backs JCo.createStructure(table, row), which passes the row index unchanged.
     */
    protected abstract JCoStructure createStructure(JCoTable table, int row);

    protected abstract JCoTable createTable(JCoRecordMetaData metaData);

    protected abstract JCoAbapObject constructAbapObject(JCoClassMetaData classMetaData,
            Map<String, Object> initialValues);

    protected abstract JCoListMetaData createListMetaData(JCoListMetaData metaData);

    protected abstract JCoListMetaData createListMetaData(String name, int capacity);

    protected abstract JCoListMetaData createListMetaData(String name);

    protected abstract JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData);

    protected abstract JCoRecordMetaData createRecordMetaData(String name);

    protected abstract JCoRecordMetaData createRecordMetaData(String name, int capacity);

    protected abstract JCoClassMetaData createClassMetaData(JCoClassMetaData metaData);

    protected abstract JCoClassMetaData createClassMetaData(String name, String[] parentClasses,
            String[] implementedInterfaces, int capacity);

    protected abstract JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports,
            JCoListMetaData exports, JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions,
            boolean supportsASXML);

    protected abstract JCoFunctionUnit createFunctionUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes);

    protected abstract JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes unitAttributes);

    protected abstract JCoRequestUnit createRequestUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes);

    protected abstract JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes);

    protected abstract JCoBackgroundUnitAttributes createBackgroundUnitAttributes();

    protected abstract JCoUnitIdentifier createUnitIdentifier(String unitID, JCoUnitIdentifier.Type unitType);

    protected abstract JCoThroughput createThroughput();

    protected abstract List<String> getDestinationIDs();

    protected abstract List<String> getCustomDestinationIDs(String baseDestinationID);

    protected abstract String getRepositoryDestinationID(String customDestinationID);

    protected abstract JCoDestinationMonitor getDestinationMonitor(String destinationID);

    protected abstract JCoDestinationMonitor getRepositoryDestinationMonitor(String repDestinationID);

    protected abstract JCoRepository getRepository(String repositoryID);

    protected abstract List<String> getRepositoryIDs();

    protected abstract JCoConnectionMonitor getConnectionMonitor();

    protected abstract JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repository, List<String> functionNames,
            List<String> typeNames, List<String> classNames) throws JCoException;
}
