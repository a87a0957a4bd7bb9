package kd.bos.dataentity.entity;

/** 苍穹平台替身：数据包状态，记录是否来自数据库（替身的存储）。 */
public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
