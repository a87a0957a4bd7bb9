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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/**
 * 苍穹平台替身：唯一的内存存储，实体名 -> 主键 -> 数据包（视图实体由其单据导出）；另记录操作日志、事件订阅与下推关系，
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
        Map<String, String> view = EntityMetadataCache.getDataEntityType(entity).getMeta("viewOf", null);
        return view == null ? new ArrayList<>(DATA.getOrDefault(entity, Collections.emptyMap()).values()) : view(entity, view);
    }

    /**
     * 视图实体（元数据 viewOf）：单据 bill 的分录 entry 每行一个对象，主键为行主键，表头取单据与该行的同名字段；
     * 视图的各分录取该行下 from 所指分录的行（主键不变）
     */
    private static List<DynamicObject> view(String entity, Map<String, String> view) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : all(view.get("bill"))) {
            for (DynamicObject row : bill.getDynamicObjectCollection(view.get("entry"))) {
                DynamicObject obj = fill(new DynamicObject(type), bill, row);
                for (String key : type.getMeta("entries", Collections.<String, Object>emptyMap()).keySet()) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                    row.getDynamicObjectCollection(type.getEntry(key).getRowType().getMeta("from", key))
                            .forEach(sub -> rows.add(fill(new DynamicObject(rows.getDynamicObjectType()), sub)));
                }
                result.add(obj);
            }
        }
        return result;
    }

    /** 取各来源的同名字段（后者优先），主键取最后一个来源的 */
    private static DynamicObject fill(DynamicObject obj, DynamicObject... sources) {
        for (DynamicObject source : sources) {
            obj.getDataEntityType().getFields().keySet().stream().filter(source::containsProperty).forEach(key -> obj.set(key, source.get(key)));
            obj.set("id", source.getPkValue());
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }
}
