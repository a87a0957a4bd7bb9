/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：付款方式（赊购 CREDIT、现购 CASH） */
package kd.mpscmm.msbd.common.enums;

public enum PayModeEnum {
    CREDIT("CREDIT"), CASH("CASH");

    private final String value;

    PayModeEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
