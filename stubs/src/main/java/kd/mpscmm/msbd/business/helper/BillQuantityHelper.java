/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：计量单位精度、舍入方式与单位换算 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BillQuantityHelper {

    /** 单位精度（bd_measureunits.precision），无单位时 10 */
    public static int getPrecision(DynamicObject unit) {
        return unit == null ? 10 : unit.getInt("precision");
    }

    /** 单位舍入方式（precisionaccount：1 四舍五入、2 舍位、3 进位） */
    public static RoundingMode getUnitRoundingMode(DynamicObject unit) {
        String account = unit == null ? null : unit.getString("precisionaccount");
        if ("2".equals(account)) {
            return RoundingMode.DOWN;
        }
        return "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
    }

    /** 按物料的单位换算（bd_measureunitconv：1 源单位 = 分子/分母 目标单位）把 qty 换成目标单位数量；无换算关系时 null */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (srcUnit == null || desUnit == null) {
            return null;
        }
        qty = qty == null ? BigDecimal.ZERO : qty;
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        BigDecimal numerator;
        BigDecimal denominator;
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        if (conv != null) {
            numerator = toDecimal(conv.get("numerator"));
            denominator = toDecimal(conv.get("denominator"));
        } else {
            // 只有反向换算关系时取倒数
            conv = BaseDataServiceHelper.getMUConv(materialId, (Long) desUnit.getPkValue(), (Long) srcUnit.getPkValue());
            if (conv == null) {
                return null;
            }
            numerator = toDecimal(conv.get("denominator"));
            denominator = toDecimal(conv.get("numerator"));
        }
        if (denominator.signum() == 0) {
            return null;
        }
        return qty.multiply(numerator).divide(denominator, getPrecision(desUnit), getUnitRoundingMode(desUnit));
    }

    private static BigDecimal toDecimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
