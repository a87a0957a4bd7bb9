package kd.bos.dataentity.metadata;

/** 苍穹平台替身：实体属性（字段或分录）。 */
public interface IDataEntityProperty {

    String getName();
}
