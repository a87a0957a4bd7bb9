/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：单据状态（暂存 A、已提交 B、已审核 C） */
package kd.mpscmm.msbd.common.enums;

public enum StatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    StatusEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
