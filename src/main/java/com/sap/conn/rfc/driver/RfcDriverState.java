package com.sap.conn.rfc.driver;

import java.io.Serializable;

/**
 * The saved state of a driver, with which a driver of the same kind continues the connection.
 */
public interface RfcDriverState extends Serializable {
}
