/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：折扣方式（折扣率% A、无 NULL） */
package kd.mpscmm.msbd.common.enums;

public enum DiscountTypeEnum {
    DISRATE("A"), NULL("NULL");

    private final String value;

    DiscountTypeEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
