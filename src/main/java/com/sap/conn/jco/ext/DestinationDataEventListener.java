package com.sap.conn.jco.ext;

/** Told by a destination data provider when the data of a destination change. */
public interface DestinationDataEventListener {

    /** The destination is about to be removed. */
    void deleted(String destinationName);

    /** The data of an existing destination were replaced. */
    void updated(String destinationName);
}
