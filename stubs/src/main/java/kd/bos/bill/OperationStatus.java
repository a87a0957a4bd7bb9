package kd.bos.bill;

/** 苍穹平台替身：界面状态。 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
