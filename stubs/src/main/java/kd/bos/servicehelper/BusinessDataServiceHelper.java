package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * 苍穹平台替身：从内存存储读取数据包，返回满足全部条件的对象的副本（分录复制，引用共享）；
 * 所选字段不限制返回内容。
 */
public class BusinessDataServiceHelper {

    /**
     * selectProperties is ignored, so every field of the stored object comes back. The platform
     * loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.all(entityName).stream()
                .filter(obj -> filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(obj)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return load(type.getName(), null, new QFilter("id", "in", pks).toArray());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingleFromCache(entityName, null, new QFilter("id", "=", pk).toArray());
    }

    /**
     * 按主键从存储中重新取得各数据包（含分录行）中的引用对象
     */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object obj : dataEntities) {
            DynamicObject data = (DynamicObject) obj;
            for (FieldProp field : data.getDataEntityType().getFields().values()) {
                DynamicObject ref = field.isRef() ? data.getDynamicObject(field.getName()) : null;
                if (ref != null) {
                    data.set(field.getName(), Store.get(data.getRefEntity(field.getName()), ref.getPkValue()));
                }
            }
            data.getValues().values().stream().filter(value -> value instanceof DynamicObjectCollection)
                    .forEach(rows -> loadRefence(((DynamicObjectCollection) rows).toArray(), type));
        }
    }
}
