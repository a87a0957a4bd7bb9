package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 苍穹平台替身：参数服务。应用参数为存储中的 bos_appparameter（appid、org 及各参数属性）；
 * 单据类型参数为参数实体中 billtype 为该单据类型的对象。
 */
public class SystemParamServiceHelper {

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> params = new HashMap<>();
            DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("bos_appparameter", null, new QFilter[]{
                    new QFilter("appid", "=", appParam.getAppId()), new QFilter("org", "=", orgId)});
            if (param != null) {
                params.putAll(param.getValues());
            }
            result.put(String.valueOf(orgId), params);
        }
        return result;
    }

    public static Object getBillTypeParameter(String formId, String paramEntity, Long billTypeId) {
        return BusinessDataServiceHelper.loadSingleFromCache(paramEntity, null, new QFilter[]{new QFilter("billtype", "=", billTypeId)});
    }
}
