package kd.bos.form;

/** 苍穹平台替身：确认框的回答。 */
public enum MessageBoxResult {
    Yes, No
}
