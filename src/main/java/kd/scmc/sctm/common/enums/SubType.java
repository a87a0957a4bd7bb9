/*
 * Maps each feed type to a stored one-letter code and a localized name loaded through its bridge.
 * isNotInput tests a raw code against the code of NOT_INPUT.
 */
package kd.scmc.sctm.common.enums;

/**
 * 委外计划投料类型
 *
 */
public enum SubType {


    INPUT(new MultiLangEnumBridge("手工录入", "SubType_0", "scmc-sctm"),"M"),
    NOT_INPUT(new MultiLangEnumBridge("不投料", "SubType_1", "scmc-sctm"),"N"),
    BOM(new MultiLangEnumBridge("BOM", "SubType_2", "scmc-sctm"),"B");

    private final MultiLangEnumBridge enumBridge;

    private final String value;


    SubType(MultiLangEnumBridge enumBridge,String value) {
        this.enumBridge = enumBridge;
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return enumBridge.loadKDString();
    }

    /**
     * The comparison starts from the constant, so a null code returns false instead of throwing.
     */
    public static boolean isNotInput(String subType) {
        return NOT_INPUT.getValue().equals(subType);

    }
}
