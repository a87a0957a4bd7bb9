package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** 苍穹平台替身：组织视图，某职能（如 02 采购、05 库存）的权限组织为存储中 orgfunctions 含该职能的组织。 */
public class OrgViewServiceHelper {

    public static List<Map<String, String>> getAllPermissionOrgs(String entityNum, String viewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject org : Store.all("bos_org")) {
            String functions = org.getString("orgfunctions");
            if (functions != null && ("," + functions + ",").contains("," + viewType + ",")) {
                orgs.add(Collections.singletonMap("id", String.valueOf(org.getPkValue())));
            }
        }
        return orgs;
    }
}
