/*
 * A repository that only caches. Each public lookup stamps the access time and reads one of three
 * MetaDataStorage objects created from the runtime, and the add methods fill them keyed by name.
 * checkType1 is a static helper that walks field types recursively. The monitor reports the same
 * access timestamp.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.monitor.JCoRepositoryMonitor;

/**
 * A repository that only caches: function templates, record and class metadata by name, each
 * kind in a MetaDataStorage of the runtime. Subclasses query what the cache does not hold.
 */
public class BasicRepository implements JCoRepository {

    String name;
    /**
     * Updated by the public get methods only, not by the add methods or the FromCache variants.
     * The monitor reads it live.
     */
    long lastAccessTimestamp = System.currentTimeMillis();
    // the partner delivers Unicode layouts
    boolean containsUnicodeInfo = false;
    private final MetaDataStorage functions;
    private final MetaDataStorage records;
    private final MetaDataStorage classes;

    /**
     * @param localOnly true keeps the metadata in this VM only, as for a repository without a
     *                  destination; false uses the runtime's shared storage
     */
    BasicRepository(String name, boolean localOnly) {
        this.name = name;
        JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
        // Function, record and class metadata each get a separate storage, named by kind and tied
        // to this repository.
        functions = runtime.createMetaDataStorage(this, "functions", localOnly);
        records = runtime.createMetaDataStorage(this, "records", localOnly);
        classes = runtime.createMetaDataStorage(this, "classes", localOnly);
    }

    /**
     * @return the cached template, or null
     */
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
        // The stamp is set before the lookup, so a cache miss also counts as an access.
        lastAccessTimestamp = System.currentTimeMillis();
        return getFunctionTemplateFromCache(functionName);
    }

    JCoFunctionTemplate getFunctionTemplateFromCache(String functionName) {
        return (JCoFunctionTemplate)functions.get(functionName);
    }

    public void addFunctionTemplate(JCoFunctionTemplate template) {
        // An AbapFunctionTemplate is keyed by its name field directly. Any other template is keyed
        // by the name of the function obtained from it.
        String functionName = template instanceof AbapFunctionTemplate ? ((AbapFunctionTemplate)template).name
            : template.getFunction().getName();
        functions.put(functionName, template);
    }

    /**
     * @return the cached record metadata, or null
     */
    public DefaultRecordMetaData getRecordMetaData(String recordName) throws JCoException {
        lastAccessTimestamp = System.currentTimeMillis();
        return getRecordMetaDataFromCache(recordName);
    }

    DefaultRecordMetaData getRecordMetaDataFromCache(String recordName) {
        return (DefaultRecordMetaData)records.get(recordName);
    }

    public void addRecordMetaData(JCoRecordMetaData meta) {
        records.put(meta.getName(), meta);
    }

    boolean containsRecordMetaData(String recordName) {
        return records.contains(recordName);
    }

    /**
     * @return the cached class metadata, or null
     */
    public DefaultClassMetaData getClassMetaData(String className) throws JCoException {
        lastAccessTimestamp = System.currentTimeMillis();
        return getClassMetaDataFromCache(className);
    }

    DefaultClassMetaData getClassMetaDataFromCache(String className) {
        return (DefaultClassMetaData)classes.get(className);
    }

    void addClassMetaData(DefaultClassMetaData meta) {
        classes.put(meta.getName(), meta);
    }

    /**
     * A record gets the flat type 1 handling when it embeds structures and, at every level, holds
     * only flat fields: no strings, tables or references.
     */
    static boolean checkType1(DefaultRecordMetaData meta) {
        // Both tests must pass. Example: a record with no type 17 field returns false even when
        // every field is flat. A record whose type 17 field holds a type 99 field fails isFlat.
        return hasStructure(meta) && isFlat(meta);
    }

    private static boolean hasStructure(AbstractMetaData meta) {
        for (int i = 0; i < meta.numFields; i++) {
            if (meta.type[i] == 17)
                return true;
        }
        return false;
    }

    private static boolean isFlat(AbstractMetaData meta) {
        for (int i = 0; i < meta.numFields; i++) {
            switch (meta.type[i]) {
                // These types pass as flat without further checks. Any type not listed reaches
                // default and makes the whole record non-flat.
                case 0: case 1: case 2: case 3: case 4: case 6: case 7: case 8: case 9: case 10: case 23: case 24:
                    break;
                // Recursion means a non-flat field at any depth inside nested structures makes the
                // outer record non-flat as well.
                case 17:
                    // a structure that is only named, not resolved, cannot be judged
                    if (!(meta.tabMeta[i] instanceof AbstractMetaData) || !isFlat((AbstractMetaData)meta.tabMeta[i]))
                        return false;
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /** A repository that only caches never queries a system. */
    public BasicRepositoryMonitor getMonitor() {
        // An anonymous subclass fixes the remote query time at 0. The access time still comes from
        // this repository.
        return new BasicRepositoryMonitor() {
            public long getLastRemoteQueryTimestamp() {
                return 0;
            }
        };
    }

    /**
     * When a repository was used; subclasses add when they last queried their system.
     */
    public abstract class BasicRepositoryMonitor implements JCoRepositoryMonitor {

        public long getLastAccessTimestamp() {
            // Being an inner class, the monitor reads the repository's current field on every call
            // rather than a value captured when the monitor was made.
            return lastAccessTimestamp;
        }
    }
}
