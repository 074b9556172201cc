/*
 * Returned by JCo.queryMetaDataSet: isQuerySuccessful covers the whole set, while the per-name
 * methods and the failed lists give details for each kind.
 */
package com.sap.conn.jco;

/**
 * The outcome of loading a set of function, type and class descriptions: an error text for each
 * requested name, or null on success. A name that was not requested gives a JCoRuntimeException
 * (131). The lists of failed names are null when nothing failed.
 */
public interface JCoRepositoryQueryResult {

    boolean isQuerySuccessful();

    boolean isFunctionQuerySuccessful(String name);

    boolean isTypeQuerySuccessful(String name);

    boolean isClassQuerySuccessful(String name);

    /**
     * Only functions have an error-text getter here; types and classes report just success or
     * failure.
     */
    String getFunctionQueryError(String name);

    java.util.List<String> getFailedFunctionQueries();

    java.util.List<String> getFailedTypesQueries();

    java.util.List<String> getFailedClassesQueries();
}
