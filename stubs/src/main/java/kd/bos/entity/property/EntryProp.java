package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/** 苍穹平台替身：分录属性，持有分录行的类型。 */
public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final EntityType rowType;

    public EntryProp(String name, EntityType rowType) {
        this.name = name;
        this.rowType = rowType;
    }

    @Override
    public String getName() {
        return name;
    }

    public EntityType getRowType() {
        return rowType;
    }
}
