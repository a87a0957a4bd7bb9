/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：读取校验器/操作的自定义参数（JSON 对象字符串） */
package kd.mpscmm.msbd.common.utils;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class MethodParameterUtil {

    /** 如 {"ischeckbomcompliance":"true"} 取 key 的值（转为字符串），无值返回 null */
    public static String getValue(String customParameter, String key) {
        if (StringUtils.isBlank(customParameter)) {
            return null;
        }
        Map<?, ?> params = (Map<?, ?>) SerializationUtils.fromJsonString(customParameter, Map.class);
        Object value = params == null ? null : params.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
