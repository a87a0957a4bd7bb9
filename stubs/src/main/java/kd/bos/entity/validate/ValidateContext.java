package kd.bos.entity.validate;

import kd.bos.entity.EntityType;

/** 苍穹平台替身：校验上下文。 */
public class ValidateContext {

    private final EntityType billEntityType;
    private final ValidateResultCollection validateResults;

    public ValidateContext(EntityType billEntityType, ValidateResultCollection validateResults) {
        this.billEntityType = billEntityType;
        this.validateResults = validateResults;
    }

    public EntityType getBillEntityType() {
        return billEntityType;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
