package kd.bos.dataentity.resource;

/** 苍穹平台替身：资源文本，直接返回给定的中文文本。 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        // Returns the text as given and ignores the resource id, project and args, where the
        // platform looks the text up by id.
        return text;
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
