package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/** 苍穹平台替身：元数据缓存，读 classpath 下 metadata/实体名.json。 */
public class EntityMetadataCache {

    private static final Map<String, EntityType> TYPES = new HashMap<>();

    public static synchronized EntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, key -> {
            Map<String, Object> meta = readJson("metadata/" + key + ".json");
            return new EntityType(key, meta == null ? null : (String) meta.get("appId"), meta);
        });
    }

    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        Map<String, Map<String, Object>> operations = getDataEntityType(entityName).getMeta("operations", Collections.emptyMap());
        return operations.get(operationKey);
    }

    /**
     * 读取 classpath 下的 JSON 文件，不存在返回 null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readJson(String path) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /**
     * 创建元数据中指定的插件或校验器
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
