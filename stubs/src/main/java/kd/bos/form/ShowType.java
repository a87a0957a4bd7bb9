package kd.bos.form;

/** 苍穹平台替身：界面打开方式。 */
public enum ShowType {
    MainNewTabPage
}
