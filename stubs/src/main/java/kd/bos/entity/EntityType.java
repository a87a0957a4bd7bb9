package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * 苍穹平台替身：实体类型，读自 src/main/resources/metadata/实体名.json；
 * 没有元数据的基础资料为自由类型，对象可取任意属性。
 */
public class EntityType implements IDataEntityType {

    private final String name;
    private final String appId;
    private final Map<String, Object> meta;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();
    private final Map<String, EntryProp> entries = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public EntityType(String name, String appId, Map<String, Object> meta) {
        this.name = name;
        this.appId = appId;
        this.meta = meta;
        if (meta == null) {
            return;
        }
        Map<String, Object> defaults = (Map<String, Object>) meta.getOrDefault("defaults", Collections.emptyMap());
        Map<String, String> fieldTypes = (Map<String, String>) meta.getOrDefault("fields", Collections.emptyMap());
        fieldTypes.forEach((key, type) -> fields.put(key, new FieldProp(key, type, defaults.get(key))));
        Map<String, Map<String, Object>> entryMetas = (Map<String, Map<String, Object>>) meta.getOrDefault("entries", Collections.emptyMap());
        entryMetas.forEach((key, entryMeta) -> entries.put(key, new EntryProp(key, new EntityType(key, appId, entryMeta))));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    public Map<String, FieldProp> getFields() {
        return fields;
    }

    public FieldProp getField(String key) {
        return fields.get(key);
    }

    public EntryProp getEntry(String key) {
        return entries.get(key);
    }

    /**
     * 属性所在的分录路径：表头为空，物料明细为 [billentry]，发料明细为 [billentry, billentry_sub]；找不到为 null
     */
    public List<String> getEntryPath(String key) {
        if (fields.containsKey(key) || entries.containsKey(key)) {
            return new ArrayList<>();
        }
        for (EntryProp entry : entries.values()) {
            List<String> path = entry.getRowType().getEntryPath(key);
            if (path != null) {
                path.add(0, entry.getName());
                return path;
            }
        }
        return null;
    }

    /**
     * 在本类型及其分录中查找属性
     */
    public IDataEntityProperty findProperty(String key) {
        List<String> path = getEntryPath(key);
        if (path == null) {
            return null;
        }
        EntityType type = this;
        for (String entry : path) {
            type = type.getEntry(entry).getRowType();
        }
        return type.fields.containsKey(key) ? type.fields.get(key) : type.entries.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getMeta(String key, T defValue) {
        return meta == null ? defValue : (T) meta.getOrDefault(key, defValue);
    }
}
