package kd.bos.dataentity.entity;

/** 苍穹平台替身：多语言文本，只保存当前语言的文本。 */
public class LocaleString {

    /**
     * Holds one text only, while the platform's LocaleString keeps a text per language.
     */
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
