package kd.bos.entity.validate;

/** 苍穹平台替身：一条校验提示及其单据。 */
public class ValidateResult {

    private final int dataEntityIndex;
    private final Object pkValue;
    private final ErrorLevel level;
    private final String message;

    public ValidateResult(int dataEntityIndex, Object pkValue, ErrorLevel level, String message) {
        this.dataEntityIndex = dataEntityIndex;
        this.pkValue = pkValue;
        this.level = level;
        this.message = message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
