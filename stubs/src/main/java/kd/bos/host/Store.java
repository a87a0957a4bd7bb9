package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * 苍穹平台替身：唯一的内存存储，实体名 -> 主键 -> 数据包；另记录操作日志、事件订阅与下推关系，
 * 运行、测试与示例可以清空。
 */
public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    /** 业务事件：事件编码 + 参数 */
    public static final List<String[]> EVENTS = new ArrayList<>();
    /** 操作日志 */
    public static final List<Object> LOGS = new ArrayList<>();
    /** 下推关系：[源实体, 源单 id, 目标实体, 目标单 id] */
    public static final List<Object[]> LINKS = new ArrayList<>();

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
        EVENTS.clear();
        LOGS.clear();
        LINKS.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /**
     * 按主键取存储中的对象（引用时共享）；主键为空或 0 返回 null，存储中没有时给只有主键的对象
     */
    public static synchronized DynamicObject get(String entity, Object pk) {
        if (pk == null || Long.valueOf(0L).equals(key(pk))) {
            return null;
        }
        DynamicObject obj = DATA.getOrDefault(entity, Collections.emptyMap()).get(key(pk));
        if (obj == null) {
            obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            obj.set("id", key(pk));
        }
        return obj;
    }

    public static synchronized void put(DynamicObject obj) {
        DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), obj.copy());
    }

    public static synchronized Collection<DynamicObject> all(String entity) {
        return new ArrayList<>(DATA.getOrDefault(entity, Collections.emptyMap()).values());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }
}
