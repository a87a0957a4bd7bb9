package kd.bos.form.field.events;

/** 苍穹平台替身：F7 选择后监听。 */
public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
