/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：业务组类型（采购组 CGZ） */
package kd.mpscmm.msbd.common.enums;

public enum OperatorGrpTypeEnum {
    PURCHASEGRP("CGZ");

    private final String value;

    OperatorGrpTypeEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
