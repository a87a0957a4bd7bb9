package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** 苍穹平台替身：列表选中行集合。 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /**
     * 选中的单据主键（去重）
     */
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }
}
