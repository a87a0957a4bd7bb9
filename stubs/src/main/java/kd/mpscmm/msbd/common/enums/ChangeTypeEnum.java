/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：分录变更类型（新增 A、修改 B、取消 C） */
package kd.mpscmm.msbd.common.enums;

public enum ChangeTypeEnum {
    ADDNEW("A"), UPDATE("B"), CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) { this.value = value; }

    public String getValue() { return value; }

    /** 是否取消行 */
    public static boolean isCancel(String changeType) {
        return CANCEL.value.equals(changeType);
    }
}
