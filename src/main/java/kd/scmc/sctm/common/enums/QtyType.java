/*
 * Maps BOM component usage type to its stored code; VARIABLE, code "1", is the only constant.
 */
package kd.scmc.sctm.common.enums;

/**
 * BOM组件用量类型
 *
 */
public enum QtyType {

    VARIABLE("1");// 变动

    private final String value;

    QtyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
