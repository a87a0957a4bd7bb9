/*
 * Toggles the pay-by-performance flag "isallowoverpay" on outsourcing purchase orders, then logs
 * the change and publishes an event. A validator rejects any bill whose stored change status is
 * CHANGING. Inside the transaction, the new value is the negation of the first non-null flag among
 * the selected bills. That one value is written to all the bills, reloaded from the database, and
 * cached in an option variable. After the transaction, the cached value drives a per-bill
 * operation log and an "IsAllowOverPayChangeEvent" for successful bills that are in status "C" and
 * have a prepay row. The after-transaction step relies on the cache, so it does nothing if the
 * transaction step returned before caching.
 */
package kd.scmc.sctm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;

/**
 * @Description 委外采购订单按履约支付参数设置。
 */
public class ScPoPayAccordSettingOp extends AbstractOperationServicePlugIn {

    /**
     * Both transaction hooks compare against this key and do nothing for other operations;
     * writeOperateLog also uses it to look up the display name.
     */
    private final static String OP_KEY = "payaccordsetting";
    /**
     * Option variable that carries the new flag as "true" or "false" from
     * beginOperationTransaction to afterExecuteOperationTransaction.
     */
    private final static String CACHE_RESULTKEY = "payaccordsettingresult";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key feeds a later step: isallowoverpay the negation, billno and org the log, and
        // billstatus, billentry_pay and isprepay the event filter.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isallowoverpay");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billentry_pay");
        e.getFieldKeys().add("isprepay");
        e.getFieldKeys().add("changestatus");// 变更状态
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 增加 按履约支付参数设置 校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Change status is checked by querying the database for the collected ids, not by
                // reading the loaded "changestatus" value.
                if (this.dataEntities == null || dataEntities.length == 0) {
                    return;
                }

                Set<Long> ids = new HashSet<>(10);
                for (ExtendedDataEntity extendedData : dataEntities) {
                    if (extendedData == null) {
                        continue;
                    }

                    DynamicObject bill = extendedData.getDataEntity();
                    if (bill == null) {
                        continue;
                    }

                    // The cast requires Long primary keys; any other key type throws
                    // ClassCastException here.
                    ids.add((Long) bill.getPkValue());
                }

                if (ids.isEmpty()) {
                    return;
                }

                // 校验变更状态
                DynamicObjectCollection changingPoIdCol = QueryServiceHelper.query(
                        "sctm_scpo",
                        "id",
                        new QFilter[]  {
                                new QFilter("id", "in", ids),
                                new QFilter("changestatus", "=", ChangeStatusEnum.CHANGING.getValue())
                        });
                // When no selected bill is CHANGING in the database, every bill passes validation.
                if (changingPoIdCol == null || changingPoIdCol.isEmpty()) {
                    return;
                }

                // 变更状态为变更中的ID集合
                List<Long> changingPoIds = new ArrayList<>(ids.size());
                changingPoIdCol.forEach(row -> changingPoIds.add(row.getLong("id")));

                for (ExtendedDataEntity extendedData : dataEntities) {
                    if (extendedData == null) {
                        continue;
                    }

                    DynamicObject bill = extendedData.getDataEntity();
                    if (bill == null) {
                        continue;
                    }

                    ids.add((Long) bill.getPkValue());

                    // contains works on the Object key because both sides are Long, so Long.equals
                    // matches values: only bills whose id came back as CHANGING get the error.
                    if (changingPoIds.contains(bill.getPkValue())) {
                        this.addErrorMessage(extendedData, ResManager.loadKDString("请选择变更状态不等于变更中的数据。", "ScPoPayAccordSettingOp_3", "scmc-sctm"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 标记,缓存按履约支付参数设置结果
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // Guards against other operation keys and empty input, so the flag is changed only by the
        // configured operation.
        if (dataEntities == null || !ScPoPayAccordSettingOp.OP_KEY.equals(operationKey)
                || dataEntities.length == 0) {
            return;
        }

        // Null means no flag has been seen yet. For bills with flags null, true, false, the first
        // non-null flag is true, so the result is false for all three bills. Bills are not each
        // flipped on their own.
        Boolean isOverPayResult = null;
        Set<Long> ids = new HashSet<>(10);
        for (DynamicObject bill : dataEntities) {
            Object pkValue = bill.getPkValue();

            ids.add((Long) pkValue);

            Object isOverPay = bill.get("isallowoverpay");

            // 取第一张单据的按履约支付参数取反
            if (isOverPayResult == null && isOverPay != null) {
                isOverPayResult = !(Boolean) isOverPay;
            }
        }

        // If every bill's flag is null, nothing is cached or saved, and the after-transaction hook
        // then finds a blank cache and skips the log and the event.
        if (isOverPayResult == null || ids.isEmpty()) {
            return;
        }

        // 缓存按履约支付参数设置结果
        this.getOption().setVariableValue(ScPoPayAccordSettingOp.CACHE_RESULTKEY, String.valueOf(isOverPayResult));

        // 更新委外采购订单按履约支付参数
        QFilter idFilter = new QFilter("id", "in", ids);
        // Bills are reloaded with only id and isallowoverpay, so the save below writes the flag
        // without touching the other fields of the operation's data entities.
        DynamicObject[] billFromDB = BusinessDataServiceHelper.load("sctm_scpo", "id,isallowoverpay",
                new QFilter[] { idFilter });
        if (billFromDB == null || billFromDB.length == 0) {
            return;
        }

        for (DynamicObject bill : billFromDB) {
            bill.set("isallowoverpay", isOverPayResult);
        }

        // The save runs inside the operation transaction, so it is rolled back with the operation
        // on failure.
        SaveServiceHelper.save(billFromDB);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        if (dataEntities == null || !ScPoPayAccordSettingOp.OP_KEY.equals(operationKey)
                || dataEntities.length == 0) {
            return;
        }

        // The value is blank when beginOperationTransaction returned before caching, and the
        // method then ends with no log and no event.
        String payaccordsettingresult = this.getOption().getVariableValue(
                ScPoPayAccordSettingOp.CACHE_RESULTKEY);
        if (StringUtils.isBlank(payaccordsettingresult)) {
            return;
        }

        boolean isOverPayResult = Boolean.parseBoolean(payaccordsettingresult);

        // 记录按履约支付参数变更日志
        this.writeOperateLog(dataEntities, this.getOperationResult(), isOverPayResult);

        // 触发按履约支付参数变更事件
        this.sendEventMsg(dataEntities, this.getOperationResult(), isOverPayResult);
    }

    /**
     * Publishes one event for the bills that succeeded, are in status "C" and have at least one
     * prepay row; the payload holds the entity name, a JSON list of bill ids and the new flag as a
     * string.
     */
    private void sendEventMsg(DynamicObject[] dataEntities, OperationResult operationResult,
            boolean isOverPayResult) {
        // Works on a copy of the success ids, so the removals below never change the operation
        // result itself.
        List<Object> successPkIds = operationResult.getSuccessPkIds() == null
                ? new ArrayList<>(10)
                : new ArrayList<>(operationResult.getSuccessPkIds());
        if (successPkIds.isEmpty()) {
            return;
        }

        for (DynamicObject bill : dataEntities) {
            String billStatus = bill.getString("billstatus");

            DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("billentry_pay");
            if (payEntrys == null || payEntrys.isEmpty() || !"C".equals(billStatus)) {
                // getPkValue returns Object, so remove(Object) is chosen rather than remove(int);
                // a bill that failed and is not in the list is a no-op removal.
                successPkIds.remove(bill.getPkValue());
                continue;
            }

            boolean hasPrePay = false;
            // One row with isprepay set is enough for the bill to qualify; the loop stops at the
            // first such row.
            for (DynamicObject payRow : payEntrys) {
                if (payRow.getBoolean("isprepay")) {
                    hasPrePay = true;
                    break;
                }
            }

            if (!hasPrePay) {
                successPkIds.remove(bill.getPkValue());
            }
        }

        // No event is published when every bill has been filtered out.
        if (successPkIds.isEmpty()) {
            return;
        }

        Map<String, Object> param = new HashMap<>(3);
        param.put("entityno", this.billEntityType.getName());
        param.put("billids", SerializationUtils.toJsonString(successPkIds));
        param.put("isallowoverpay", String.valueOf(isOverPayResult));

        EventServiceHelper.triggerEventSubscribe("IsAllowOverPayChangeEvent", SerializationUtils.toJsonString(param));

    }

    /**
     * Saves one application log entry per bill that has an org, timestamped with the server time
     * and the operation's display name. Bills without an org are skipped and get no log entry.
     */
    private void writeOperateLog(DynamicObject[] dataEntities, OperationResult operationResult,
            boolean isOverPayResult) {
        String appId = this.billEntityType.getAppId();
        Long userId = RequestContext.get().getCurrUserId();
        String name = this.billEntityType.getName();
        Date now = TimeServiceHelper.now();

        List<AppLogInfo> logList = new ArrayList<>(10);
        List<Object> successPkIds = operationResult.getSuccessPkIds();

        String opDisplayName = this.getOpName(name, ScPoPayAccordSettingOp.OP_KEY);

        for (DynamicObject bill : dataEntities) {
            Long pkValue = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");
            DynamicObject org = bill.getDynamicObject("org");// 采购组织

            Long orgId;
            if (org != null) {
                orgId = (Long) org.getPkValue();
            } else {
                continue;
            }

            String msg;
            // Success is judged by membership in the operation's success ids. The "否→是" or "是→否"
            // text is chosen only from the new value, so it assumes the bill held the opposite
            // value before.
            if (successPkIds != null && successPkIds.contains(pkValue)) {
                if (isOverPayResult) {
                    msg = String.format(ResManager.loadKDString("编号%1$s，按履约支付由“否”更改为“是”。", "ScPoPayAccordSettingOp_0", "scmc-sctm"), billNo);
                } else {
                    msg = String.format(ResManager.loadKDString("编号%1$s，按履约支付由“是”更改为“否”。", "ScPoPayAccordSettingOp_1", "scmc-sctm"), billNo);
                }
            } else {
                // Any bill that is not in the success ids, or every bill when the success ids are
                // null, gets the failure message.
                msg = String.format(ResManager.loadKDString("编号%1$s，按履约支付设置失败。", "ScPoPayAccordSettingOp_2", "scmc-sctm"), billNo);
            }

            logList.add(OperateLogHelper.buildAppLogInfo(userId, appId, name, orgId, now, opDisplayName, msg));
        }

        OperateLogHelper.saveAppLog(logList);
    }

    /**
     * Reads the operation's "name" map from metadata by the current language code and falls back
     * to "zh_CN"; it returns "" when the metadata or the name map is missing, or when neither key
     * is present.
     */
    private String getOpName(String entityNumber, String opKey) {
        String operationName = "";
        Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber, opKey);
        if (dataEntityOperate != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> opName = (Map<String, Object>) dataEntityOperate.get("name");
            if (opName != null) {
                if (opName.containsKey(ResManager.getLanguage())) {
                    operationName = (String) opName.get(ResManager.getLanguage());
                } else {
                    operationName = (String) opName.get("zh_CN");
                }
            }

            return operationName;
        }

        return operationName;
    }
}
