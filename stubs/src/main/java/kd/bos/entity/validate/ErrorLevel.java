package kd.bos.entity.validate;

/** 苍穹平台替身：校验提示级别，错误使单据失败，警告不影响。 */
public enum ErrorLevel {
    Error, Warning
}
