package kd.bos.entity;

/** 苍穹平台替身：应用信息。 */
public class AppInfo {

    private final String id;
    private final String cloudId;

    public AppInfo(String id, String cloudId) {
        this.id = id;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public String getCloudId() {
        return cloudId;
    }
}
