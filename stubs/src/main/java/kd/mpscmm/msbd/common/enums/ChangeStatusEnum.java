/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：变更状态（变更中 B） */
package kd.mpscmm.msbd.common.enums;

public enum ChangeStatusEnum {
    CHANGING("B");

    private final String value;

    ChangeStatusEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
