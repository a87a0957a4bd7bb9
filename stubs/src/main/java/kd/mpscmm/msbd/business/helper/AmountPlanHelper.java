/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：按付款条件生成付款计划 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class AmountPlanHelper {

    /**
     * 按表头付款条件重建付款计划。text 为 "付款计划分录,付款条件字段,价税合计字段"（见 PoTplHelper.getPayPlanCommonText）；
     * 付款条件（bd_paycondition）分录 entry 每行生成一行：payrate 比例%、payamount = 价税合计 × 比例 / 100（2 位）、isprepay
     */
    public static void changeAmountConditionForView(String text, IFormView view) {
        String[] keys = text.split(",");
        String entryKey = keys[0];
        IDataModel model = view.getModel();
        DynamicObject condition = (DynamicObject) model.getValue(keys[1]);
        model.getDataEntity(true).getDynamicObjectCollection(entryKey).clear();
        if (condition == null) {
            return;
        }
        // 引用值可能只带部分属性，取存储中的完整付款条件
        DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(condition.getPkValue(), condition.getDataEntityType().getName());
        condition = full == null ? condition : full;
        BigDecimal total = BigDecimalUtil.getNotNull((BigDecimal) model.getValue(keys[2]));
        for (DynamicObject conditionRow : condition.getDynamicObjectCollection("entry")) {
            BigDecimal rate = BigDecimalUtil.getNotNull(conditionRow.getBigDecimal("payrate"));
            int row = model.createNewEntryRow(entryKey);
            model.setValue("payrate", rate, row);
            model.setValue("payamount", total.multiply(rate).divide(BigDecimalUtil.HUNDRED, 2, RoundingMode.HALF_UP), row);
            model.setValue("isprepay", conditionRow.getBoolean("isprepay"), row);
        }
    }
}
