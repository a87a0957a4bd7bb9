/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：通用判断（值是否真正变化、集合是否为空） */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtils {

    /** 新旧值是否真正不同：空值与空白字符串视为相同，数值按数值比较，基础资料按主键比较 */
    public static boolean isRealChanged(Object oldValue, Object newValue) {
        oldValue = normalize(oldValue);
        newValue = normalize(newValue);
        if (oldValue == null || newValue == null) {
            return oldValue != newValue;
        }
        if (oldValue instanceof Number && newValue instanceof Number) {
            return new BigDecimal(oldValue.toString()).compareTo(new BigDecimal(newValue.toString())) != 0;
        }
        return !Objects.equals(oldValue, newValue);
    }

    private static Object normalize(Object value) {
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
