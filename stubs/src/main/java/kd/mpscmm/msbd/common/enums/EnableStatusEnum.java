/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：使用状态（可用 1） */
package kd.mpscmm.msbd.common.enums;

public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
