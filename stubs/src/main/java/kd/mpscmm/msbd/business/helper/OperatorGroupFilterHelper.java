/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：按业务组授权共享的列表过滤 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OperatorGroupFilterHelper {

    /**
     * 应用参数 paramKey 对任一组织为 true 时：只看 groupField 为用户所在业务组（类型 grpType，分录 entryentity 的
     * operator 为该用户 bos_user）的单据，或 operatorField 为该用户的业务员（bd_operator.operatorid = 用户）的单据；
     * 都没有时不匹配任何单据（id = 0）。参数未开启或无组织时不限制（id != 0，匹配全部已存单据）。entityId 不参与。
     */
    public static QFilter getQFilterForShare(String appId, String entityId, String paramKey, String grpType, String viewType,
                                             Long userId, List<Long> orgIds, String groupField, String operatorField) {
        if (orgIds == null || orgIds.isEmpty() || !isIsolate(appId, viewType, paramKey, orgIds)) {
            return new QFilter("id", "!=", 0L);
        }
        List<Object> groupIds = ids(BusinessDataServiceHelper.load("bd_operatorgroup", "id", new QFilter[]{
                new QFilter("operatorgrouptype", "=", grpType), new QFilter("entryentity.operator", "=", userId)}));
        List<Object> operatorIds = ids(BusinessDataServiceHelper.load("bd_operator", "id",
                new QFilter[]{new QFilter("operatorid", "=", userId)}));
        QFilter filter = groupIds.isEmpty() ? null : new QFilter(groupField, "in", groupIds);
        if (!operatorIds.isEmpty()) {
            QFilter operatorFilter = new QFilter(operatorField, "in", operatorIds);
            filter = filter == null ? operatorFilter : filter.or(operatorFilter);
        }
        return filter == null ? new QFilter("id", "=", 0L) : filter;
    }

    private static boolean isIsolate(String appId, String viewType, String paramKey, List<Long> orgIds) {
        Map<String, Map<String, Object>> params = SystemParamServiceHelper
                .loadBatchAppParameterByOrgFromCache(new AppParam(appId, viewType, null, 0L), orgIds);
        if (params != null) {
            for (Map<String, Object> orgParams : params.values()) {
                Object value = orgParams == null ? null : orgParams.get(paramKey);
                if (value != null && "true".equalsIgnoreCase(value.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Object> ids(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            ids.add(object.getPkValue());
        }
        return ids;
    }
}
