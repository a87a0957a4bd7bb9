/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：业务类型类别判断 */
package kd.mpscmm.mspur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCategoryHelper {

    /** 业务类型（bd_biztype）是否 VMI（isvmi） */
    public static boolean isVMI(Long bizTypeId) {
        DynamicObject bizType = bizTypeId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        return bizType != null && bizType.getBoolean("isvmi");
    }
}
