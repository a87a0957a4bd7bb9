/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：货主（组织默认货主、货主 F7 过滤） */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;

public class OwnerHelper {

    /** 组织的默认货主（bos_org.defaultowner），无则 null */
    public static Long getDefaultOwner(Long orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        long ownerId = org == null ? 0L : org.getLong("defaultowner");
        return ownerId == 0L ? null : ownerId;
    }

    /** 货主 F7：货主类型为组织且有发料组织时，只可选发料组织本身及其默认货主；其他情况不限制（id != 0） */
    public static QFilter getOwnerF7QFilter(String ownerType, DynamicObject deliverOrg, IPageCache pageCache) {
        if (!OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType) || deliverOrg == null) {
            return new QFilter("id", "!=", 0L);
        }
        List<Long> ids = new ArrayList<>(2);
        ids.add((Long) deliverOrg.getPkValue());
        Long ownerId = getDefaultOwner((Long) deliverOrg.getPkValue());
        if (ownerId != null) {
            ids.add(ownerId);
        }
        return new QFilter("id", "in", ids);
    }
}
