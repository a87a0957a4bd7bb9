package kd.bos.entity;

import java.util.Map;

/** 苍穹平台替身：应用元数据，读 metadata/apps.json（应用 id -> 所属云 id）。 */
public class AppMetadataCache {

    @SuppressWarnings("unchecked")
    public static AppInfo getAppInfo(String appId) {
        Map<String, Object> app = (Map<String, Object>) EntityMetadataCache.readJson("metadata/apps.json").get(appId);
        return app == null ? null : new AppInfo(appId, (String) app.get("cloudId"));
    }
}
