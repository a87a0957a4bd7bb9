package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** 苍穹平台替身：F7 选择后事件。 */
public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int currentRowIndex;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
