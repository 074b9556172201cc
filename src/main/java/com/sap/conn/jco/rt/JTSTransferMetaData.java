package com.sap.conn.jco.rt;

/**
 * Filled by the native calls. The arrays run in parallel, one index per element. Each starts empty
 * so an untouched container gives zero loop iterations instead of a null dereference.
 */
class JTSTransferMetaData {
    /* unicode OFFSET and LENGTHS values are equal the non unicode ones */
    /* in Non unicode environments                                      */
    /* Arrays for structure/tables reflecting the containig elements    */
    String[] name = JCoRuntime.EMPTY_STR_ARRAY;
    int[]    nucLength = JCoRuntime.EMPTY_INT_ARRAY;
    int[]    ucLength = JCoRuntime.EMPTY_INT_ARRAY;
    byte[]   type = JCoRuntime.EMPTY_BYTE_ARRAY;
    byte[]   decimals = JCoRuntime.EMPTY_BYTE_ARRAY;
    String[] tabname = JCoRuntime.EMPTY_STR_ARRAY;
    boolean[] isTable = new boolean[0];
    byte[] flags = JCoRuntime.EMPTY_BYTE_ARRAY;
    int[] nucOffset = JCoRuntime.EMPTY_INT_ARRAY;
    int[] ucOffset = JCoRuntime.EMPTY_INT_ARRAY;          
    /* Length of the complete table */
    int tabLength = 0;
    /* UNICODE length of the complete table */
    int unicodeTabLength = 0;
} /* JTSTransferMetaData */
