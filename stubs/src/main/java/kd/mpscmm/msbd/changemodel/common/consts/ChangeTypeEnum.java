/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：变更模型的分录变更类型（新增 A、修改 B、取消 C，与 msbd.common.enums.ChangeTypeEnum 取值一致） */
package kd.mpscmm.msbd.changemodel.common.consts;

public enum ChangeTypeEnum {
    ADDNEW("A"), UPDATE("B"), CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
