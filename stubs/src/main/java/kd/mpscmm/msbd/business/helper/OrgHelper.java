/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：组织职能判断 */
package kd.mpscmm.msbd.business.helper;

import java.util.Collections;

import kd.bos.servicehelper.org.OrgViewServiceHelper;

public class OrgHelper {

    /** 组织是否在该职能的权限组织中（交给平台的组织视图服务）；替身无权限体系，用户不参与判断 */
    public static boolean checkHasPermissionOrg(String entityId, String orgFunction, Long orgId, Long userId) {
        return OrgViewServiceHelper.getAllPermissionOrgs(entityId, orgFunction).contains(Collections.singletonMap("id", String.valueOf(orgId)));
    }
}
