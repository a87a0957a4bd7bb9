package kd.bos.form.field.events;

/** 苍穹平台替身：F7 选择前监听。 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
