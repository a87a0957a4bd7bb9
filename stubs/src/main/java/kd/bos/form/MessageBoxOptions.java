package kd.bos.form;

/** 苍穹平台替身：确认框按钮。 */
public enum MessageBoxOptions {
    YesNo, OK
}
