/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：供应商业务职能（订货 1、供货 2、结算 3、收款 4），供应商 bizfunction 为逗号分隔的职能值 */
package kd.mpscmm.mspur.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SupplierFunction {
    PURCHASE("1", "订货", "SupplierFunction_0"),
    DELIVER("2", "供货", "SupplierFunction_1"),
    INVOICE("3", "结算", "SupplierFunction_2"),
    RECEIVE("4", "收款", "SupplierFunction_3");

    private final String value;
    private final String name;
    private final String resKey;

    SupplierFunction(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "mpscmm-mspur");
    }
}
