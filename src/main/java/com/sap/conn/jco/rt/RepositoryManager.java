/*
 * Keeps the runtime's repositories in a map from ID to repository, in registration order. Every
 * access holds the manager's lock, and the ID list is a copy that later registrations do not
 * change.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The repositories of the runtime, by their ID (the repository's name).
 */
class RepositoryManager {

    private final Map<String, BasicRepository> repositories = new LinkedHashMap<String, BasicRepository>();

    RepositoryManager() {
    }

    /**
     * A repository replaces the one registered under the same ID.
     */
    synchronized void registerRepository(BasicRepository repository) {
        repositories.put(repository.name, repository);
    }

    synchronized JCoRepository getRepository(String repositoryID) {
        // Null when no repository has this ID.
        return repositories.get(repositoryID);
    }

    synchronized List<String> getRepositoryIDs() {
        return new ArrayList<String>(repositories.keySet());
    }
}
