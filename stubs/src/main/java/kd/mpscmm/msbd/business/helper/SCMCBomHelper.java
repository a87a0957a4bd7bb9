/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：委外BOM单层展开 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.pojo.SCMCBomEntryData;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;

public class SCMCBomHelper {

    /**
     * 展开 BOM 的组件行（entry）：参数 customEntryFields 需带出的组件行字段。
     * BOM 不存在或未审核时 resultStatus 为 FAIL 并给出 resultMsg；展开层级与组织参数在单层展开中不起作用。
     */
    public static SCMCBomExpandData expandSCMCBOM(Long bomId, String bomEntity, Map<String, Object> params) {
        SCMCBomExpandData result = new SCMCBomExpandData();
        DynamicObject bom = bomId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(bomId, bomEntity);
        if (bom == null) {
            return fail(result, ResManager.loadKDString("BOM不存在。", "SCMCBomHelper_0", "mpscmm-msbd"));
        }
        if (!BillStatusEnum.AUDIT.getValue().equals(bom.getString("status"))) {
            return fail(result, ResManager.loadKDString("BOM未审核。", "SCMCBomHelper_1", "mpscmm-msbd"));
        }
        @SuppressWarnings("unchecked")
        List<String> customFields = (List<String>) params.get("customEntryFields");
        for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
            SCMCBomEntryData data = new SCMCBomEntryData();
            DynamicObject material = row.getDynamicObject("entrymaterial");
            if (material != null) {
                data.setEntryMaterialId((Long) material.getPkValue());
                data.setEntryMaterialNumber(material.getString("number"));
            }
            long unitId = row.getLong("entryunit");
            data.setEntryUnitId(unitId == 0L ? null : unitId);
            BigDecimal numerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal denominator = row.getBigDecimal("entryqtydenominator");
            data.setEntryQtyNumerator(numerator);
            data.setEntryQtyDenominator(denominator);
            data.setEntryQtyType(row.getString("entryqtytype"));
            data.setEntryValidDate(row.getDate("entryvaliddate"));
            data.setEntryInvalidDate(row.getDate("entryinvaliddate"));
            if (customFields != null) {
                Map<String, Object> custParam = new HashMap<>(customFields.size());
                for (String field : customFields) {
                    custParam.put(field, row.get(field));
                }
                data.setCustParam(custParam);
            }
            result.getEntryDataList().add(data);
        }
        result.setResultStatus("SUCCESS");
        return result;
    }

    private static SCMCBomExpandData fail(SCMCBomExpandData result, String msg) {
        result.setResultStatus("FAIL");
        result.setResultMsg(msg);
        return result;
    }
}
