/*
 * Implements HbaseService by turning each request into SQL-like text with ? placeholders and an
 * ordered list of parameters, then passing both to the HbaseTool from the injected HbaseUtil. The
 * placeholders are filled in order, so each method must add parameters in exactly the order their
 * ? marks appear in the text. Counting and scanning share addWhere, which appends filter
 * conditions and their values. get reads one row by using the row key as both start and stop, scan
 * pages through a key range and reshapes each row, and put writes rows keyed by their rowKey
 * entry.
 */
package cyrelin.example.motan.provider.hbase.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import cyrelin.example.motan.api.HbaseService;
import cyrelin.example.motan.provider.hbase.util.HbaseUtil;

@Service
public class HbaseServiceImpl implements HbaseService {
    @Autowired
    HbaseUtil hbaseUtil;

    @Deprecated
    @Override
    public Long rowCount(String tableName, String startRow, String stopRow) {
        // Passes a null family and no filters, so only the ordered key range is counted.
        return rowCount(tableName, null, startRow, stopRow, null);
    }

    @Override
    public Long rowCount(String tableName, String family, String startRow, String stopRow, List<String[]> filters) {
        StringBuffer canMissingColums = new StringBuffer();
        try {
            StringBuffer sql = new StringBuffer();
            String start;
            String stop;
            // Orders the bounds so start sorts first as a string: startRow "b" and stopRow "a"
            // give start "a" and stop "b".
            if (startRow.compareTo(stopRow) < 0) {
                start = startRow;
                stop = stopRow;
            } else {
                start = stopRow;
                stop = startRow;
            }
            sql.append("select count(*) from ?#? where startRowKey=? and stopRowKey =?");
            // These four values fill the first four placeholders, and filter parameters are
            // appended after them.
            List<String> params = CollUtil.newArrayList(tableName, family, start, stop);
            StringBuffer whereSql = new StringBuffer();
            if (filters != null) {
                // A count has no projection, so a throwaway show-column list is passed and the
                // returned key-only flag is ignored.
                addWhere(filters, whereSql, new ArrayList<>(), canMissingColums, params);
            }
            if (whereSql.length() > 0) {
                sql.append(whereSql);
            }
            return hbaseUtil.getHbaseTool().count(sql.toString(), params);
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * For each filter of three or more elements, appends one " and ..." condition to sqlWhere and
     * its values to params. It also adds the filtered column to showColumns and records columns
     * that may be missing as a comma list. Returns true when any filter is the single element
     * KeyOnlyFilter; other one-element filters and all two-element filters are ignored.
     */
    private boolean addWhere(List<String[]> filters, StringBuffer sqlWhere, List<String> showColumns, StringBuffer canMissingColumns, List<String> params) {
        boolean isKeyOnly = false;
        for (int i = 0; i < filters.size(); i++) {
            String[] filter = filters.get(i);
            if (filter.length == 1 && filter[0].trim().equalsIgnoreCase("KeyOnlyFilter")) {
                // 只显示key
                isKeyOnly = true;
            } else if (filter.length >= 3) {
                String column = filter[0].trim();
                String op = filter[1].trim();
                String value = filter[2].trim();

                // An empty list is replaced by a new local one, so later additions do not reach
                // the caller's list; in scan this leaves the projection empty, and all columns are
                // then selected.
                if (CollectionUtil.isEmpty(showColumns)) {
                    showColumns = new ArrayList<>();
                }
                // 只在where中出现，没有指定显示的字段，也要显示值
                if (!showColumns.contains(column)) {
                    showColumns.add(column);
                }

                // 第四个参数不为1或true时，该字段允许缺失
                if (filter.length >= 4) {
                    String ifMissing = filter[3].trim();
                    // Any fourth value other than 1 or true marks the column as allowed to be
                    // missing: {"a","=","1","0"} then {"b",">","2","no"} give "a,b".
                    if (!ifMissing.equalsIgnoreCase("1") && !ifMissing.equalsIgnoreCase("true")) {
                        if (canMissingColumns.length() > 0) {
                            canMissingColumns.append(",");
                        }
                        canMissingColumns.append(column);
                    }
                }

                // 组装where过滤
                params.add(column);
                // contains and notContains use two placeholders (column and value), while other
                // operators use three (column, operator and value), so params grows by a matching
                // count.
                if (op.equalsIgnoreCase("contains")) {
                    // 包含
                    sqlWhere.append(" and `?` like ?");
                } else if (op.equalsIgnoreCase("notContains")) {
                    // 不包含
                    sqlWhere.append(" and `?` not like ?");
                } else {
                    // 数字不加引号，否则加引号作为字符比较
                    params.add(op);
                    // {"speed",">","10"} appends " and `?` ? ?" with params speed, > and 10; a
                    // non-numeric value such as "abc" gets '?' instead, so it is compared as text.
                    sqlWhere.append(" and `?` ? ").append((NumberUtil.isNumber(value) ? "?" : "'?'"));
                }
                params.add(value);
            }
        }
        return isKeyOnly;
    }

    @Deprecated
    @Override
    public Map<String, Object> get(String tableName, String rowKey) {
        Map<String, Object> map = new HashMap<>();
        String familyName = "";

        // 根据表名确定列族
        switch (tableName) {
            case "farm_command":
                familyName = "command";
                break;
            case "farm_work":
                familyName = "work";
                break;
            case "farm_work_split":
                familyName = "work";
                break;
            case "command":
                familyName = "command";
                break;
            case "gateway":
                familyName = "log";
                break;
            case "farm_gateway":
                familyName = "log";
                break;
            case "farm_monitor":
                familyName = "nrmv";
                break;
            case "major_alarm":
                familyName = "ne";
                break;
            default:
                familyName = "can";
                break;
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ?#? where startRowKey =? and stopRowKey=?");
        // Using the row key as both start and stop limits the query to that one row, and only the
        // first result is kept.
        List<Map<String, String>> select = hbaseUtil.getHbaseTool().select(sql.toString(), CollUtil.newArrayList(tableName, familyName, rowKey, rowKey));
        if (CollUtil.isNotEmpty(select)) {
            map.put("rowkey", rowKey);
            map.put(familyName, select.get(0));
        }
        // The map is empty when nothing matched; otherwise it holds "rowkey" plus the family name
        // mapped to the row's columns.
        return map;
    }

    @Override
    public Map<String, Object> get(String tableName, String familyName, String rowKey) {
        Map<String, Object> map = new HashMap<>();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ?#? where startRowKey =? and stopRowKey=?");
        List<Map<String, String>> select = hbaseUtil.getHbaseTool().select(sql.toString(), CollUtil.newArrayList(tableName, familyName, rowKey, rowKey));
        if (CollUtil.isNotEmpty(select)) {
            map.put("rowkey", rowKey);
            map.put(familyName, select.get(0));
        }
        return map;
    }

    /**
     * The statement is built in placeholder order: projected columns, then table, family, start
     * and stop keys, then filter values. whereParams is collected separately so that it can follow
     * the key parameters even though addWhere runs first.
     */
    @Override
    public List<Map<String, Object>> scan(String tableName, String family, String startRow, String stopRow, String offsetRow, boolean reverse, int pageSize, List<String> showColumns, List<String[]> filters) {
        // 允许缺失的字段
        StringBuffer canFilterMissing = new StringBuffer();

        // 组装查询语句
        StringBuffer sql = new StringBuffer("select ");
        StringBuffer whereSql = new StringBuffer();
        List<String> allShowColumns = new ArrayList<>();
        //处理显示字段的分组
        if (showColumns != null && showColumns.size() > 0) {
            // A column entry such as "speed>km/h" contributes only "speed", the text before the
            // first >.
            showColumns.forEach(columns -> {
                if(columns.contains(">")){
                    allShowColumns.add(columns.split(">")[0]);
                }else{
                    allShowColumns.add(columns);
                }
            });
        }

        //判断是否有where条件
        boolean isKeyOnly = false;
        List<String> params = new ArrayList<>();
        List<String> whereParams = new ArrayList<>();
        if (filters != null && filters.size() > 0) {
            isKeyOnly = addWhere(filters, whereSql, allShowColumns, canFilterMissing, whereParams);
        }

        // KeyOnlyFilter overrides any requested columns; otherwise the requested columns, plus any
        // filter columns addWhere appended to them, are projected.
        if (isKeyOnly) {
            // 只显示rowKey
            sql.append(" rowKey ");
        } else if (showColumns != null && allShowColumns.size() > 0) {
            // 显示指定列
            sql.append(StrUtil.repeatAndJoin("`?`", allShowColumns.size(), ","));
            params.addAll(allShowColumns);
        } else {
            // 显示所有列
            sql.append(" * ");
        }
        // A non-blank offsetRow replaces startRow, so the page begins at offsetRow instead.
        if(StrUtil.isNotBlank(offsetRow)) {
            startRow = offsetRow;
        }
        sql.append(" from ?#?");
        sql.append(" where startRowKey = ?");
        sql.append(" and stopRowKey = ?");
        params.addAll(CollUtil.newArrayList(tableName, family, startRow, stopRow));
        params.addAll(whereParams);

        // 添加where之后的sql语句
        if (whereSql.length() > 0) {
            sql.append(whereSql);
        }

        if (reverse) {
            // 倒序查询
            sql.append(" order by rowKey desc");
        }

        // 分页查询
        sql.append(" limit ").append(pageSize);
        System.out.println("生成sql:" + sql);
        // 执行查询
        List<Map<String, String>> select = hbaseUtil.getHbaseTool().select(sql.toString(), canFilterMissing.toString(), params);

        // 组装数据
        List<Map<String, Object>> resultlist = new ArrayList<>();
        if (select != null && select.size() > 0) {
            select.forEach(m->{
                Map<String, Object> result = new HashMap<>();
                // 放入rowKey
                result.put("rowKey", m.get("rowKey"));
                m.remove("rowKey");
                result.put(family, m);
                resultlist.add(result);
            });
        }
        return resultlist;
    }

    @Override
    public void put(String tableName, String family, List<Map<String, String>> qualifierAndValueMap) {
        // Rows are keyed by their rowKey value. Rows with a blank or absent rowKey are skipped, a
        // repeated rowKey keeps only the last row, and the rowKey entry stays in the column map
        // that is written.
        Map<String, Map<String, String>> batchMap = new HashMap<>();
        for (Map<String, String> stringStringMap : qualifierAndValueMap) {
            String rowkey = stringStringMap.get("rowKey");
            if(StrUtil.isNotBlank(rowkey)) {
                batchMap.put(rowkey, stringStringMap);
            }
        }
        hbaseUtil.getHbaseTool().put(tableName, family, batchMap);
    }
}
