/*
 * Integration tests that drive HbaseService through a Motan client. Before any test runs, table
 * farm_work with family work is dropped and recreated using the classpath HBase configuration. The
 * provider application is then started in-process, a proxy is bound directly to localhost:8002,
 * and seven rows are seeded. Every test shares that proxy. The p rows added by the put test lie
 * outside the a1 to a6 and b'1 ranges that the other tests read, so test order does not change
 * their results.
 */
package cyrelin.example.motan.provider.hbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weibo.api.motan.config.ProtocolConfig;
import com.weibo.api.motan.config.RefererConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cyrelin.example.motan.api.HbaseService;

class HbaseServiceTest {
    static final String TABLE = "farm_work";
    static HbaseService hbase;

    @BeforeAll
    static void start() throws Exception {
        // deleteTable requires the table to be disabled first, and recreating the table leaves
        // only the rows seeded below.
        try (Connection connection = ConnectionFactory.createConnection(HBaseConfiguration.create()); Admin admin = connection.getAdmin()) {
            TableName name = TableName.valueOf(TABLE);
            if (admin.tableExists(name)) {
                admin.disableTable(name);
                admin.deleteTable(name);
            }
            admin.createTable(TableDescriptorBuilder.newBuilder(name).setColumnFamily(ColumnFamilyDescriptorBuilder.of("work")).build());
        }
        MotanProviderHbaseApplication.main(new String[0]);
        ProtocolConfig protocol = new ProtocolConfig();
        protocol.setId("motan");
        protocol.setName("motan");
        RefererConfig<HbaseService> referer = new RefererConfig<>();
        referer.setInterface(HbaseService.class);
        referer.setProtocol(protocol);
        referer.setDirectUrl("localhost:8002");
        referer.setRequestTimeout(10000);
        hbase = referer.getRef();
        // Rows a1 to a5 carry a name and a numeric n, a6 has no n, and b'1 puts a quote in both
        // its key and its value.
        hbase.put(TABLE, "work", new ArrayList<>(List.of(row("rowKey", "a1", "name", "apple", "n", "1"), row("rowKey", "a2", "name", "banana", "n", "2"),
            row("rowKey", "a3", "name", "cherry", "n", "9"), row("rowKey", "a4", "name", "date", "n", "10"), row("rowKey", "a5", "name", "elder", "n", "5"), row("rowKey", "a6", "name", "fig"), row("rowKey", "b'1", "name", "it's"))));
    }

    /**
     * Pairs consecutive arguments as key and value, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static HashMap<String, String> row(String... entries) {
        HashMap<String, String> row = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            row.put(entries[i], entries[i + 1]);
        }
        return row;
    }

    static ArrayList<String[]> filters(String[]... filters) {
        return new ArrayList<>(Arrays.asList(filters));
    }

    @Test
    void putWritesTheBatchLessRowsWithoutKey() {
        hbase.put(TABLE, "work", new ArrayList<>(List.of(row("rowKey", "p1", "name", "pear"), row("rowKey", "p2", "name", "plum"), row("name", "keyless"))));
        // The map without a rowKey is expected not to create a row in the range p0 to p9, which
        // leaves a count of 2.
        assertEquals(2L, hbase.rowCount(TABLE, "p0", "p9"));
    }

    @Test
    void getReturnsOneRowInBothForms() {
        // A get is expected to return the row key under rowkey, and the family's columns, rowKey
        // included, under the family name.
        assertEquals(Map.of("rowkey", "a1", "work", Map.of("rowKey", "a1", "name", "apple", "n", "1")), hbase.get(TABLE, "work", "a1"));
        assertEquals(hbase.get(TABLE, "work", "a2"), hbase.get(TABLE, "a2"));
        assertEquals(Map.of("rowkey", "b'1", "work", Map.of("rowKey", "b'1", "name", "it's")), hbase.get(TABLE, "work", "b'1"));
    }

    @Test
    void rowCountCountsTheRangeInBothForms() {
        // Bounds given from high to low are still expected to count all six a rows.
        assertEquals(6L, hbase.rowCount(TABLE, "a6", "a1"));
        // Numbers are compared as numbers: of 1, 2, 9, 10 and 5, only 9, 10 and 5 exceed 2, and a6
        // has no n.
        assertEquals(3L, hbase.rowCount(TABLE, "work", "a1", "a6", filters(new String[]{"n", ">", "2"})));
    }

    @Test
    void scanPagesDownFromOffsetWithColumnsAndFilter() {
        // The scan is reversed from offset a4 with a page size of 2. Row a4 (10) is kept, a3 (9)
        // fails != 9, and a2 (2) fills the page.
        assertEquals(List.of(Map.of("rowKey", "a4", "work", Map.of("n", "10")), Map.of("rowKey", "a2", "work", Map.of("n", "2"))),
            hbase.scan(TABLE, "work", "a6", "a1", "a4", true, 2, new ArrayList<>(List.of("n")), filters(new String[]{"n", "!=", "9"})));
        assertEquals(1, hbase.scan(TABLE, "work", "b'1", "b'1", null, false, 1, null, filters(new String[]{"name", "contains", "it's"}, new String[]{"name", "=", "it's"})).size());
    }

    @Test
    void filtersCompareNumbersAndTextAndMatchContains() {
        assertEquals(1L, hbase.rowCount(TABLE, "work", "a1", "a6", filters(new String[]{"n", ">", "9"})));
        // Text order applies here: only apple and banana sort before c.
        assertEquals(2L, hbase.rowCount(TABLE, "work", "a1", "a6", filters(new String[]{"name", "<", "c"})));
        assertEquals(1L, hbase.rowCount(TABLE, "work", "a1", "a6", filters(new String[]{"name", "contains", "an"})));
        // The % signs are expected to act as wildcards, so every row except banana counts.
        assertEquals(5L, hbase.rowCount(TABLE, "work", "a1", "a6", filters(new String[]{"name", "notContains", "%an%"})));
    }

    @Test
    void filterDropsRowsWithoutItsColumnUnlessAllowed() {
        assertEquals(5, hbase.scan(TABLE, "work", "a1", "a6", null, false, 10, null, filters(new String[]{"n", ">=", "0"})).size());
        // A fourth element false is expected to keep a6, which lacks n and is dropped otherwise.
        assertEquals(6, hbase.scan(TABLE, "work", "a1", "a6", null, false, 10, null, filters(new String[]{"n", ">=", "0", "false"})).size());
    }

    @Test
    void absentRowsAndTablesGiveEmptyAnswers() {
        assertEquals(Map.of(), hbase.get(TABLE, "work", "zz"));
        // An unknown table is expected to give null rather than throw an exception.
        assertNull(hbase.rowCount("no_such_table", "a1", "a6"));
    }
}
