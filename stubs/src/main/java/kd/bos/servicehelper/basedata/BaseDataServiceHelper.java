package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 苍穹平台替身：基础资料服务。组织可用的基础资料为该组织创建的（createorg）；
 * 单位换算读存储中的 bd_measureunitconv（1 个 srcunit = numerator / denominator 个 desunit）。
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_measureunitconv", "numerator,denominator", new QFilter[]{
                new QFilter("material", "=", materialId), new QFilter("srcunit", "=", srcUnitId), new QFilter("desunit", "=", desUnitId)});
    }
}
