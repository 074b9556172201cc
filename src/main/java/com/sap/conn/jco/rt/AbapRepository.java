/*
 * Loads function, structure/table and class metadata from an ABAP partner over RFC and keeps it in
 * the cache inherited from BasicRepository. The public getters check that cache first. On a miss
 * they call query methods that try the current destination and, for a fixed set of error groups,
 * the other destinations in destinationList, promoting the first that answers. The remote work
 * goes to a helper chosen once at construction: DDICHelper issues release-dependent dictionary
 * calls per object, while TurboDDICHelper fetches functions and types in one RFC_METADATA_GET
 * round trip. Static blocks fix the row and parameter layouts of those calls, and
 * RepositoryLoadResult collects per-name outcomes of batched lookups.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.ObjectList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Repository that reads meta data with the help of RFC calls to the ABAP data dictionary
 * and keeps the read data in a local cache, so that any later use is fast.
 */
public class AbapRepository extends BasicRepository {

    /**
     * Per-thread stack of class metadata that is still being built. queryClassMetaData pushes the
     * current class before resolving a class-typed attribute, and scans the stack first, so that a
     * class referring back to an ancestor receives the unfinished ancestor instead of recursing
     * without end. initialValue gives each thread its own empty list on its first get.
     */
    static class QueryClassHierarchy extends ThreadLocal<ObjectList<DefaultClassMetaData>> {
        protected ObjectList<DefaultClassMetaData> initialValue() {
            return new ObjectList<DefaultClassMetaData>();
        }
    };

    /**
     * Row layout of the PARAMS table of RFC_GET_FUNCTION_INTERFACE, with twelve fields as the
     * constructor count says. After name and type, each add gives the non-Unicode length and
     * offset and then the Unicode length and offset. For example, PARAMETER starts at 1 with 30
     * bytes, so TABNAME starts at 31; in the Unicode layout 60 bytes from 2 put TABNAME at 62.
     * Because the _v4 and _v5 table lists are the _v2 list, every release from 400 up reads
     * function interfaces through this layout.
     */
    protected static final DefaultRecordMetaData funint_v2           = new DefaultRecordMetaData("RFC_FUNINT", 12);
    /**
     * Row layout of the FIELDS table of RFC_GET_STRUCTURE_DEFINITION for releases 200 to 299. Only
     * non-Unicode values are given and every Unicode value is 0. queryRecordMetaData reads it by
     * index: 1 FIELDNAME, 3 OFFSET, 4 INTLENGTH, 5 DECIMALS, 6 EXID.
     */
    protected static final DefaultRecordMetaData fields_v2           = new DefaultRecordMetaData("RFC_FIELDS", 7);

    /**
     * Layout used for releases 300 to 399, with 10-character TABNAME and FIELDNAME and no OPTIONAL
     * column, so its indices run from 0 to 10 only. For that reason DDICHelper reads the default
     * from index 9 rather than index 11 for releases between 201 and 459.
     */
    protected static final DefaultRecordMetaData funint_v3           = new DefaultRecordMetaData("RFC_FUNINT", 11);
    /**
     * Same columns as fields_v2 but with 10-character names, which moves POSITION to offset 20.
     * The record length of 40 is set explicitly, three bytes past the end of EXID at 37.
     */
    protected static final DefaultRecordMetaData fields_v3           = new DefaultRecordMetaData("RFC_FIELDS", 7);

    /**
     * Row layout of the IMPORT_PARAMETER table of FUNCTION_IMPORT_INTERFACE. DDICHelper reads
     * column 0 (PARAMETER) to find the import by name and column 4 (OPTIONAL) to decide whether to
     * set bit 1 on it.
     */
    protected static final DefaultRecordMetaData rsimp_v3            = new DefaultRecordMetaData("RSIMP", 8);
    /**
     * Row layout of TABLES_PARAMETER. Its OPTIONAL column has index 3, which DDICHelper reads to
     * mark optional table parameters by name.
     */
    protected static final DefaultRecordMetaData rstbl_v3            = new DefaultRecordMetaData("RSTBL", 5);

    /**
     * Header layout returned as X030L_WA by DDIF_FIELDINFO_GET below release 500. Callers read
     * TABLEN at index 7 as the record length, TABTYPE at 11 and FLAG3 at 16. TABLEN and KEYLEN are
     * narrower here than in x030l_v5, which is why the later fields sit at smaller offsets in this
     * layout.
     */
    protected static final DefaultRecordMetaData x030l_v4            = new DefaultRecordMetaData("X030L", 25);
    /**
     * Field description layout with 42 columns. Code below reads it by index: 1 FIELDNAME, 4
     * OFFSET, 5 DOMNAME, 6 ROLLNAME, 9 INTLEN, 11 DECIMALS, 12 DATATYPE, 13 INTTYPE, 14 REFTABLE,
     * 27 FIELDTEXT. Character fields take twice their length in the Unicode layout (TABNAME 30
     * becomes 60), and so do the type-6 fields such as POSITION (4 becomes 8). Reordering these
     * add calls therefore changes what those index reads return.
     */
    protected static final DefaultRecordMetaData dfies_v4            = new DefaultRecordMetaData("DFIES", 42);
    /**
     * Row layout of LINES_DESCR, read by index: 0 TYPENAME, 1 TYPEKIND and 2 FIELDS, a nested
     * table of dfies_v4 rows.
     */
    protected static final DefaultRecordMetaData ddtypelist_v4       = new DefaultRecordMetaData("DDTYPELIST", 3);

    /**
     * Field description for later releases: the 42 dfies_v4 columns plus COMPTYPE at index 42 and
     * LFIELDNAME at index 43. constructMetaData uses these two to tell embedded structures, line
     * types and table types apart and to see where the rows of a nested structure end.
     */
    protected static final DefaultRecordMetaData dfies_v5            = new DefaultRecordMetaData("DFIES", 44);
    /**
     * Wider header used from release 500 and by DD_GET_CLIDEP_STRUCT_REMOTE. It adds COMPCNT and
     * LEAFCNT at the end, while TABLEN (7), TABTYPE (11) and FLAG3 (16) keep the indices that
     * queryRecordMetaData reads.
     */
    protected static final DefaultRecordMetaData x030l_v5            = new DefaultRecordMetaData("X030L", 27);
    /**
     * Same three columns as ddtypelist_v4, but its FIELDS rows use dfies_v5, so nested field
     * tables also carry COMPTYPE and LFIELDNAME.
     */
    protected static final DefaultRecordMetaData ddtypelist_v5       = new DefaultRecordMetaData("DDTYPELIST", 3);

    /**
     * Attribute rows of SEO_GET_CLIF_REMOTE. queryClassMetaData reads VISIBILITY (2),
     * ATTRIBUTE_KIND (3), READ_ONLY (4), DATA_TYPE (6), TYPE_NAME (7), LENGTH (9), DECIMALS (10),
     * DEFAULT_VALUE (11) and DESCRIPTION (12) by index, and CLIF_NAME (0) as the declaring class.
     */
    protected static final DefaultRecordMetaData typeSEO_ATTRIBUTES_REMOTE  = new DefaultRecordMetaData("SEO_ATTRIBUTES_REMOTE", 13);

    /**
     * One-column row holding a class or interface name. It serves both the parent class table and
     * the implemented interface table, whose column 0 queryClassMetaData copies into string
     * arrays.
     */
    protected static final DefaultRecordMetaData typeSEO_CLSKEYS     = new DefaultRecordMetaData("SEO_CLSKEYS", 1);

    /**
     * Three consecutive 14-character fields: 42 bytes in the non-Unicode layout and 84 in the
     * Unicode one.
     */
    protected static final DefaultRecordMetaData typeDDNTABTMSTS     = new DefaultRecordMetaData("DDNTABTMSTS", 3);

    /**
     * Imports of RFC_GET_FUNCTION_INTERFACE: FUNCNAME at index 0 and NONE_UNICODE_LENGTH at index
     * 1, which DDICHelper sets to 'X' only with containsUnicodeInfo. The last add argument is the
     * flag word. DDICHelper gives imports bit 2 and optional ones bit 1 as well, so 3 marks
     * NONE_UNICODE_LENGTH as an optional import.
     */
    protected static final DefaultListMetaData getFunctionInterfaceImports  = new DefaultListMetaData("FUNINTIMP", 2);
    /**
     * Single export REMOTE_BASXML_SUPPORTED. getRfcGetFunctionInterfaceTemplate attaches it only
     * for release 710 and up or an unknown release 0, and DDICHelper reads it at index 0.
     */
    protected static final DefaultListMetaData getFunctionInterfaceExports  = new DefaultListMetaData("FUNINTEXP", 1);
    protected static final DefaultListMetaData getFunctionInterfaceTables_v2 = new DefaultListMetaData("FUNINTTAB", 1);
    protected static final DefaultListMetaData getFunctionInterfaceTables_v3 = new DefaultListMetaData("FUNINTTAB", 1);
    /**
     * The _v4 and _v5 lists are the very same object as _v2, so from release 400 upward every
     * partner uses the funint_v2 rows. A field added to one of them appears in all three.
     */
    protected static final DefaultListMetaData getFunctionInterfaceTables_v4 = getFunctionInterfaceTables_v2;
    protected static final DefaultListMetaData getFunctionInterfaceTables_v5 = getFunctionInterfaceTables_v4;

    /**
     * TABNAME import of RFC_GET_STRUCTURE_DEFINITION with 30 characters for releases 200 to 299;
     * the _v3 variant below takes 10 characters for releases 300 to 399.
     */
    protected static final DefaultListMetaData getStructureDefinitionImports_v2  = new DefaultListMetaData("STRDEFIMP", 1);
    protected static final DefaultListMetaData getStructureDefinitionImports_v3  = new DefaultListMetaData("STRDEFIMP", 1);
    /**
     * TABLENGTH export, read at index 0 by queryRecordMetaData as the record length.
     */
    protected static final DefaultListMetaData getStructureDefinitionExports   = new DefaultListMetaData("STRDEFEXP", 1);
    protected static final DefaultListMetaData getStructureDefinitionTables_v2  = new DefaultListMetaData("STRDEFTAB", 1);
    protected static final DefaultListMetaData getStructureDefinitionTables_v3  = new DefaultListMetaData("STRDEFTAB", 1);

    /**
     * Imports of DDIF_FIELDINFO_GET by index: 0 TABNAME, 1 ALL_TYPES, 2 LFIELDNAME, 3 UCLEN.
     * Callers deactivate LFIELDNAME unless they ask for one field. They deactivate UCLEN unless
     * containsUnicodeInfo is set; in that case they make one call with ddifFieldInfoGetNUC and a
     * second with ddifFieldInfoGetUC to obtain both length variants.
     */
    protected static final DefaultListMetaData ddifFieldInfoGetImports        = new DefaultListMetaData("DDIFIMP", 4);
    /**
     * Exports by index: 0 DFIES_WA, 1 X030L_WA, 2 DDOBJTYPE, 3 LINES_DESCR. Callers switch off the
     * exports they do not read. Type 17 makes the first two single structures and type 99 makes
     * LINES_DESCR a table. The three export variants differ only in which DFIES, X030L and
     * LINES_DESCR layouts they use.
     */
    protected static final DefaultListMetaData ddifFieldInfoGetExports_v4    = new DefaultListMetaData("DDIFEXP", 4);
    /**
     * Used for releases 462 to 499: DFIES and LINES_DESCR already in the v5 layout while X030L
     * stays in the v4 layout.
     */
    protected static final DefaultListMetaData ddifFieldInfoGetExports_v462   = new DefaultListMetaData("DDIFEXP", 4);
    protected static final DefaultListMetaData ddifFieldInfoGetExports_v5    = new DefaultListMetaData("DDIFEXP", 4);
    protected static final DefaultListMetaData ddifFieldInfoGetTables_v4     = new DefaultListMetaData("DDIFTAB", 1);
    protected static final DefaultListMetaData ddifFieldInfoGetTables_v5     = new DefaultListMetaData("DDIFTAB", 1);

    /**
     * Values sent in the UCLEN import. The first call of a pair sends NUC and the second UC, and
     * every variable ending in _UC holds the answer of the second call.
     */
    protected static final byte[] ddifFieldInfoGetNUC = {1};
    protected static final byte[] ddifFieldInfoGetUC  = {2};

    /**
     * FUNCNAME import of FUNCTION_IMPORT_INTERFACE. DDICHelper calls that function only for
     * releases 201 to 459, to learn which imports and tables are optional.
     */
    protected static final DefaultListMetaData functionImportInterfaceImports = new DefaultListMetaData("FUNIMPINTIMP", 1);
    protected static final DefaultListMetaData functionImportInterfaceTables  = new DefaultListMetaData("FUNIMPINTTAB", 2);

    /**
     * CLASS_KEY and INCLUDE_INHERITED_ELEMENTS. queryClassMetaData sets the latter to 'X', so
     * attributes of parent classes come back as well, each carrying its declaring class.
     */
    protected static final DefaultListMetaData seoGetClifRemoteImports = new DefaultListMetaData("IMPORTS", 2);
    /**
     * Export tables by index: 0 ATTRIBUTES, 1 IMPLEMENTED_INTERFACES, 2 PARENT_CLASSES, the
     * indices queryClassMetaData reads.
     */
    protected static final DefaultListMetaData seoGetClifRemoteExports = new DefaultListMetaData("EXPORTS", 3);

    /**
     * MAIN_STRUCTURE receives the parent structure name of a generic box in
     * resolveDynamicRecordMetaData.
     */
    protected static final DefaultListMetaData ddGetClidepStructImports = new DefaultListMetaData("IMPORTS", 2);
    /**
     * NTAB_FIELDS carries dfies_v5 rows that resolveDynamicRecordMetaData reads by name and hands
     * to constructMetaData.
     */
    protected static final DefaultListMetaData ddGetClidepStructExports = new DefaultListMetaData("EXPORTS", 3);

    // ABAP type names and the matching type ids
    protected static final String[] ABAP_TYPES = {"b", "I", "P", "D", "N", "T", "C", "F", "s", "X", "STRING", "XSTRING",
            "u", "v", "h", "DECFLOAT16", "DECFLOAT34", "BREF", "BRFG"};
    /**
     * Parallel to ABAP_TYPES: both arrays hold 19 entries, and index j of one belongs to index j
     * of the other. For example, a parameter whose type name is STRING (index 10) gets the JCo
     * type of 'g'. A new entry must go into both arrays at the same position.
     */
    protected static final char[] ABAP_EXIDS = {'b', 'I', 'P', 'D', 'N', 'T', 'C', 'F', 's', 'X', 'g', 'y', 'u', 'v',
            'h', 'a', 'e', 'j', 'k'};

    /**
     * Shared by all repository instances; being a ThreadLocal, each thread sees only the classes
     * it is resolving itself.
     */
    private static QueryClassHierarchy queryClassHierarchy;

    /**
     * Every layout is filled and then locked here, once per class load, before any instance can
     * use it. dfies_v5 copies dfies_v4, and the ddtypelist layouts refer to the DFIES layouts, so
     * those blocks have to run in this order.
     */
    static
    {
        funint_v2.add("PARAMCLASS"    , 0, 1,  0,   2,   0);
        funint_v2.add("PARAMETER"     , 0, 30, 1,  60,   2);
        funint_v2.add("TABNAME"       , 0, 30, 31, 60,  62);
        funint_v2.add("FIELDNAME"     , 0, 30, 61, 60, 122);
        funint_v2.add("EXID"          , 0, 1, 91,   2, 182);
        funint_v2.add("POSITION"      , 8, 4, 92,   4, 184);
        funint_v2.add("OFFSET"        , 8, 4, 96,   4, 188);
        funint_v2.add("INTLENGTH"     , 8, 4, 100,  4, 192);
        funint_v2.add("DECIMALS"      , 8, 4, 104,  4, 196);
        funint_v2.add("DEFAULT"       , 0, 21, 108, 42, 200);
        funint_v2.add("PARAMTEXT"     , 0, 79, 129, 158, 242);
        funint_v2.add("OPTIONAL"      , 0, 1, 208, 2, 400);
        // The record length is given explicitly: OPTIONAL ends at 209 and 402, yet the record is
        // 216 bytes non-Unicode and 404 Unicode.
        funint_v2.setRecordLength(216, 404);
        funint_v2.lock();

        fields_v2.add("TABNAME"       , 0, 30, 0, 0, 0);
        fields_v2.add("FIELDNAME"     , 0, 30, 30, 0, 0);
        fields_v2.add("POSITION"      , 8, 4, 60, 0, 0);
        fields_v2.add("OFFSET"        , 8, 4, 64, 0, 0);
        fields_v2.add("INTLENGTH"     , 8, 4, 68, 0, 0);
        fields_v2.add("DECIMALS"      , 8, 4, 72, 0, 0);
        fields_v2.add("EXID"          , 0, 1, 76, 0, 0);
        fields_v2.setRecordLength(77, 0);
        fields_v2.lock();

        funint_v3.add("PARAMCLASS"    , 0, 1,  0, 0, 0);
        funint_v3.add("PARAMETER"     , 0, 30, 1, 0, 0);
        funint_v3.add("TABNAME"       , 0, 10, 31, 0, 0);
        funint_v3.add("FIELDNAME"     , 0, 10, 41, 0, 0);
        funint_v3.add("EXID"          , 0, 1, 51, 0, 0);
        funint_v3.add("POSITION"      , 8, 4, 52, 0, 0);
        funint_v3.add("OFFSET"        , 8, 4, 56, 0, 0);
        funint_v3.add("INTLENGTH"     , 8, 4, 60, 0, 0);
        funint_v3.add("DECIMALS"      , 8, 4, 64, 0, 0);
        funint_v3.add("DEFAULT"       , 0, 21, 68, 0, 0);
        funint_v3.add("PARAMTEXT"     , 0, 79, 89, 0, 0);
        funint_v3.setRecordLength(168, 0);
        funint_v3.lock();

        fields_v3.add("TABNAME"       , 0, 10, 0, 0, 0);
        fields_v3.add("FIELDNAME"     , 0, 10, 10, 0, 0);
        fields_v3.add("POSITION"      , 8, 4, 20, 0, 0);
        fields_v3.add("OFFSET"        , 8, 4, 24, 0, 0);
        fields_v3.add("INTLENGTH"     , 8, 4, 28, 0, 0);
        fields_v3.add("DECIMALS"      , 8, 4, 32, 0, 0);
        fields_v3.add("EXID"          , 0, 1, 36, 0, 0);
        fields_v3.setRecordLength(40, 0);
        fields_v3.lock();

        rsimp_v3.add("PARAMETER" , 0, 30,  0, 0, 0);
        rsimp_v3.add("DBFIELD"   , 0, 26, 30, 0, 0);
        rsimp_v3.add("DEFAULT"   , 0, 21, 56, 0, 0);
        rsimp_v3.add("TYPES"     , 0,  1, 77, 0, 0);
        rsimp_v3.add("OPTIONAL"  , 0,  1, 78, 0, 0);
        rsimp_v3.add("REFERENCE" , 0,  1, 79, 0, 0);
        rsimp_v3.add("CHANGING"  , 0,  1, 80, 0, 0);
        rsimp_v3.add("TYP"       , 0, 30, 81, 0, 0);
        rsimp_v3.setRecordLength(112, 0);
        rsimp_v3.lock();

        rstbl_v3.add("PARAMETER" , 0, 30,  0, 0, 0);
        rstbl_v3.add("DBSTRUCT"  , 0, 26, 30, 0, 0);
        rstbl_v3.add("TYPES"     , 0,  1, 56, 0, 0);
        rstbl_v3.add("OPTIONAL"  , 0,  1, 57, 0, 0);
        rstbl_v3.add("TYP"       , 0, 30, 58, 0, 0);
        rstbl_v3.setRecordLength(88, 0);
        rstbl_v3.lock();

        x030l_v4.add("TABNAME"     , 0, 30,  0, 0, 0);
        x030l_v4.add("DBASE"       , 0,  1, 30, 0, 0);
        x030l_v4.add("UUID"        , 4, 16, 31, 0, 0);
        x030l_v4.add("CRSTAMP"     , 0, 14, 47, 0, 0);
        x030l_v4.add("ABSTAMP"     , 0, 14, 61, 0, 0);
        x030l_v4.add("DYSTAMP"     , 0, 14, 75, 0, 0);
        x030l_v4.add("FLDCNT"      , 4,  2, 89, 0, 0);
        x030l_v4.add("TABLEN"      , 4,  2, 91, 0, 0);
        x030l_v4.add("KEYCNT"      , 4,  1, 93, 0, 0);
        x030l_v4.add("KEYLEN"      , 4,  1, 94, 0, 0);
        x030l_v4.add("CLPOS"       , 4,  1, 95, 0, 0);
        x030l_v4.add("TABTYPE"     , 0,  1, 96, 0, 0);
        x030l_v4.add("TABFORM"     , 0,  1, 97, 0, 0);
        x030l_v4.add("REFNAME"     , 0, 30, 98, 0, 0);
        x030l_v4.add("FLAGBYTE"    , 4,  1,128, 0, 0);
        x030l_v4.add("EXROUT"      , 4,  1,129, 0, 0);
        x030l_v4.add("FLAG3"       , 4,  1,130, 0, 0);
        x030l_v4.add("FLAG4"       , 4,  1,131, 0, 0);
        x030l_v4.add("FLAG5"       , 4,  1,132, 0, 0);
        x030l_v4.add("FLAG6"       , 4,  1,133, 0, 0);
        x030l_v4.add("BUFSTATE"    , 0,  1,134, 0, 0);
        x030l_v4.add("BUFPARM"     , 4,  2,135, 0, 0);
        x030l_v4.add("ALIGN"       , 4,  1,137, 0, 0);
        x030l_v4.add("POINTERLG"   , 4,  1,138, 0, 0);
        x030l_v4.add("UNICODELG"   , 4,  1,139, 0, 0);
        x030l_v4.setRecordLength(140, 0);
        x030l_v4.lock();

        dfies_v4.add("TABNAME"     , 0, 30,  0,  60,   0);
        dfies_v4.add("FIELDNAME"   , 0, 30, 30,  60,  60);
        dfies_v4.add("LANGU"       , 0,  1, 60,   2, 120);
        dfies_v4.add("POSITION"    , 6,  4, 61,   8, 122);
        dfies_v4.add("OFFSET"      , 6,  6, 65,  12, 130);
        dfies_v4.add("DOMNAME"     , 0, 30, 71,  60, 142);
        dfies_v4.add("ROLLNAME"    , 0, 30,101,  60, 202);
        dfies_v4.add("CHECKTABLE"  , 0, 30,131,  60, 262);
        dfies_v4.add("LENG"        , 6,  6,161,  12, 322);
        dfies_v4.add("INTLEN"      , 6,  6,167,  12, 334);
        dfies_v4.add("OUTPUTLEN"   , 6,  6,173,  12, 346);
        dfies_v4.add("DECIMALS"    , 6,  6,179,  12, 358);
        dfies_v4.add("DATATYPE"    , 0,  4,185,   8, 370);
        dfies_v4.add("INTTYPE"     , 0,  1,189,   2, 378);
        dfies_v4.add("REFTABLE"    , 0, 30,190,  60, 380);
        dfies_v4.add("REFFIELD"    , 0, 30,220,  60, 440);
        dfies_v4.add("PRECFIELD"   , 0, 30,250,  60, 500);
        dfies_v4.add("AUTHORID"    , 0,  3,280,   6, 560);
        dfies_v4.add("MEMORYID"    , 0, 20,283,  40, 566);
        dfies_v4.add("LOGFLAG"     , 0,  1,303,   2, 606);
        dfies_v4.add("MASK"        , 0, 20,304,  40, 608);
        dfies_v4.add("MASKLEN"     , 6,  4,324,   8, 648);
        dfies_v4.add("CONVEXIT"    , 0,  5,328,  10, 656);
        dfies_v4.add("HEADLEN"     , 6,  2,333,   4, 666);
        dfies_v4.add("SCRLEN1"     , 6,  2,335,   4, 670);
        dfies_v4.add("SCRLEN2"     , 6,  2,337,   4, 674);
        dfies_v4.add("SCRLEN3"     , 6,  2,339,   4, 678);
        dfies_v4.add("FIELDTEXT"   , 0, 60,341, 120, 682);
        dfies_v4.add("REPTEXT"     , 0, 55,401, 110, 802);
        dfies_v4.add("SCRTEXT_S"   , 0, 10,456,  20, 912);
        dfies_v4.add("SCRTEXT_M"   , 0, 20,466,  40, 932);
        dfies_v4.add("SCRTEXT_L"   , 0, 40,486,  80, 972);
        dfies_v4.add("KEYFLAG"     , 0,  1,526,   2,1052);
        dfies_v4.add("LOWERCASE"   , 0,  1,527,   2,1054);
        dfies_v4.add("MAC"         , 0,  1,528,   2,1056);
        dfies_v4.add("GENKEY"      , 0,  1,529,   2,1058);
        dfies_v4.add("NOFORKEY"    , 0,  1,530,   2,1060);
        dfies_v4.add("VALEXI"      , 0,  1,531,   2,1062);
        dfies_v4.add("NOAUTHCH"    , 0,  1,532,   2,1064);
        dfies_v4.add("SIGN"        , 0,  1,533,   2,1066);
        dfies_v4.add("DYNPFLD"     , 0,  1,534,   2,1068);
        dfies_v4.add("F4AVAILABL"  , 0,  1,535,   2,1070);
        dfies_v4.setRecordLength(536,1072);
        dfies_v4.lock();

        ddtypelist_v4.add("TYPENAME", 0, 30, 0,  60,  0);
        ddtypelist_v4.add("TYPEKIND", 0,  4,30,   8, 60);
        // Type 99 with dfies_v4 as child layout makes FIELDS a nested table of field rows. It
        // occupies 8 bytes in both layouts, at offset 34 and offset 72.
        ddtypelist_v4.add("FIELDS",  99,  8, 34,  8, 72, 0, null, dfies_v4, null);
        ddtypelist_v4.setRecordLength(48, 80);
        ddtypelist_v4.lock();

        x030l_v5.add("TABNAME"     , 0, 30,  0, 60, 0);
        x030l_v5.add("DBASE"       , 0,  1, 30,  2, 60);
        x030l_v5.add("UUID"        , 4, 16, 31, 16, 62);
        x030l_v5.add("CRSTAMP"     , 0, 14, 47, 28, 78);
        x030l_v5.add("ABSTAMP"     , 0, 14, 61, 28,106);
        x030l_v5.add("DYSTAMP"     , 0, 14, 75, 28,134);
        x030l_v5.add("FLDCNT"      , 4, 2, 89, 2, 162);
        x030l_v5.add("TABLEN"      , 4, 4, 91, 4, 164);
        x030l_v5.add("KEYCNT"      , 4, 1, 95, 1, 168);
        x030l_v5.add("KEYLEN"      , 4, 2, 96, 2, 169);
        x030l_v5.add("CLPOS"       , 4, 1, 98, 1, 171);
        x030l_v5.add("TABTYPE"     , 0, 1, 99, 2, 172);
        x030l_v5.add("TABFORM"     , 0, 1, 100, 2, 174);
        x030l_v5.add("REFNAME"     , 0, 30, 101, 60, 176);
        x030l_v5.add("FLAGBYTE"    , 4, 1, 131, 1, 236);
        x030l_v5.add("EXROUT"      , 4, 1, 132, 1, 237);
        x030l_v5.add("FLAG3"       , 4, 1, 133, 1, 238);
        x030l_v5.add("FLAG4"       , 4, 1, 134, 1, 239);
        x030l_v5.add("FLAG5"       , 4, 1, 135, 1, 240);
        x030l_v5.add("FLAG6"       , 4, 1, 136, 1, 241);
        x030l_v5.add("BUFSTATE"    , 0, 1, 137, 2, 242);
        x030l_v5.add("BUFPARM"     , 4, 2, 138, 2, 244);
        x030l_v5.add("ALIGN"       , 4, 1, 140, 1, 246);
        x030l_v5.add("POINTERLG"   , 4, 1, 141, 1, 247);
        x030l_v5.add("UNICODELG"   , 4, 1, 142, 1, 248);
        x030l_v5.add("COMPCNT"     , 4, 2, 143, 2, 249);
        x030l_v5.add("LEAFCNT"     , 4, 2, 145, 2, 251);
        x030l_v5.setRecordLength(147,254);
        x030l_v5.lock();

        // all fields of dfies_v4 plus the two additional fields
        dfies_v5.copy(dfies_v4);
        // COMPTYPE starts at 536 and 1072, the record lengths of dfies_v4, so the new columns
        // follow the copied ones directly; LFIELDNAME's 132 characters end at 669 and 264 Unicode
        // bytes at 1338, the record lengths set next.
        dfies_v5.add("COMPTYPE"    , 0, 1, 536, 2, 1072);
        dfies_v5.add("LFIELDNAME"  , 0, 132, 537, 264, 1074);
        dfies_v5.setRecordLength(669, 1338);
        dfies_v5.lock();

        ddtypelist_v5.add("TYPENAME", 0, 30, 0, 60, 0);
        ddtypelist_v5.add("TYPEKIND", 0,  4, 30, 8, 60);
        ddtypelist_v5.add("FIELDS",  99,  8, 34, 8, 72, 0, null, dfies_v5, null);
        ddtypelist_v5.setRecordLength(48, 80);
        ddtypelist_v5.lock();

        typeSEO_ATTRIBUTES_REMOTE.add("CLIF_NAME",       0, 30,  0, 60,   0);
        typeSEO_ATTRIBUTES_REMOTE.add("ATTRIBUTE_NAME",  0, 30, 30, 60,  60);
        typeSEO_ATTRIBUTES_REMOTE.add("VISIBILITY",      6,  1, 60,  2, 120);
        typeSEO_ATTRIBUTES_REMOTE.add("ATTRIBUTE_KIND",  6,  1, 61,  2, 122);
        typeSEO_ATTRIBUTES_REMOTE.add("READ_ONLY",       0,  1, 62,  2, 124);
        typeSEO_ATTRIBUTES_REMOTE.add("RTTI_TYPE",      29,  8, 64,  8, 128);
        typeSEO_ATTRIBUTES_REMOTE.add("DATA_TYPE",       0,  1, 72,  2, 136);
        typeSEO_ATTRIBUTES_REMOTE.add("TYPE_NAME",      29,  8, 76,  8, 140);
        typeSEO_ATTRIBUTES_REMOTE.add("FIELD_NAME",      0, 30, 84, 60, 148);
        typeSEO_ATTRIBUTES_REMOTE.add("LENGTH",          8,  4,116,  4, 208);
        typeSEO_ATTRIBUTES_REMOTE.add("DECIMALS",        8,  4,120,  4, 212);
        typeSEO_ATTRIBUTES_REMOTE.add("DEFAULT_VALUE",   0,132,124,264, 216);
        typeSEO_ATTRIBUTES_REMOTE.add("DESCRIPTION",     0, 60,256,120, 480);
        typeSEO_ATTRIBUTES_REMOTE.setRecordLength(316, 600);
        typeSEO_ATTRIBUTES_REMOTE.lock();

        typeSEO_CLSKEYS.add("CLSNAME"           , 0, 30, 0, 60, 0);
        typeSEO_CLSKEYS.setRecordLength(30, 60);
        typeSEO_CLSKEYS.lock();

        typeDDNTABTMSTS.add("CLSNAME"           , 0, 14, 0, 28, 0);
        typeDDNTABTMSTS.add("CLSNAME"           , 0, 14, 14, 28, 28);
        typeDDNTABTMSTS.add("CLSNAME"           , 0, 14, 28, 28, 56);
        typeDDNTABTMSTS.setRecordLength(42, 84);
        typeDDNTABTMSTS.lock();

        // In a parameter list, the arguments after name and type read as non-Unicode length,
        // Unicode length and flags. Here TABNAME has 30 and 60 bytes and flag 2, a mandatory
        // import.
        getStructureDefinitionImports_v2.add("TABNAME", 0, 30, 60, 2);
        getStructureDefinitionImports_v2.lock();

        getStructureDefinitionImports_v3.add("TABNAME", 0, 10, 20, 2);
        getStructureDefinitionImports_v3.lock();

        getStructureDefinitionExports.add("TABLENGTH", 8, 4, 4, 4);
        getStructureDefinitionExports.lock();

        // Table parameters take their row layout instead of lengths; type 99 marks a table, and
        // flags 0.
        getStructureDefinitionTables_v2.add("FIELDS", 99, fields_v2, 0);
        getStructureDefinitionTables_v2.lock();

        getStructureDefinitionTables_v3.add("FIELDS", 99, fields_v3, 0);
        getStructureDefinitionTables_v3.lock();

        getFunctionInterfaceImports.add("FUNCNAME", 0, 30, 60, 2);
        getFunctionInterfaceImports.add("NONE_UNICODE_LENGTH", 0, 1, 2, 3);
        getFunctionInterfaceImports.lock();

        // add REMOTE_BASXML_SUPPORTED export parameter
        getFunctionInterfaceExports.add("REMOTE_BASXML_SUPPORTED", 0, 1, 2, 4);
        getFunctionInterfaceExports.lock();

        getFunctionInterfaceTables_v2.add("PARAMS", 99, funint_v2, 0);
        getFunctionInterfaceTables_v2.lock();

        getFunctionInterfaceTables_v3.add("PARAMS", 99, funint_v3, 0);
        getFunctionInterfaceTables_v3.lock();

        functionImportInterfaceImports.add("FUNCNAME", 0, 30, 0, 2);
        functionImportInterfaceImports.lock();

        functionImportInterfaceTables.add("IMPORT_PARAMETER", 99, rsimp_v3, 0);
        functionImportInterfaceTables.add("TABLES_PARAMETER", 99, rstbl_v3, 0);
        functionImportInterfaceTables.lock();

        ddifFieldInfoGetImports.add("TABNAME", 0, 30, 60, 2);
        ddifFieldInfoGetImports.add("ALL_TYPES", 0, 1, 2, 3);
        ddifFieldInfoGetImports.add("LFIELDNAME", 0, 132, 264, 3);
        // UCLEN is a one-byte field of type 4, which receives the ddifFieldInfoGetNUC or
        // ddifFieldInfoGetUC byte array.
        ddifFieldInfoGetImports.add("UCLEN", 4, 1, 1, 3);
        ddifFieldInfoGetImports.lock();

        // DDOBJTYPE is a 31-character string that DDICHelper compares with INTTAB, TRANSP, POOL,
        // CLUSTER and TTYP.
        ddifFieldInfoGetExports_v4.add("DFIES_WA", 17, dfies_v4, 4);
        ddifFieldInfoGetExports_v4.add("X030L_WA", 17, x030l_v4, 4);
        ddifFieldInfoGetExports_v4.add("DDOBJTYPE", 0, 31, 62, 4);
        ddifFieldInfoGetExports_v4.add("LINES_DESCR", 99, ddtypelist_v4, 4);
        ddifFieldInfoGetExports_v4.lock();

        ddifFieldInfoGetExports_v462.add("DFIES_WA", 17, dfies_v5, 4);
        ddifFieldInfoGetExports_v462.add("X030L_WA", 17, x030l_v4, 4);
        ddifFieldInfoGetExports_v462.add("DDOBJTYPE", 0, 31, 62, 4);
        ddifFieldInfoGetExports_v462.add("LINES_DESCR", 99, ddtypelist_v5, 4);
        ddifFieldInfoGetExports_v462.lock();

        ddifFieldInfoGetTables_v4.add("DFIES_TAB", 99, dfies_v4, 0);
        ddifFieldInfoGetTables_v4.lock();

        ddifFieldInfoGetExports_v5.add("DFIES_WA", 17, dfies_v5, 4);
        ddifFieldInfoGetExports_v5.add("X030L_WA", 17, x030l_v5, 4);
        ddifFieldInfoGetExports_v5.add("DDOBJTYPE", 0, 31, 62, 4);
        ddifFieldInfoGetExports_v5.add("LINES_DESCR", 99, ddtypelist_v5, 4);
        ddifFieldInfoGetExports_v5.lock();

        ddifFieldInfoGetTables_v5.add("DFIES_TAB", 99, dfies_v5, 0);
        ddifFieldInfoGetTables_v5.lock();

        seoGetClifRemoteImports.add("CLASS_KEY", 0, 30, 60, 2);
        seoGetClifRemoteImports.add("INCLUDE_INHERITED_ELEMENTS", 0, 1, 2, 3);
        seoGetClifRemoteImports.lock();

        seoGetClifRemoteExports.add("ATTRIBUTES", 99, typeSEO_ATTRIBUTES_REMOTE, 5);
        seoGetClifRemoteExports.add("IMPLEMENTED_INTERFACES", 99, typeSEO_CLSKEYS, 5);
        seoGetClifRemoteExports.add("PARENT_CLASSES", 99, typeSEO_CLSKEYS, 5);
        seoGetClifRemoteExports.lock();

        // Created after the layouts but within the same static block, so the ThreadLocal exists
        // before any instance can call queryClassMetaData.
        queryClassHierarchy = new QueryClassHierarchy();

        ddGetClidepStructImports.add("MAIN_STRUCTURE", 0, 30, 60, 2);
        ddGetClidepStructImports.lock();

        ddGetClidepStructExports.add("CLIDEP_STRUCTURE", 0, 30, 60, 5);
        ddGetClidepStructExports.add("CLIDEP_STRUCT_TMSTS", 17, typeDDNTABTMSTS, 5);
        ddGetClidepStructExports.add("NTAB_HDR", 17, x030l_v5, 5);
        ddGetClidepStructExports.add("NTAB_FIELDS", 99, dfies_v5, 5);
        ddGetClidepStructExports.lock();
    }

    /**
     * Partner release as an integer. 0 means not yet read or the read failed, and getVersion tries
     * again on every call while it stays 0. The branches below compare it with values such as 200,
     * 462, 500, 710 and 720.
     */
    protected int repository_version = 0;
    /**
     * Function templates built on first use by the get...Template methods and reused afterwards.
     * Their layouts depend on the release known at that moment.
     */
    JCoFunctionTemplate getFunctionInterfaceTemplate;
    JCoFunctionTemplate functionImportInterfaceTemplate;
    JCoFunctionTemplate getStructureDefinitionTemplate;
    JCoFunctionTemplate ddifFieldInfoGetTemplate;
    JCoFunctionTemplate seoGetClifRemoteTemplate;
    JCoFunctionTemplate ddGetClidepStructTemplate;
    JCoFunctionTemplate rfcMetadataGetTemplate;
    /**
     * Release string from the connection attributes, set together with repository_version and
     * returned by getMetaDataRelease.
     */
    String partnerRelease = null;

    private AbapRepositoryMonitor monitor = null;
    /**
     * Time in milliseconds of the last remote query. It is set in finally blocks, so failed
     * queries move it too, and AbapRepositoryMonitor reports it.
     */
    long lastRemoteQueryTimestamp = 0;

    /**
     * Destinations used for failover. getCurrentDestination is tried first, and
     * replaceCurrentDestination swaps in another destination once it has answered.
     */
    DestinationList<InternalDestination> destinationList;

    // controls certain double inits
    Object semaphore = new Object();

    /**
     * Builds a repository without a destination. Neither the release nor ddicHelper is read here,
     * so both keep their defaults, 0 and null.
     */
    protected AbapRepository(String name) {
        super(name, true);
        destinationList = new DestinationList<InternalDestination>(null);
    }

    /**
     * Casts the public destination type to InternalDestination; any other implementation fails
     * with ClassCastException.
     */
    protected AbapRepository(String name, JCoDestination destination) throws JCoException {
        this(name, (InternalDestination)destination);
    }

    /**
     * Order matters here. getVersion connects once to read the release before containsUnicodeInfo
     * is set, to true only above 463. A failed connection leaves the version 0 and the flag false.
     * initDDICHelper then runs with the version already cached, and any JCoException from its
     * probe call escapes from the constructor.
     */
    protected AbapRepository(String name, InternalDestination destination) throws JCoException {
        super(name, false);
        destinationList = new DestinationList<InternalDestination>(destination);
        containsUnicodeInfo = getVersion() > 463;
        ddicHelper = initDDICHelper();
    }

    /**
     * Helper that performs every remote query: TurboDDICHelper when the partner offers a usable
     * RFC_METADATA_GET, otherwise DDICHelper.
     */
    DDICHelper ddicHelper  = null;

    /**
     * Chooses the helper in three steps. First, the runtime property
     * jco.use_repository_roundtrip_optimization with value "0" forces the plain helper. Otherwise
     * the destination's supportsTurboRepository answer decides. Only when that answer is null does
     * the method probe the partner. With no current destination it returns null.
     */
    DDICHelper initDDICHelper() throws JCoException {
        DDICHelper result = null;
        if("0".equals(JCoRuntimeFactory.getRuntime().getPropertyValue("jco.use_repository_roundtrip_optimization")))
            return new DDICHelper();
        InternalDestination destination = destinationList.getCurrentDestination();
        if (destination != null) {
            Boolean supportsTurboRepository = destination.supportsTurboRepository();
            if (supportsTurboRepository != null) {
                if (supportsTurboRepository.booleanValue())
                    result = new TurboDDICHelper();
                else
                    result = new DDICHelper();
            } else {
                // Probe: read the interface of RFC_METADATA_GET with RFC_GET_FUNCTION_INTERFACE
                // and accept it only if it has a parameter named INDIRECTTYPES, which
                // TurboDDICHelper reads. An AbapException, for example for a function the partner
                // lacks, selects the plain helper. Any other JCoException leaves the method.
                ClientConnection client = null;
                try {
                    // check if the remote function exists in the expected version
                    JCoFunction f = getRfcGetFunctionInterfaceTemplate().getFunction();
                    f.getImportParameterList().setValue(0, "RFC_METADATA_GET");
                    client = getClient(destination, true);
                    client.execute(f, this);
                    JCoTable params = f.getTableParameterList().getTable(0);
                    boolean isValidRfcMataDataGet = false;
                    for(int i = 0; i < params.getNumRows(); i++) {
                        params.setRow(i);
                        if(!"INDIRECTTYPES".equals(params.getString("PARAMETER")))
                            continue;
                        isValidRfcMataDataGet = true;
                        break;
                    }
                    result = isValidRfcMataDataGet ? new TurboDDICHelper()
                            : new DDICHelper();
                } catch (AbapException e) {
                    result = new DDICHelper();
                } finally {
                    // The probe connection is given back in every case. An error while releasing
                    // it is ignored so that it cannot replace the chosen helper with an exception.
                    if (client != null)
                        try {
                            releaseClient(client, destination);
                        } catch (JCoException je) {}
                }
            }
        }
        return result;
    }

    /**
     * Reads the release lazily. The check outside the lock skips locking once a nonzero value is
     * stored. Inside the lock, the connection attributes supply both partnerRelease and the
     * number. Any Throwable while connecting is swallowed and leaves the value 0, so callers treat
     * 0 as unknown and a later call tries again.
     */
    protected final int getVersion() {
        if(repository_version == 0) {
            synchronized(semaphore) {
                InternalDestination destination= destinationList.getCurrentDestination();
                if (destination != null) {
                    ClientConnection client = null;
                    try {
                        client = getClient(destination, true);
                        ConnectionAttributes attributes = client.getAttributes();
                        partnerRelease = attributes.getPartnerRelease();
                        repository_version = attributes.getPartnerReleaseNumber();
                    } catch(Throwable t) {
                    } finally{
                        if (client != null)
                            try {
                                releaseClient(client, destination);
                            } catch (JCoException je) {}
                    }
                }
            }
        }
        return repository_version;
    }

    /**
     * Reads/Queries the definition of a rfc function from the SAP system and returns a new function template.
     * This method must: communicate with the ABAP backend, download the function interface definitions, create the new AbapFunctionTemplates.
     * @param functionName is the rfc function name.
     * @return a function template or <code>null</code> if none exits.
     */
    public final JCoFunctionTemplate queryFunctionTemplate(String functionName) throws JCoException {
        // Failover wrapper. The current destination is tried first. An exception in group 102,
        // 103, 104, 180 or JCO_ERROR_RESOURCE is kept for retry only when there is more than one
        // destination; every other group is rethrown at once. Example with destinations A
        // (current), B and C: A fails with 104, B with 103 and C answers, so C replaces A as
        // current and its result is returned.
        JCoException originException = null;
        JCoFunctionTemplate meta = null;
        // store original set of destinations and throw exceptions
        // to give very rough description for which destinations
        // these exception ware thrown
        InternalDestination currentDestination = destinationList.getCurrentDestination();
        try{
            meta = queryFunctionTemplate(functionName, currentDestination, true);
        } catch (JCoException ex) {
            switch(ex.getGroup()) {
            case 102 :
            case 103 :
            case 104 :
            case JCoException.JCO_ERROR_RESOURCE :
            case 180 :
                // A single destination has nowhere to fail over to, so its exception is rethrown
                // unchanged.
                if(destinationList.size() > 1)
                    originException = ex;
                else
                    throw ex;
                break;
            default :
                throw ex;
            }
        }
        if(originException != null) {
            // the query failed for the current destination,
            // so we try the other destinations
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);
            boolean throwException = true;
            Iterator<InternalDestination> it =  destinationList.iterator();
            while(it.hasNext()) {
                InternalDestination destination = it.next();
                // The current destination is skipped by identity. A non-retryable group from any
                // other destination ends the whole call at once, even if later destinations might
                // still answer.
                if(destination == currentDestination) continue;
                try{
                    meta = queryFunctionTemplate(functionName, destination, true);
                } catch (JCoException ex) {
                    switch(ex.getGroup()) {
                    case 102 :
                    case 103 :
                    case 104 :
                    case JCoException.JCO_ERROR_RESOURCE :
                    case 180 :
                        excList.add(ex);
                        continue;
                    default :
                        throw ex;
                    }
                }
                // yes, next destination was successful and we cached the function,
                // so we replace the destination and back on usual way
                throwException = false;
                // An answer counts as success even when the template is null, as for a function
                // the destination does not know. The replacement makes later queries start with
                // this destination.
                destinationList.replaceCurrentDestination(currentDestination, destination);
                break;
            }
            if(throwException) {
                StringBuilder buf = new StringBuilder("Unable to query function template, caused by");
                Iterator<JCoException> it1 = excList.iterator();
                while(it1.hasNext())
                    buf.append(JCoRuntime.CRLF).append(it1.next().toString());
                // The combined exception keeps the group and key of the first failure, so code
                // that switches on the group sees the same value as with a single destination; its
                // message lists every collected failure, separated by CRLF.
                throw new JCoException(originException.getGroup(), originException.getKey(), buf.toString());
            }
        }
        return meta;
    }

    /**
     * Reads/Queries the definition of a rfc structure from the SAP system and returns a new record meta data instance.
     * This method must: communicate with the ABAP backend, download the structure definitions, create the new record meta data instance.
     * @param structureName is the rfc structure name.
     * @return a record meta data instance or <code>null</code> if none exits.
     */
    protected DefaultRecordMetaData queryRecordMetaData(String structureName) throws JCoException {
        // Same failover for structures and tables. queryRecordMetaData rejects a null destination
        // with JCO_ERROR_RESOURCE, a group this wrapper treats as retryable, so a null current
        // destination falls through to the others.
        JCoException originException = null;
        DefaultRecordMetaData meta = null;
        // store original set of destinations and throw exceptions
        // to give very rough description for which destinations
        // these exception ware thrown
        InternalDestination currentDestination = destinationList.getCurrentDestination();
        try{
            meta = queryRecordMetaData(structureName, currentDestination, true);
        } catch (JCoException ex) {
            switch(ex.getGroup()) {
            case 102 :
            case 103 :
            case 104 :
            case JCoException.JCO_ERROR_RESOURCE :
            case 180 :
                if(destinationList.size() > 1)
                    originException = ex;
                else
                    throw ex;
                break;
            default :
                throw ex;
            }
        }
        if(originException != null) {
            // the query failed for the current destination,
            // so we try the other destinations
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);
            boolean throwException = true;
            Iterator<InternalDestination> it =  destinationList.iterator();
            while(it.hasNext()) {
                InternalDestination destination = it.next();
                if(destination == currentDestination) continue;
                try{
                    meta = queryRecordMetaData(structureName, destination, true);
                } catch (JCoException ex) {
                    switch(ex.getGroup()) {
                    case 102 :
                    case 103 :
                    case 104 :
                    case JCoException.JCO_ERROR_RESOURCE :
                    case 180 :
                        excList.add(ex);
                        continue;
                    default :
                        throw ex;
                    }
                }
                // yes, next destination was successful and we cached the structure,
                // so we replace the destination and back on usual way
                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination);
                break;
            }
            if(throwException) {
                StringBuilder buf = new StringBuilder("Unable to query record meta data, caused by");
                Iterator<JCoException> it1 = excList.iterator();
                while(it1.hasNext())
                    buf.append(JCoRuntime.CRLF).append(it1.next().toString());
                throw new JCoException(originException.getGroup(), originException.getKey(), buf.toString());
            }
        }
        return meta;
    }

    /**
     * Reads/Queries the definition of ABAP objects class from the SAP system and returns a new class meta data instance.
     * This method must: communicate with the ABAP backend, download the class definitions, create the new class meta data instance.
     * @param className is the ABAP objects class name.
     * @return a class meta data instance or <code>null</code> if none exits.
     */
    protected DefaultClassMetaData queryClassMetaData(String className) throws JCoException {
        // Same failover for classes. Partners below release 720 yield null from every destination
        // without an exception, so for them no failover ever starts.
        JCoException originException = null;
        DefaultClassMetaData meta = null;
        // store original set of destinations and throw exceptions
        // to give very rough description for which destinations
        // these exception ware thrown
        InternalDestination currentDestination = destinationList.getCurrentDestination();
        try{
            meta = queryClassMetaData(className, currentDestination, true);
        } catch (JCoException ex) {
            switch(ex.getGroup()) {
            case 102 :
            case 103 :
            case 104 :
            case JCoException.JCO_ERROR_RESOURCE :
            case 180 :
                if(destinationList.size() > 1)
                    originException = ex;
                else
                    throw ex;
                break;
            default :
                throw ex;
            }
        }
        if(originException != null) {
            // the query failed for the current destination,
            // so we try the other destinations
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);
            boolean throwException = true;
            Iterator<InternalDestination> it =  destinationList.iterator();
            while(it.hasNext()) {
                InternalDestination destination = it.next();
                if(destination == currentDestination) continue;
                try{
                    meta = queryClassMetaData(className, destination, true);
                } catch (JCoException ex) {
                    switch(ex.getGroup()) {
                    case 102 :
                    case 103 :
                    case 104 :
                    case JCoException.JCO_ERROR_RESOURCE :
                    case 180 :
                        excList.add(ex);
                        continue;
                    default :
                        throw ex;
                    }
                }
                // yes, next destination was successful and we cached the class,
                // so we replace the destination and back on usual way
                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination);
                break;
            }
            if(throwException) {
                StringBuilder buf = new StringBuilder("Unable to class meta data, caused by");
                Iterator<JCoException> it1 = excList.iterator();
                while(it1.hasNext())
                    buf.append(JCoRuntime.CRLF).append(it1.next().toString());
                throw new JCoException(originException.getGroup(), originException.getKey(), buf.toString());
            }
        }
        return meta;
    }

    /**
     * Returns a cached function template. In order of find a suitable function template, this method searches by name.
     * If no suitable template were found, the {@link #queryFunctionTemplate} method must be invoked.
     * @param functionName is the rfc function name.
     * @return a function template or <code>null</code> if none exits.
     */
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
        // The access time is stamped before the cache check, so cache hits count as use too. A
        // miss goes through failover. An AbapException with key FU_NOT_FOUND, in any letter case,
        // becomes a null result. Other AbapExceptions are rethrown after the cache step, and other
        // JCoExceptions pass straight through.
        lastAccessTimestamp = System.currentTimeMillis();
        JCoFunctionTemplate template = super.getFunctionTemplate(functionName);
        if(template != null) return template;
        JCoException exc = null;
        try {
            template = queryFunctionTemplate(functionName);
            // remark: can throw an exception
        } catch(AbapException ae) {
            if(!"FU_NOT_FOUND".equalsIgnoreCase(ae.getKey()))
                exc = ae;
        }
        if (template != null) {
            // The template is added and then read back, so the caller gets whatever the cache
            // returns after the add rather than necessarily the queried instance.
            super.addFunctionTemplate(template);
            template = super.getFunctionTemplate(functionName);
        } else if (exc != null)
            throw exc;
        return template;
    }

    /**
     * Searches first a cached meta data object. In order of find a suitable meta data object, this method searches by name.
     * If no suitable meta data object were found,
     * the {@link #queryRecordMetaData} method must be invoked.
     * @param recordName is the name of the record, which is equvalent to a table name or structure name.
     * @return a suitable meta data object, which can be used in the respective function container.
     * If no suitable meta data object could be found <code>null</code> must be given back.
     */
    public DefaultRecordMetaData getRecordMetaData(String recordName) throws JCoException {
        // NOT_FOUND and TABLE_NOT_ACTIVE, compared without letter case, both yield null; any other
        // AbapException key is rethrown.
        lastAccessTimestamp = System.currentTimeMillis();
        DefaultRecordMetaData meta = super.getRecordMetaData(recordName);
        if(meta != null) return meta;
        JCoException exc = null;
        try {
            meta = queryRecordMetaData(recordName);
        } catch(AbapException ae) {
            if(!"NOT_FOUND".equalsIgnoreCase(ae.getKey()) && !"TABLE_NOT_ACTIVE".equalsIgnoreCase(ae.getKey()))
                exc = ae;
        }
        if (meta != null) {
            // finally we got a structure or table definition,
            // so add this definition to the local cache
            // Before adding it to the cache we must be sure that
            // the definition was not added by another query inside
            // the same time frame
            JCoRecordMetaData saved = super.getRecordMetaDataFromCache(recordName);
            // Both helpers can put the record into the cache during the query itself. In that case
            // the cached entry is this very object and the add is skipped.
            if(saved != meta)
                super.addRecordMetaData(meta);
        } else if (exc != null)
            throw exc;
        return meta;
    }

    /**
     * Searches first a cached class meta data object. In order of find a suitable meta data object, this method searches by name.
     * If no suitable meta data object were found,
     * the {@link #queryClassMetaData} method must be invoked.
     * @param className is the name of the class.
     * @return a suitable meta data object, which can be used in the respective function container.
     * If no suitable meta data object could be found <code>null</code> must be given back.
     */
    public DefaultClassMetaData getClassMetaData(String className) throws JCoException {
        // Only the exact key CLASS_NOT_FOUND, compared case-sensitively, yields null; other
        // AbapExceptions are rethrown.
        lastAccessTimestamp = System.currentTimeMillis();
        DefaultClassMetaData meta = super.getClassMetaData(className);
        if(meta != null) return meta;
        JCoException exc = null;
        try {
            meta = queryClassMetaData(className);
        } catch(AbapException ae) {
            if(!"CLASS_NOT_FOUND".equals(ae.getKey()))
                exc = ae;
        }
        if (meta != null) {
            // A class with the recursion flag set is still being filled by an outer
            // queryClassMetaData call, so it is not cached here. The outer call clears the flag
            // once the nested lookup returns. When its own getClassMetaData call reaches this
            // point, the finished class is cached.
            if (!meta.isInRecursiveQuery()) {
                // finally we got a class definition,
                // so add this definition to the local cache
                // Before adding it to the cache we must be sure that
                // the definition was not added by another query inside
                // the same time frame
                DefaultClassMetaData saved = super.getClassMetaDataFromCache(className);
                if(saved != meta)
                    super.addClassMetaData(meta);
            }
        } else if (exc != null)
            throw exc;
        return meta;
    }

    /**
     * Connections come from the global ConnectionManager. The boolean selects the repository pool,
     * and the third argument is false for every call made from here.
     */
    ClientConnection getClient(InternalDestination dest, boolean useRepositoryPool) throws JCoException {
        return ConnectionManager.getConnectionManager().getClient(dest, useRepositoryPool, false);
    }

    /**
     * The destination argument is not used; the connection manager releases the connection by
     * itself.
     */
    void releaseClient(ClientConnection client, InternalDestination destination) throws JCoException {
        ConnectionManager.getConnectionManager().releaseClient(client);
    }

    /**
     * Wraps the helper call with tracing and optional JARM monitoring; monitor errors are only
     * traced and never affect the query. The finally block closes the JARM request and stamps
     * lastRemoteQueryTimestamp whether the query returned or threw.
     */
    JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException {

        // JARM - METHOD STARTED
        int _mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        if (Trace.isOn(64, true))
            Trace.fireTrace(64, "[JCoAPI] queryFunctionTemplate(" + functionName + ") for repository " + name +
                " using " + (useRepositoryPool ? "repository connections to" : "conections to") +
                " destination " + (destForQueries != null ? destForQueries.getDestinationName(): "null"));

        // JARM is touched only when the runtime's internal mode has the MONITOR_JARM bit set.
        if ((_mode & JCoRuntime.MONITOR_JARM) != 0) {
            try {
              jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");
              if (jarm_monitor != null)
                jarm_monitor.startComponent();
            } catch (Throwable th) {
                if (Trace.isOn(4))Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
            }
        }

        JCoFunctionTemplate functionTemplate;
        try{
            functionTemplate = ddicHelper.queryFunctionTemplate(functionName, destForQueries, useRepositoryPool);
        } finally {
            if (jarm_monitor != null) {
                try {
                    jarm_monitor.compAction(functionName);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                } catch (Throwable th) {
                    if (Trace.isOn(4))Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
                }
            }
            // ok, function template downloaded
            lastRemoteQueryTimestamp = System.currentTimeMillis();
        }
        return functionTemplate;
    }

    /**
     * A null destination is rejected before any monitoring starts, with a JCO_ERROR_RESOURCE
     * exception that the failover wrapper may retry elsewhere. The rest mirrors
     * queryFunctionTemplate: the helper does the work, and the finally block closes JARM and
     * stamps the query time.
     */
    DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException {

        // JARM - METHOD STARTED
        int _mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;

        if(destination == null)
            throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");
        if ((_mode & JCoRuntime.MONITOR_JARM) != 0) {
            try {
              jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");
              if (jarm_monitor != null)
                jarm_monitor.startComponent();
            } catch (Throwable th) {
                if (Trace.isOn(4))Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
            }
        }
        DefaultRecordMetaData meta = null;
        try{
	        meta = ddicHelper.queryRecordMetaData(recordName, destination, useRepositoryPool);
        } finally {
            if (jarm_monitor != null) {
                try {
                    jarm_monitor.compAction(recordName);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                } catch (Throwable th) {
                    if (Trace.isOn(4))Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
                }
            }
            // ok, structure meta data downloaded
            lastRemoteQueryTimestamp = System.currentTimeMillis();
        }
        return meta;
    }

    /**
     * Builds class metadata from one SEO_GET_CLIF_REMOTE call, recursing through getRecordMetaData
     * and getClassMetaData for typed attributes. Releases below 720, including an unknown release
     * 0, return null before anything else happens.
     */
    DefaultClassMetaData queryClassMetaData(String className, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException {

        int version = getVersion();
        if(version < 720)
            return null;
        // detect recursion
        ObjectList<DefaultClassMetaData> currentAncestors = queryClassHierarchy.get();
        // Example: class A has an attribute typed as A. Resolving that attribute pushes A. The
        // nested getClassMetaData misses the cache and lands here, finds A on the stack, flags it
        // and returns the half-built A, which then becomes the attribute's child metadata.
        for(int i = 0; i < currentAncestors.size(); i++) {
            DefaultClassMetaData ancestorClassMetaData = currentAncestors.get(i);
            if(ancestorClassMetaData.getName().equals(className)) {
                ancestorClassMetaData.setInRecursiveQuery(true);
                return ancestorClassMetaData;
            }
        }

        // JARM - METHOD STARTED
        int _mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;

        // Checked after the recursion scan, so a recursive hit never needs a destination.
        if(destForQueries == null)
            throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");
        if ((_mode & JCoRuntime.MONITOR_JARM) != 0) {
            try {
              jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");
              if (jarm_monitor != null)
                jarm_monitor.startComponent();
            } catch (Throwable th) {
                if (Trace.isOn(4))Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
            }
        }
        DefaultClassMetaData meta = null;
        // The connection is held for the whole method, including the nested record and class
        // lookups below, which take their own connections.
        ClientConnection client = getClient(destForQueries, useRepositoryPool);
        try{
            if (Trace.isOn(64))
                Trace.fireTrace(64, new FastStringBuffer(120).append("[JCoAPI] AbapRepository.queryClassMetaData(\"")
                        .append(className).append("\") for repository ").append(name).append(" version ").append(version)
                        .append(" using destination").append(destForQueries.getDestinationName())
                        .toString());

            JCoFunction seoGetClifRemote = getSeoGetClifRemoteTemplate().getFunction();
            JCoParameterList seoRemoteImports = seoGetClifRemote.getImportParameterList();
            seoRemoteImports.setValue(0, className);
            // 'X' for INCLUDE_INHERITED_ELEMENTS, so rows of parent classes arrive too, each
            // naming its declaring class in column 0.
            seoRemoteImports.setValue(1, 'X');
            client.execute(seoGetClifRemote, this);
            JCoParameterList seoRemoteExports = seoGetClifRemote.getExportParameterList();
            JCoTable parentClassesTable = seoRemoteExports.getTable(2);
            JCoTable implementedInterfacesTable = seoRemoteExports.getTable(1);
            JCoTable attributes = seoRemoteExports.getTable(0);
            String[] parentClasses = new String[parentClassesTable.getNumRows()];
            String[] implementedInterfaces = new String[implementedInterfacesTable.getNumRows()];
            for(int i = 0; i < parentClasses.length; i++) {
                parentClassesTable.setRow(i);
                parentClasses[i] = parentClassesTable.getString(0);
            }
            for(int i = 0; i < implementedInterfaces.length; i++) {
                implementedInterfacesTable.setRow(i);
                implementedInterfaces[i] = implementedInterfacesTable.getString(0);
            }
            int attributesCount = attributes.getNumRows();
            int publicAttributesCount = 0;
            // The first pass counts rows with VISIBILITY '2' whose ATTRIBUTE_KIND is not '2',
            // because DefaultClassMetaData is sized by that count. The second pass must select
            // exactly the same rows. It tests getInt(2) against 2 rather than the character, which
            // gives the same result for this one-character column.
            for(int i = 0; i < attributesCount; i++) {
                attributes.setRow(i);
                if(attributes.getChar(2) == '2' && attributes.getChar(3) != '2')
                    publicAttributesCount++;
            }
            meta = new DefaultClassMetaData(className, parentClasses, implementedInterfaces, publicAttributesCount);
            for(int i = 0; i < attributesCount; i++) {
                attributes.setRow(i);
                if(attributes.getInt(2) != 2 || attributes.getChar(3) == '2')
                    continue;
                String declaringClass = attributes.getString(0);
                String attributeName = attributes.getString(1);
                String typeName = attributes.getString(7);
                int jcoType = AbstractMetaData.getJCOType(attributes.getChar(6));
                JCoClassMetaData.JCoAttributeKind kind;
                switch(attributes.getChar(3)) {
                case '0':
                    kind = JCoClassMetaData.JCoAttributeKind.INSTANCE;
                    break;
                case '1':
                    kind = JCoClassMetaData.JCoAttributeKind.CLASS;
                    break;
                case '2':
                    kind = JCoClassMetaData.JCoAttributeKind.CONSTANT;
                    break;
                default:
                    // An unknown ATTRIBUTE_KIND aborts the whole class query with error 128. The
                    // finally block still returns the connection and closes JARM.
                    throw new JCoException(128, "JCO_ERROR_NOT_SUPPORTED", "Unknown attribute kind \'" + attributes.getChar(3) + "\' for attribute " + declaringClass + "->" + attributeName + " in class " + className);
                }
                AbstractMetaData childMetaData = null;
                // Types 17, 31 and 99 resolve TYPE_NAME as a record and type 16 resolves it as a
                // class; any other type gets no child metadata.
                switch(jcoType) {
                case 17:
                case 31:
                case 99:
                    childMetaData = getRecordMetaData(typeName);
                    break;
                case 16:
                    // Push and pop bracket the nested lookup in try/finally, so an exception
                    // cannot leave this class on the thread's stack for later queries.
                    ObjectList<DefaultClassMetaData> recursionQuery = queryClassHierarchy.get();
                    recursionQuery.push(meta);
                    try {
                        childMetaData = getClassMetaData(typeName);
                        // A class that the partner does not know gives no metadata.
                        if(childMetaData != null)
                            ((DefaultClassMetaData)childMetaData).setInRecursiveQuery(false);
                    } finally {
                        recursionQuery.pop();
                    }
                    break;
                default:
                    break;
                }
                // DESCRIPTION is column 12 and DEFAULT_VALUE column 11. An empty default value is
                // stored as null.
                String description = attributes.getString(12);
                String defaultValue = attributes.getString(11);
                if(defaultValue.length() == 0)
                    defaultValue = null;
                int length = attributes.getInt(9);
                int decimals = attributes.getInt(10);
                // READ_ONLY counts as true only for 'X'; any other character, including a space,
                // means writable.
                boolean readOnly = 'X' == attributes.getChar(4);
                meta.add(declaringClass, attributeName, jcoType, length, decimals, description, childMetaData, null, kind, readOnly, defaultValue);
            }
            // The partner system ID is appended to the class comment.
            meta.comment = meta.comment + client.getAttributes().getSystemID();
        } finally {
            if (client != null)
                releaseClient(client, destForQueries);
            if (jarm_monitor != null) {
                try{
                    jarm_monitor.compAction(className);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                } catch (Throwable th) {
                if (Trace.isOn(4))Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
                }
            }
            // ok, class meta data downloaded
            lastRemoteQueryTimestamp = System.currentTimeMillis();
        }
        // lock runs only after a complete build and after the finally block. An exception in the
        // loop skips it, and nothing is returned.
        meta.lock();
        return meta;
    }

    /**
     * Batch variant of the failover: the whole request goes to one destination at a time. Per-name
     * ABAP errors do not trigger failover because the helpers record them in the result; only
     * exceptions that escape the helper are classified by group.
     */
    JCoRepositoryQueryResult lookupMetadata(List<String> functions, List<String> types, List<String> classes) throws JCoException {
        JCoException originException = null;
        JCoRepositoryQueryResult result = null;
        // store original set of destinations and throw exceptions
        // to give very rough description for which destinations
        // these exception ware thrown
        InternalDestination currentDestination = destinationList.getCurrentDestination();
        try {
            result = ddicHelper.lookupMetadata(null, functions, null, types, null, classes, currentDestination, true);
        } catch (JCoException ex) {
            switch(ex.getGroup()) {
            case 102 :
            case 103 :
            case 104 :
            case JCoException.JCO_ERROR_RESOURCE :
            case 180 :
                if(destinationList.size() > 1)
                    originException = ex;
                else
                    throw ex;
                break;
            default :
                throw ex;
            }
        }
        if(originException != null) {
            // the query failed for the current destination,
            // so we try the other destinations
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);
            boolean throwException = true;

            Iterator<InternalDestination> it =  destinationList.iterator();
            while(it.hasNext()) {
                InternalDestination destination = it.next();
                if(destination == currentDestination) continue;
                try{
                    result = ddicHelper.lookupMetadata(null, functions, null, types, null, classes, destination, true);
                } catch (JCoException ex) {
                    switch(ex.getGroup()) {
                    case 102 :
                    case 103 :
                    case 104 :
                    case JCoException.JCO_ERROR_RESOURCE :
                    case 180 :
                        excList.add(ex);
                        continue;
                    default :
                        throw ex;
                    }
                }
                // yes, next destination was successful,
                // so we replace the destination and back on usual way
                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination);
                break;
            }
            if(throwException) {
                StringBuilder buf = new StringBuilder("Unable to query function template, caused by");
                Iterator<JCoException> it1 = excList.iterator();
                while(it1.hasNext())
                    buf.append(JCoRuntime.CRLF).append(it1.next().toString());
                throw new JCoException(originException.getGroup(), originException.getKey(), buf.toString());
            }
        }
        return result;
    }

    /**
     * Picks the table layout by release. 300 to 399 get funint_v3, and every other release from
     * 200 up gets funint_v2 through the aliased lists. Only 710 and above, or an unknown release
     * 0, also get the REMOTE_BASXML_SUPPORTED export. Below 200 nothing is built and null is
     * returned.
     */
    JCoFunctionTemplate getRfcGetFunctionInterfaceTemplate() {
        if(getFunctionInterfaceTemplate == null) {
            int version = getVersion();
            if(version >= 710 || version == 0)
                // add REMOTE_BASXML_SUPPORTED export parameter
                getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports,
                            getFunctionInterfaceExports, null, getFunctionInterfaceTables_v5, (AbapExceptionModel[]) null, false);
            else if(version >= 500)
                getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports,
                                null, null, getFunctionInterfaceTables_v5, (AbapExceptionModel[]) null, false);
            else if(version >= 400)
                getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports,
                        null, null, getFunctionInterfaceTables_v4, (AbapExceptionModel[]) null, false);
            else if(version >= 300)
                getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports,
                                null, null, getFunctionInterfaceTables_v3, (AbapExceptionModel[]) null, false);
            else if(version >= 200)
                getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports,
                                null, null, getFunctionInterfaceTables_v2, (AbapExceptionModel[]) null, false);
        }
        return getFunctionInterfaceTemplate;
    }

    /**
     * A release of 0 falls into the first branch and gets the v4 layouts. 462 to 499 mix DFIES v5
     * with X030L v4, and from 500 every part is v5.
     */
    JCoFunctionTemplate getDdifFieldInfoGetTemplate() {
        if(ddifFieldInfoGetTemplate == null) {
            DefaultListMetaData exp = null;
            DefaultListMetaData tab = null;
            int version = getVersion();
            if(version < 462) {
                exp = ddifFieldInfoGetExports_v4;
                tab = ddifFieldInfoGetTables_v4;
            }
            else if(version < 500) {
                exp = ddifFieldInfoGetExports_v462;
                tab = ddifFieldInfoGetTables_v5;
            }
            else {
                exp = ddifFieldInfoGetExports_v5;
                tab = ddifFieldInfoGetTables_v5;
            }
            ddifFieldInfoGetTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("DDIF_FIELDINFO_GET", ddifFieldInfoGetImports,
                        exp, null, tab, (AbapExceptionModel[]) null, false);
        }
        return ddifFieldInfoGetTemplate;
    }

    /**
     * Built once, independent of the release; DDICHelper calls it only on its 201 to 459 path.
     */
    JCoFunctionTemplate getFunctionImportInterfaceTemplate() {
        if(functionImportInterfaceTemplate == null)
            functionImportInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("FUNCTION_IMPORT_INTERFACE", functionImportInterfaceImports,
                    null, null, functionImportInterfaceTables, (AbapExceptionModel[]) null, false);
        return functionImportInterfaceTemplate;
    }

    /**
     * Only releases 200 to 399 get a template. For any other release this returns null, and
     * DDICHelper calls it only within those ranges.
     */
    JCoFunctionTemplate getRfcGetStructureDefinitionTemplate() {
        if(getStructureDefinitionTemplate == null) {
            int version = getVersion();
            if(version >= 200 && version < 300)
                getStructureDefinitionTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION", getStructureDefinitionImports_v2,
                            getStructureDefinitionExports, null, getStructureDefinitionTables_v2, (AbapExceptionModel[]) null, false);
            else if(version >= 300 && version < 400)
                getStructureDefinitionTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION", getStructureDefinitionImports_v3,
                            getStructureDefinitionExports, null, getStructureDefinitionTables_v3, (AbapExceptionModel[]) null, false);
        }
        return getStructureDefinitionTemplate;
    }

    /**
     * Declares CLASS_NOT_FOUND, the key that getClassMetaData turns into a null result.
     */
    JCoFunctionTemplate getSeoGetClifRemoteTemplate() {
        if(seoGetClifRemoteTemplate == null) {
            seoGetClifRemoteTemplate = new AbapFunctionTemplate("SEO_GET_CLIF_REMOTE", seoGetClifRemoteImports, seoGetClifRemoteExports,
                    null, null, new AbapExceptionModel[] { new AbapExceptionModel("CLASS_NOT_FOUND", "class not found") }, false);
        }
        return seoGetClifRemoteTemplate;
    }

    /**
     * Of the four declared exceptions, only NO_STRUC_IN_THIS_CLIENT is handled specially, in
     * resolveDynamicRecordMetaData; the others propagate.
     */
    JCoFunctionTemplate getDdGetClidepStructTemplate() {
        if(ddGetClidepStructTemplate == null) {
            ddGetClidepStructTemplate = new AbapFunctionTemplate("DD_GET_CLIDEP_STRUCT_REMOTE", ddGetClidepStructImports, ddGetClidepStructExports,
                    null, null,
                    new AbapExceptionModel[] {
                        new AbapExceptionModel("NO_GENERIC_BOX_EXISTS", "structure does not contain any generic boxes"),
                        new AbapExceptionModel("WRONG_STATE_OF_CI", "WRONG_STATE_OF_CI"),
                        new AbapExceptionModel("WRONG_STATE_OF_STRUCT", "WRONG_STATE_OF_STRUCT"),
                        new AbapExceptionModel("NO_STRUC_IN_THIS_CLIENT", "no generic boxes defined in the current client")
                    }, false);
        }
        return ddGetClidepStructTemplate;
    }

    /**
     * The row layouts are built on first use and kept only inside the template. TurboDDICHelper
     * reads its tables by name. FUNCTIONNAMES and DATATYPES carry the requested names; PARAMETERS,
     * DATATYPESCONT and INDIRECTTYPES carry definitions; FUNC_ERRORS and DD_ERRORS carry per-name
     * failures.
     */
    JCoFunctionTemplate getRfcMetadataGetTemplate() {
        // builds the interface of RFC_METADATA_GET locally
        if(rfcMetadataGetTemplate == null) {
            // BASXML_SUPPORTED is read per function by processFunctions to set the template's
            // supportsASXML.
            DefaultRecordMetaData RFCFUNCTIONNAME = new DefaultRecordMetaData("RFCFUNCTIONNAME",4);
            RFCFUNCTIONNAME.add("FUNCTIONNAME"  , 0,   30,0,60,0,0,null,null,null);
            RFCFUNCTIONNAME.add("BASXML_SUPPORTED"  , 0,   1,30,2,60,0,null,null,null);
            RFCFUNCTIONNAME.add("UDAT"  , 1,   8,31,16,62,0,null,null,null);
            RFCFUNCTIONNAME.add("UTIME"  , 3,   6,39,12,78,0,null,null,null);
            RFCFUNCTIONNAME.setRecordLength(45, 96);
            RFCFUNCTIONNAME.lock();

            DefaultRecordMetaData RFC_MD_DDIC_NAME = new DefaultRecordMetaData("RFC_MD_DDIC_NAME",2);
            RFC_MD_DDIC_NAME.add("TABNAME"  , 0,   30,0,60,0,0,null,null,null);
            RFC_MD_DDIC_NAME.add("FIELDNAME"  , 0,   30,30,60,60,0,null,null,null);
            RFC_MD_DDIC_NAME.setRecordLength(60,120);
            RFC_MD_DDIC_NAME.lock();

            // processFunctions reads these columns by name and expects the rows of each function
            // to be contiguous.
            DefaultRecordMetaData RFC_METADATA_PARAMS = new DefaultRecordMetaData("RFC_METADATA_PARAMS",13);
            RFC_METADATA_PARAMS.add("FUNCNAME"  , 0,   30,0,60,0,0,null,null,null);
            RFC_METADATA_PARAMS.add("PARAMCLASS"  , 0,   1,32,2,60,0,null,null,null);
            RFC_METADATA_PARAMS.add("PARAMETER"  , 0,   30,33,60,62,0,null,null,null);
            RFC_METADATA_PARAMS.add("TABNAME"  , 0,   30,63,60,122,0,null,null,null);
            RFC_METADATA_PARAMS.add("FIELDNAME"  , 0,   30,93,60,182,0,null,null,null);
            RFC_METADATA_PARAMS.add("EXID"  , 0,   1,123,2,242,0,null,null,null);
            RFC_METADATA_PARAMS.add("POSITION"  , 8,   4,124,4,244,0,null,null,null);
            RFC_METADATA_PARAMS.add("OFFSET"  , 8,   4,128,4,248,0,null,null,null);
            RFC_METADATA_PARAMS.add("INTLENGTH"  , 8,   4,132,4,252,0,null,null,null);
            RFC_METADATA_PARAMS.add("DECIMALS"  , 8,   4,136,4,256,0,null,null,null);
            RFC_METADATA_PARAMS.add("DEFAULT"  , 0,   21,140,42,260,0,null,null,null);
            RFC_METADATA_PARAMS.add("PARAMTEXT"  , 0,   79,161,158,302,0,null,null,null);
            RFC_METADATA_PARAMS.add("OPTIONAL"  , 0,   1,240,2,460,0,null,null,null);
            RFC_METADATA_PARAMS.setRecordLength(244,464);
            RFC_METADATA_PARAMS.lock();

            // One row per field, grouped by TYPENAME. processTypes takes the record lengths from
            // TABLENGTH and TABLENGTH_UC of a type's first row, and the _UC columns give the
            // Unicode offset and length of each field.
            DefaultRecordMetaData RFC_METADATA_DDIC = new DefaultRecordMetaData("RFC_METADATA_DDIC",15);
            RFC_METADATA_DDIC.add("TYPENAME"  , 0,   30,0,60,0,0,null,null,null);
            RFC_METADATA_DDIC.add("FIELDNAME"  , 0,   30,30,60,60,0,null,null,null);
            RFC_METADATA_DDIC.add("COMPTYPE"  , 0,   1,60,2,120,0,null,null,null);
            RFC_METADATA_DDIC.add("FIELDTYPE"  , 0,   30,61,60,122,0,null,null,null);
            RFC_METADATA_DDIC.add("DATATYPE"  , 0,   4,91,8,182,0,null,null,null);
            RFC_METADATA_DDIC.add("TABLENGTH"  , 6,   6,95,12,190,0,null,null,null);
            RFC_METADATA_DDIC.add("TABLENGTH_UC"  , 6,   6,101,12,202,0,null,null,null);
            RFC_METADATA_DDIC.add("DESCRIPTION"  , 0,   60,107,120,214,0,null,null,null);
            RFC_METADATA_DDIC.add("DECIMALS"  , 6,   6,167,12,334,0,null,null,null);
            RFC_METADATA_DDIC.add("INTTYPE"  , 0,   1,173,2,346,0,null,null,null);
            RFC_METADATA_DDIC.add("OFFSET"  , 0,   6,174,12,348,0,null,null,null);
            RFC_METADATA_DDIC.add("OFFSET_UC"  , 0,   6,180,12,360,0,null,null,null);
            RFC_METADATA_DDIC.add("INTLEN"  , 0,   6,186,12,372,0,null,null,null);
            RFC_METADATA_DDIC.add("INTLEN_UC"  , 0,   6,192,12,384,0,null,null,null);
            RFC_METADATA_DDIC.add("TIMESTAMP"  , 0,   14,198,28,396,0,null,null,null);
            RFC_METADATA_DDIC.setRecordLength(212,424);
            RFC_METADATA_DDIC.lock();

            // Maps a TABNAME and FIELDNAME anchor to the type behind it; findIndirectType reads
            // columns 0, 1 and 2.
            DefaultRecordMetaData RFC_METADATA_DDIC_INDIRECT = new DefaultRecordMetaData("RFC_METADATA_DDIC_INDIRECT",3);
            RFC_METADATA_DDIC_INDIRECT.add("TABNAME"  , 0,   30,0,60,0,0,null,null,null);
            RFC_METADATA_DDIC_INDIRECT.add("FIELDNAME"  , 0,   30,30,60,60,0,null,null,null);
            RFC_METADATA_DDIC_INDIRECT.add("FIELDTYPE"  , 0,   30,60,60,120,0,null,null,null);
            RFC_METADATA_DDIC_INDIRECT.setRecordLength(90,180);
            RFC_METADATA_DDIC_INDIRECT.lock();

            // FUNC_ERRORS and DD_ERRORS rows are turned by TurboDDICHelper into error texts keyed
            // by function name or by TAB-FIELD.
            DefaultRecordMetaData RFC_FUNC_ERROR = new DefaultRecordMetaData("RFC_FUNC_ERROR",3);
            RFC_FUNC_ERROR.add("FUNCNAME"  , 0,   30,0,60,0,0,null,null,null);
            RFC_FUNC_ERROR.add("EXCEPTION"  , 0,   30,30,60,60,0,null,null,null);
            RFC_FUNC_ERROR.add("EXCEPTION_TEXT"  , 0,   255,60,510,120,0,null,null,null);
            RFC_FUNC_ERROR.setRecordLength(315,630);
            RFC_FUNC_ERROR.lock();

            DefaultRecordMetaData RFC_DD_ERROR = new DefaultRecordMetaData("RFC_DD_ERROR",4);
            RFC_DD_ERROR.add("TABNAME"  , 0,   30,0,60,0,0,null,null,null);
            RFC_DD_ERROR.add("FIELDNAME"  , 0,   30,30,60,60,0,null,null,null);
            RFC_DD_ERROR.add("EXCEPTION"  , 0,   30,60,60,120,0,null,null,null);
            RFC_DD_ERROR.add("EXCEPTION_TEXT"  , 0,   255,90,510,180,0,null,null,null);
            RFC_DD_ERROR.setRecordLength(345,690);
            RFC_DD_ERROR.lock();

            // All six imports are one-character flags with flag value 3. TurboDDICHelper sets five
            // of them and leaves GET_TIMESTAMPS unset.
            DefaultListMetaData imports  = new DefaultListMetaData("IMPORTS",4);
            imports.add("DEEP"  , 0,   1, 2,0,null,null,3,null,null);
            imports.add("EVALUATE_LINKS"  , 0,   1, 2,0,null,null,3,null,null);
            imports.add("LANGUAGE"  , 0,   1, 2,0,null,null,3,null,null);
            imports.add("GET_CLIENT_DEP_FIELDS"  , 0,   1, 2,0,null,null,3,null,null);
            imports.add("GET_TIMESTAMPS"  , 0,   1, 2,0,null,null,3,null,null);
            imports.add("DO_NOT_RESOLVE_SIMPLE_TYPES"  , 0,   1, 2,0,null,null,3,null,null);
            imports.lock();
            // Eight table parameters with flags 0, each typed by one of the row layouts above;
            // KNOWN_DATATYPES shares the layout of DATATYPES.
            DefaultListMetaData tables  = new DefaultListMetaData("TABLES",8);
            tables.add("FUNCTIONNAMES",99,0,0,0,null,null,0,RFCFUNCTIONNAME,null);
            tables.add("DATATYPES",99,0,0,0,null,null,0,RFC_MD_DDIC_NAME,null);
            tables.add("KNOWN_DATATYPES",99,0,0,0,null,null,0,RFC_MD_DDIC_NAME,null);
            tables.add("PARAMETERS",99,0,0,0,null,null,0,RFC_METADATA_PARAMS,null);
            tables.add("DATATYPESCONT",99,0,0,0,null,null,0,RFC_METADATA_DDIC,null);
            tables.add("INDIRECTTYPES",99,0,0,0,null,null,0,RFC_METADATA_DDIC_INDIRECT,null);
            tables.add("FUNC_ERRORS",99,0,0,0,null,null,0,RFC_FUNC_ERROR,null);
            tables.add("DD_ERRORS",99,0,0,0,null,null,0,RFC_DD_ERROR,null);
            tables.lock();
            rfcMetadataGetTemplate = new AbapFunctionTemplate("RFC_METADATA_GET", imports, null,
                    null, tables, new AbapExceptionModel[] {
                            new AbapExceptionModel("INVALID_MODE", null),
                            new AbapExceptionModel("INTERNAL_ERROR", null)
                        }, false);
        }
        return rfcMetadataGetTemplate;
    }

    /**
     * null until getVersion has once connected successfully.
     */
    public String getMetaDataRelease() {
        return partnerRelease;
    }

    /**
     * Creates the monitor once under semaphore, so concurrent callers share one instance.
     */
    public AbapRepositoryMonitor getMonitor() {
        synchronized(semaphore) {
            if(monitor == null)
                monitor = new AbapRepositoryMonitor();
        }
        return monitor;
    }

    /**
     * Outcome of a batch lookup: three maps from requested name to error text, where null means
     * success. A map exists only once an element of that kind has been added, so a question about
     * a kind or name that was never added throws instead of answering.
     */
    static class RepositoryLoadResult implements JCoRepositoryQueryResult {
        enum ElementType {FUNCTION, TYPE, CLASS};
        Map<String, String> functions = null;
        Map<String, String> types = null;
        Map<String, String> classes = null;
        boolean allSucceed = true;

        /**
         * A later add for the same name replaces the earlier entry, but allSucceed never returns
         * to true once an error was added. Example: if function F is recorded with null and then
         * again with " not found", the map keeps the error and isQuerySuccessful is false.
         */
        void add(ElementType eType, String eName, String error) {
            switch(eType) {
            case FUNCTION:
                if(functions == null)
                    functions = new HashMap<String, String>();
                functions.put(eName, error);
                break;
            case TYPE:
                if(types == null)
                    types = new HashMap<String, String>();
                types.put(eName, error);
                break;
            case CLASS:
                if(classes == null)
                    classes = new HashMap<String, String>();
                classes.put(eName, error);
                break;
            }
            if (error != null)
                allSucceed = false;
        }

        /**
         * Error code 131 for names that were never added. A name added with a null error returns
         * null here, the same value that signals success.
         */
        public String getClassQueryError(String className) {
            if(classes != null && classes.containsKey(className))
                return classes.get(className);
            else
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The class " + className + " was not requested.");
        }

        public String getFunctionQueryError(String functionName) {
            if(functions != null && functions.containsKey(functionName))
                return functions.get(functionName);
            else
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The function " + functionName + " was not requested.");
       }

        public String getTypeQueryError(String typeName) {
            if(types != null && types.containsKey(typeName))
                return types.get(typeName);
            else
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The type " + typeName + " was not requested.");
        }

        /**
         * containsKey is checked first because a successful name maps to null, which get alone
         * cannot tell apart from a missing name.
         */
        public boolean isClassQuerySuccessful(String className) {
            if(classes != null && classes.containsKey(className))
                return getClassQueryError(className) == null;
            else
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The class " + className + " was not requested.");
        }

        public boolean isFunctionQuerySuccessful(String functionName) {
            if(functions != null && functions.containsKey(functionName))
                return getFunctionQueryError(functionName) == null;
            else
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The function " + functionName + " was not requested.");
        }

        public boolean isTypeQuerySuccessful(String typeName) {
            if(types != null && types.containsKey(typeName))
                return getTypeQueryError(typeName) == null;
            else
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The type " + typeName + " was not requested.");
        }

        /**
         * false as soon as any element of any kind was added with an error; true for a result with
         * no entries at all.
         */
        public boolean isQuerySuccessful() {
            return allSucceed;
        }

        /**
         * Returns null, not an empty list, both when the kind was never requested and when every
         * name of that kind succeeded.
         */
        private List<String> getFailedQueries(Map<String, String> list) {
            if(list != null) {
                List<String> result = new ArrayList<String>();
                for(String elem : list.keySet()) {
                    if(list.get(elem) != null)
                        result.add(elem);
                }
                if(result.size() > 0)
                    return result;
            }
            return null;
        }

        public List<String> getFailedClassesQueries() {
            return getFailedQueries(classes);
        }

        public List<String> getFailedFunctionQueries() {
            return getFailedQueries(functions);
        }

        public List<String> getFailedTypesQueries() {
            return getFailedQueries(types);
        }

        /**
         * Lists functions, then types, then classes, each with a success line and an error section
         * separated by CRLF; the hash map's iteration order decides the order of names within a
         * kind.
         */
        public String toString() {
            StringBuilder out = new StringBuilder();
            toStringHelper(out, functions, "functions");
            toStringHelper(out, types, "types");
            toStringHelper(out, classes, "classes");
            return out.toString();
        }

        /**
         * Example: functions A mapped to null and B mapped to "x" give "Follow functions were
         * queried successful A" and then "Query failed for", CRLF, "B failed with error x". A CRLF
         * is written first when out already holds another kind.
         */
        private void toStringHelper(StringBuilder out, Map<String, String> elems, String elemNamePl) {
            if(elems != null) {
                StringBuilder successOut = new StringBuilder();
                StringBuilder errorOut = new StringBuilder();
                for(String e : elems.keySet()) {
                    String error = elems.get(e);
                    if(error == null)
                        if(successOut.length() == 0)
                            successOut.append("Follow ").append(elemNamePl).append(" were queried successful ").append(e);
                        else
                            successOut.append(", ").append(e);
                    else
                        if(errorOut.length() == 0)
                            errorOut.append("Query failed for").append(JCoRuntime.CRLF).append(e).append(" failed with error ").append(error);
                        else
                            errorOut.append(", ").append(JCoRuntime.CRLF).append(e).append(" failed with error ").append(error);
                }
                if(out.length() > 0)
                    out.append(JCoRuntime.CRLF);
                if(successOut.length() > 0)
                    out.append(successOut).append(JCoRuntime.CRLF);
                if(errorOut.length() > 0)
                    out.append(errorOut).append(JCoRuntime.CRLF);
            }
        }
    }

    /**
     * Reads metadata one object at a time with classic dictionary calls, choosing layouts and
     * steps by getVersion. As an inner class it reaches the repository's cache, connections and
     * templates through AbapRepository.this and AbapRepository.super.
     */
    class DDICHelper {

        /**
         * Reads a function interface with RFC_GET_FUNCTION_INTERFACE and turns its PARAMS rows
         * into parameter lists. Two passes are needed because the lists and the exception array
         * are sized by count before any entry is added. Rows whose class is not I, E, C, T or X go
         * into no list. The template is not cached here; getFunctionTemplate adds it.
         */
        JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException {
            JCoTable funint = null;
            AbapFunctionTemplate functionTemplate = null;

            if(destForQueries == null)
                throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");
            // The connection is taken before the try and released in finally. The Unicode pass
            // below may release it early and set client to null, so that the finally block does
            // not release it a second time.
            ClientConnection client = getClient(destForQueries, useRepositoryPool);
            String comment = client.getAttributes().getSystemID();
            try{
                int version = getVersion();

                JCoFunction rfcGetFunctionInterface = getRfcGetFunctionInterfaceTemplate().getFunction();
                rfcGetFunctionInterface.getImportParameterList().setValue(0, functionName);
                // With containsUnicodeInfo, NONE_UNICODE_LENGTH is set to 'X', and the Unicode
                // pass below treats INTLENGTH as the non-Unicode length from which it derives the
                // Unicode one.
                if(containsUnicodeInfo)
                    rfcGetFunctionInterface.getImportParameterList().setValue(1, "X");
                client.execute(rfcGetFunctionInterface, AbapRepository.this);
                funint = rfcGetFunctionInterface.getTableParameterList().getTable(0);

                boolean supportsASXML = false;
                // this templates describes the function interface
                int changingCount = 0;
                int importCount   = 0;
                int exportCount   = 0;
                int tableCount    = 0;
                int exceptionCount = 0;
                int irow;
                for(irow = 0; irow < funint.getNumRows(); irow++) {
                    funint.setRow(irow);
                    char pclass = funint.getChar(0);
                    switch(pclass) {
                    case 'I':
                        importCount++;
                        break;
                    case 'E':
                        exportCount++;
                        break;
                    case 'C':
                        changingCount++;
                        break;
                    case 'T':
                        tableCount++;
                        break;
                    case 'X':
                        exceptionCount++;
                        break;
                    }
                }
                DefaultListMetaData template_imports    = null;
                DefaultListMetaData template_exports    = null;
                DefaultListMetaData template_changing   = null;
                DefaultListMetaData template_tables     = null;
                AbapExceptionModel[] exceptions = null;
                if(importCount > 0)
                    template_imports = new DefaultListMetaData("INPUT", importCount);
                if(exportCount > 0)
                    template_exports = new DefaultListMetaData("OUTPUT", exportCount);
                if(changingCount > 0)
                    template_changing = new DefaultListMetaData("CHANGING", changingCount);
                if(tableCount > 0)
                    template_tables = new DefaultListMetaData("TABLES", tableCount);
                // exceptionCount is reset so that it serves as the fill index of the array in the
                // second pass.
                if(exceptionCount > 0) {
                    exceptions = new AbapExceptionModel[exceptionCount];
                    exceptionCount = 0;
                }
                for(irow = 0; irow < funint.getNumRows(); irow++) {
                    int flags = 0;
                    funint.setRow(irow);
                    char pclass = funint.getChar(0);
                    // pdflt decides bit 1 for I, C and T rows. Releases 201 to 459 use DEFAULT at
                    // column 9, since funint_v3 has no column 11; all others use the OPTIONAL
                    // column 11. Either way bit 1 is set when the text is non-empty and does not
                    // start with a space.
                    String pdflt = (version > 200) && (version < 460) ? funint.getString(9).trim()
                            : funint.getString(11);
                    String tabname  = funint.getString(2);
                    String fieldname  = funint.getString(3);
                    String stype = funint.getString(4);
                    // An empty EXID is looked up as a space. getJCOType gives -1 for codes it does
                    // not know, and the next steps try to resolve those.
                    int ptype = stype.length() > 0 ? AbstractMetaData.getJCOType(stype.charAt(0)) : AbstractMetaData.getJCOType(' ');

                    String sdefault = null;
                    String descript = funint.getString(10).trim();
                    descript = descript.length() > 0 ? descript : null;

                    // try to get the base type
                    if(ptype == -1 && (pclass == 'I' || pclass == 'E' || pclass == 'C')) {
                        // Parameters typed directly by a built-in name such as STRING carry that
                        // name in TABNAME, and its position in ABAP_TYPES picks the EXID code.
                        // Tables and exceptions are not looked up.
                        for(int j = 0; j < ABAP_TYPES.length; j++) {
                            if(tabname.equals(ABAP_TYPES[j])) {
                                ptype = AbstractMetaData.getJCOType(ABAP_EXIDS[j]);
                                break;
                            }
                        }
                    }
                    // From release 462, imports, exports and changing parameters that are unknown
                    // or typed as structure or table may trigger a DDIF_FIELDINFO_GET call on the
                    // same connection. Each such parameter costs at most one more round trip, and
                    // a table type (99) without field name costs none.
                    if(version >= 462 && pclass != 'X' && pclass != 'T' && (ptype == -1 || ptype == 17 || ptype == 99)) {
                        // try to get more specific information for that 'STRF' or 'TABL' field
                        JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                        JCoStructure dfies_wa2 = null;
                        JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                        JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
                        ddifImports.setValue(0, tabname);
                        ddifImports.setValue(1, "X");
                        // With a field name, the parameter refers to a dictionary field. Only
                        // DFIES_WA is requested, and its INTTYPE (index 13) replaces the type; a
                        // structure or table field then takes its record name from ROLLNAME (index
                        // 6).
                        if(fieldname.length() > 0) {
                            ddifImports.setValue(2, fieldname);
                            ddifImports.setActive(3, false);

                            ddifExports.setActive(1, false);
                            ddifExports.setActive(2, false);
                            ddifExports.setActive(3, false);
                            client.execute(ddifFieldInfoGet, AbapRepository.this);
                            dfies_wa2 = ddifExports.getStructure(0);
                            stype = dfies_wa2.getString(13);
                            ptype = stype.length() > 0 ? AbstractMetaData.getJCOType(stype.charAt(0)) : AbstractMetaData.getJCOType(' ');
                            // the field refers to an embedded structure or table
                            if (ptype == 17 || ptype == 99)
                                tabname = dfies_wa2.getString(6);
                        } else if(ptype == -1 || ptype == 17) {
                            // ask for the dictionary object type
                            ddifImports.setActive(2, false);
                            ddifImports.setActive(3, false);

                            ddifExports.setActive(0, false);
                            ddifExports.setActive(1, false);
                            ddifExports.setActive(3, false);
                            client.execute(ddifFieldInfoGet, AbapRepository.this);

                            // DDOBJTYPE INTTAB, TRANSP, POOL or CLUSTER becomes a structure (17)
                            // and TTYP a table (99); anything else stays unknown (-1). In each
                            // case the record name remains TABNAME.
                            String ddobjtype = ddifExports.getString(2);
                            if (ddobjtype.equalsIgnoreCase("INTTAB") || ddobjtype.equalsIgnoreCase("TRANSP")
                                    || ddobjtype.equalsIgnoreCase("POOL") || ddobjtype.equalsIgnoreCase("CLUSTER"))
                                ptype = 17;
                            else if (ddobjtype.equalsIgnoreCase("TTYP")) {
                                ptype = 99;
                            }
                            else
                                ptype = -1;
                        }
                    }
                    // Field names matter only for base types that refer to a dictionary field.
                    // Structures, tables and unknown types drop theirs, and an empty one becomes
                    // null.
                    switch(ptype) {
                    case -1: // unknown type
                        fieldname = null;
                        break;

                    case 17: // structure type
                    case 99: // table type
                        fieldname = null;
                        break;

                    default: // base type
                        if(fieldname.length() == 0)
                            fieldname = null;
                            break;
                    }

                    switch(pclass) {
                    case 'I':
                        // Imports get bit 2, plus bit 1 from pdflt as described above.
                        flags |= 2;
                        if( (pdflt.length() > 0 )
                            && (  (pdflt.charAt(0) != ' ')
                                )
                            )
                            flags |= 1;
                        // the Bapi interface may mislead here
                        if (ptype == -1)
                            ptype = 17;
                        // A still unknown type is stored as a structure (17), so the record can
                        // later be resolved through TABNAME. The default value is read again,
                        // untrimmed, from column 9, and an empty one becomes null.
                        sdefault = funint.getString(9);
                        sdefault = sdefault.length() > 0 ? sdefault : null;
                        // The Unicode length is passed as 0 and is filled in by the Unicode pass
                        // when containsUnicodeInfo is set; an empty tabname becomes a null record
                        // name.
                        template_imports.add(
                                funint.getString(1),                // name
                                ptype,                                            // type name
                                funint.getInt(7),                    // nucBytelength
                                0,                    // ucBytelength
                                funint.getInt(8),                // decimals
                                sdefault,    // default value
                                descript,    // descript
                                flags,
                                tabname.length() == 0 ? null : tabname,   // meta data name
                                fieldname,
                                null);                      // meta data
                        break;

                    case 'E':
                        // Exports get flags 5 and no default, since sdefault starts out null for
                        // every row.
                        flags |= 5;

                        // the Bapi interface may mislead here
                        if (ptype == -1)
                            ptype = 17;
                        template_exports.add(
                                funint.getString(1),                // name
                                ptype,                                            // type name
                                funint.getInt(7),                    // nucBytelength
                                0,                    // ucBytelength
                                funint.getInt(8),                // decimals
                                sdefault,                                            // initialValue
                                descript,    // descript
                                flags,
                                tabname.length() == 0 ? null : tabname,   // meta data name
                                fieldname,
                                null);                      // meta data
                        break;

                    case 'C':
                        // Changing parameters follow the import rules with bit 8 instead of bit 2.
                        flags |= 8;

                        if( (pdflt.length() > 0 )
                            && (  (pdflt.charAt(0) != ' ')
                                )
                            )
                            flags |= 1;
                        // the Bapi interface may mislead here
                        if (ptype == -1)
                            ptype = 17;
                        sdefault = funint.getString(9);
                        sdefault = sdefault.length() > 0 ? sdefault : null;
                        template_changing.add(
                            funint.getString(1),                // name
                            ptype,                                            // type name
                            funint.getInt(7),                    // nucBytelength
                            0,                    // ucBytelength
                            funint.getInt(8),                // decimals
                            sdefault,    // default value
                            descript,    // descript
                            flags,
                            tabname.length() == 0 ? null : tabname,   // meta data name
                            fieldname,
                            null);                      // meta data
                        break;

                    case 'T':
                        // Tables always become type 99 with no field name. Bit 1 again comes from
                        // pdflt, and for releases 201 to 459 the FUNCTION_IMPORT_INTERFACE block
                        // below may also set it.
                        flags = 0;
                        if( (pdflt.length() > 0 )
                            && (  (pdflt.charAt(0) != ' ')
                                )
                            )
                            flags |= 1;
                        ptype = 99;
                        template_tables.add(
                                funint.getString(1),                // name
                                ptype,                                            // type name
                                funint.getInt(7),                    // nucBytelength
                                0,                    // ucBytelength
                                funint.getInt(8),                // decimals
                                sdefault,    // default value
                                descript,    // descript
                                flags,
                                tabname.length() == 0 ? null : tabname,   // meta data name
                                null,
                                null);                      // meta data
                        break;

                    case 'X':
                        flags = 0;
                        ptype = 98;
                        // the Bapi interface may mislead here
                        if (descript == null) {
                            descript = funint.getString(1);
                        }
                        // Exceptions fill the array at the running index, named after column 1,
                        // with that name standing in for a missing description.
                        AbapExceptionModel ae = new AbapExceptionModel(funint.getString(1),descript);
                        exceptions[exceptionCount++] = ae;

                        break;
                    }
                }

                // Unicode pass, run only with containsUnicodeInfo. Character-like types 0, 1, 3
                // and 6 double the non-Unicode length, so 10 becomes 20. Structures and tables
                // take both lengths from their record metadata, and all other types keep the same
                // length in both layouts.
                if(containsUnicodeInfo) {
                    // compute the unicode length information
                    AbstractMetaData[] templates = new AbstractMetaData[] {template_imports, template_exports, template_changing, template_tables};
                    for(int tidx = 0; tidx < templates.length; tidx++)
                        if(templates[tidx] != null) {
                            int numFields = templates[tidx].numFields;
                            for(int field = 0; field < numFields; field++) {
                                switch(templates[tidx].type[field]) {
                                case 0:
                                case 1:
                                case 3:
                                case 6:
                                    templates[tidx].length[1][field] = templates[tidx].length[0][field] * 2;
                                    break;
                                case 17:
                                case 99:
                                    // The connection is given back before the first
                                    // getRecordMetaData, which may query the partner on its own
                                    // connection. client is then null, so neither this branch nor
                                    // the finally block releases it again. Nothing below needs it:
                                    // the import-interface block runs only below release 460,
                                    // while this pass needs containsUnicodeInfo, which the
                                    // constructor sets only above 463.
                                    if(client != null) {
                                        releaseClient(client, destForQueries);
                                        client = null;
                                    }
                                    JCoRecordMetaData subRecord = getRecordMetaData(templates[tidx].getRecordTypeName(field));
                                    if (subRecord != null) {
                                        templates[tidx].length[1][field] = subRecord.getUnicodeRecordLength();
                                        templates[tidx].length[0][field] = subRecord.getRecordLength();
                                    }
                                    else {
                                        // A record that cannot be found gives both lengths 0
                                        // instead of failing the whole function.
                                        templates[tidx].length[1][field] = 0;
                                        templates[tidx].length[0][field] = 0;
                                    }
                                    break;
                                default:
                                    templates[tidx].length[1][field] = templates[tidx].length[0][field];
                                }
                            }
                    }
                    // Only from release 710 does the template have the REMOTE_BASXML_SUPPORTED
                    // export, read at index 0; any value other than 'X' leaves supportsASXML
                    // false.
                    if(version >= 710) {
                        JCoParameterList exports = rfcGetFunctionInterface.getExportParameterList();
                        supportsASXML = exports.getChar(0) == 'X';
                    }
                }

                // Releases 201 to 459 get a second call, FUNCTION_IMPORT_INTERFACE. Its OPTIONAL
                // columns set bit 1 on the imports and tables with matching names, in addition to
                // what pdflt set.
                if ((version > 200) && (version < 460)) {
                    JCoFunction functionImportInterface = getFunctionImportInterfaceTemplate().getFunction();
                    functionImportInterface.getImportParameterList().setValue(0, functionName);
                    client.execute(functionImportInterface, AbapRepository.this);

                    JCoTable rsimp = functionImportInterface.getTableParameterList().getTable(0);
                    for(irow = 0; irow < rsimp.getNumRows(); irow++) {
                        rsimp.setRow(irow);
                        String pdflt = rsimp.getString(4).trim();
                        if(pdflt.length() != 0) {
                            String tabname  = rsimp.getString(0);
                            // The first parameter with the matching name is marked, and the search
                            // stops there.
                            for(int i = 0; i < template_imports.name.length; i++) {
                                if(template_imports.name[i].equals(tabname)) {
                                    template_imports.flags[i] |= 1;
                                    break;
                                }
                            }
                        }
                    }

                    JCoTable rstbl = functionImportInterface.getTableParameterList().getTable(1);
                    for(irow = 0; irow < rstbl.getNumRows(); irow++) {
                        rstbl.setRow(irow);
                        String pdflt = rstbl.getString(3).trim();
                        if(pdflt.length() != 0) {
                            String tabname  = rstbl.getString(0);
                            for(int i = 0; i < template_tables.name.length; i++) {
                                if(template_tables.name[i].equals(tabname)) {
                                    template_tables.flags[i] |= 1;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Each non-null list is locked before it goes into the template; lists for kinds
                // the function lacks stay null.
                if(template_changing != null)
                    template_changing.lock();
                if(template_imports != null)
                    template_imports.lock();
                if(template_exports != null)
                    template_exports.lock();
                if(template_tables != null)
                    template_tables.lock();
                functionTemplate = new AbapFunctionTemplate(functionName, template_imports, template_exports,
                        template_changing, template_tables, exceptions, supportsASXML);
                // The system ID read before the first call is appended to the template comment.
                functionTemplate.comment = functionTemplate.comment + comment;
            } finally {
                if (client != null)
                    releaseClient(client, destForQueries);
            }
            return functionTemplate;
        }

        /**
         * Chooses one of four procedures by release: RFC_GET_STRUCTURE_DEFINITION for 200 to 399,
         * a single DDIF_FIELDINFO_GET for 400 to 461, and from 462 a DDIF call or call pair
         * followed by constructMetaData, which also caches nested types. Only the branch from 462
         * adds the result to the cache itself.
         */
        DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
            DefaultRecordMetaData meta = null;
            ClientConnection client = getClient(destination, useRepositoryPool);
            try{
                int version = getVersion();
                if (Trace.isOn(64))
                    Trace.fireTrace(64, new FastStringBuffer(120).append("[JCoAPI] AbapRepository.queryRecordMetaData(\"")
                            .append(recordName).append("\") for repository ").append(name).append(" version ").append(version)
                            .append(" using destination").append(destination != null ? destination.getDestinationName(): "null")
                            .toString());
                // The record is built from fields_v2 columns: name, type from EXID, INTLENGTH as
                // length, OFFSET and DECIMALS. This branch has no Unicode lengths, offsets or
                // descriptions.
                if ((version >= 200) && (version < 300)) {
                    JCoFunction rfcGetStructureDefinition = getRfcGetStructureDefinitionTemplate().getFunction();
                    rfcGetStructureDefinition.getImportParameterList().setValue(0, recordName);
                    client.execute(rfcGetStructureDefinition, AbapRepository.this);

                    JCoTable fields = rfcGetStructureDefinition.getTableParameterList().getTable(0);
                    // get the type for the actual record and all childs
                    int num_rows = fields.getNumRows();
                    meta = new DefaultRecordMetaData(recordName, num_rows);
                    for(int irow = 0; irow < num_rows; irow++) {
                        fields.setRow(irow);
                        String stype = fields.getString(6);
                        int ptype = stype.length() > 0 ? AbstractMetaData.getJCOType(stype.charAt(0)) : AbstractMetaData.getJCOType(' ');
                        meta.add(fields.getString(1), ptype, fields.getInt(4), fields.getInt(3), 0, 0, fields.getInt(5), null, null, null);
                    }
                    meta.setRecordLength(rfcGetStructureDefinition.getExportParameterList().getInt(0), 0);
                    // firstRow puts the cursor of the returned table back to its start.
                    fields.firstRow();
                 } else if ((version >= 300) && (version < 400)) {
                    // Same reading as the branch above with the 10-character layout; here the
                    // record length is set before the fields are added.
                    JCoFunction rfcGetStructureDefinition = getRfcGetStructureDefinitionTemplate().getFunction();
                    rfcGetStructureDefinition.getImportParameterList().setValue(0, recordName);
                    client.execute(rfcGetStructureDefinition, AbapRepository.this);

                    JCoTable fields = rfcGetStructureDefinition.getTableParameterList().getTable(0);
                    // get the type for the actual record and all childs
                    int num_rows = fields.getNumRows();
                    meta = new DefaultRecordMetaData(recordName, num_rows);
                    meta.setRecordLength(rfcGetStructureDefinition.getExportParameterList().getInt(0), 0);
                    for(int irow = 0; irow < num_rows; irow++) {
                        fields.setRow(irow);
                        String stype = fields.getString(6);
                        int ptype = stype.length() > 0 ? AbstractMetaData.getJCOType(stype.charAt(0)) : AbstractMetaData.getJCOType(' ');
                        meta.add(fields.getString(1), ptype, fields.getInt(4), fields.getInt(3), 0, 0, fields.getInt(5), null, null, null);
                    }
                    fields.firstRow();
                 } else if ((version >= 400) && (version < 462)) {
                    // ALL_TYPES is 'X', while LFIELDNAME, UCLEN, DDOBJTYPE and LINES_DESCR are
                    // switched off, so the call returns DFIES_WA, X030L_WA and the DFIES_TAB rows.
                    JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                    JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                    JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();

                    ddifImports.setValue(0, recordName);
                    ddifImports.setValue(1, "X");
                    ddifImports.setActive(2, false);
                    ddifImports.setActive(3, false);

                    ddifExports.setActive(2, false);
                    ddifExports.setActive(3, false);
                    client.execute(ddifFieldInfoGet, AbapRepository.this);

                    JCoStructure x030l_wa = ddifExports.getStructure(1);
                    JCoStructure dfies_wa = ddifExports.getStructure(0);
                    JCoTable dfies_tab = ddifFieldInfoGet.getTableParameterList().getTable(0);
                    int num_rows = dfies_tab.getNumRows();
                    // The repeated call sends the ROLLNAME of DFIES_WA, but the record still
                    // carries the name that was requested.
                    if(num_rows == 0) {
                        // type object input instead, requery
                        ddifImports.setValue(0, dfies_wa.getString(6));
                        client.execute(ddifFieldInfoGet, AbapRepository.this);
                    }

                    // get the type for the actual record and all childs
                    num_rows = dfies_tab.getNumRows();
                    meta = new DefaultRecordMetaData(recordName, num_rows);
                    // TABLEN (X030L index 7) becomes the record length, and each field keeps
                    // FIELDTEXT as description and ROLLNAME as record type name.
                    meta.setRecordLength(x030l_wa.getInt(7), 0);
                    for(int irow = 0; irow < num_rows; irow++) {
                        dfies_tab.setRow(irow);
                        String stype = dfies_tab.getString(13);
                        int ptype = stype.length() > 0 ? AbstractMetaData.getJCOType(stype.charAt(0)) : AbstractMetaData.getJCOType(' ');
                        meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4), 0, 0, dfies_tab.getInt(11), dfies_tab.getString(27), dfies_tab.getString(6), null);
                    }
                    dfies_tab.firstRow();
                 } else if ((version >= 462)) {
                     JCoTable dfies_tab = null;
                     JCoTable dfies_tab_UC = null;

                     JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                     JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                     JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();

                     // The first call carries ddifFieldInfoGetNUC when containsUnicodeInfo is set
                     // and no UCLEN otherwise; DDOBJTYPE is the only export left out.
                     if(containsUnicodeInfo)
                        ddifImports.setValue(3, ddifFieldInfoGetNUC);
                     else ddifImports.setActive(3, false);
                     ddifImports.setValue(0, recordName);
                     ddifImports.setValue(1, "X");
                     ddifImports.setActive(2, false);

                     ddifExports.setActive(2, false);
                     client.execute(ddifFieldInfoGet, AbapRepository.this);

                     JCoStructure dfies_wa = ddifExports.getStructure(0);
                     JCoStructure x030l_wa = ddifExports.getStructure(1);
                     JCoTable lines_descr = ddifExports.getTable(3);
                     dfies_tab = ddifFieldInfoGet.getTableParameterList().getTable(0);

                     JCoStructure dfies_wa_UC = null;
                     JCoStructure x030l_wa_UC = null;
                     JCoTable lines_descr_UC = null;
                     // A fresh function instance serves the second call, so that the structures
                     // and tables taken from the first call keep their contents; the _UC variables
                     // refer to the second answer.
                     if(containsUnicodeInfo) {
                        ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                        ddifImports = ddifFieldInfoGet.getImportParameterList();
                        ddifExports = ddifFieldInfoGet.getExportParameterList();

                        ddifImports.setValue(0, recordName);
                        ddifImports.setValue(1, "X");
                        ddifImports.setActive(2, false);
                        ddifImports.setValue(3, ddifFieldInfoGetUC);

                        ddifExports.setActive(2, false);
                        client.execute(ddifFieldInfoGet, AbapRepository.this);

                        dfies_wa_UC = ddifExports.getStructure(0);
                        x030l_wa_UC = ddifExports.getStructure(1);
                        lines_descr_UC = ddifExports.getTable(3);
                        dfies_tab_UC = ddifFieldInfoGet.getTableParameterList().getTable(0);
                     }

                     // if a structure or table is a direct descendent of a userdefined type,
                     // then we name the structure or type after the type and not as the user requested
                     meta = new DefaultRecordMetaData(recordName);
                     boolean isStructureLineType = false;
                     // TABTYPE 'L' is handled in two ways. If LINES_DESCR has a single STRU row,
                     // its FIELDS table becomes the field source and its TYPENAME the type name.
                     // Otherwise an empty DFIES_TAB is filled with the single DFIES_WA row, and,
                     // when LINES_DESCR is empty, a non-empty ROLLNAME becomes the type name.
                     if(x030l_wa.getChar(11) == 'L') {
                         // is a line type
                         if(lines_descr.getNumRows() == 1 && "STRU".equals(lines_descr.getString(1))) {
                             // is structure line type
                             dfies_tab = lines_descr.getTable(2);
                             if(lines_descr_UC != null)
                                 dfies_tab_UC = lines_descr_UC.getTable(2);

                             // and set meta data name to normalized name, because the name could be user defined
                             meta.typeName = lines_descr.getString(0);
                             isStructureLineType = true;
                         }
                         else
                             // is structure (directly defined in dictionary)
                             if(dfies_tab.getNumRows() == 0) {
                             dfies_tab.copyFrom(dfies_wa);
                             if(dfies_wa_UC != null)
                                 dfies_tab_UC.copyFrom(dfies_wa_UC);
                             if(lines_descr.getNumRows() == 0) {
                                 // get roll name from DFIES
                                 // only the structure type may have a roll name
                                 String rollName = dfies_wa.getString(6);
                                 // and set meta data name to normalized name, because the name could be user defined
                                 if(rollName.length() > 0)
                                     meta.typeName = rollName;
                             }
                         }
                     }
                     // FLAG3 is X030L index 16. The record gets Type1MetaData only when bit 0x1 is
                     // set and bit 0x2 is clear: 0x01 qualifies, 0x03 does not.
                     byte flag3 = x030l_wa.getByteArray(16)[0];
                     boolean isNestedType1 = ( flag3 & 0x1) != 0
                                             && (flag3 & 0x2) == 0;

                     // adjust the total length for unicode at the record level by getting the information from the UC alternate stream
                     meta.setRecordLength(x030l_wa.getInt(7), x030l_wa_UC == null ? 0 : x030l_wa_UC.getInt(7));
                     meta.type1MetaData = isNestedType1 ? meta.new Type1MetaData() : null;
                     // constructMetaData walks every row from the current cursor at level 1, with
                     // no name prefix and zero base offsets. It may return an equal cached
                     // instance in place of the record passed in.
                     meta = constructMetaData(client, version, dfies_tab, dfies_tab_UC, lines_descr, lines_descr_UC, meta, null, 0, 0, 1);
                     if(meta.type1MetaData != null)
                         meta.type1MetaData.constructMetaData();
                     // For a structure line type, a copy named after the line structure itself is
                     // built and cached as well, so the structure can be found under its own name;
                     // a cached entry is replaced only when it differs.
                     if(isStructureLineType) {
                         DefaultRecordMetaData meta_new = new DefaultRecordMetaData(meta.typeName);
                         meta_new.copy(meta);
                         meta_new.recName = meta.typeName;
                         meta_new.typeName = null;
                         if(meta_new.numOdata > 0 && BasicRepository.checkType1(meta_new)) {
                             meta_new.type1MetaData = meta_new.new Type1MetaData();
                             meta_new.type1MetaData.constructMetaData();
                         }
                         DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta_new.getName());
                         if(!meta_new.equals(cached))
                             AbapRepository.this.addRecordMetaData(meta_new);
                     }
                     // Here the comment is replaced by the system ID rather than appended to; the
                     // record is cached unless an equal one is already there.
                     meta.comment = client.getAttributes().getSystemID();
                     DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta.getName());
                     if(!meta.equals(cached))
                         AbapRepository.this.addRecordMetaData(meta);
                 }
            } finally {
                if (client != null)
                    releaseClient(client, destination);
            }
            // lock runs after the connection has been released and covers the result of every
            // branch.
            meta.lock();
            return meta;
        }

        /**
         * Recursive walker over DFIES rows that shares the table cursor with its caller. Each call
         * reads from the current row onward, adds one field per row to meta, descends into nested
         * structures and referenced line or table types, and caches each record it finishes.
         * lfieldname limits a call to one nested structure's rows, and base_offset and
         * base_offset_UC make offsets relative to that structure.
         */
        DefaultRecordMetaData constructMetaData(ClientConnection client,
                int version, JCoTable dfies_tab, JCoTable dfies_tab_UC, JCoTable lines_descr, JCoTable lines_descr_UC,
                DefaultRecordMetaData meta, String lfieldname, int base_offset, int base_offset_UC, int level) throws JCoException {

            // read the complete definition layout for the actual record
            int num_rows = dfies_tab.getNumRows();
            // An empty table, or a cursor already past the end, gives meta back unchanged.
            if((num_rows == 0) || dfies_tab.getRow() >= num_rows)
                return meta;
            do {
                // Example: row 3 is ADDR (COMPTYPE 'S'), rows 4 and 5 are ADDR-CITY and ADDR-ZIP,
                // and row 6 is NAME. The nested call with prefix "ADDR-" reads rows 4 and 5, meets
                // NAME on row 6, steps back to row 5 and breaks. The caller's nextRow then lands
                // on row 6 again. Only nested calls, with level above 1, step back.
                if(lfieldname != null && !dfies_tab.getString(43).startsWith(lfieldname)) {
                    if(level > 1) {
                        dfies_tab.previousRow();
                        if(dfies_tab_UC != null)
                            dfies_tab_UC.previousRow();
                    }
                    break;
                }

                // COMPTYPE (index 42) and INTTYPE (index 13) classify the row. An INTTYPE that
                // gives -1 falls back to DATATYPE (index 12), where STRU means 17 and TTYP means
                // 99.
                char comptype = dfies_tab.getChar(42);
                String stype = dfies_tab.getString(13);
                int ptype = stype.length() > 0 ? AbstractMetaData.getJCOType(stype.charAt(0)) : AbstractMetaData.getJCOType(' ');
                if(ptype == -1) {
                    String datatype = dfies_tab.getString(12);
                    if(datatype.equals("STRU"))
                        ptype = 17;
                    else if(datatype.equals("TTYP"))
                        ptype = 99;
                 }
                if ((ptype == 17) || (ptype == 99)) {
                    String rollname = dfies_tab.getString(6);
                    // COMPTYPE 'S' is a structure embedded inline. Its component rows follow
                    // directly in this table, so the sub-record is filled by a nested call on the
                    // same cursor.
                    if (comptype == 'S') {
                        // add a structure to object tree for the last added parent field
                        DefaultRecordMetaData meta_new = new DefaultRecordMetaData(rollname);
                        // The embedded record's length comes from the row's INTLEN (index 9). It
                        // gets Type1MetaData up front only inside a parent that is itself a nested
                        // type1 structure.
                        meta_new.setRecordLength(dfies_tab.getInt(9), dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9));
                        meta_new.type1MetaData = meta.isNestedType1Structure() ? meta_new.new Type1MetaData() : null;
                        // Children are recognised by the LFIELDNAME prefix, and this row's OFFSET
                        // becomes their base offset. Example: ADDR at offset 40 with ADDR-ZIP at
                        // 80 stores ZIP at offset 40 within ADDR.
                        String lfieldname_new = dfies_tab.getString(43) + "-";
                        int offset_new = dfies_tab.getInt(4);
                        int offset_UC_new =  dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4);
                        // The structure field itself is stored relative to the parent's own base
                        // offset, with FIELDTEXT as description and the new sub-record as its
                        // metadata.
                        meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9), dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
                        // Both cursors move to the first child row before the nested call, which
                        // starts reading at the current row.
                        dfies_tab.nextRow();
                        if(dfies_tab_UC != null)
                            dfies_tab_UC.nextRow();
                        constructMetaData(client, version, dfies_tab, dfies_tab_UC, lines_descr, lines_descr_UC, meta_new, lfieldname_new, offset_new, offset_UC_new, level + 1);
                        // Once filled, a child with numOdata above 0 gets its Type1MetaData built
                        // if the parent is nested type1, or created and built if checkType1
                        // accepts it. A child with numOdata 0 loses any Type1MetaData.
                        if(meta.isNestedType1Structure() && meta_new.numOdata > 0)
                            meta_new.type1MetaData.constructMetaData();
                        else if(meta_new.numOdata > 0) {
                            if(BasicRepository.checkType1(meta_new)) {
                                meta_new.type1MetaData = meta_new.new Type1MetaData();
                                meta_new.type1MetaData.constructMetaData();
                            }
                        }
                        else
                            meta_new.type1MetaData = null;
                    } else if (comptype == 'L' || comptype == 'T') {
                        // 'L' (line type) and 'T' (table type) name a type whose definition is
                        // looked up rather than read inline; for 'T' the record being built takes
                        // the referenced name as its typeName.
                        DefaultRecordMetaData meta_new = null;
                        if(comptype == 'T')
                            meta.typeName = rollname;
                        // A record already cached under that name is reused. For a line type, or a
                        // lone TTYP row, it becomes a field's metadata. Otherwise its whole layout
                        // is copied into meta, while meta keeps its own recName.
                        if(rollname.length() > 0  && AbapRepository.this.containsRecordMetaData(rollname)) {
                            meta_new = AbapRepository.this.getRecordMetaData(rollname);
                            // for types in table are special cases were the copy of the line type does not work
                            if(comptype == 'L' || (dfies_tab.getNumRows() == 1 && "TTYP".equals(dfies_tab.getString(12)))) {
                                meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9), dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
                            } else {
                                String curr_rec_name = meta.recName;
                                meta.copy(meta_new);
                                meta.recName = curr_rec_name;
                                meta.typeName = meta_new.recName;
                            }
                        } else {
                            // Otherwise the definition is searched in LINES_DESCR by TYPENAME. The
                            // scan stops when a FIELDS table is found, unless that table is a
                            // single 'T' row of data type STRU whose ROLLNAME differs from its
                            // DOMNAME. In that case the name is replaced and the scan restarts.
                            // Example: TT's entry is such a row pointing to S1, so the scan
                            // restarts and ends with S1's fields and rollname_new S1.
                            if(rollname.length() > 0) {
                                // named object
                                JCoTable dfies_tab_new = null;
                                JCoTable dfies_tab_UC_new = null;
                                // we get unique types, because each type is earlier visited or not visited
                                // but this do not hold for structures
                                String typeKindInLinesDescriptor = null;
                                String rollname_new = rollname;
                                for(int irow = 0; irow < lines_descr.getNumRows() && dfies_tab_new == null; ) {
                                    lines_descr.setRow(irow);
                                    if(lines_descr_UC != null)
                                        lines_descr_UC.setRow(irow);
                                    // irow is advanced before the name test, so setting it to 0
                                    // inside the test restarts the scan at the first row.
                                    irow++;
                                    if(rollname_new.length() > 0 && lines_descr.getString(0).equals(rollname_new)) {
                                        dfies_tab_new = lines_descr.getTable(2);
                                        dfies_tab_new.firstRow();
                                        typeKindInLinesDescriptor = lines_descr.getString(1);
                                        if(lines_descr_UC != null) {
                                            dfies_tab_UC_new = lines_descr_UC.getTable(2);
                                            dfies_tab_UC_new.firstRow();
                                        }
                                        // check if type refers to a structure and resolve it
                                        // former TTYP or struct refers to struct1 refers to struct2 ...., refers to type
                                        // typeKindInLinesDescriptor contains type kind of current struct
                                        // typeKindInLinesDescriptor coult be either STRU or TTYP
                                        String dataType = dfies_tab_new.getString(12);
                                        String rollNameTemp = dfies_tab_new.getString(6);
                                        // Only a single-row FIELDS table with COMPTYPE 'T' is
                                        // followed further. An empty ROLLNAME clears rollname_new,
                                        // and a ROLLNAME equal to DOMNAME (index 5) keeps it. STRU
                                        // restarts the scan with the new name, while TTYP takes
                                        // the new name but keeps the table already found.
                                        if(dfies_tab_new.getNumRows() == 1 && dfies_tab_new.getString(42).equals("T")) {
                                            if(rollNameTemp.length() == 0)
                                                rollname_new = null;
                                            else if(rollNameTemp.equals(dfies_tab_new.getString(5)))
                                                rollname_new = rollNameTemp;
                                            else if("STRU".equals(dataType)) {
                                                rollname_new = rollNameTemp;
                                                dfies_tab_new = null;
                                                dfies_tab_UC_new = null;
                                                irow = 0;
                                            }
                                            // rollname changes but typeKindInLinesDescriptor stays TTYP
                                            else if("TTYP".equals(dataType))
                                                rollname_new = rollNameTemp;
                                        }
                                    }
                                }
                                // The found definition is merged into meta itself only for
                                // comptype 'T' when the referencing row is neither a line type nor
                                // a lone TTYP row. A missing definition, or any other comptype in
                                // this branch, is reported as internal error 108 after a critical
                                // trace.
                                if (dfies_tab_new == null || !(comptype == 'L' || (dfies_tab.getNumRows() == 1 && "TTYP".equals(dfies_tab.getString(12))))) {
                                    if (dfies_tab_new == null || comptype != 'T') {
                                        String msg = new FastStringBuffer(200).append("Could not find referenced or embedded table/structure ")
                                            .append(rollname).append(" which was requested by ").append(meta.getName())
                                            .append(", comptype=").append(comptype).toString();
                                        Trace.fireTraceCritical("[JCoAPI] " + msg);
                                        throw new JCoException(108, "JCO_ERROR_INTERNAL", msg);
                                    }
                                    // Header-only calls fetch X030L for the referenced name, once
                                    // with NUC and, when containsUnicodeInfo is set, once with UC,
                                    // so both record lengths come from the dictionary rather than
                                    // from the field row.
                                    JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                                    JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                                    JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();

                                    ddifImports.setValue(0, rollname);
                                    ddifImports.setValue(1, "X");
                                    ddifImports.setActive(2, false);
                                    if(containsUnicodeInfo)
                                       ddifImports.setValue(3, ddifFieldInfoGetNUC);
                                    else ddifImports.setActive(3, false);

                                    ddifExports.setActive(0, false);
                                    ddifExports.setActive(2, false);
                                    ddifExports.setActive(3, false);
                                    ddifFieldInfoGet.getTableParameterList().setActive(0, false);
                                    client.execute(ddifFieldInfoGet, AbapRepository.this);

                                    JCoStructure x030l_wa = ddifExports.getStructure(1);
                                    JCoStructure x030l_wa_UC = null;
                                    if(containsUnicodeInfo) {
                                        ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                                        ddifImports = ddifFieldInfoGet.getImportParameterList();
                                        ddifExports = ddifFieldInfoGet.getExportParameterList();

                                        ddifImports.setValue(0, rollname);
                                        ddifImports.setValue(1, "X");
                                        ddifImports.setActive(2, false);
                                        ddifImports.setValue(3, ddifFieldInfoGetUC);

                                        ddifExports.setActive(0, false);
                                        ddifExports.setActive(2, false);
                                        ddifExports.setActive(3, false);
                                        ddifFieldInfoGet.getTableParameterList().setActive(0, false);
                                        client.execute(ddifFieldInfoGet, AbapRepository.this);
                                        x030l_wa_UC = ddifExports.getStructure(1);
                                    }
                                    meta.setRecordLength(x030l_wa.getInt(7), x030l_wa_UC == null ? 0 : x030l_wa_UC.getInt(7));
                                    // The referenced fields are added to meta itself, starting at
                                    // the first row of the found table with zero base offsets.
                                    constructMetaData(client, version, dfies_tab_new, dfies_tab_UC_new, lines_descr, lines_descr_UC, meta, null, 0, 0, level + 1);
                                    // A copy named after the resolved name is cached as a record
                                    // of its own, or the equal cached record is kept. The continue
                                    // below jumps to the loop condition, which advances both
                                    // cursors.
                                    if(rollname_new != null && rollname_new.length() > 0) {
                                        meta_new = new DefaultRecordMetaData(rollname_new);
                                        meta_new.copy(meta);
                                        meta_new.recName = rollname_new;
                                        meta_new.typeName = null;
                                        if(meta_new.numOdata > 0 && BasicRepository.checkType1(meta_new)) {
                                            meta_new.type1MetaData = meta_new.new Type1MetaData();
                                            meta_new.type1MetaData.constructMetaData();
                                        }
                                        meta_new.comment = client.getAttributes().getSystemID();
                                        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta_new.getName());
                                        if(meta_new.equals(cached))
                                            meta_new = cached;
                                        else
                                            AbapRepository.this.addRecordMetaData(meta_new);
                                    }
                                    // the table type was merged into meta, no field is added
                                    continue;
                                }
                                else {
                                    // Line type or lone TTYP row: a separate record named after
                                    // the original reference holds the fields, with the resolved
                                    // name as its typeName. Its lengths come from the same pair of
                                    // header calls.
                                    meta_new = new DefaultRecordMetaData(rollname);
                                    meta_new.typeName = rollname_new;
                                    JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                                    JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                                    JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();

                                    ddifImports.setValue(0, rollname);
                                    ddifImports.setValue(1, "X");
                                    ddifImports.setActive(2, false);
                                    if(containsUnicodeInfo)
                                        ddifImports.setValue(3, ddifFieldInfoGetNUC);
                                    else ddifImports.setActive(3, false);

                                    ddifExports.setActive(0, false);
                                    ddifExports.setActive(2, false);
                                    ddifExports.setActive(3, false);
                                    ddifFieldInfoGet.getTableParameterList().setActive(0, false);
                                    client.execute(ddifFieldInfoGet, AbapRepository.this);

                                    JCoStructure x030l_wa = ddifExports.getStructure(1);
                                    JCoStructure x030l_wa_UC = null;
                                    if(containsUnicodeInfo) {
                                        ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                                        ddifImports = ddifFieldInfoGet.getImportParameterList();
                                        ddifExports = ddifFieldInfoGet.getExportParameterList();

                                        ddifImports.setValue(0, rollname);
                                        ddifImports.setValue(1, "X");
                                        ddifImports.setActive(2, false);
                                        ddifImports.setValue(3, ddifFieldInfoGetUC);

                                        ddifExports.setActive(0, false);
                                        ddifExports.setActive(2, false);
                                        ddifExports.setActive(3, false);
                                        ddifFieldInfoGet.getTableParameterList().setActive(0, false);
                                        client.execute(ddifFieldInfoGet, AbapRepository.this);
                                        x030l_wa_UC = ddifExports.getStructure(1);
                                    }
                                    meta_new.setRecordLength(x030l_wa.getInt(7), x030l_wa_UC == null ? 0 : x030l_wa_UC.getInt(7));
                                    constructMetaData(client, version, dfies_tab_new, dfies_tab_UC_new, lines_descr, lines_descr_UC, meta_new, null, 0, 0, level + 1);

                                    // If the resolved type is a structure not yet cached, a copy
                                    // under its own name is cached as well, so later lookups of
                                    // that structure find it.
                                    if(rollname_new != null && rollname_new.length() > 0 && "STRU".equals(typeKindInLinesDescriptor)) {
                                        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(rollname_new);
                                        if(cached == null) {
                                            DefaultRecordMetaData lineType = new DefaultRecordMetaData(rollname_new);
                                            lineType.copy(meta_new);
                                            lineType.recName = rollname_new;
                                            lineType.typeName = null;
                                            if(lineType.numOdata > 0 && BasicRepository.checkType1(lineType)) {
                                                lineType.type1MetaData = lineType.new Type1MetaData();
                                                lineType.type1MetaData.constructMetaData();
                                            }
                                            lineType.comment = client.getAttributes().getSystemID();
                                            AbapRepository.this.addRecordMetaData(lineType);
                                        }
                                    }
                                }
                            }
                            // respect base offset for the case if parent is nested type1 structure
                            meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9), dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
                        }
                    } else {
                        // Structures or tables with any other COMPTYPE keep only the ROLLNAME
                        // string as their record type name.
                        meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9), dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), dfies_tab.getString(6), null);
                    }
                } else {
                    // base type
                    Object tabMetaData = null;
                    // Type 32, a generic box per the comment below, gets a DynamicRecordMetaData
                    // built from REFTABLE (index 14) and the name of the record being built. Every
                    // other base type keeps its ROLLNAME as reference, or null when it is empty.
                    if(ptype != 32) {
                        tabMetaData = dfies_tab.getString(6);
                        if(((String) tabMetaData).length() == 0)
                            tabMetaData = null;
                    } else
                        // generic box, resolved later
                        tabMetaData = new DynamicRecordMetaData(dfies_tab.getString(14), meta.getName());
                    meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9), dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), tabMetaData, null);
                }
            } while(dfies_tab.nextRow() && (dfies_tab_UC == null || dfies_tab_UC.nextRow()));
            // The loop ends when the main cursor runs out or, with a Unicode table, when that one
            // does; both advance together, so row i of one always pairs with row i of the other.
            // meta is then stamped with the system ID and cached, or replaced by an equal cached
            // record.
            meta.comment = client.getAttributes().getSystemID();
            DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta.getName());
            if(meta.equals(cached))
                meta = cached;
            else
                AbapRepository.this.addRecordMetaData(meta);
            return meta;
        }

        /**
         * Fills a generic-box placeholder from DD_GET_CLIDEP_STRUCT_REMOTE. The parent structure
         * name goes in, and the fields are built from NTAB_FIELDS without Unicode rows or
         * LINES_DESCR. On success the fields are merged into the placeholder, the comment gets the
         * destination's client and system ID, and the placeholder is marked resolved and cached.
         */
        void resolveDynamicRecordMetaData(DynamicRecordMetaData meta, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException {
            JCoFunction ddGetClidepStruct = getDdGetClidepStructTemplate().getFunction();

            ClientConnection client = getClient(destForQueries, useRepositoryPool);
            try{
                ddGetClidepStruct.getImportParameterList().setValue(0, meta.getParentStruct());
                client.execute(ddGetClidepStruct, AbapRepository.this);

                JCoTable dfies_tab = ddGetClidepStruct.getExportParameterList().getTable("NTAB_FIELDS");
                JCoTable lines_descr = null;
                DefaultRecordMetaData rmd = new DefaultRecordMetaData(meta.getName());
                constructMetaData(client, getVersion(), dfies_tab, null, lines_descr, lines_descr, rmd, null, 0, 0, 1);
                meta.merge(rmd);
                meta.comment = meta.comment + "generic box " + destForQueries.getClient() + "/" + destForQueries.getAttributes().getSystemID();
                meta.allTypesResolved = true;
                AbapRepository.this.addRecordMetaData(meta);
            } catch(AbapException aex) {
                // NO_STRUC_IN_THIS_CLIENT marks the placeholder resolved without fields, so it is
                // not requested again; any other ABAP exception is rethrown after the finally
                // block.
                if("NO_STRUC_IN_THIS_CLIENT".equals(aex.getKey()))
                    // do not try to query these object again
                    meta.allTypesResolved = true;
                else
                    throw aex;
            } finally {
                if (client != null)
                    releaseClient(client, destForQueries);
                lastRemoteQueryTimestamp = System.currentTimeMillis();
            }
        }

        /**
         * Batch lookup done one name at a time through this helper's query methods, in the order
         * functions, types, classes. A null result is recorded as not found, and an AbapException
         * is recorded as KEY: message before the loop moves on. Any other JCoException aborts the
         * batch, and the result built so far is not returned.
         */
        RepositoryLoadResult lookupMetadata(String singleFunction, List<String> functions, String singleType, List<String> types,
                String singleClass, List<String> classes, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
            RepositoryLoadResult result = new RepositoryLoadResult();
            if(singleFunction != null) {
                try {
                    if(queryFunctionTemplate(singleFunction, destination, useRepositoryPool) != null)
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, singleFunction, null);
                    else
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, singleFunction, "function not found");
                } catch(AbapException ae) {
                    result.add(RepositoryLoadResult.ElementType.FUNCTION, singleFunction, ae.getKey() + ": " + ae.getMessage());
                }
            }
            if(functions != null) {
                for(String function: functions) {
                    try {
                        if(queryFunctionTemplate(function, destination, useRepositoryPool) != null)
                            result.add(RepositoryLoadResult.ElementType.FUNCTION, function, null);
                        else
                            result.add(RepositoryLoadResult.ElementType.FUNCTION, function, "function not found");
                    } catch(AbapException ae) {
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, function, ae.getKey() + ": " + ae.getMessage());
                    }
                }
            }
            if(singleType != null) {
                try {
                    if(queryRecordMetaData(singleType, destination, useRepositoryPool) != null)
                        result.add(RepositoryLoadResult.ElementType.TYPE, singleType, null);
                    else
                        result.add(RepositoryLoadResult.ElementType.TYPE, singleType, "type not found");
                    } catch(AbapException ae) {
                        result.add(RepositoryLoadResult.ElementType.TYPE, singleType, ae.getKey() + ": " + ae.getMessage());
                }
            }
            if(types != null) {
                for(String type: types) {
                    try {
                        if(queryRecordMetaData(type, destination, useRepositoryPool) != null)
                            result.add(RepositoryLoadResult.ElementType.TYPE, type, null);
                        else
                            result.add(RepositoryLoadResult.ElementType.TYPE, type, "type not found");
                    } catch(AbapException ae) {
                        result.add(RepositoryLoadResult.ElementType.TYPE, type, ae.getKey() + ": " + ae.getMessage());
                    }
                }
            }
            if(singleClass != null) {
                try {
                    // This is the repository's queryClassMetaData, which returns null below
                    // release 720, so every class counts as not found on such partners.
                    if(queryClassMetaData(singleClass, destination, useRepositoryPool) != null)
                        result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, null);
                    else
                        result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, "class not found");
                } catch(AbapException ae) {
                    result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, ae.getKey() + ": " + ae.getMessage());
                }
            }
            if(classes != null) {
                for(String aclass: classes) {
                    try {
                        if(queryClassMetaData(aclass, destination, useRepositoryPool) != null)
                            result.add(RepositoryLoadResult.ElementType.CLASS, aclass, null);
                        else
                            result.add(RepositoryLoadResult.ElementType.CLASS, aclass, "class not found");
                    } catch(AbapException ae) {
                        result.add(RepositoryLoadResult.ElementType.CLASS, aclass, ae.getKey() + ": " + ae.getMessage());
                    }
                }
            }
            return result;
        }
    }

    /**
     * Replaces the per-object calls with one RFC_METADATA_GET call that returns functions, their
     * parameter types and nested types together. Results are put into the repository cache, and
     * the single-object queries read them back from there.
     */
    class TurboDDICHelper extends DDICHelper {

        JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
            // The load result is discarded. Any failure the partner reports for the function, not
            // only a missing one, therefore ends as null from the cache, and getFunctionTemplate
            // then returns null without an exception.
            lookupMetadata(functionName, null, null, null, null, null, destination, useRepositoryPool);
            return AbapRepository.super.getFunctionTemplateFromCache(functionName);
        }

        DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
            // Same for records: a type the partner rejects, or one that was not cached, yields
            // null.
            lookupMetadata(null, null, recordName, null, null, null, destination, useRepositoryPool);
            return AbapRepository.super.getRecordMetaDataFromCache(recordName);
        }

        /**
         * Fills the FUNCTIONNAMES and DATATYPES request tables and makes a single call. It builds
         * types before functions, because functions look up their parameter records in the types
         * map, and then records every returned name and every reported error. Classes are not part
         * of that call and are queried one by one after the connection is released.
         */
        RepositoryLoadResult lookupMetadata(String singleFunction, List<String> functions, String singleType, List<String> types,
                String singleClass, List<String> classes, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
            RepositoryLoadResult result = new RepositoryLoadResult();
            ClientConnection client = getClient(destination, useRepositoryPool);
            try{
                JCoFunction rfcMdGet = getRfcMetadataGetTemplate().getFunction();
                // Each requested name goes into column 0 of a new row; a name given both singly
                // and in the list is sent twice.
                JCoTable FUNCTIONNAMES = rfcMdGet.getTableParameterList().getTable("FUNCTIONNAMES");
                if(singleFunction != null) {
                    FUNCTIONNAMES.appendRow();
                    FUNCTIONNAMES.setValue(0, singleFunction);
                }
                if (functions != null) {
                    for(String function: functions) {
                        FUNCTIONNAMES.appendRow();
                        FUNCTIONNAMES.setValue(0, function);
                    }
                }
                JCoTable DATATYPES = rfcMdGet.getTableParameterList().getTable("DATATYPES");
                if(singleType != null) {
                    DATATYPES.appendRow();
                    DATATYPES.setValue(0, singleType);
                }
                if (types != null) {
                    for(String type: types) {
                        DATATYPES.appendRow();
                        DATATYPES.setValue(0, type);
                    }
                }
                // DEEP, EVALUATE_LINKS, GET_CLIENT_DEP_FIELDS and DO_NOT_RESOLVE_SIMPLE_TYPES are
                // set to 'X' and LANGUAGE to 'E'; GET_TIMESTAMPS stays unset.
                rfcMdGet.getImportParameterList().setValue("DEEP","X");
                rfcMdGet.getImportParameterList().setValue("EVALUATE_LINKS","X");
                rfcMdGet.getImportParameterList().setValue("GET_CLIENT_DEP_FIELDS","X");
                rfcMdGet.getImportParameterList().setValue("LANGUAGE","E");
                rfcMdGet.getImportParameterList().setValue("DO_NOT_RESOLVE_SIMPLE_TYPES","X");
                client.execute(rfcMdGet, AbapRepository.this);

                // Length rules for processFunctions: a partner code page starting with "4" sets
                // isUnicode, and a partner release above 467 sets requiresUnicode, which decides
                // whether Unicode lengths are kept at all.
                boolean isUnicode = client.getAttributes().getPartnerCodepage().startsWith("4");
                boolean requiresUnicode = client.getAttributes().getPartnerReleaseNumber() > 467;

                FUNCTIONNAMES = rfcMdGet.getTableParameterList().getTable("FUNCTIONNAMES");
                FUNCTIONNAMES.setRow(0);
                JCoTable PARAMS = rfcMdGet.getTableParameterList().getTable("PARAMETERS");
                JCoTable DATATYPESCONT = rfcMdGet.getTableParameterList().getTable("DATATYPESCONT");
                JCoTable INDIRECTTYPES = rfcMdGet.getTableParameterList().getTable("INDIRECTTYPES");

                // processTypes builds the map that processFunctions and createFunctionTemplate
                // read nested records from, so it has to run first.
                Map<String, JCoRecordMetaData> typesMap = processTypes(DATATYPESCONT);
                processFunctions(FUNCTIONNAMES, PARAMS, INDIRECTTYPES, typesMap, requiresUnicode, isUnicode);

                FUNCTIONNAMES = rfcMdGet.getTableParameterList().getTable("FUNCTIONNAMES");
                FUNCTIONNAMES.setRow(0);
                // Each returned function name is recorded as success; processFunctions has already
                // created and cached its template.
                if(FUNCTIONNAMES.getNumRows() > 0) {
                    FUNCTIONNAMES.setRow(0);
                    do {
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, FUNCTIONNAMES.getString("FUNCTIONNAME"), null);
                    } while(FUNCTIONNAMES.nextRow());
                }

                DATATYPES = rfcMdGet.getTableParameterList().getTable("DATATYPES");
                DATATYPES.setRow(0);
                if(DATATYPES.getNumRows() > 0) {
                    DATATYPES.setRow(0);
                    do {
                        String tabName = DATATYPES.getString("TABNAME");
                        String fieldName = DATATYPES.getString("FIELDNAME");
                        // A field-qualified entry is reported as TAB-FIELD and not cached here. A
                        // whole type is cached here when processTypes built a record for it.
                        // Either way the name is recorded as success and may be overwritten by
                        // DD_ERRORS below.
                        if(fieldName.length() > 0)
                            tabName = tabName + "-" + fieldName;
                        else if(typesMap.get(tabName) != null)
                            addRecordMetaData(typesMap.get(tabName));
                        result.add(RepositoryLoadResult.ElementType.TYPE, tabName, null);
                    } while(DATATYPES.nextRow());
                }

                JCoTable FUNC_ERRORS = rfcMdGet.getTableParameterList().getTable("FUNC_ERRORS");
                if(FUNC_ERRORS.getNumRows() > 0) {
                    FUNC_ERRORS.setRow(0);
                    do {
                        String error = FUNC_ERRORS.getString("EXCEPTION");
                        // Known exception keys become short texts that start with a space;
                        // FU_NOT_FOUND, for example, gives " not found". Other keys keep key and
                        // text in the message.
                        if("FU_NOT_FOUND".equals(error))
                            error = " not found";
                        else if("NO_RFC_FUNC".equals(error))
                            error = " not RFC enabled";
                        else
                            error = " could not be queried. Caused by " + error + ": " +  FUNC_ERRORS.getString("EXCEPTION_TEXT");
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, FUNC_ERRORS.getString("FUNCNAME"), error);
                    } while(FUNC_ERRORS.nextRow());
                }
                JCoTable DD_ERRORS = rfcMdGet.getTableParameterList().getTable("DD_ERRORS");
                if(DD_ERRORS.getNumRows() > 0) {
                    DD_ERRORS.setRow(0);
                    do {
                        String typeName = DD_ERRORS.getString("TABNAME");
                        String field = DD_ERRORS.getString("FIELDNAME");
                        // Field-level errors are keyed TAB-FIELD, matching the keys used for
                        // DATATYPES above, so an error replaces the success entry of the same
                        // name.
                        if(field.length() > 0)
                            typeName = typeName + "-" + field;
                        String error = DD_ERRORS.getString("EXCEPTION");
                        if("NOT_FOUND".equals(error))
                            error = " not found";
                        else
                            error = " could not be queried. Caused by " + error + ": " +  DD_ERRORS.getString("EXCEPTION_TEXT");
                        result.add(RepositoryLoadResult.ElementType.TYPE, typeName, error);
                    } while(DD_ERRORS.nextRow());
                }
            } finally {
                if (client != null)
                    releaseClient(client, destination);
            }
            // Class queries take their own connections after the connection of the batch call is
            // back in the pool. An AbapException is recorded per class, while other exceptions
            // propagate.
            if(singleClass != null) {
                try {
                    if(queryClassMetaData(singleClass, destination, useRepositoryPool) != null)
                        result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, null);
                    else
                        result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, "class not found");
                } catch(AbapException ae) {
                    result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, ae.getKey() + ": " + ae.getMessage());
                }
            }
            if(classes != null) {
                for(String aclass: classes) {
                    try {
                        if(queryClassMetaData(aclass, destination, useRepositoryPool) != null)
                            result.add(RepositoryLoadResult.ElementType.CLASS, aclass, null);
                        else
                            result.add(RepositoryLoadResult.ElementType.CLASS, aclass, "class not found");
                    } catch(AbapException ae) {
                        result.add(RepositoryLoadResult.ElementType.CLASS, aclass, ae.getKey() + ": " + ae.getMessage());
                    }
                }
            }
            return result;
        }

        /**
         * Turns the flat PARAMETERS rows into one function template per FUNCTIONNAMES row. The
         * rows of each function are expected to be contiguous, and the PARAMETERS cursor is shared
         * across functions. Each function starts where the previous one stopped and searches from
         * row 0 only when the name there does not match.
         */
        void processFunctions(JCoTable FUNCTIONNAMES, JCoTable PARAMS, JCoTable INDIRECTTYPES, Map<String, JCoRecordMetaData> typesMap, boolean requiresUnicode, boolean isUnicode) {
            String currentFunctionName = null;
            List<AbapException> exceptionsList = null;
            JCoListMetaData imports  = null;
            JCoListMetaData exports  = null;
            JCoListMetaData changing = null;
            JCoListMetaData tables   = null;
            boolean supportsASXML = false;

            for(int f = 0; f < FUNCTIONNAMES.getNumRows(); f++) {
                FUNCTIONNAMES.setRow(f);
                // A function's template is built when the next function starts, and the last one
                // after the loop.
                if(currentFunctionName != null)
                    createFunctionTemplate(currentFunctionName, imports, exports, changing, tables, exceptionsList, supportsASXML, typesMap);

                currentFunctionName      = FUNCTIONNAMES.getString(0);
                imports = JCo.createListMetaData("INPUT");
                exports = JCo.createListMetaData("OUTPUT");
                changing = JCo.createListMetaData("CHANGING");
                tables = JCo.createListMetaData("TABLES");
                exceptionsList = new ArrayList<AbapException>();
                supportsASXML            = FUNCTIONNAMES.getChar("BASXML_SUPPORTED") == 'X';

                // functions may exist without parameters
                if(PARAMS.getRow() < PARAMS.getNumRows()) {
                    // Example: FUNCTIONNAMES A and B, PARAMETERS A.p1, A.p2, B.q1. A reads rows 0
                    // and 1 and stops on row 2; B finds its name there and reads q1 without
                    // searching. A function without rows leaves the cursor on a row of another
                    // name, and the do-while stops at once.
                    if(!currentFunctionName.equals(PARAMS.getString("FUNCNAME"))) {
                        for(int p = 0; p < PARAMS.getNumRows(); p++) {
                            PARAMS.setRow(p);
                            if(currentFunctionName.equals(PARAMS.getString("FUNCNAME")))
                                break;
                        }
                    }

                    do {
                        if(!currentFunctionName.equals(PARAMS.getString("FUNCNAME")))
                            break;
                        char PARAMCLASS  = PARAMS.getChar("PARAMCLASS");
                        String name      = PARAMS.getString("PARAMETER");
                        String tabMetaData   = PARAMS.getString("TABNAME");
                        int    type      = AbstractMetaData.getJCOType(PARAMS.getChar("EXID"));

                        // An unknown EXID turns exceptions into type 98. Imports, exports and
                        // changing parameters named by a built-in type are looked up in
                        // ABAP_TYPES, as in DDICHelper.
                        if(type == -1) {
                            if (PARAMCLASS == 'X')
                                type = 98;
                            else if(PARAMCLASS == 'I' || PARAMCLASS == 'E' || PARAMCLASS == 'C')
                                // try to get the base type
                                for(int j = 0; j < ABAP_TYPES.length && type == -1; j++)
                                    if(tabMetaData.equals(ABAP_TYPES[j]))
                                        type = AbstractMetaData.getJCOType(ABAP_EXIDS[j]);
                        }
                        String fieldName   = PARAMS.getString("FIELDNAME");
                        int    nucByteLength       = PARAMS.getInt("INTLENGTH");
                        int    ucByteLength        = nucByteLength;
                        int    decimals    = PARAMS.getInt("DECIMALS");
                        String defaults   = PARAMS.getString("DEFAULT");
                        if(defaults.length() == 0) defaults = null;
                        String description   = PARAMS.getString("PARAMTEXT");
                        if(description.length() == 0) description = null;
                        char isOptional = PARAMS.getChar("OPTIONAL");
                        // For character-like types 0, 1, 3 and 6 the partner length counts as the
                        // Unicode one when isUnicode is set. Example: INTLENGTH 20 from a Unicode
                        // partner gives 10 and 20, and INTLENGTH 10 from a non-Unicode partner
                        // gives 10 and 20. With requiresUnicode false the Unicode length becomes
                        // 0.
                        switch(type) {
                        case -1:
                            throw new RuntimeException("Invalid type returned by RFC_METADATA_GET");
                        case 0:
                        case 1:
                        case 3:
                        case 6:
                            if(isUnicode)
                                nucByteLength = ucByteLength / 2;
                            else
                                ucByteLength = nucByteLength * 2;
                            if(!requiresUnicode)
                                ucByteLength = 0;
                            break;
                        // Record-like types take their lengths from the record in typesMap. A
                        // missing record throws RuntimeException, which is not a JCoException and
                        // so is not turned into a per-name error.
                        case 16:
                        case 17:
                        case 31:
                        case 32:
                        case 99:
                            JCoRecordMetaData tabMD = null;
                            // A non-empty FIELDNAME means the parameter is typed like a field of
                            // TABNAME. INDIRECTTYPES is tried first, then the field's record type
                            // in the record already built for TABNAME. Whichever finds a name
                            // replaces TABNAME as the record name.
                            if(fieldName.length() != 0) {
                                // if it is an anchor type then search indirect types table for record name
                                String realType = findIndirectType(tabMetaData, fieldName, INDIRECTTYPES);
                                // if the anchor type is a structure field
                                if(realType == null) {
                                    JCoRecordMetaData typeMD = typesMap.get(tabMetaData);
                                    if(typeMD != null && typeMD.hasField(fieldName))
                                        realType = typeMD.getRecordTypeName(fieldName);
                                }
                                // if anchor type is a user type
                                if(realType != null) {
                                    tabMD = typesMap.get(realType);
                                    tabMetaData = realType;
                                }
                            } else {
                                tabMD = typesMap.get(tabMetaData);
                            }
                            if(tabMD != null) {
                                nucByteLength = tabMD.getRecordLength();
                                ucByteLength = requiresUnicode ? tabMD.getUnicodeRecordLength() : 0;
                            } else
                                throw new RuntimeException("Incomplete metadata returned by RFC_METADATA_GET");
                            break;
                        // Types 29 and 30 always take 8 bytes, and 8 again in the Unicode column
                        // when Unicode lengths are required.
                        case 29:
                        case 30:
                            nucByteLength = 8;
                            ucByteLength = requiresUnicode ? nucByteLength : 0;
                            break;
                        default:
                        }
                        switch(type) {
                        case -1: // unknown type
                        case 17: // structure type
                        case 99: // table type
                            fieldName = null;
                            break;

                        default: // base type
                            if(fieldName.length() == 0)
                                fieldName = null;
                            break;
                        }
                        // Flags follow the DDICHelper scheme: imports 2, exports 5, changing 8,
                        // plus bit 1 for imports, changing parameters and tables whose OPTIONAL
                        // column holds any character other than a space.
                        int flags = 0;
                        switch(PARAMCLASS) {
                        case 'I':
                            flags |= 2;
                            if(isOptional != ' ')
                                flags |= 1;
                            imports.add(name       /* name      */
                                , type             /* type      */
                                , nucByteLength    /* NUCbytelength  */
                                , ucByteLength     /* UCbytelength  */
                                , decimals         /* decimals  */
                                , defaults         /* default   */
                                , description      /* descript  */
                                , flags            /* flags     */
                                , tabMetaData      /* meta data name  */
                                , fieldName
                                , null);           /* meta data */
                            break;
                        case 'E':
                            flags |= 5;
                            exports.add(name       /* name      */
                                , type             /* type      */
                                , nucByteLength    /* NUCbytelength  */
                                , ucByteLength     /* UCbytelength  */
                                , decimals         /* decimals  */
                                , defaults         /* initial   */
                                , description      /* descript  */
                                , flags            /* flags     */
                                , tabMetaData      /* meta data name  */
                                , fieldName
                                , null);           /* meta data */
                            break;
                        case 'C':
                            flags |= 8;
                            if(isOptional != ' ')
                                flags |= 1;
                            changing.add(name      /* name      */
                                , type             /* type      */
                                , nucByteLength    /* NUCbytelength  */
                                , ucByteLength     /* UCbytelength  */
                                , decimals         /* decimals  */
                                , defaults         /* default   */
                                , description      /* descript  */
                                , flags            /* flags     */
                                , tabMetaData      /* meta data name  */
                                , fieldName
                                , null);           /* meta data */
                            break;
                        // Exceptions become AbapException entries with name and description and go
                        // into no parameter list.
                        case 'X':
                            flags = 0;
                            type = 98;
                            exceptionsList.add(new AbapException(name, description));
                            break;
                        case 'T':
                            flags = 0;
                            if(isOptional != ' ')
                                flags |= 1;
                            // Tables are always type 99 with no field name.
                            tables.add(name      /* name      */
                                , 99             /* type      */
                                , nucByteLength  /* NUCbytelength  */
                                , ucByteLength   /* UCbytelength  */
                                , decimals       /* decimals  */
                                , defaults       /* default   */
                                , description    /* descript  */
                                , flags          /* flags     */
                                , tabMetaData    /* meta data name  */
                                , null
                                , null);         /* meta data */
                            break;
                        }
                    } while(PARAMS.nextRow());
                }
            }
            if(currentFunctionName != null)
                createFunctionTemplate(currentFunctionName, imports, exports, changing, tables, exceptionsList, supportsASXML, typesMap);
        }

        /**
         * Locks the non-empty lists, turns empty ones into null, and creates and caches the
         * template. It then walks every structure or table field reachable from the parameter
         * lists through the types map, caching each record it meets. The walk uses the list as a
         * stack, popping from its end, and throws when such a field carries no record type name.
         */
        JCoFunctionTemplate  createFunctionTemplate(String functionName, JCoListMetaData imports, JCoListMetaData exports, JCoListMetaData changing,
                    JCoListMetaData tables, List<AbapException> exceptionsList, boolean supportsASXML, Map<String, JCoRecordMetaData> types) {
            List<JCoMetaData> recursiveList = new ArrayList<JCoMetaData>();

            // create template and finish function
            AbapException[] exceptions = null;
            // exceptions stays null when the function declares none.
            int exceptionsLen = exceptionsList.size();
            if(exceptionsLen > 0) {
                exceptions = new AbapException[exceptionsLen];
                exceptionsList.toArray(exceptions);
            }
            if(imports.getFieldCount() == 0)
                imports = null;
            else {
                imports.lock();
                recursiveList.add(imports);
            }
            if(exports.getFieldCount() == 0)
                exports = null;
            else {
                exports.lock();
                recursiveList.add(exports);
            }
            if(changing.getFieldCount() == 0)
                changing = null;
            else {
                changing.lock();
                recursiveList.add(changing);
            }
            if(tables.getFieldCount() == 0)
                tables = null;
            else {
                tables.lock();
                recursiveList.add(tables);
            }
            // The template goes into the cache before the records it refers to.
            JCoFunctionTemplate t = JCo.createFunctionTemplate(functionName, imports, exports, changing, tables, exceptions, supportsASXML);
            addFunctionTemplate(t);

            // add all structure and table types reachable from the parameter lists to the repository
            while(recursiveList.size() > 0) {
                JCoMetaData md = recursiveList.remove(recursiveList.size() - 1);
                for(int i = 0; i < md.getFieldCount(); i++) {
                    int type;
                    if(((type = md.getType(i)) == 17 || type == 99)) {
                        if(md.getRecordTypeName(i) == null)
                            throw new RuntimeException(md.getName() + " field " + i + " (" + md.getName(i) + ") type " + type);
                        // Records come from this call's types map, not from the cache, and a
                        // record reached through several parameters is added each time it is
                        // reached.
                        JCoRecordMetaData rmd = types.get(md.getRecordTypeName(i));
                        addRecordMetaData(rmd);
                        recursiveList.add(rmd);
                    }
                }
            }
            return t;
        }

        /**
         * Builds one record per type name from DATATYPESCONT rows, which have to arrive grouped by
         * TYPENAME. A new record starts whenever the name differs from the previous processed row,
         * and its lengths come from that row's TABLENGTH and TABLENGTH_UC. Table types whose line
         * is a structure are completed in a second pass, once every structure is known.
         */
        Map<String, JCoRecordMetaData> processTypes(JCoTable DATATYPESCONT) {
            Hashtable<String, JCoRecordMetaData> types = new Hashtable<String, JCoRecordMetaData>();
            List<JCoRecordMetaData> likeTypes = new ArrayList<JCoRecordMetaData>();
            JCoRecordMetaData md = null;

            for(int i = 0; i < DATATYPESCONT.getNumRows(); i++) {
                DATATYPESCONT.setRow(i);
                char compType = DATATYPESCONT.getChar("COMPTYPE");
                // COMPTYPE '_' rows are skipped. An INTTYPE that getJCOType cannot map stops the
                // whole lookup with RuntimeException.
                if(compType == '_')
                    // system error
                    continue;
                String typeName = DATATYPESCONT.getString("TYPENAME");
                String name = DATATYPESCONT.getString("FIELDNAME");
                int typeT = AbstractMetaData.getJCOType(DATATYPESCONT.getChar("INTTYPE"));
                if(typeT == -1)
                    // system error
                    throw new RuntimeException("undefined comptype");
                int nucByteLength = DATATYPESCONT.getInt("INTLEN");
                int ucByteLength = DATATYPESCONT.getInt("INTLEN_UC");
                int nucByteOffset = DATATYPESCONT.getInt("OFFSET");
                int ucByteOffset = DATATYPESCONT.getInt("OFFSET_UC");
                int decimals = DATATYPESCONT.getInt("DECIMALS");
                String description = DATATYPESCONT.getString("DESCRIPTION");
                String tabMetaData = DATATYPESCONT.getString("FIELDTYPE");
                if(md == null || !md.getName().equals(typeName)) {
                    md = JCo.createRecordMetaData(typeName);
                    int tabLength = DATATYPESCONT.getInt("TABLENGTH");
                    int tabLengthUc = DATATYPESCONT.getInt("TABLENGTH_UC");
                    md.setRecordLength(tabLength, tabLengthUc);
                    // A table type records its line type from FIELDTYPE. One whose component maps
                    // to type 17 is kept aside in likeTypes instead of the map, so it can be
                    // rebuilt from its line structure once all structures are in the map, whatever
                    // their row order.
                    if(compType == 'T' && tabMetaData.length() > 0)
                        md.setLineType(tabMetaData);
                    if(compType == 'T' && typeT == 17)
                        likeTypes.add(md);
                    else
                        types.put(typeName, md);
                }
                // Every row, the first included, adds one field with both offsets and lengths; an
                // empty FIELDTYPE is stored as null.
                md.add(name, typeT, nucByteLength, nucByteOffset, ucByteLength, ucByteOffset, decimals, description, tabMetaData.length() == 0 ? null : tabMetaData, null);
            }
            // Each like type becomes a new record under its own name, with the fields and record
            // lengths of the line structure named by its first field's record type. Example: table
            // type TT with one row whose FIELDTYPE is S gets all of S's fields and lengths.
            for(JCoRecordMetaData lT: likeTypes) {
                md = JCo.createRecordMetaData(lT.getName());
                JCoRecordMetaData type = types.get(lT.getRecordTypeName(0));
                md.setLineType(type.getName());
                for(int i = 0; i < type.getFieldCount(); i++)
                    md.add(type.getName(i), type.getType(i), type.getByteLength(i), type.getByteOffset(i), type.getUnicodeByteLength(i),
                            type.getUnicodeByteOffset(i), type.getDecimals(i), type.getDescription(i), type.getRecordTypeName(i), null);
                md.setRecordLength(type.getRecordLength(), type.getUnicodeRecordLength());
                types.put(md.getName(), md);
            }
            return types;
        }

        /**
         * Linear search for an exact TABNAME and FIELDNAME match that returns its FIELDTYPE, or
         * null when no row matches; the table's cursor stays on the last row examined.
         */
        String findIndirectType(String tabName, String fieldName, JCoTable INDIRECTTYPES) {
            for(int i = 0; i < INDIRECTTYPES.getNumRows(); i++) {
                INDIRECTTYPES.setRow(i);
                if(tabName.equals(INDIRECTTYPES.getString(0)) && fieldName.equals(INDIRECTTYPES.getString(1)))
                    return INDIRECTTYPES.getString(2);
            }
            return null;
        }
    }

    /**
     * Gives monitoring access to the outer repository's state; values are read from the outer
     * instance on each call, not copied.
     */
    class AbapRepositoryMonitor extends BasicRepositoryMonitor {
        AbapRepositoryMonitor() {}

        /**
         * 0 until the first remote query has finished or failed.
         */
        public long getLastRemoteQueryTimestamp() {
            return lastRemoteQueryTimestamp;
        }

        /**
         * The destination list is iterated while holding its monitor; the initial capacity uses
         * the size read before the lock was taken.
         */
        public List<String> getDestinationIDs() {
            List<String> ids = new ArrayList<String>(destinationList.size());
            synchronized(destinationList) {
                Iterator<InternalDestination> it = destinationList.iterator();
                while(it.hasNext())
                    ids.add(it.next().getDestinationID());
            }
            return ids;
        }

        /**
         * Delegates to the runtime's destination manager by ID; the ID is not checked against this
         * repository's own destinations.
         */
        public JCoDestinationMonitor getRespositoryDestinationMonitor(String destinationID) {
          return JCoRuntimeFactory.getRuntime().getDestinationManager().getRepositoryDestinationMonitor(destinationID);
        }
    }
}
