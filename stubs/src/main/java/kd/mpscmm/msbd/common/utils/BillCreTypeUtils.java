/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：整理导入/API 传入的基础资料值 */
package kd.mpscmm.msbd.common.utils;

import java.util.HashMap;
import java.util.Map;

public class BillCreTypeUtils {

    /**
     * 导入值如 {"number":"X"} 或 {"id":1}：返回含该项及 "importprop"（所用属性名）的新 map；
     * 优先 number，其次 id，否则取 map 中唯一的键。空值、非 map 或无法确定属性时返回 null。
     */
    public static Map<String, Object> format4ImportAndApi(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        Map<?, ?> source = (Map<?, ?>) value;
        String prop = null;
        if (source.get("number") != null) {
            prop = "number";
        } else if (source.get("id") != null) {
            prop = "id";
        } else if (source.size() == 1) {
            prop = String.valueOf(source.keySet().iterator().next());
        }
        if (prop == null || source.get(prop) == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put(prop, source.get(prop));
        result.put("importprop", prop);
        return result;
    }
}
