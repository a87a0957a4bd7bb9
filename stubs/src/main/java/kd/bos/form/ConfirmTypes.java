package kd.bos.form;

/** 苍穹平台替身：确认框类型。 */
public enum ConfirmTypes {
    Default, Fail
}
