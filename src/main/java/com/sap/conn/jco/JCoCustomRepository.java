/*
 * Filled through its two add methods, then read through the getters it inherits from
 * JCoRepository.
 */
package com.sap.conn.jco;

/** A repository filled by the application instead of the ABAP dictionary. */
public interface JCoCustomRepository extends JCoRepository {

    void addFunctionTemplate(JCoFunctionTemplate template);

    void addRecordMetaData(JCoRecordMetaData recordMetaData);
}
