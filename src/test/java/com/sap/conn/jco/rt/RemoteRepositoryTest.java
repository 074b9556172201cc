/*
 * Compares the metadata an AbapRepository fetches from an AbapSystem under its two dictionary
 * helpers. repository() sets the global optimization property and then looks up a destination;
 * since the provider turns every name into a logon and each destination has its own repository,
 * the tests use new names (CLASSIC, BATCHED, CLASSES0, SET1, CACHED0s and so on) to get fresh
 * repositories that take up the current setting. text() renders templates and record metadata into
 * a string from their internal arrays, and all() joins a fixed list of them, so whole results can
 * be compared. The tests cover equal output of both helpers, class metadata, queryMetaDataSet with
 * unknown names, and caching in the storage chosen by jco.metadata_storage.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.util.vmc.SharedClosureStorage;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.abap.AbapSystem;

/**
 * AbapRepository against the stand-in system (release 7.50), with either dictionary helper:
 * jco.use_repository_roundtrip_optimization 0 (one call per element) or 1 (RFC_METADATA_GET).
 */
public class RemoteRepositoryTest {

    static AbapSystem system;

    @BeforeClass
    public static void start() throws Exception {
        system = RemoteHost.start();
        // every name is a destination to the stand-in system; each has a repository of its own
        RemoteHost.provide(system);
    }

    @AfterClass
    public static void stop() {
        system.stop();
    }

    /** A new repository with the helper the optimization setting selects. */
    static AbapRepository repository(String destination, String optimization) throws JCoException {
        // The property stays set after this method returns; the assertion proves the repository
        // just looked up picked the helper matching it.
        JCo.setPropertyValue("jco.use_repository_roundtrip_optimization", optimization);
        AbapRepository repository = (AbapRepository) JCoDestinationManager.getDestination(destination).getRepository();
        assertEquals(optimization.equals("0") ? AbapRepository.DDICHelper.class : AbapRepository.TurboDDICHelper.class,
            repository.ddicHelper.getClass());
        return repository;
    }

    /** What a user sees of the metadata: fields with types, layouts, flags and record types. */
    static String text(Object meta) {
        // A null element, as for an unknown name, still leaves a "-" line, so the compared texts
        // keep their place for every name asked.
        if (meta == null)
            return "-\n";
        StringBuilder b = new StringBuilder();
        if (meta instanceof AbapFunctionTemplate) {
            AbapFunctionTemplate t = (AbapFunctionTemplate) meta;
            b.append(t.name).append(" basXML ").append(t.supportsASXML).append('\n');
            // The four parameter lists are rendered in a fixed order; a null list prints "-", e.g.
            // the absent TABLES of Z_STANDIN_ORDER_CHECK.
            for (JCoListMetaData list : new JCoListMetaData[] {t.imports, t.exports, t.changing, t.tables})
                b.append(text(list));
            // A null exceptions array is treated as none.
            for (AbapExceptionModel e : t.exceptions == null ? new AbapExceptionModel[0] : t.exceptions)
                b.append(" exception ").append(e.key).append(' ').append(e.message).append('\n');
            return b.toString();
        }
        AbstractMetaData m = (AbstractMetaData) meta;
        b.append(m.getName());
        // Record lengths print as non-Unicode/Unicode, e.g. ZSTANDIN_ORDER 168/296.
        if (m instanceof DefaultRecordMetaData)
            b.append(' ').append(((DefaultRecordMetaData) m).getRecordLength()).append('/')
                .append(((DefaultRecordMetaData) m).getUnicodeRecordLength());
        b.append('\n');
        // Each field line shows length@offset from layout index 0 and then index 1, which match
        // the non-Unicode and Unicode record lengths; fields past the end of flags print 0.
        for (int i = 0; i < m.getFieldCount(); i++)
            b.append(' ').append(m.name[i]).append(" type ").append(m.type[i]).append(' ').append(m.length[0][i])
                .append('@').append(m.offset[0][i]).append(' ').append(m.length[1][i]).append('@').append(m.offset[1][i])
                .append(" decimals ").append(m.decimals[i]).append(" flags ").append(i < m.flags.length ? m.flags[i] : 0)
                .append(' ').append(m.getRecordTypeName(i)).append(' ').append(m.description[i]).append('\n');
        return b.toString();
    }

    static String all(JCoRepository repository) throws JCoException {
        StringBuilder b = new StringBuilder();
        // types asked for alone first, then through the functions that use them
        for (String type : new String[] {"ZSTANDIN_CUSTOMERS", "ZSTANDIN_ITEM", "ZSTANDIN_ORDER", "ZSTANDIN_CUSTOMER",
                "ZSTANDIN_ADDRESS", "ZSTANDIN_ITEMS", "ZSTANDIN_VALUES", "NO_SUCH_TYPE"})
            b.append(text(repository.getRecordMetaData(type)));
        // The fixed order of names makes the texts of two repositories comparable line by line.
        for (String function : new String[] {"STFC_CONNECTION", "Z_STANDIN_STRUCTURE", "Z_STANDIN_ORDER_CHECK",
                "Z_STANDIN_COUNTER", "NO_SUCH_FUNCTION"})
            b.append(text(repository.getFunctionTemplate(function)));
        return b.toString();
    }

    @Test
    public void bothHelpersGiveTheSameMetadata() throws JCoException {
        String classic = all(repository("CLASSIC", "0"));
        // Comparing the whole strings means both helpers agree on every field, layout, flag,
        // exception and null result.
        assertEquals(classic, all(repository("BATCHED", "1")));
        // The contains checks pin the content, so the two helpers cannot pass by agreeing on empty
        // or wrong output; ORDER, 168@0 296@0, spans the whole ZSTANDIN_ORDER record.
        assertTrue(classic, classic.contains("Z_STANDIN_ORDER_CHECK basXML false\nINPUT\n ORDER type 17 168@0 296@0 "
            + "decimals 0 flags 2 ZSTANDIN_ORDER null\nOUTPUT\n TOTAL type 2 11@0 11@0 decimals 2 flags 5 P null\n"
            + " ITEM_COUNT type 8 4@0 4@0 decimals 0 flags 5 I null\n SORTED_ITEMS type 99 40@0 64@0 decimals 0 flags 5 "
            + "ZSTANDIN_ITEMS null\nCHANGING\n STATUS type 0 10@0 20@0 decimals 0 flags 9 C null\n-\n"
            + " exception NO_ITEMS NO_ITEMS\n exception INVALID_QUANTITY INVALID_QUANTITY\n"));
        assertTrue(classic, classic.contains("TABLES\n VALUES type 99 80@0 112@0 decimals 0 flags 1 ZSTANDIN_VALUES"));
        // The offsets chain through the fields: CUSTOMER 12+128 ends at 140 and ITEMS sits at 144,
        // then NOTE at 152; in the Unicode layout 20+240 ends at 260, with ITEMS at 264 and NOTE
        // at 272.
        assertTrue(classic, classic.contains("ZSTANDIN_ORDER 168/296\n ORDERNO type 6 10@0 20@0 decimals 0 flags 0 null \n"
            + " CUSTOMER type 17 128@12 240@20 decimals 0 flags 0 ZSTANDIN_CUSTOMER \n"
            + " ITEMS type 99 8@144 8@264 decimals 0 flags 0 ZSTANDIN_ITEMS \n NOTE type 29 8@152 8@272"));
        // a table type describes its line, here with a nested structure
        assertTrue(classic, classic.startsWith("ZSTANDIN_CUSTOMERS 128/240\n ID type 6 10@0 20@0 decimals 0 flags 0 null \n"
            + " NAME type 0 35@10 70@20 decimals 0 flags 0 null \n ADDRESS type 17 60@45 120@90 decimals 0 flags 0 ZSTANDIN_ADDRESS"));
    }

    @Test
    public void classMetadata() throws JCoException {
        for (String optimization : new String[] {"0", "1"}) {
            // The optimization digit in the destination name gives each pass a repository of its
            // own.
            AbapRepository repository = repository("CLASSES" + optimization, optimization);
            DefaultClassMetaData order = repository.getClassMetaData("ZCL_STANDIN_ORDER");
            // public attributes that are no constants, the inherited ones included; OWNER refers
            // to a class that the system does not know
            assertEquals("ZCL_STANDIN_ORDER\n ORDER type 17 168@0 168@0 decimals 0 flags 0 ZSTANDIN_ORDER \n"
                + " ITEMS type 99 8@0 8@0 decimals 0 flags 0 ZSTANDIN_ITEMS \n TOTAL type 2 11@0 11@0 decimals 2 flags 0 null \n"
                + " NEXT type 16 8@0 8@0 decimals 0 flags 0 ZCL_STANDIN_ORDER \n"
                + " OWNER type 16 8@0 8@0 decimals 0 flags 0 null \n ID type 6 10@0 10@0 decimals 0 flags 0 null \n"
                + " CREATED type 1 8@0 8@0 decimals 0 flags 0 null \n INSTANCES type 8 4@0 4@0 decimals 0 flags 0 null \n",
                text(order));
            // Besides the attributes, the class keeps one parent class and the record metadata of
            // ZSTANDIN_ORDER as its first tabMeta entry.
            assertEquals(Arrays.asList("ZCL_STANDIN_BASE"), Arrays.asList(order.parentClasses));
            assertEquals("ZSTANDIN_ORDER", ((DefaultRecordMetaData) order.tabMeta[0]).getName());
            // A second fetch of the class must render the same text as the first.
            assertEquals(text(order), text(repository.getClassMetaData("ZCL_STANDIN_ORDER")));
            assertNull(repository.getClassMetaData("ZCL_NO_SUCH_CLASS"));
        }
    }

    @Test
    public void metadataSetWithUnknownNames() throws JCoException {
        for (String optimization : new String[] {"0", "1"}) {
            // One known and one unknown name per kind: the whole query fails, yet each known name
            // succeeds and each failure list holds only the unknown name.
            JCoRepositoryQueryResult result = JCo.queryMetaDataSet(repository("SET" + optimization, optimization),
                Arrays.asList("STFC_CONNECTION", "NO_SUCH_FUNCTION"), Arrays.asList("ZSTANDIN_ORDER", "NO_SUCH_TYPE"),
                Arrays.asList("ZCL_STANDIN_BASE", "ZCL_NO_SUCH_CLASS"));
            assertFalse(result.isQuerySuccessful());
            assertTrue(result.isFunctionQuerySuccessful("STFC_CONNECTION"));
            assertTrue(result.isTypeQuerySuccessful("ZSTANDIN_ORDER"));
            assertTrue(result.isClassQuerySuccessful("ZCL_STANDIN_BASE"));
            assertEquals(Collections.singletonList("NO_SUCH_FUNCTION"), result.getFailedFunctionQueries());
            assertEquals(Collections.singletonList("NO_SUCH_TYPE"), result.getFailedTypesQueries());
            assertEquals(Collections.singletonList("ZCL_NO_SUCH_CLASS"), result.getFailedClassesQueries());
            assertTrue(result.getFunctionQueryError("NO_SUCH_FUNCTION").contains("not found"));
        }
    }

    @Test
    public void cacheInTheSelectedStorage() throws Exception {
        for (String storage : new String[] {"shared_closure_storage", "vmlocal_storage"}) {
            for (String optimization : new String[] {"0", "1"}) {
                // Set before the repository is created, once for each of the four combinations of
                // storage and helper.
                System.setProperty("jco.metadata_storage", storage);
                // Gives four distinct destinations, e.g. CACHED0s or CACHED1v, from the
                // optimization digit and the first letter of the storage name, so their caches do
                // not mix.
                String id = "CACHED" + optimization + storage.charAt(0);
                JCoRepository repository = repository(id, optimization);
                assertNotNull(repository.getFunctionTemplate("Z_STANDIN_ORDER_CHECK"));
                assertNotNull(repository.getRecordMetaData("ZSTANDIN_CUSTOMERS"));
                long query = repository.getMonitor().getLastRemoteQueryTimestamp();
                // After the 5 ms pause a new remote query would carry a later timestamp, so an
                // unchanged timestamp shows the repeated lookups came from the cache.
                Thread.sleep(5);
                assertNotNull(repository.getFunctionTemplate("Z_STANDIN_ORDER_CHECK"));
                assertNotNull(repository.getRecordMetaData("ZSTANDIN_CUSTOMERS"));
                assertEquals(query, repository.getMonitor().getLastRemoteQueryTimestamp());
                boolean shared = storage.startsWith("shared");
                for (String kind : new String[] {"functions", "records"})
                    assertEquals(shared, new SharedClosureStorage<Serializable>("com.sap.conn.jco.metadata." + id + '.'
                        + kind).contains(kind.equals("functions") ? "Z_STANDIN_ORDER_CHECK" : "ZSTANDIN_CUSTOMERS"));
            }
        }
        // Cleared so that later tests do not inherit the storage choice; the optimization property
        // set by repository() stays as it is.
        System.clearProperty("jco.metadata_storage");
    }
}
