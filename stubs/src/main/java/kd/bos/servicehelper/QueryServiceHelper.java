package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * 苍穹平台替身：平铺查询。所选字段进入分录时每个分录行一行（分录为空时一行空值），
 * 每个条件作用于它取到的行；"a.b c" 与 "a.b as c" 为列命名，带点字段无别名时保留原名，引用列取主键。
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        EntityType rowType = new EntityType(entityName, null, null);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> values : rows(entityName, selectFields, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            values.forEach(row::set);
            result.add(row);
        }
        return result;
    }

    /**
     * orderBys is ignored here, so rows come back in store order rather than sorted as the
     * platform's queryDataSet sorts them.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Row> rows = new ArrayList<>();
        rows(entityName, selectFields, filters).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String entityName, String selectFields, QFilter[] filters) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(as\\s+)?");
            columns.put(parts[parts.length - 1], parts[0]);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject obj : Store.all(entityName)) {
            String entry = columns.values().stream().filter(path -> path.contains(".")).map(path -> path.substring(0, path.indexOf('.')))
                    .filter(name -> obj.get(name) instanceof Collection).findFirst().orElse(null);
            Collection<Object> entryRows = entry == null ? null : (Collection<Object>) obj.get(entry);
            for (Object row : entryRows == null || entryRows.isEmpty() ? Collections.singletonList(null) : entryRows) {
                Function<String, List<Object>> values = path -> entry != null && path.startsWith(entry + ".")
                        ? QFilter.values(row, path.substring(entry.length() + 1)) : QFilter.values(obj, path);
                boolean match = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    match &= filter == null || filter.test(values);
                }
                if (match) {
                    Map<String, Object> line = new LinkedHashMap<>();
                    columns.forEach((alias, path) -> {
                        Object value = values.apply(path).get(0);
                        line.put(alias, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    });
                    result.add(line);
                }
            }
        }
        return result;
    }
}
