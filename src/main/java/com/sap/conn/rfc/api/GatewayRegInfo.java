package com.sap.conn.rfc.api;

/**
 * Registration data of a server program at a gateway, as RfcRuntime.getGatewayRegInfo reports
 * it. The in-process runtime supports no gateway registration, so no instance is ever made.
 */
public class GatewayRegInfo {
}
