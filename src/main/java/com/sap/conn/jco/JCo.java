/*
 * A static facade that forwards every factory, property, trace, monitor and repository call
 * unchanged to the runtime returned by JCoInterface.getRuntime(). Nothing is cached here: each
 * method asks getRuntime() again. So whichever method runs first starts the runtime, and a failure
 * to start surfaces as a JCoRuntimeException from that method. The class keeps no state of its own
 * and has no instances, so the order of calls matters only to the runtime behind it.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.List;
import java.util.Map;

/** The public entry to the runtime's factories. */
public final class JCo {

    /**
     * Private so that the class serves only as a holder of static entry points.
     */
    private JCo() {
    }

    public static JCoListMetaData createListMetaData(String name) {
        // Delegates to the runtime's name-only overload; createListMetaData(String, int) is the
        // variant that also passes a capacity.
        return JCoInterface.getRuntime().createListMetaData(name);
    }

    public static JCoRecordMetaData createRecordMetaData(String name) {
        return JCoInterface.getRuntime().createRecordMetaData(name);
    }

    /** The lists must be locked; any list or the exceptions may be null. */
    public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports,
            JCoListMetaData exports, JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions,
            boolean supportsASXML) {
        // All seven arguments reach the runtime in the same order; neither the lock precondition
        // nor the nulls are checked in this facade.
        return JCoInterface.getRuntime().createFunctionTemplate(name, imports, exports, changing, tables, exceptions,
                supportsASXML);
    }

    public static String getVersion() {
        return JCoInterface.getRuntime().getVersion();
    }

    public static void setPropertyValue(String key, String value) {
        // No validation of key or value happens here; the runtime decides what an unknown key
        // does.
        JCoInterface.getRuntime().setPropertyValue(key, value);
    }

    public static String getPropertyValue(String key) {
        return JCoInterface.getRuntime().getPropertyValue(key);
    }

    /**
     * Middleware properties go through their own runtime methods, apart from getPropertyValue and
     * setPropertyValue.
     */
    public static String getMiddlewarePropertyValue(String key) {
        return JCoInterface.getRuntime().getMiddlewarePropertyValue(key);
    }

    public static void setMiddlewarePropertyValue(String key, String value) {
        JCoInterface.getRuntime().setMiddlewarePropertyValue(key, value);
    }

    public static void addTraceListener(JCoTraceListener listener) {
        // removeTraceListener is the matching call that takes a listener out again.
        JCoInterface.getRuntime().addTraceListener(listener);
    }

    public static void removeTraceListener(JCoTraceListener listener) {
        JCoInterface.getRuntime().removeTraceListener(listener);
    }

    /** Level 0 to 10 (0 turns the trace off); the path is the folder of the trace file, or null. */
    public static void setRuntimeTrace(int level, String path) {
        // Level and path are forwarded as given; the 0 to 10 range is not enforced in this facade.
        JCoInterface.getRuntime().setRuntimeTrace(level, path);
    }

    public static int getTraceLevel() {
        // Reports the level the runtime currently uses, for example after setRuntimeTrace.
        return JCoInterface.getRuntime().getTraceLevel();
    }

    public static String getTracePath() {
        return JCoInterface.getRuntime().getTracePath();
    }

    public static JCoCustomRepository createCustomRepository(String name) {
        return JCoInterface.getRuntime().createCustomRepository(name);
    }

    public static JCoStructure createStructure(JCoRecordMetaData metaData) {
        return JCoInterface.getRuntime().createStructure(metaData);
    }

    /** A structure holding a copy of the row of the table. */
    public static JCoStructure createStructure(JCoTable table, int row) {
        // The row index is forwarded unchecked, so any range check happens in the runtime.
        return JCoInterface.getRuntime().createStructure(table, row);
    }

    public static JCoTable createTable(JCoRecordMetaData metaData) {
        return JCoInterface.getRuntime().createTable(metaData);
    }

    public static JCoAbapObject constructAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues) {
        // This method neither reads nor checks the map; it hands it to the runtime as passed.
        return JCoInterface.getRuntime().constructAbapObject(classMetaData, initialValues);
    }

    public static JCoListMetaData createListMetaData(JCoListMetaData metaData) {
        // Overload that takes existing list metadata instead of a name.
        return JCoInterface.getRuntime().createListMetaData(metaData);
    }

    public static JCoListMetaData createListMetaData(String name, int capacity) {
        return JCoInterface.getRuntime().createListMetaData(name, capacity);
    }

    public static JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData) {
        return JCoInterface.getRuntime().createRecordMetaData(metaData);
    }

    public static JCoRecordMetaData createRecordMetaData(String name, int capacity) {
        return JCoInterface.getRuntime().createRecordMetaData(name, capacity);
    }

    public static JCoClassMetaData createClassMetaData(JCoClassMetaData metaData) {
        return JCoInterface.getRuntime().createClassMetaData(metaData);
    }

    public static JCoClassMetaData createClassMetaData(String name, String[] parentClasses,
            String[] implementedInterfaces, int capacity) {
        // The parent class and interface names are passed as arrays, together with the capacity,
        // in this order.
        return JCoInterface.getRuntime().createClassMetaData(name, parentClasses, implementedInterfaces, capacity);
    }

    public static JCoFunctionUnit createFunctionUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes) {
        return JCoInterface.getRuntime().createFunctionUnit(unitID, unitAttributes);
    }

    public static JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes unitAttributes) {
        // Without a unitID argument, whatever ID the unit later reports comes from the runtime.
        return JCoInterface.getRuntime().createFunctionUnit(unitAttributes);
    }

    public static JCoRequestUnit createRequestUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes) {
        return JCoInterface.getRuntime().createRequestUnit(unitID, unitAttributes);
    }

    public static JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes) {
        return JCoInterface.getRuntime().createRequestUnit(unitAttributes);
    }

    public static JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
        return JCoInterface.getRuntime().createBackgroundUnitAttributes();
    }

    public static JCoUnitIdentifier createUnitIdentifier(String unitID, JCoUnitIdentifier.Type unitType) {
        return JCoInterface.getRuntime().createUnitIdentifier(unitID, unitType);
    }

    public static JCoThroughput createThroughput() {
        return JCoInterface.getRuntime().createThroughput();
    }

    public static List<String> getDestinationIDs() {
        // All destination IDs the runtime knows; getCustomDestinationIDs narrows this to those
        // derived from one base destination.
        return JCoInterface.getRuntime().getDestinationIDs();
    }

    public static List<String> getCustomDestinationIDs(String baseDestinationID) {
        return JCoInterface.getRuntime().getCustomDestinationIDs(baseDestinationID);
    }

    public static String getRepositoryDestinationID(String customDestinationID) {
        return JCoInterface.getRuntime().getRepositoryDestinationID(customDestinationID);
    }

    /** The monitor of the destination's connection pool, or null while it has none. */
    public static JCoDestinationMonitor getDestinationMonitor(String destinationID) {
        return JCoInterface.getRuntime().getDestinationMonitor(destinationID);
    }

    public static JCoDestinationMonitor getRepositoryDestinationMonitor(String repDestinationID) {
        // Like getDestinationMonitor, but keyed by a repository destination ID.
        return JCoInterface.getRuntime().getRepositoryDestinationMonitor(repDestinationID);
    }

    public static JCoRepository getRepository(String repositoryID) {
        return JCoInterface.getRuntime().getRepository(repositoryID);
    }

    public static List<String> getRepositoryIDs() {
        return JCoInterface.getRuntime().getRepositoryIDs();
    }

    public static JCoConnectionMonitor getConnectionMonitor() {
        return JCoInterface.getRuntime().getConnectionMonitor();
    }

    public static JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repository, List<String> functionNames,
            List<String> typeNames, List<String> classNames) throws JCoException {
        // The only method here that declares JCoException; the outcome for each requested name is
        // then read from the JCoRepositoryQueryResult.
        return JCoInterface.getRuntime().queryMetaDataSet(repository, functionNames, typeNames, classNames);
    }
}
