/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：采购订单模板的数量上下限、单位过滤、货主与金额计算 */
package kd.mpscmm.mspur.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.OwnerHelper;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class PoTplHelper {

    /** qty × (1 + rate%)，按精度与舍入方式 */
    public static BigDecimal getReceiveQtyUp(BigDecimal qty, BigDecimal rate, int precision, RoundingMode mode) {
        return getReceiveQtyUpDown(qty, rate, precision, mode, true);
    }

    /** qty × (1 − rate%) */
    public static BigDecimal getReceiveQtyDown(BigDecimal qty, BigDecimal rate, int precision, RoundingMode mode) {
        return getReceiveQtyUpDown(qty, rate, precision, mode, false);
    }

    public static BigDecimal getReceiveQtyUpDown(BigDecimal qty, BigDecimal rate, int precision, RoundingMode mode, boolean isUp) {
        BigDecimal percent = BigDecimalUtil.getNotNull(rate).divide(BigDecimalUtil.HUNDRED);
        BigDecimal factor = isUp ? BigDecimal.ONE.add(percent) : BigDecimal.ONE.subtract(percent);
        return BigDecimalUtil.getNotNull(qty).multiply(factor).setScale(precision, mode);
    }

    /** 物料可用的计量单位：基本单位，及该物料与基本单位之间有换算关系（bd_measureunitconv）的单位；无基本单位时取该物料全部换算单位 */
    public static QFilter getUnitF7QFilter(Long materialId, DynamicObject baseUnit) {
        Object baseId = baseUnit == null ? null : baseUnit.getPkValue();
        Set<Object> unitIds = new LinkedHashSet<>();
        if (baseId != null) {
            unitIds.add(baseId);
        }
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv", "srcunit,desunit",
                new QFilter[]{new QFilter("material", "=", materialId)})) {
            Object srcId = conv.getLong("srcunit");
            Object desId = conv.getLong("desunit");
            if (baseId == null || baseId.equals(srcId) || baseId.equals(desId)) {
                unitIds.add(srcId);
                unitIds.add(desId);
            }
        }
        return new QFilter("id", "in", unitIds);
    }

    /** 表头组织（org）的默认货主 */
    public static Long getOrgOwner(IDataModel model, IFormView view, int rowIndex) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        return org == null ? null : OwnerHelper.getDefaultOwner((Long) org.getPkValue());
    }

    /** 收货上下限：控制数量（iscontrolqty）时按 receiverateup/receiveratedown（%）及单位精度计算，否则等于数量 */
    public static void calcReceiveQtyUpDown(DynamicObject row) {
        setUpDown(row, "receiveqty", row.getBigDecimal("qty"), row.getDynamicObject("unit"));
        setUpDown(row, "receivebaseqty", row.getBigDecimal("baseqty"), row.getDynamicObject("baseunit"));
    }

    private static void setUpDown(DynamicObject row, String key, BigDecimal qty, DynamicObject unit) {
        qty = BigDecimalUtil.getNotNull(qty);
        boolean control = row.getBoolean("iscontrolqty");
        int precision = BillQuantityHelper.getPrecision(unit);
        RoundingMode mode = BillQuantityHelper.getUnitRoundingMode(unit);
        row.set(key + "up", control ? getReceiveQtyUp(qty, row.getBigDecimal("receiverateup"), precision, mode) : qty);
        row.set(key + "down", control ? getReceiveQtyDown(qty, row.getBigDecimal("receiveratedown"), precision, mode) : qty);
    }

    /**
     * 计算物料明细金额并汇总（税率 taxrate 为 %，无单价 price 时由含税单价 priceandtax 反算）：
     * amount = qty × price ×（1 − 折扣率%，仅折扣方式为折扣率时），taxamount = amount × taxrate%，amountandtax = 两者之和（均 2 位）。
     * 返回 totalamount / totaltaxamount / totalallamount
     */
    public static Map<String, BigDecimal> calBillAmount(DynamicObject bill) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal taxFactor = BigDecimal.ONE.add(BigDecimalUtil.getNotNull(row.getBigDecimal("taxrate")).divide(BigDecimalUtil.HUNDRED));
            BigDecimal price = row.getBigDecimal("price");
            if (BigDecimalUtil.isBlank(price) && BigDecimalUtil.isNotBlank(row.getBigDecimal("priceandtax"))) {
                // 只录了含税单价时反算单价
                price = row.getBigDecimal("priceandtax").divide(taxFactor, 10, RoundingMode.HALF_UP);
                row.set("price", price);
            }
            BigDecimal amount = BigDecimalUtil.getNotNull(row.getBigDecimal("qty")).multiply(BigDecimalUtil.getNotNull(price));
            if (DiscountTypeEnum.DISRATE.getValue().equals(row.getString("discounttype"))) {
                BigDecimal discountRate = BigDecimalUtil.getNotNull(row.getBigDecimal("discountrate")).divide(BigDecimalUtil.HUNDRED);
                amount = amount.multiply(BigDecimal.ONE.subtract(discountRate));
            }
            amount = amount.setScale(2, RoundingMode.HALF_UP);
            BigDecimal taxAmount = amount.multiply(taxFactor.subtract(BigDecimal.ONE)).setScale(2, RoundingMode.HALF_UP);
            row.set("amount", amount);
            row.set("taxamount", taxAmount);
            row.set("amountandtax", amount.add(taxAmount));
            totalAmount = totalAmount.add(amount);
            totalTax = totalTax.add(taxAmount);
        }
        Map<String, BigDecimal> totals = new HashMap<>(4);
        totals.put("totalamount", totalAmount);
        totals.put("totaltaxamount", totalTax);
        totals.put("totalallamount", totalAmount.add(totalTax));
        return totals;
    }

    /** 付款计划的字段说明："付款计划分录,付款条件字段,价税合计字段"，采购订单模板的单据均相同 */
    public static String getPayPlanCommonText(String entityId) {
        return "billentry_pay,paycondition,totalallamount";
    }
}
