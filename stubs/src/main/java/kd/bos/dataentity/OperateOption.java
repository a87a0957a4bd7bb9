package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** 苍穹平台替身：操作参数，按名保存自定义变量。 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defValue) {
        return variables.getOrDefault(name, defValue);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
