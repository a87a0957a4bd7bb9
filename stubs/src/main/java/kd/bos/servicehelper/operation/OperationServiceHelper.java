package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 苍穹平台替身：执行实体的操作。按元数据创建操作插件与校验器，依次校验（错误使单据失败，警告不影响），
 * 保存类操作设置单据状态并保存，前后触发插件事件。
 */
public class OperationServiceHelper {

    /** 操作类型 -> 设置的单据状态；这些操作保存单据 */
    private static final Map<String, String> SAVE_STATUS = new HashMap<>();

    static {
        SAVE_STATUS.put("save", "A");
        SAVE_STATUS.put("submit", "B");
        SAVE_STATUS.put("audit", "C");
        SAVE_STATUS.put("unaudit", "A");
    }

    @SuppressWarnings("unchecked")
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> operation = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
        String opType = (String) operation.get("type");
        OperationResult result = new OperationResult();

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : (List<String>) operation.getOrDefault("plugins", Collections.emptyList())) {
            AbstractOperationServicePlugIn plugin = EntityMetadataCache.newInstance(className);
            plugin.initialize(type, option, result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (Map<String, Object> validation : (List<Map<String, Object>>) operation.getOrDefault("validators", Collections.emptyList())) {
            AbstractValidator validator = EntityMetadataCache.newInstance((String) validation.get("class"));
            validator.setValidation(validation);
            validatorArgs.addValidator(validator);
        }
        plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));

        // 逐个校验器校验尚未失败的单据
        ValidateContext context = new ValidateContext(type, result.getValidateResult());
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            List<ExtendedDataEntity> passing = new ArrayList<>();
            for (int i = 0; i < dataEntities.length; i++) {
                if (!failed.contains(i)) {
                    passing.add(new ExtendedDataEntity(dataEntities[i], i));
                }
            }
            if (passing.isEmpty()) {
                break;
            }
            validator.initialize(context, option, passing.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            result.getValidateResult().getValidateErrors().stream().map(ValidateResult::getDataEntityIndex).forEach(failed::add);
        }

        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        result.setSuccess(failed.isEmpty());
        if (passed.isEmpty()) {
            return result;
        }
        DynamicObject[] bills = passed.toArray(new DynamicObject[0]);
        String status = SAVE_STATUS.get(opType);
        if (status != null) {
            passed.forEach(bill -> bill.set("billstatus", status));
        }
        plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills)));
        if (status != null) {
            SaveServiceHelper.save(bills);
        }
        if ("bizvalid".equals(opType)) {
            applyChangeBills(bills);
        }
        passed.forEach(bill -> result.getSuccessPkIds().add(bill.getPkValue()));
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills)));
        return result;
    }

    /**
     * 变更单生效（变更模型的朴素版本）：两单都有的表头值写到源单，付款计划各行写到 payentrysrcid 指向的源单行
     * （两行都有的字段，行号除外），保存源单
     */
    private static void applyChangeBills(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(bill.get("sourcebillid"), bill.getString("sourcebillentity"));
            copyFields(bill, source);
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry_pay")) {
                source.getDynamicObjectCollection("billentry_pay").stream()
                        .filter(srcRow -> srcRow.getLong("id") == row.getLong("payentrysrcid")).forEach(srcRow -> copyFields(row, srcRow));
            }
            SaveServiceHelper.save(new DynamicObject[]{source});
        }
    }

    private static void copyFields(DynamicObject from, DynamicObject to) {
        from.getDataEntityType().getFields().keySet().stream().filter(key -> !"seq".equals(key) && to.getDataEntityType().getField(key) != null)
                .forEach(key -> to.set(key, from.get(key)));
    }

    /**
     * 是否设置单据状态并保存单据的操作
     */
    public static boolean isSaveOperation(String entityNumber, String operationKey) {
        return SAVE_STATUS.containsKey(EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey).get("type"));
    }
}
