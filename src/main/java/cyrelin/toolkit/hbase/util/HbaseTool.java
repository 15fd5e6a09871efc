/*
 * Runs a small SQL-like select grammar against HBase, and put writes rows in one batch. Each query
 * becomes an inclusive, optionally reversed row-key Scan, and the returned cells are filtered and
 * projected on the client. The Connection opened in the constructor over a fixed thread pool is
 * shared by every call, and each call opens and closes its own Table. Placeholders are filled from
 * params in the order select reads them, and close releases the connection and the pool.
 */
package cyrelin.toolkit.hbase.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class HbaseTool {
    /**
     * Group 1 is the column list, group 2 the conditions, group 3 marks a descending scan, and
     * group 4 is the limit. For example, "select `?`, name from ?#? where startRowKey = ? and
     * stopRowKey = ? and `?` ? ? limit 10" with params n, t, work, a1, a6, n, >, 2 reads columns n
     * and name from family work of table t. It covers rows a1 to a6, keeps rows where n > 2, and
     * returns at most 10 rows.
     */
    private static final Pattern SQL = Pattern.compile("select\\s+(.+?)\\s+from\\s+\\?#\\?\\s+where\\s+startRowKey\\s*=\\s*\\?\\s+and\\s+stopRowKey\\s*=\\s*\\?(.*?)( order by rowKey desc)?(?: limit (\\d+))?");
    /**
     * The column is always a placeholder, and a quoted value placeholder forces a text comparison.
     */
    private static final Pattern CONDITION = Pattern.compile("`\\?` (not like|like|\\?) ('?\\?'?)");
    private final ExecutorService pool;
    private final Connection connection;

    public HbaseTool(String zookeeperQuorum, String znodeParent, int threads) {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", zookeeperQuorum);
        conf.set("zookeeper.znode.parent", znodeParent);
        pool = Executors.newFixedThreadPool(threads);
        try {
            connection = ConnectionFactory.createConnection(conf, pool);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the full select, so every matching row is built in memory first, and a limit in the
     * query caps the count.
     */
    public Long count(String sql, List<String> params) {
        return (long) select(sql, params).size();
    }

    public List<Map<String, String>> select(String sql, List<String> params) {
        return select(sql, "", params);
    }

    /**
     * canMissingColumns is a comma-separated list of columns whose absence from a row lets a
     * condition on them pass.
     */
    public List<Map<String, String>> select(String sql, String canMissingColumns, List<String> params) {
        Matcher m = SQL.matcher(sql.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException(sql);
        }
        // Params are read in this order: one per ? column, then table, family, start row and stop
        // row, then for each condition its column, its operator if written as ?, and its value.
        // Too few params throws NoSuchElementException.
        Iterator<String> args = params.iterator();
        List<String> columns = new ArrayList<>();
        for (String column : m.group(1).replace("`", "").split("\\s*,\\s*")) {
            columns.add(column.equals("?") ? args.next() : column);
        }
        TableName tableName = TableName.valueOf(args.next());
        String family = args.next();
        // Both bounds are inclusive, and a reversed scan needs the higher key as its start row.
        Scan scan = new Scan().withStartRow(Bytes.toBytes(args.next()), true).withStopRow(Bytes.toBytes(args.next()), true).setReversed(m.group(3) != null);
        if (family != null) {
            scan.addFamily(Bytes.toBytes(family));
        }
        List<String[]> conditions = new ArrayList<>();
        // Group 2 begins with " and ", so the first piece is blank and is skipped.
        for (String condition : m.group(2).split("\\s*and\\s+(?=`)")) {
            if (!condition.isBlank()) {
                Matcher c = CONDITION.matcher(condition.trim());
                if (!c.matches()) {
                    throw new IllegalArgumentException(condition);
                }
                // With param 2, '?' becomes '2' and is compared as text, while a bare ? becomes 2
                // and is compared as a number.
                conditions.add(new String[]{args.next(), c.group(1).equals("?") ? args.next() : c.group(1), c.group(2).replace("?", args.next())});
            }
        }
        List<String> canMissing = Arrays.asList(canMissingColumns.split(","));
        int limit = m.group(4) == null ? Integer.MAX_VALUE : Integer.parseInt(m.group(4));
        List<Map<String, String>> rows = new ArrayList<>();
        try (Table table = connection.getTable(tableName); ResultScanner scanner = table.getScanner(scan)) {
            for (Result result : scanner) {
                // The limit counts only rows that passed the conditions, so limit 0 returns no
                // rows.
                if (rows.size() >= limit) {
                    break;
                }
                Map<String, String> values = new HashMap<>();
                for (Cell cell : result.rawCells()) {
                    values.put(Bytes.toString(CellUtil.cloneQualifier(cell)), Bytes.toString(CellUtil.cloneValue(cell)));
                }
                if (conditions.stream().allMatch(c -> holds(c, values.get(c[0]), canMissing))) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("rowKey", Bytes.toString(result.getRow()));
                    if (m.group(1).equals("*")) {
                        row.putAll(values);
                    } else {
                        for (String column : columns) {
                            if (values.containsKey(column)) {
                                row.put(column, values.get(column));
                            }
                        }
                    }
                    rows.add(row);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    /**
     * For like, a leading quote and % and a trailing % and quote are stripped before testing
     * containment, so like '%an%' matches banana. Otherwise a quoted value is compared as text and
     * an unquoted one as BigDecimal, so 10 > 9 holds even though "10" sorts before "9" as text.
     */
    private static boolean holds(String[] condition, String value, List<String> canMissing) {
        if (value == null) {
            return canMissing.contains(condition[0]);
        }
        String op = condition[1];
        String expected = condition[2];
        if (op.endsWith("like")) {
            return value.contains(expected.replaceAll("^'?%?|%?'?$", "")) != op.startsWith("not");
        }
        int cmp;
        if (expected.startsWith("'")) {
            cmp = value.compareTo(expected.substring(1, expected.length() - 1));
        } else {
            try {
                cmp = new BigDecimal(value).compareTo(new BigDecimal(expected));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        switch (op) {
            case "=": return cmp == 0;
            case "!=": case "<>": return cmp != 0;
            case ">": return cmp > 0;
            case ">=": return cmp >= 0;
            case "<": return cmp < 0;
            case "<=": return cmp <= 0;
            default: throw new IllegalArgumentException(op);
        }
    }

    /**
     * All columns go into the one family, and a rowKey entry is not written as a column.
     */
    public void put(String tableName, String family, Map<String, Map<String, String>> rows) {
        List<Put> puts = new ArrayList<>();
        rows.forEach((rowKey, columns) -> {
            Put put = new Put(Bytes.toBytes(rowKey));
            columns.forEach((qualifier, value) -> {
                if (!qualifier.equals("rowKey")) {
                    put.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier), Bytes.toBytes(value));
                }
            });
            puts.add(put);
        });
        try (Table table = connection.getTable(TableName.valueOf(tableName))) {
            table.put(puts);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The connection runs its work on pool, so it is closed before the pool stops.
     */
    public void close() throws IOException {
        connection.close();
        pool.shutdown();
    }
}
