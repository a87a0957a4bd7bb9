package kd.bos.servicehelper.workflow;

import kd.bos.host.Store;

/** 苍穹平台替身：触发业务事件订阅，事件记入存储的事件列表。 */
public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        Store.EVENTS.add(new String[]{eventNumber, variables});
    }
}
