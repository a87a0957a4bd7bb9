package kd.bos.form.control;

/** 苍穹平台替身：界面控件。 */
public class Control {

    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
