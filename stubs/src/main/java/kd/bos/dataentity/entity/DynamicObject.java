package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;

/**
 * 苍穹平台替身：数据包，按属性名保存值。分录为 DynamicObjectCollection，未设置时为空集合；
 * 引用字段保存被引用的数据包，set("x_id", id) 按 id 从存储中取被引用对象。
 */
public class DynamicObject {

    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(IDataEntityType type) {
        this.type = (EntityType) type;
        values.put("id", 0L);
        this.type.getFields().values().forEach(field -> values.put(field.getName(), field.getDefValue()));
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * A name that is not stored, not an entry and not a ref id gives null here; the platform's
     * DynamicObject throws for a property its type does not define.
     */
    public Object get(String name) {
        if (!values.containsKey(name)) {
            EntryProp entry = type.getEntry(name);
            if (entry != null) {
                values.put(name, new DynamicObjectCollection(entry.getRowType(), this));
            } else if (name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
                DynamicObject ref = getDynamicObject(name.substring(0, name.length() - 3));
                return ref == null ? 0L : ref.getPkValue();
            }
        }
        return values.get(name);
    }

    @SuppressWarnings("unchecked")
    public void set(String name, Object value) {
        if (type.getEntry(name) != null) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((Collection<DynamicObject>) value);
                }
            }
            return;
        }
        if (name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
            name = name.substring(0, name.length() - 3);
            value = Store.get(getRefEntity(name), value);
        }
        FieldProp field = type.getField(name);
        if (field != null && "decimal".equals(field.getType()) && value instanceof Number && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        // Stores any name, defined or not, where the platform's DynamicObject rejects an unknown
        // property.
        values.put(name, value);
    }

    /**
     * 引用字段的实体名；@ 开头时取同一行另一字段的值（多类别基础资料，如货主）
     */
    public String getRefEntity(String name) {
        String ref = type.getField(name).getType();
        return ref.startsWith("@") ? getString(ref.substring(1)) : ref;
    }

    private boolean isRef(String name) {
        FieldProp field = type.getField(name);
        return field != null && field.isRef();
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getField(name) != null || type.getEntry(name) != null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) value;
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            // 自由类型（无元数据）的多行属性，未设置时为空集合
            value = new DynamicObjectCollection(new EntityType(name, null, null), this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * 复制：分录逐行复制，引用共享
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.state.setFromDatabase(state.getFromDatabase());
        values.forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> copyRows.add(row.copy()));
                value = copyRows;
            }
            copy.values.put(key, value);
        });
        return copy;
    }

    /**
     * 属性名及值（存储、查询遍历时使用）
     */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
