package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** 苍穹平台替身：操作校验器基类，提示记入校验上下文。 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private ValidateContext validateContext;
    private OperateOption option;
    private Map<String, Object> validation;

    public void initialize(ValidateContext validateContext, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.validateContext = validateContext;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public OperateOption getOption() {
        return option;
    }

    /**
     * 元数据中注册的校验器配置（含 customparameter），代码添加的校验器为 null
     */
    public Map<String, Object> getValidation() {
        return validation;
    }

    public void setValidation(Map<String, Object> validation) {
        this.validation = validation;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateContext.getValidateResults().getResults().add(new ValidateResult(
                dataEntity.getDataEntityIndex(), dataEntity.getDataEntity().getPkValue(), level, message));
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }
}
