/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：组织职能判断 */
package kd.mpscmm.msbd.business.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    /** 组织是否具有该职能（bos_org.orgfunctions 逗号分隔，如 "02,05"）；替身无权限体系，实体与用户不参与判断 */
    public static boolean checkHasPermissionOrg(String entityId, String orgFunction, Long orgId, Long userId) {
        if (orgId == null || orgFunction == null) {
            return false;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        String functions = org == null ? null : org.getString("orgfunctions");
        return functions != null && Arrays.asList(functions.replace(" ", "").split(",")).contains(orgFunction);
    }
}
