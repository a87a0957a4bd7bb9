package kd.bos.entity.param;

/** 苍穹平台替身：应用参数的定位信息（替身按应用与组织取参数）。 */
public class AppParam {

    private final String appId;

    /**
     * Only appId is kept; viewType, orgId and actBookId are ignored here, while the platform's
     * AppParam keeps them.
     */
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
