/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：业务操作日志 */
package kd.mpscmm.msbd.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

public class OperateLogHelper {

    public static AppLogInfo buildAppLogInfo(Long userId, String appId, String entityId, Long orgId, Date opTime,
                                             String opName, String opDescription) {
        AppLogInfo log = new AppLogInfo();
        log.setUserID(userId);
        log.setBizAppID(appId);
        log.setBizObjID(entityId);
        log.setOrgID(orgId);
        log.setOpTime(opTime);
        log.setOpName(opName);
        log.setOpDescription(opDescription);
        return log;
    }

    /** 交给平台日志服务批量保存 */
    public static void saveAppLog(List<AppLogInfo> logs) {
        if (logs != null && !logs.isEmpty()) {
            LogServiceHelper.addBatchLog(logs);
        }
    }
}
