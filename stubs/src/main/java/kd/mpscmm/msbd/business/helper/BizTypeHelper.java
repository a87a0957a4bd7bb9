/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：单据类型的默认业务类型、业务类型的默认行类型 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizTypeHelper {

    /** 单据类型参数（paramEntity，如 pm_billtypeparameter，billtype = 单据类型）的 biztype；单据类型已确定表单，entityId 不参与 */
    public static Long getDefaultBizType(String entityId, Long billTypeId, String paramEntity) {
        if (billTypeId == null) {
            return null;
        }
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache(paramEntity, "biztype",
                new QFilter[]{new QFilter("billtype", "=", billTypeId)});
        return toId(param == null ? 0L : param.getLong("biztype"));
    }

    /** 业务类型（bd_biztype）的 defaultlinetype */
    public static Long getDefaultLineType(Long bizTypeId) {
        if (bizTypeId == null) {
            return null;
        }
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        return toId(bizType == null ? 0L : bizType.getLong("defaultlinetype"));
    }

    private static Long toId(long id) {
        return id == 0L ? null : id;
    }
}
