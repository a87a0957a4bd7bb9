package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** 苍穹平台替身：工具栏。 */
public class Toolbar extends Control {

    private final List<ItemClickListener> listeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /**
     * 点击按钮：先触发点击前事件，返回是否未被取消
     */
    public boolean click(String itemKey) {
        BeforeItemClickEvent evt = new BeforeItemClickEvent(this, itemKey);
        listeners.forEach(listener -> listener.beforeItemClick(evt));
        return !evt.isCancel();
    }
}
