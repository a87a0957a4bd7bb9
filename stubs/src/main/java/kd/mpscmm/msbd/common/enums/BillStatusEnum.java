/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：基础资料/单据审核状态（已审核 C） */
package kd.mpscmm.msbd.common.enums;

public enum BillStatusEnum {
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
