package kd.bos.bill;

/** 苍穹平台替身：单据界面状态。 */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, AUDIT
}
