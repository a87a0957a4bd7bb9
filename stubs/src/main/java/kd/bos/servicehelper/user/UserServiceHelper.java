package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 苍穹平台替身：用户服务，主组织读自存储中用户（bos_user）的 mainorg。 */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static Long getUserMainOrgId(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject mainOrg = user == null ? null : user.getDynamicObject("mainorg");
        return mainOrg == null ? null : (Long) mainOrg.getPkValue();
    }
}
