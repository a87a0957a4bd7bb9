package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

/** 苍穹平台替身：单据关联查询，读下推时记录的关系。 */
public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        List<Long> ids = Arrays.asList(billIds);
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (Object[] link : Store.LINKS) {
            if (entityNumber.equals(link[0]) && ids.contains(link[1])) {
                result.computeIfAbsent((String) link[2], k -> new HashSet<>()).add((Long) link[3]);
            }
        }
        return result;
    }
}
