/*
 * Resolves function module interfaces and dictionary structures and tables of the local system
 * through native lookups, and turns them into locked JCo metadata that is cached in the inherited
 * repository when found. Each of the three query methods creates a fresh JTSTransferMetaData and
 * lets a native method fill its parallel arrays. It then maps the returned status code to a
 * result, to null for "not found", or to an exception. getFunctionTemplate and getRecordMetaData
 * consult the cache first and query natively only on a miss. Structured fields recurse through
 * getRecordMetaData, so nested types are cached before the record that uses them.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.OutOfNativeMemoryError;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.Trc;

/** Repository of the local system.
 *  <br>
 *  Function templates and record meta data are retrieved through native calls
 *  and cached in the inherited repository.
 */
public class JTSRepository extends BasicRepository {

    private static native int nativeInitializer();

    static {
        // Natives are registered for this class first, and the native initializer runs only when
        // that succeeds. Any Exception or Error it throws is traced rather than rethrown, so class
        // loading still completes.
        if( JCoRuntime.registerNatives(JTSRepository.class) ) {
            try {
                nativeInitializer();
            }
            catch( Exception ex ) {
                Trc.criticalTrace("Class initialization failed for " + JTSRepository.class.getName(), ex);
            }
            catch( Error e ) {
                Trc.criticalTrace("Class initialization failed for " + JTSRepository.class.getName(), e);
            }
        }
    }
 
    /**
     * Bits of a parameter's flags byte. queryFunctionTemplate tests bits 2 (import), 4 (export)
     * and 8 (changing) before these two, and the first set bit in that order decides the parameter
     * kind.
     */
    final static int TABLE_PARAMETER = 0x10;
    final static int ABAP_EXCEPTION = 0x20;
    
    /**
     * ABAP type codes as delivered in the container's type array; convertABAPTypeToJCOType maps
     * them to JCo type codes.
     */
    private static final byte TYPC = 0;
    private static final byte TYPDATE = 1;
    private static final byte TYPP = 2;
    private static final byte TYPTIME = 3;
    private static final byte TYPX = 4;
    private static final byte TYPTABH = 5;
    private static final byte TYPNUM = 6;
    private static final byte TYPFLOAT = 7;
    private static final byte TYPINT = 8;
    private static final byte TYPINT2 = 9;
    private static final byte TYPINT1 = 10;
    private static final byte TYPSTRUC1 = 14;
    private static final byte TYPSTRUC2 = 15;
    private static final byte TYPCSTRING = 19;
    private static final byte TYPXSTRING = 20;
    private static final byte TYPDECF16 = 23;
    private static final byte TYPDECF34 = 24;
    private static final byte TYPBREF = 25;
    
    /**
     * Each native lookup fills the given container's parallel arrays, one entry per parameter or
     * field, sets its total lengths, and returns one of the status codes below.
     */
    private native int getFunctionInterface(String functionName, JTSTransferMetaData container);
    private native int getStructureDefinition(String structureName, JTSTransferMetaData container);
    private native int getTableDefinition(String tableName, JTSTransferMetaData container);
    /**
     * Status codes of getFunctionInterface. The structure and table lookups have their own sets
     * below, so an equal number means a different outcome depending on the call.
     */
    private static final int RfcFuncInfoOK = 0;
    private static final int RfcFuncInfoNameNotFound = 1;
    private static final int RfcFuncInfoFugrNotFound = 2;
    private static final int RfcFuncInfoFugrLoadOutOfDate = 3;
    private static final int RfcFuncInfoFugrSyntaxError = 4;
    private static final int RfcFuncInfoAbapMismatch = 5;
    private static final int RfcFuncInfoDdicMismatch = 6;
    private static final int RfcFuncInfoNoMem = 7;
    private static final int RfcFuncInfoInternalError = 8;
    /**
     * Status codes of getStructureDefinition.
     */
    private static final int RfcStructInfoOK = 0;
    private static final int RfcStructInfoTypeUnknown = 1;
    private static final int RfcStructInfoNoStruct = 2;
    private static final int RfcStructInfoNoMem = 3;
    private static final int RfcStructInfoAbapMismatch = 4;
    private static final int RfcStructInfoDdicMismatch = 5; //Dictionary error
    private static final int RfcStructInfoIntern = 6; //Internal error
    /**
     * Status codes of getTableDefinition.
     */
    private static final int RfcItabInfoOK = 0;
    private static final int RfcItabInfoTypeUnknown = 1;
    private static final int RfcItabInfoNoItab = 2;
    private static final int RfcItabInfoNoMem = 3;
    private static final int RfcItabAbapMismatch = 4;
    private static final int RfcItabDdicMismatch = 5; //Dictionary error
    private static final int RfcItabInfoInternal = 6; //Internal error

    /**
     * Maps an ABAP type code to the JCo type code used by the metadata classes; for example,
     * TYPXSTRING (20) yields 30. Both structure codes, 14 and 15, yield 17. Any unlisted code
     * yields -1, which every caller rejects with an illegal-state JCoException.
     */
    protected static byte convertABAPTypeToJCOType(byte type) {
        switch(type) {
            case TYPBREF: return 31;
            case TYPTABH: return 99; // TYPE_TABLE
            
            case TYPX: return 4; // TYPE_BYTE
            case TYPP: return 2; // TYPE_BCD
            case TYPDECF16: return 23; // TYPE_DECF16
            case TYPDECF34: return 24; // TYPE_DECF34
            
            case TYPC: return 0; // TYPE_CHAR
            case TYPNUM: return 6; // TYPE_NUM
            case TYPDATE: return 1; // TYPE_DATE
            case TYPTIME: return 3; // TYPE_TIME
            
            case TYPCSTRING: return 29; // TYPE_STRING
            case TYPXSTRING: return 30; // TYPE_XSTRING
            
            case TYPINT: return 8; // TYPE_INT
            case TYPINT2: return 9; // TYPE_INT2
            case TYPINT1: return 10; // TYPE_INT1
            case TYPFLOAT: return 7; // TYPE_FLOAT
            case TYPSTRUC1: return 17; // TYPE_STRUCTURE
            case TYPSTRUC2: return 17; // TYPE_STRUCTURE
            default: return -1;
        }
    }
    
    /**
     * Names the repository after the local system ID and traces its creation when level 4 tracing
     * is on.
     */
    public JTSRepository() {
        super(AbSysInfo.systemID, false);
        if (Trace.isOn(4, true))
            Trace.fireTrace(
                    4, 
                    new StringBuilder(50).
                        append("[JCoAPI] Created a local repository on system ").
                        append(AbSysInfo.systemID).
                        toString());
    }
    
    /**
     * Builds a function template for a module of the local system, or returns null when the module
     * or its function group is not found or the status code is unknown. Parameters are split into
     * import, export, changing and table lists plus ABAP exceptions. The lists are locked before
     * the template is built.
     */
    final JCoFunctionTemplate queryFunctionTemplate(String functionName) throws JCoException {
        
        int jarm_mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        
        if (Trace.isOn(8, true))
            Trace.fireTrace(
                    8,
                    new StringBuilder(65).
                        append("queryFunctionTemplate(").
                        append(functionName).
                        append(") in kernel").
                        toString());
        // Monitoring runs only when the runtime's internal mode has the MONITOR_JARM bit. Any
        // failure while starting it is traced and ignored, and the monitor stays null so the
        // finally block skips it.
        if( (jarm_mode&JCoRuntime.MONITOR_JARM) != 0 ) {
            try {
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JTSRepository");
                if( jarm_monitor != null ) {
                    jarm_monitor.startComponent();
                }
            }
            catch( Throwable th ) {
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "Exception within jarm component: " + th.toString());
            }
        }
        
        // Stays null unless the OK case runs.
        AbapFunctionTemplate functionTemplate = null;
        try {
            
            JTSTransferMetaData container = new JTSTransferMetaData();
            // The container comes back with one entry per parameter and exception; at trace level
            // 32 the raw status code is logged before it is interpreted.
            int ret = getFunctionInterface(functionName, container);
            if (Trace.isOn(32))
                Trace.fireTrace(32,
                    "Return value of getFunctionInterface for " + functionName + "==" + ret);
    
            switch (ret) {
            case RfcFuncInfoOK:
                int changingCount = 0;
                int importCount = 0;
                int exportCount = 0;
                int tableCount = 0;
                int exceptionCount = 0;
                // The first pass counts each kind so each list can be created with its exact size.
                // The else-if order sets precedence, so flags 0x12 count as an import, not a
                // table. This loop walks flags while the second pass walks name, so both arrays
                // must hold one entry per parameter.
                for (int i = 0; i < container.flags.length; i++) {
                    if ((container.flags[i] & 2) != 0) {
                        importCount++;
                    } else if ((container.flags[i] & 4) != 0) {
                        exportCount++;
                    } else if ((container.flags[i] & 8) != 0) {
                        changingCount++;
                    } else if ((container.flags[i] & JTSRepository.TABLE_PARAMETER) != 0) {
                        tableCount++;
                    } else if ( (container.flags[i] & JTSRepository.ABAP_EXCEPTION) != 0) {
                        exceptionCount++;
                    }
                }
                DefaultListMetaData template_imports = null;
                DefaultListMetaData template_exports = null;
                DefaultListMetaData template_changing = null;
                DefaultListMetaData template_tables = null;
                AbapExceptionModel[] exceptions = null;
                
                
                // A list is created only for a kind that occurs at least once; the template
                // receives null for any empty kind.
                if( importCount > 0 )
                    template_imports = new DefaultListMetaData("INPUT", importCount);
                
                if( exportCount > 0 )
                    template_exports = new DefaultListMetaData("OUTPUT", exportCount);
                
                if( changingCount > 0 )
                    template_changing = new DefaultListMetaData("CHANGING", changingCount);
                
                if( tableCount > 0 )
                    template_tables = new DefaultListMetaData("TABLES", tableCount);
                
                if( exceptionCount > 0) {
                    exceptions = new AbapExceptionModel[exceptionCount];
                    // The count is reset so it can serve as the write index into the exceptions
                    // array during the second pass.
                    exceptionCount = 0;
                }
                
                // The second pass tests the bits in the same order as the counting pass, so the
                // list chosen for an entry was always created above and the exceptions array never
                // overflows.
                for (int i = 0; i < container.name.length; i++) {
                    byte ptype = convertABAPTypeToJCOType(container.type[i]);
                    String tabname = container.tabname[i];
                    // The type check runs before the kind is examined, so an unsupported type
                    // aborts the whole template even for an exception entry.
                    if( ptype == -1)
                        throw new JCoException(136,
                                "JCO_ERROR_ILLEGAL_STATE",
                                "Parameter " + container.name[i] + " in function module " + functionName + " has an unsupported type " + container.type[i]);
                    
                    if( (container.flags[i] & 2) != 0 ) {
                        // A null or empty type name is passed on as null; the same holds for every
                        // kind below.
                        template_imports.add(
                                container.name[i],
                                ptype,
                                container.nucLength[i],
                                container.ucLength[i],
                                container.decimals[i],
                                null,
                                null,
                                container.flags[i],
                                tabname == null || tabname.length() == 0 ? null : tabname,
                                null, // AlternativeName
                                null  // constrains
                                );
                    }
                    else if( (container.flags[i] & 4) != 0 ){
                        template_exports.add(
                                container.name[i],
                                ptype,
                                container.nucLength[i],
                                container.ucLength[i],
                                container.decimals[i],
                                null,
                                null,
                                container.flags[i],
                                tabname == null || tabname.length() == 0 ? null : tabname,
                                null, // AlternativeName
                                null  // constrains
                                );
                    
                    }
                    else if( (container.flags[i] & 8) != 0 ) {
                        template_changing.add(
                                container.name[i],
                                ptype,
                                container.nucLength[i],
                                container.ucLength[i],
                                container.decimals[i],
                                null,
                                null,
                                container.flags[i],
                                tabname == null || tabname.length() == 0 ? null : tabname,
                                null, // AlternativeName
                                null  // constrains
                                );
                    }
                    else if( (container.flags[i] & TABLE_PARAMETER)!= 0 ) {
                        // Table parameters are always added as TYPE_TABLE whatever their converted
                        // type, and only bit 1 of their flags is kept.
                        template_tables.add(
                                container.name[i],
                                99, // TYPE_TABLE
                                container.nucLength[i],
                                container.ucLength[i],
                                container.decimals[i],
                                null,
                                null,
                                container.flags[i] & 1, // optional flag
                                tabname == null || tabname.length() == 0 ? null : tabname,
                                null, // AlternativeName
                                null  // constrains
                                );
                    }
                    else if( (container.flags[i] & ABAP_EXCEPTION) != 0 ) {
                        // The exception's name is used for both constructor arguments.
                        AbapExceptionModel ae = new AbapExceptionModel(container.name[i], 
                                container.name[i]);
                        exceptions[exceptionCount++] = ae;
                    }
                    else {
                        // An entry with none of the five kind bits set is rejected.
                        throw new JCoException(136,
                                "JCO_ERROR_ILLEGAL_STATE",
                                "Parameter " + container.name[i] + " has an invalid parameter type: "
                                + container.flags[i]);
                    }
                    
                }
                
                // Every non-null list is locked before it is handed to the template.
                if( template_changing != null )
                    template_changing.lock();
                
                if( template_imports != null )
                    template_imports.lock();
                
                if( template_exports != null )
                    template_exports.lock();
                
                if( template_tables != null )
                    template_tables.lock();
                
                // The last argument is true when the native call reported a non-zero total table
                // length.
                functionTemplate = new AbapFunctionTemplate(
                        functionName,
                        template_imports,
                        template_exports,
                        template_changing,
                        template_tables, 
                        exceptions,
                        container.tabLength != 0);
                break;
            // "Not found" is not an error: functionTemplate stays null, so getFunctionTemplate
            // returns null and caches nothing.
            case RfcFuncInfoNameNotFound:
            case RfcFuncInfoFugrNotFound:
                break;
            case RfcFuncInfoFugrLoadOutOfDate:
            case RfcFuncInfoFugrSyntaxError:
            case RfcFuncInfoAbapMismatch:
            case RfcFuncInfoDdicMismatch:
                // Load, syntax, ABAP and dictionary problems all surface as the same
                // system-failure JCoException.
                throw new JCoException(
                        104,
                        "JCO_ERROR_SYSTEM_FAILURE",
                        "Inconsistency detected when trying to get function template for " + functionName);
            case RfcFuncInfoNoMem:
                // A lack of native memory becomes an OutOfNativeMemoryError, an Error rather than
                // a JCoException.
                throw new OutOfNativeMemoryError("JTS repository, while getting function template for " + functionName);
                
            case RfcFuncInfoInternalError:
                throw new JCoException(
                        104,
                        "JCO_ERROR_SYSTEM_FAILURE",
                        "Internal error when trying to get function template for " + functionName);
            default:
                // An unknown code is traced at level 2 regardless of the trace setting, and the
                // method returns null.
                Trace.fireTrace(2, "Unknown return code of getFunctionInterface: " + ret);
            }
            
        } finally {
            // Runs whether the lookup returned or threw. It records the function name as the
            // action, then ends the component and the request. Monitoring failures here are only
            // traced and never replace the lookup's own result or exception.
            if( jarm_monitor != null ) {
                try {
                    jarm_monitor.compAction(functionName);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                }
                catch( Throwable th ) {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "Exception within jarm component: " + th.toString());
                }
            }
        }
        
        return functionTemplate;
    }
    
    /**
     * Builds record metadata for a dictionary structure, resolving structured and table-typed
     * fields recursively through getRecordMetaData. If the name is not a structure, it retries it
     * as a table through queryTableMetaData. A non-null result is locked before it is returned.
     */
    final DefaultRecordMetaData queryRecordMetaData(String structureName) throws JCoException {
        
        if (Trace.isOn(8))
            Trace.fireTrace(8, "queryRecordMetaData " + structureName);
        
        int jarm_mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        if( (jarm_mode&JCoRuntime.MONITOR_JARM) != 0 ) {
            try {
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JTSRepository");
                if( jarm_monitor != null ) {
                    jarm_monitor.startComponent();
                }
            }
            catch( Throwable th ) {
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "Exception within jarm component: " + th.toString());
            }
        }
        
        // Stays null unless a case below assigns it.
        DefaultRecordMetaData meta = null;
        try {
            // A fresh container per query, so the nested queries triggered by child fields never
            // overwrite these arrays.
            JTSTransferMetaData container = new JTSTransferMetaData();
            int ret = getStructureDefinition(structureName, container);
            if (Trace.isOn(32))
                Trace.fireTrace(32,
                    "Return value of getStructureDefintion for " + structureName + "==" + ret);
            switch (ret) {
            case RfcStructInfoOK:
                meta = new DefaultRecordMetaData(structureName);
                JCoRecordMetaData childMetaData = null;
                for (int i = 0; (i < container.name.length); i++) {
                    byte ftype = convertABAPTypeToJCOType(container.type[i]);
                    childMetaData = null;
                    
                    // Only structure (17) and table (99) fields need child metadata; all other
                    // fields get null.
                    switch(ftype) {
                        case -1:
                            throw new JCoException(136,
                                    "JCO_ERROR_ILLEGAL_STATE",
                                    "Field "
                                            + container.name[i]
                                            + " in structure "
                                            + structureName
                                            + " has an unsupported type " + container.type[i]);
                        case 17: // TYPE_STRUCTURE
                        case 99: // TYPE_TABLE
                            // Goes through the caching getRecordMetaData, so an already resolved
                            // child is reused and a new one is queried, cached and locked before
                            // this field is added. A null child aborts the outer structure.
                            childMetaData = getRecordMetaData(container.tabname[i]);
                            if(childMetaData == null){ // structure or table should exist at this point
                                throw new JCoException(136,
                                        "JCO_ERROR_ILLEGAL_STATE",
                                        "Field "
                                                + container.name[i]
                                                + " in structure "
                                                + structureName
                                                + " has an unsupported structure type "
                                                + container.tabname[i]);
                            }
                            break;
                        default:
                            break;
                    }
                    
                    // Fields are added in the order the native call delivered them, each with its
                    // non-Unicode and Unicode length and offset.
                    meta.add(
                            container.name[i],
                            ftype,
                            container.nucLength[i],
                            container.nucOffset[i],
                            container.ucLength[i],
                            container.ucOffset[i],
                            container.decimals[i],
                            null,
                            childMetaData,
                            null);
                }
                
                // The record length comes from the native totals rather than being summed from the
                // fields.
                meta.setRecordLength(container.tabLength, container.unicodeTabLength);
                
                // Type1 metadata is built only when the record has numOdata entries and checkType1
                // accepts it, and only after all fields and the record length are set.
                if( meta.numOdata > 0 && checkType1(meta) ) {
                    if (Trace.isOn(32))
                        Trace.fireTrace(32, structureName + " is a nested type 1 structure");
                    meta.type1MetaData = meta.new Type1MetaData();
                    meta.type1MetaData.constructMetaData();
                }
                break;
            // An unknown type yields null without an exception.
            case RfcStructInfoTypeUnknown:
                break;
            case RfcStructInfoNoStruct:
                //Struct not found. Either this is an unknown structure or it is a table
                meta = queryTableMetaData(structureName);
                break;
            case RfcStructInfoNoMem:
                throw new OutOfNativeMemoryError("JTS repository, while getting structure definition for " + structureName);
            case RfcStructInfoAbapMismatch:
            case RfcStructInfoDdicMismatch:
                throw new JCoException(
                        104,
                        "JCO_ERROR_SYSTEM_FAILURE",
                        "Inconsistency detected when trying to get structure definition for " + structureName);
            case RfcStructInfoIntern:
                throw new JCoException(
                        104,
                        "JCO_ERROR_SYSTEM_FAILURE",
                        "Internal error when trying to get structure definition for " + structureName);
            default:
                // An unknown code is traced at level 2 and leaves meta null.
                Trace.fireTrace(2, "Unknown return code of getStructureDefinition: " + ret);
            }
        } finally {
            // Ends monitoring exactly as in queryFunctionTemplate, whether the lookup succeeded or
            // threw.
            if( jarm_monitor != null ) {
                try {
                    jarm_monitor.compAction(structureName);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                }
                catch( Throwable th ) {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "Exception within jarm component: " + th.toString());
                }
            }
        }
        // Locking happens after monitoring has ended and only for a non-null result, including one
        // built by queryTableMetaData.
        if( meta != null ) {
            meta.lock();
        }
        return meta;
    }
    
    /**
     * Describes a dictionary table type from its line type, which the native call reports at entry
     * 0. It returns null when the name is unknown or not a table. Unlike queryRecordMetaData, it
     * does not lock the result itself.
     */
    final DefaultRecordMetaData queryTableMetaData(String tableName) throws JCoException {       
        if (Trace.isOn(8))
            Trace.fireTrace(  8, "queryRecordMetaData " + tableName);        
        int jarm_mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        if( (jarm_mode&JCoRuntime.MONITOR_JARM) != 0 ) {
            try {
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JTSRepository");
                if( jarm_monitor != null ) {
                    jarm_monitor.startComponent();
                }
            }
            catch( Throwable th ) {
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "Exception within jarm component: " + th.toString());
            }
        }        
        DefaultRecordMetaData meta = null;
        try {
            JTSTransferMetaData container = new JTSTransferMetaData();
            int ret = getTableDefinition(tableName, container);
            
            if (Trace.isOn(32))
                Trace.fireTrace(32,
                    "Return value of getTableDefintion for " + tableName + "==" + ret);
    
            switch (ret) {
            case RfcItabInfoOK:
                meta = new DefaultRecordMetaData(tableName);
                //Structure definitions are always at entry 0
                meta.typeName = container.tabname[0];
                JCoRecordMetaData childMetaData = null;
                byte jcoType = convertABAPTypeToJCOType(container.type[0]);
                // A structured line yields a record holding the line structure's fields. A table
                // line or an elementary line yields a record holding one unnamed field of that
                // type.
                switch(jcoType) {
                    case -1:
                        throw new JCoException(136,
                                "JCO_ERROR_ILLEGAL_STATE",
                                "Vector "
                                        + tableName
                                        + " consists of an unsupported type "
                                        + container.type[0]);
                    // A structured line requires its structure to resolve; if it does not, the
                    // lookup aborts with an illegal-state JCoException.
                    case 17: // TYPE_STRUCTURE
                        childMetaData = getRecordMetaData(container.tabname[0]);
                        if(childMetaData == null) // the line structure should exist at this point
                            throw new JCoException(136,
                                    "JCO_ERROR_ILLEGAL_STATE",
                                    "Vector "
                                            + tableName
                                            + " consists of an unsupported structure type "
                                            + container.tabname[0]);
                        // Copy all fields of childMetaData to meta
                        meta.copy(childMetaData);
                        // After the copy, the type and record names are set again so the record
                        // carries the table's name with the line type as its type name. This case
                        // returns at once and skips the single-field record built below.
                        meta.typeName = container.tabname[0];
                        meta.recName = tableName;
                        return meta;
                    case 99: // TYPE_TABLE
                        // A nested table line resolves its own metadata as the child and then
                        // continues into the single-field case below.
                        childMetaData = getRecordMetaData(container.tabname[0]);
                        if(childMetaData == null){ // structure or table should exist at this point
                            throw new JCoException(136,
                                    "JCO_ERROR_ILLEGAL_STATE",
                                    "Vector "
                                            + tableName
                                            + " consists of an unsupported table type "
                                            + container.tabname[0]);
                        }    
                    default:
                        break;
                }                     
                // The single field has an empty name, offset 0 and the table's total lengths; for
                // example, totals of 8 and 16 give one field of non-Unicode length 8 and Unicode
                // length 16, both at offset 0.
                meta.add("", jcoType, container.tabLength, 0, container.unicodeTabLength, 0,
                        container.decimals[0], null,
                        childMetaData, null);                
                // The record length equals the single field's length.
                meta.setRecordLength(container.tabLength, container.unicodeTabLength);   
                break;            
            case RfcItabInfoTypeUnknown:
                break;
            case RfcItabInfoNoItab:
                // Traced at level 2 regardless of the trace setting; meta stays null.
                Trace.fireTrace(2, tableName + " is neither table or structure");
                break;
            case RfcItabInfoNoMem:
                throw new OutOfNativeMemoryError("JTS repository, while getting table definition for " + tableName);
            case RfcItabAbapMismatch:
            case RfcItabDdicMismatch:
                throw new JCoException(104,
                        "JCO_ERROR_SYSTEM_FAILURE",
                        "Inconsistency detected when trying to get table definition for " + tableName);
            case RfcItabInfoInternal:
                throw new JCoException(104,
                        "JCO_ERROR_SYSTEM_FAILURE",
                        "Internal error when trying to get table definition for " + tableName);
            default:
                // An unknown code is traced and leaves meta null.
                Trace.fireTrace(2, "Unknown return code of getTableDefinition: " + ret);
            }
        } finally {
            // Ends monitoring exactly as in the other two queries.
            if( jarm_monitor != null ) {
                try {
                    jarm_monitor.compAction(tableName);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                }
                catch( Throwable th ) {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "Exception within jarm component: " + th.toString());
                }
            }
        }
        return meta;
    }    
    
    /**
     * Checks the inherited cache first and queries natively only on a miss. A found template is
     * added and then read back from the base repository, so the caller gets whatever the base
     * repository holds for that name. A null result is not cached, so a missing module is queried
     * again on every call.
     */
    @Override
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
        JCoFunctionTemplate template = super.getFunctionTemplate(functionName);
        if (template == null) {
            template = queryFunctionTemplate(functionName);
            if (template != null) {
                super.addFunctionTemplate(template);
                template = super.getFunctionTemplate(functionName);
            }
        }
        return template;
    }

    /**
     * Follows the same cache-then-query pattern, but returns the queried object itself after
     * adding it. A null result is not cached.
     */
    @Override
    public DefaultRecordMetaData getRecordMetaData(String recordName) throws JCoException {
        DefaultRecordMetaData meta = super.getRecordMetaData(recordName);
        if (meta == null) {
            meta = queryRecordMetaData(recordName);
            if (meta != null)
                super.addRecordMetaData(meta);
        }
        return meta;
    }
}
