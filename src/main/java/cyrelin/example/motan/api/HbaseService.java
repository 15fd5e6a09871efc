/*
 * Declares the remote HBase operations: counting rows in a row-key range, reading one row, paging
 * through a range with a column list and filters, and writing rows into one column family.
 */
package cyrelin.example.motan.api;

import java.util.List;
import java.util.Map;

public interface HbaseService {
    /**
     * The deprecated overloads take no column family.
     */
    @Deprecated
    Long rowCount(String tableName, String startRow, String stopRow);

    Long rowCount(String tableName, String family, String startRow, String stopRow, List<String[]> filters);

    @Deprecated
    Map<String, Object> get(String tableName, String rowKey);

    Map<String, Object> get(String tableName, String familyName, String rowKey);

    List<Map<String, Object>> scan(String tableName, String family, String startRow, String stopRow, String offsetRow, boolean reverse, int pageSize, List<String> showColumns, List<String[]> filters);

    void put(String tableName, String family, List<Map<String, String>> qualifierAndValueMap);
}
