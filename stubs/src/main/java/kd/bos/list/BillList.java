package kd.bos.list;

import kd.bos.form.control.Control;

/** 苍穹平台替身：单据列表控件。 */
public class BillList extends Control {

    private final String entityId;

    public BillList(String key, String entityId) {
        super(key);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
