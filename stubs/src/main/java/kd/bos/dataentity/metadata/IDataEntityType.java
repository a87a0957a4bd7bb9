package kd.bos.dataentity.metadata;

/** 苍穹平台替身：实体类型。 */
public interface IDataEntityType {

    String getName();

    String getAppId();
}
