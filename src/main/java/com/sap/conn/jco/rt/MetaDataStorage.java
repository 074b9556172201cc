/*
 * Wraps a shared storage under a name built from the repository name and the context, and
 * upper-cases every key so that lookups ignore case. Both get and put link the object to this
 * repository, so entries stored in the storage or returned from it point at it.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.util.DefaultSharedStorage;
import com.sap.conn.jco.util.SharedStorage;

import java.io.Serializable;
import java.util.Locale;

/**
 * One kind of metadata of a repository (functions, records or classes), by upper-case name. It is
 * kept in the runtime's shared storage, which jco.metadata_storage selects (shared closures by
 * default, or VM-local storage), or in VM-local storage for a local-only repository. What comes out
 * of the storage is linked to the repository, which resolves the record types it names.
 */
class MetaDataStorage {

    private final BasicRepository repository;
    private final SharedStorage<String, Serializable> storage;

    MetaDataStorage(BasicRepository repository, String context, boolean localOnly) {
        this.repository = repository;
        String name = "com.sap.conn.jco.metadata." + repository.name + '.' + context;
        if (localOnly)
            storage = new DefaultSharedStorage<Serializable>(name);
        else
            storage = JCoRuntimeFactory.getRuntime().<Serializable>createSharedStorage(name);
    }

    private static String key(String name) {
        // Locale.ENGLISH keeps the upper-casing independent of the default locale, so that, for
        // example, 'i' always becomes 'I'.
        return name.toUpperCase(Locale.ENGLISH);
    }

    Object get(String name) {
        Object meta = storage.get(key(name));
        link(meta);
        return meta;
    }

    void put(String name, Object meta) {
        link(meta);
        // The object must be Serializable; anything else makes the cast throw ClassCastException.
        storage.store(key(name), (Serializable)meta);
    }

    boolean contains(String name) {
        return storage.contains(key(name));
    }

    private void link(Object meta) {
        // null, or an object of another type, is passed through without linking.
        if (meta instanceof AbstractMetaData)
            ((AbstractMetaData)meta).repository = repository;
        else if (meta instanceof AbapFunctionTemplate)
            ((AbapFunctionTemplate)meta).setRepository(repository);
    }
}
