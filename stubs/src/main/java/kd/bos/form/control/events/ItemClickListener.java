package kd.bos.form.control.events;

/** 苍穹平台替身：工具栏按钮点击监听。 */
public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
