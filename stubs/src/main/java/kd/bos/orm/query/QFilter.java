package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 苍穹平台替身：过滤条件。带点的属性沿引用与分录行取值，任一取值满足即满足；对象按主键比较。
 * and / or 返回新的条件，自左向右组合。
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return nest("and", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return nest("or", filter);
    }

    private QFilter nest(String op, QFilter filter) {
        QFilter result = new QFilter(property, cp, value);
        result.nests.addAll(nests);
        result.nests.add(new Object[]{op, filter});
        return result;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /**
     * 数据包是否满足条件
     */
    public boolean test(DynamicObject obj) {
        return test(path -> values(obj, path));
    }

    /**
     * 按给定的取值方式（属性路径 -> 取到的值）判断是否满足条件
     */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = values.apply(property).stream().anyMatch(this::match);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /**
     * 沿属性路径取值：引用继续向下，分录行与多选基础资料逐行展开
     */
    @SuppressWarnings("unchecked")
    public static List<Object> values(Object root, String path) {
        List<Object> current = Collections.singletonList(root);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object obj : current) {
                Object value = null;
                if (obj instanceof DynamicObject) {
                    value = "id".equals(name) ? ((DynamicObject) obj).getPkValue() : ((DynamicObject) obj).get(name);
                }
                if (value instanceof Collection) {
                    next.addAll((Collection<Object>) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean match(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                Collection<Object> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<Object>) value;
                return items.stream().anyMatch(item -> same(actual, item));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int result = ((Comparable) normal(actual)).compareTo(normal(value));
                // Any cp other than =, != and in ends up here and, unless it is >=, <= or >, is
                // treated as <. An operator such as like, not in or is null therefore behaves as a
                // less-than comparison in this stub, while the platform's QFilter supports those
                // operators.
                return ">=".equals(cp) ? result >= 0 : "<=".equals(cp) ? result <= 0 : ">".equals(cp) ? result > 0 : result < 0;
        }
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(normal(a), normal(b));
    }

    private static Object normal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros() : value;
    }
}
