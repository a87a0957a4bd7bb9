package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.host.Store;
import kd.bos.log.api.AppLogInfo;

/** 苍穹平台替身：日志服务，日志记入存储的日志列表。 */
public class LogServiceHelper {

    public static void addBatchLog(List<AppLogInfo> logs) {
        Store.LOGS.addAll(logs);
    }
}
