/*
 * Runs the outsourcing purchase order's material issue inside a validator, which pushes and saves
 * "im_osmaterialreqoutbill" bills from "sctm_scposublist". The push is skipped when earlier
 * validators have already reported errors, and every bill gets an error when no conversion rule
 * can be chosen. Push rows come from the selection sets in the operation option and from each
 * entry row's "billentry_sub" rows. When target bills are created, their ids go back into the
 * option as a custom parameter. When none are created, each failure report is mapped to its entry
 * row and added as an error prefixed with the row's 1-based sequence.
 */
package kd.scmc.sctm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scmc.sctm.business.ScPoHelper;

/**
 * 委外采购订单的物料发料。
 */
public class ScPoSubDeliverOp extends AbstractOperationServicePlugIn {

    private final static Log log = LogFactory.getLog(ScPoSubDeliverOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        // Loaded alongside the bill so other validators on this operation can read close and
        // change status; the push logic below does not read them.
        fieldKeys.add("closestatus");// 关闭状态
        fieldKeys.add("changestatus");// 变更状态
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The push runs during validation, so conversion failures reach the user as per-bill
        // validation errors through addErrorMessage.
        e.addValidator(new ScPoSubDeliverValidator());
    }

    /**
     * @Description 委外采购订单的物料发料校验器，生成领料出库单。
     */
    @SuppressWarnings("unused")
    private static class ScPoSubDeliverValidator extends AbstractValidator {

        private static final String sourceEntity = "sctm_scposublist";
        private static final String targetEntity = "im_osmaterialreqoutbill";
        /**
         * Fallback rule id, used only when no enabled rule is flagged default and more than one
         * enabled rule exists.
         */
        private static final String DEFAULT_RULE_ID = "1458022257644301312";

        /**
         * Set in validate before subDeliver runs; getPushArgs passes it to the conversion.
         */
        private String ruleId;

        /**
         * Filled by subDeliver and turned into error messages only after the push has finished.
         */
        private final List<SubDeliverInfo> errorInfoList = new ArrayList<>();

        @Override
        public void validate() {
            // 有前置校验异常，跳过下推操作
            if (this.skip()) {
                return;
            }

            // 获取下推转换规则
            this.ruleId = this.getRuleId();
            // With no usable rule, every data entity gets the same error and nothing is pushed.
            if (this.ruleId == null) {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("未找到转换规则。", "ScPoSubDeliverOp_0", "scmc-sctm"));
                }
                return;
            }

            long startTime = System.currentTimeMillis();

            // 下推领料出库单
            this.subDeliver();

            // Logs the total elapsed milliseconds, including rule selection being already done,
            // for the push and save.
            ScPoSubDeliverOp.log.info("【委外采购订单】【发料】操作耗时：" + (System.currentTimeMillis() - startTime));

            for (SubDeliverInfo errorInfo : this.errorInfoList) {
                this.addErrorMessage(errorInfo.getExtendedDataEntity(), errorInfo.getMessage());
            }
        }

        /**
         * Returns true when any error is already recorded in this validation context, so the push
         * never runs on top of failed checks.
         */
        private boolean skip() {
            ValidateContext validateContext = this.getValidateContext();
            ValidateResultCollection validateResults = validateContext.getValidateResults();
            if (validateResults != null) {
                List<ValidateResult> errors = validateResults.getValidateErrors();
                return errors != null && !errors.isEmpty();
            }

            return false;
        }

        /**
         * Order of choice: the first enabled rule flagged default, then the only enabled rule,
         * then DEFAULT_RULE_ID if it is enabled. Enabled rules A and B, neither default nor equal
         * to the constant, give null. The break means rules listed after the default rule are
         * never scanned.
         */
        private String getRuleId() {
            List<ConvertRuleElement> loadRules =
                    ConvertMetaServiceHelper.loadRules(ScPoSubDeliverValidator.sourceEntity, ScPoSubDeliverValidator.targetEntity);
            if (loadRules == null || loadRules.isEmpty()) {
                return null;
            }

            // The capacity doubles the rule count so the set stays under the 0.75 load factor
            // without resizing.
            Set<String> enableRuleId = new HashSet<>(loadRules.size() << 1);// 1/0.75

            String loadRuleId;
            String defaultRuleId = null;

            for (ConvertRuleElement loadRule : loadRules) {
                if (!loadRule.isEnabled()) {
                    continue;
                }

                loadRuleId = loadRule.getId();

                if (loadRule.isDefRule()) {
                    defaultRuleId = loadRuleId;
                    break;
                }

                enableRuleId.add(loadRuleId);
            }

            if (defaultRuleId != null) {
                return defaultRuleId;
            }

            if (enableRuleId.size() == 1) {
                return enableRuleId.iterator().next();
            }

            if (enableRuleId.contains(ScPoSubDeliverValidator.DEFAULT_RULE_ID)) {
                return ScPoSubDeliverValidator.DEFAULT_RULE_ID;
            }

            return null;
        }

        private void subDeliver() {
            long startTime = System.currentTimeMillis();

            // A null result means no push rows were found; the method returns without recording
            // any error.
            ConvertOperationResult pushAndSaveResult = this.pushAndSave();
            if (pushAndSaveResult == null) {
                return;
            }

            ScPoSubDeliverOp.log.info("【委外采购订单】【发料】【pushAndSave】耗时："
                    + (System.currentTimeMillis() - startTime));

            Set<Object> targetBillIds = pushAndSaveResult.getTargetBillIds();

            // Failure reports are examined only when no target bill was created at all, so partial
            // failures alongside successes add no error.
            if (targetBillIds != null && !targetBillIds.isEmpty()) {
                // 返回生成的领料出库单，关联领料出库单自定义参数
                ScPoHelper.setCustomParam(this.getOption(), "im_osmaterialreqoutbill",
                        ScPoHelper.collection2Str(targetBillIds));
            } else {
                Map<Long, SubDeliverInfo> entryBillMap = this.getEntryBillMap();
                List<SourceBillReport> billReports = pushAndSaveResult.getBillReports();
                for (SourceBillReport billReport : billReports) {
                    String message = billReport.getFailMessage();
                    if (StringUtils.isNotEmpty(message)) {
                        // The report's bill id is treated as an entry row id, which matches the
                        // keys built by getEntryBillMap.
                        Long subListId = (Long) billReport.getBillId();
                        SubDeliverInfo subDeliverInfo = entryBillMap.get(subListId);
                        subDeliverInfo.setMessage(message);
                        this.errorInfoList.add(subDeliverInfo);
                    }
                }
            }
        }

        /**
         * Maps each entry row's primary key to its owning data entity and 1-based position; the
         * third row gives seq 3, and its message is prefixed "物料明细第3行，".
         */
        private Map<Long, SubDeliverInfo> getEntryBillMap() {
            Map<Long, SubDeliverInfo> entryBillMap = new HashMap<>(1 << 6);// 2的6次方
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject bill = extendedDataEntity.getDataEntity();
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
                if (entry != null) {
                    for (int i = 0; i < entry.size(); i++) {
                        entryBillMap.put((Long) entry.get(i).getPkValue(), new SubDeliverInfo(extendedDataEntity, i + 1));
                    }
                }
            }

            return entryBillMap;
        }

        private ConvertOperationResult pushAndSave() {
            PushArgs pushArgs = this.getPushArgs();
            if (pushArgs == null) {
                return null;
            }

            return ConvertServiceHelper.pushAndSave(pushArgs);
        }

        /**
         * Returns null when no row is selected. The conversion report is turned on because
         * subDeliver reads its per-bill failure messages.
         */
        private PushArgs getPushArgs() {
            List<ListSelectedRow> pushRows = this.getPushRows();
            if (pushRows.isEmpty()) {
                ScPoSubDeliverOp.log.info("【委外采购订单】【发料】获取下推行失败。");
                return null;
            }

            ScPoSubDeliverOp.log.info("【委外采购订单】【发料】下推行数：pushRows=" + pushRows.size());

            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(ScPoSubDeliverValidator.sourceEntity);
            pushArgs.setTargetEntityNumber(ScPoSubDeliverValidator.targetEntity);
            pushArgs.setBuildConvReport(true);
            pushArgs.setRuleId(this.ruleId);

            pushArgs.setHasRight(false);

            // 选中的行
            pushArgs.setSelectedRows(pushRows);

            return pushArgs;
        }

        /**
         * An empty sub-list id set from the option means every row of every bill is pushed.
         * Otherwise a row is pushed when its bill id is in the "sctm_scpo" set or its own id is in
         * the sub-list set.
         */
        private List<ListSelectedRow> getPushRows() {
            List<ListSelectedRow> sourceEntryRows = new ArrayList<>();

            // 获取【生成领料出库单】参数
            Set<Long> subListIds = ScPoHelper.getBillIdSet(this.getOption(), ScPoSubDeliverValidator.sourceEntity);
            Set<Long> billIds = ScPoHelper.getBillIdSet(this.getOption(), "sctm_scpo");

            boolean isAllBill = subListIds.isEmpty();
            boolean isAllEntry;

            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject bill = extendedDataEntity.getDataEntity();

                isAllEntry = billIds.contains(bill.getPkValue());

                DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
                if (entry == null) {
                    continue;
                }

                for (DynamicObject row : entry) {
                    DynamicObjectCollection subEntry = row.getDynamicObjectCollection("billentry_sub");

                    Long rowId = (Long) row.getPkValue();

                    // 单据未全选、分录未全选、委外订单物料明细未选中
                    if (!isAllBill && !isAllEntry && !subListIds.contains(rowId)) {
                        continue;
                    }

                    // A row without sub rows becomes one push row keyed only by the row id.
                    if (subEntry == null || subEntry.isEmpty()) {
                        ListSelectedRow pushRow = new ListSelectedRow();
                        pushRow.setPrimaryKeyValue(rowId);
                        pushRow.setEntryEntityKey("billentry");
                        sourceEntryRows.add(pushRow);
                        continue;
                    }

                    // A row with three sub rows yields three push rows sharing the row id, each
                    // carrying one sub row's key.
                    for (DynamicObject subRow : subEntry) {
                        ListSelectedRow pushRow = new ListSelectedRow();
                        pushRow.setPrimaryKeyValue(rowId);
                        pushRow.setEntryEntityKey("billentry");
                        pushRow.setEntryPrimaryKeyValue(subRow.getPkValue());
                        sourceEntryRows.add(pushRow);
                    }

                }

            }

            return sourceEntryRows;
        }

    }

    /**
     * 委外订单发料的错误信息。
     */
    private static class SubDeliverInfo {

        /**
         * The bill that gets the error when this row's push fails.
         */
        private final ExtendedDataEntity extendedDataEntity;
        /**
         * 1-based entry row position; when it is present, getMessage prefixes the row number to
         * the conversion message.
         */
        private final Integer seq;
        private String message;

        /**
         * With seq 2 and message "X", the result is the localized "物料明细第2行，" followed by "X".
         */
        String getMessage() {
            if (this.seq == null) {
                return this.message;
            }

            return String.format(ResManager.loadKDString("物料明细第%s行，", "ScPoSubDeliverOp_1", "scmc-sctm"), this.seq) + this.message;
        }

        void setMessage(String message) {
            this.message = message;
        }

        ExtendedDataEntity getExtendedDataEntity() {
            return this.extendedDataEntity;
        }

        public SubDeliverInfo(ExtendedDataEntity extendedDataEntity, Integer seq) {
            this.extendedDataEntity = extendedDataEntity;
            this.seq = seq;
        }
    }

}
