/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：汇率换算方式（直接汇率 A） */
package kd.mpscmm.msbd.common.enums;

public enum ExchangeTypeEnum {
    DIRECT("A");

    private final String value;

    ExchangeTypeEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
