/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：货主类型，值为货主字段引用的实体名（组织 bos_org、供应商 bd_supplier） */
package kd.mpscmm.msbd.common.enums;

public enum OwnerTypeEnum {
    OWNERTYPE_ORG("bos_org"), OWNERTYPE_SUPPLIER("bd_supplier");

    private final String value;

    OwnerTypeEnum(String value) { this.value = value; }

    public String getValue() { return value; }
}
