package kd.bos.form;

/** 苍穹平台替身：页面缓存。 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
