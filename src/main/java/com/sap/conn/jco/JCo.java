package com.sap.conn.jco;

/** The public entry to the runtime's factories. */
public final class JCo {

    private JCo() {
    }

    public static JCoListMetaData createListMetaData(String name) {
        return JCoInterface.getRuntime().createListMetaData(name);
    }

    public static JCoRecordMetaData createRecordMetaData(String name) {
        return JCoInterface.getRuntime().createRecordMetaData(name);
    }

    /** The lists must be locked; any list or the exceptions may be null. */
    public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports,
            JCoListMetaData exports, JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions,
            boolean supportsASXML) {
        return JCoInterface.getRuntime().createFunctionTemplate(name, imports, exports, changing, tables, exceptions,
                supportsASXML);
    }
}
