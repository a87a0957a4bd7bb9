package kd.scmc.sctm.common.enums;

/**
 * 损耗计算公式
 *
 */
public enum WasteFormula {

    /**
     * The loss rate is a fraction. A rate of 1 divides by zero, and the tests expect the
     * quantities to become null.
     */
    A("A"),// 需求数量 = 用量 / (1 - 损耗率)
    B("B");// 需求数量 = 用量 * (1 + 损耗率)

    private final String value;

    WasteFormula(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
