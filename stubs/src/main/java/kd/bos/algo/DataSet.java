package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 苍穹平台替身：查询得到的数据集，可遍历、可关闭，支持 groupBy(...).sum(...).finish()。 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /**
     * Does nothing here, while the platform's DataSet releases its resources on close.
     */
    @Override
    public void close() {
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(fields);
    }

    /** 分组汇总 */
    public class GroupbyDataSet {

        private final String[] groupFields;
        private final List<String> sumFields = new ArrayList<>();

        GroupbyDataSet(String[] groupFields) {
            this.groupFields = groupFields;
        }

        public GroupbyDataSet sum(String field) {
            sumFields.add(field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : rows) {
                List<Object> key = new ArrayList<>();
                Arrays.stream(groupFields).forEach(field -> key.add(row.get(field)));
                Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> values = new LinkedHashMap<>();
                    Arrays.stream(groupFields).forEach(field -> values.put(field, row.get(field)));
                    sumFields.forEach(field -> values.put(field, BigDecimal.ZERO));
                    return values;
                });
                for (String field : sumFields) {
                    BigDecimal value = row.getBigDecimal(field);
                    group.put(field, ((BigDecimal) group.get(field)).add(value == null ? BigDecimal.ZERO : value));
                }
            }
            List<Row> result = new ArrayList<>();
            groups.values().forEach(values -> result.add(new Row(values)));
            return new DataSet(result);
        }
    }
}
