/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：供应商职能与关联供应商 */
package kd.mpscmm.mspur.business;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mspur.common.enums.SupplierFunction;

public class SupplierHelper {

    /** 供应商 bizfunction（逗号分隔的职能值）是否含该职能 */
    public static boolean validBizFunction(DynamicObject supplier, SupplierFunction function) {
        String functions = supplier == null ? null : supplier.getString("bizfunction");
        return functions != null && Arrays.asList(functions.replace(" ", "").split(",")).contains(function.getValue());
    }

    /** 供应商上记录的供货/结算/收款供应商 id（key 如 deliversupplierid），未设置时为供应商自身 */
    public static Long getOtherSupplier(DynamicObject supplier, String key) {
        long otherId = supplier.getLong(key);
        return otherId == 0L ? (Long) supplier.getPkValue() : otherId;
    }
}
