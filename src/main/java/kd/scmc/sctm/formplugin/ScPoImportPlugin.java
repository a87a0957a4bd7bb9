/*
 * Checks and completes bill data brought in through the import hooks of a form plugin.
 * initImportData stores a "1" marker in the page cache and memoizes the organizations the user is
 * permitted for. beforeImportData then validates each source map: org permission, bill type form,
 * suppliers by function, VMI, operator and group, pay mode and entry feed rules. Most failures
 * cancel with a message and turn off afterImportData. Maps that pass get model defaults in
 * afterImportData, such as business type, department, dates, suppliers, currency, exchange rate,
 * entry owners, units, quantities, discounts, tax and totals, plus the pay plan. All three hooks
 * share the tempCache memo.
 */
package kd.scmc.sctm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;
import kd.mpscmm.msbd.common.enums.PayModeEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.BillCreTypeUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.mspur.business.BizCategoryHelper;
import kd.mpscmm.mspur.business.PoTplHelper;
import kd.mpscmm.mspur.business.SupplierHelper;
import kd.mpscmm.mspur.common.enums.SupplierFunction;
import kd.scmc.sctm.business.ScPoHelper;
import kd.scmc.sctm.common.enums.SubType;

public class ScPoImportPlugin extends AbstractFormPlugin {
    /**
     * Per-instance memo shared by all hooks and helpers, keyed by strings such as an org id plus a
     * suffix, a bill type id plus "-biztype", or a property name plus an imported value, so
     * entries for different orgs or bill types don't collide; nothing here ever removes an entry.
     */
    private final Map<String, Object> tempCache = new HashMap<>();
    /**
     * Key under which initImportData stores the permitted org id list that beforeImportData reads
     * back.
     */
    public static final String PERMISSION_ORG_CACHE_KEY = "hasPermissionOrg";

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // With an empty source list nothing is stored, so a later beforeImportData sees a null
        // marker and no permission list and cancels any map whose org resolves.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if (sourceDataList.isEmpty()) {
            return;
        }
        // Both later hooks read this value back through isSkip, which only returns true for "2",
        // so storing "1" lets them run.
        getPageCache().put("billcretype", "1");
        IDataModel model = (IDataModel) e.getSource();
        // The permitted-org list is fetched once for the model's entity name and memoized; a null
        // result is stored as null, so the next call fetches it again.
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get(PERMISSION_ORG_CACHE_KEY);
        if (hasPermissionOrg == null) {
            hasPermissionOrg = getHasPermissionOrg(model.getDataEntityType().getName());
            tempCache.put(PERMISSION_ORG_CACHE_KEY, hasPermissionOrg);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        String billcretype = getPageCache().get("billcretype");
        if (isSkip(billcretype)) {
            return;
        }
        // Resolved with an id-only select; if the org is missing or finds no record, the map
        // passes with none of the checks below.
        DynamicObject org = getBaseDataFromCache(e.getSourceData(), "org", "bos_org", null, null);
        if (org == null) {
            return;
        }

        List<Long> hasPermissionOrg = (List<Long>) tempCache.get(PERMISSION_ORG_CACHE_KEY);
        // Only orgs in the permitted list get the detailed checks; a null list or an org outside
        // it goes to the else branch, which always cancels.
        if (hasPermissionOrg != null && hasPermissionOrg.contains(org.getPkValue())) {
            DynamicObject billType = getBillType(e.getSourceData());
            if (billType == null) {
                return;
            }

            // The form id of the view doing the import is compared with the bill type's
            // billformid, the only field getBillType selects.
            String formId = getView().getFormShowParameter().getFormId();
            // 单据类型的单据编码不等于当前单据编码，则该单据类型无法使用。
            if (!billType.getDynamicObject("billformid").getPkValue().equals(formId)) {
                e.setCancel(true);
                e.addCancelMessage(0,0, ResManager.loadKDString("单据类型不符无法导入。", "ScPoImportPlugin_1", "scmc-sctm"));
                e.setFireAfterImportData(false);
                return;
            }

            //单据类型参数缓存
            Map<?, ?> billtypeMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("billtype"));
            if (billtypeMap != null) {
                // The cache key joins "billtypeparameter" with the imported bill type value under
                // its import property; e.g. a bill type given by number "X01" is cached as
                // "billtypeparameterX01".
                DynamicObject billtypeparameter = (DynamicObject) tempCache.get("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")));
                if (billtypeparameter == null) {
                    billtypeparameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId,
                            "pm_billtypeparameter", (Long) billType.getPkValue());
                    tempCache.put("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")), billtypeparameter);
                }
            }
            //供应商检查
            QFilter supplierOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_supplierOrgFilter");
            if (supplierOrgFilter == null) {
                supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
                tempCache.put(org.getPkValue() + "_supplierOrgFilter", supplierOrgFilter);
            }
            Map<?, ?> supplierMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("supplier"));
            // The ordering supplier is only checked when the source names one; validSupplier has
            // already cancelled the map if it returns false.
            if (supplierMap != null) {
                boolean validSupplier = validSupplier(e, "supplier", SupplierFunction.PURCHASE, org);
                if (!validSupplier) {
                    return;
                }

                //vmi供应商检验
                DynamicObject bizType = getBizType(e.getSourceData());
                // VMI rules apply only when the map's biztype resolves to a VMI category; the
                // supplier reloaded here uses the same query validSupplier just passed, and it
                // must have enablevmi set.
                if (bizType != null) {
                    if (BizCategoryHelper.isVMI((Long) bizType.getPkValue())) {
                        DynamicObject supplier = getSupplier(e.getSourceData(), supplierMap, "supplier", org);
                        if (!supplier.getBoolean("enablevmi")) {
                            e.setCancel(true);
                            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货供应商“%1$s”不属于可VMI的供应商。", "ScPoImportPlugin_3", "scmc-sctm"), supplierMap.get(supplierMap.get("importprop"))));
                            e.setFireAfterImportData(false);
                            return;
                        }
                    }
                }
            }

            //供货供应商检查
            boolean validSupplier = validSupplier(e, "providersupplier", SupplierFunction.DELIVER, org);
            if (!validSupplier) {
                return;
            }

            //结算供应商检查
            validSupplier = validSupplier(e, "invoicesupplier", SupplierFunction.INVOICE, org);
            if (!validSupplier) {
                return;
            }

            //收款供应商检查
            validSupplier = validSupplier(e, "receivesupplier", SupplierFunction.RECEIVE, org);
            if (!validSupplier) {
                return;
            }
            // 业务员检查
            Map<?, ?> operatorgroupMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("operatorgroup"));
            Map<?, ?> operatorMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("operator"));
            // Two paths: with both group and operator given, the operator is looked up inside that
            // group; with only the operator, every group visible to the org is scanned; with no
            // operator nothing happens.
            if (operatorgroupMap == null || operatorMap == null) {
                // 业务员为空时不处理
                if (operatorMap != null) {
                    QFilter orgFilter = getOperatorGroupOrgFilter(org);
                    QFilter typeFilter = new QFilter("operatorgrouptype", "=", "CGZ");
                    // Only groups of type "CGZ" that the org filter allows are loaded, each with
                    // its entryentity rows of operators.
                    Map<Object, DynamicObject> operator = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id,operatornumber,operatorname", new QFilter[]{orgFilter, typeFilter});

                    // 遍历当前组织的所有采购组，匹配该业务员
                    boolean isNotMatchGroup = true;
                    for (DynamicObject group : operator.values()) {
                        for (DynamicObject dynamicObject : group.getDynamicObjectCollection("entryentity")) {
                            // The first row whose import-property value equals the imported
                            // operator wins; operator and operatorgroup in the source map are then
                            // replaced by id maps, e.g. an operator matched at row pk 1001 in
                            // group 20 becomes {id:1001} and the group {id:20}.
                            if (operatorMap.get(operatorMap.get("importprop")).equals(dynamicObject.getString((String) operatorMap.get("importprop")))) {
                                Map<String, Object> operatorIdMap = new HashMap<>();
                                operatorIdMap.put("id", dynamicObject.getPkValue());
                                e.getSourceData().put("operator", operatorIdMap);

                                Map<String, Object> operatorGroupIdMap = new HashMap<>();
                                operatorGroupIdMap.put("id", group.getPkValue());
                                e.getSourceData().put("operatorgroup", operatorGroupIdMap);
                                isNotMatchGroup = false;
                                break;
                            }
                        }
                        // Checking the flag after the inner loop lets the match also leave the
                        // outer loop; if the operator appears in several groups, the map's
                        // iteration order decides which group is taken.
                        if (!isNotMatchGroup) {
                            break;
                        }
                    }
                    // Cancels the map but does not return, so the pay mode and entry checks below
                    // still run and may add their own messages.
                    if (isNotMatchGroup) {
                        e.setCancel(true);
                        e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("业务员“%1$s”没有该采购组织权限。", "ScPoImportPlugin_4", "scmc-sctm"), operatorMap.get(operatorMap.get("importprop"))));
                        e.setFireAfterImportData(false);
                    }
                }
            } else {
                QFilter orgFilter = getOperatorGroupOrgFilter(org);
                // The group is matched by its own import-property value within the org filter; if
                // it is found, only the operator is rewritten to an id map, and an operator not
                // among its rows is left as imported with no message.
                DynamicObject operatorgroup = getBaseDataFromCache(e.getSourceData(), "operatorgroup", "bd_operatorgroup", "id,operatornumber,operatorname", new QFilter[]{new QFilter((String) operatorgroupMap.get("importprop"), "=", operatorgroupMap.get(operatorgroupMap.get("importprop"))), orgFilter});
                if (operatorgroup != null && operatorMap.get(operatorMap.get("importprop")) != null) {
                    DynamicObjectCollection dynamicObjectCollection = operatorgroup.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        if (operatorMap.get(operatorMap.get("importprop")).equals(dynamicObject.getString((String) operatorMap.get("importprop")))) {
                            Map<String, Object> operatorIdMap = new HashMap<>();
                            operatorIdMap.put("id", dynamicObject.getPkValue());
                            e.getSourceData().put("operator", operatorIdMap);
                            break;
                        }
                    }
                }
            }

            //付款方式检查
            Map<String, Object> sourceData = e.getSourceData();
            String paymode = (String) sourceData.get("paymode");
            if (paymode != null) {
                // A present pay mode must equal the CREDIT or CASH enum value; any other string
                // cancels the map, while an absent one passes.
                if (!PayModeEnum.CREDIT.getValue().equals(paymode) && !PayModeEnum.CASH.getValue().equals(paymode)) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, ResManager.loadKDString("付款方式不符无法导入。", "ScPoImportPlugin_5", "scmc-sctm"));
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            //行类型检查
            DynamicObject defaultLineType = getDefaultLineType(sourceData, ((Long) billType.getPkValue()));

            List<Map<String, Object>> entry = getEntry(sourceData);
            // Each entry row is judged by its subtype: rows SubType.isNotInput accepts must have
            // no billentry_sub rows, INPUT and BOM rows need a non-expense line type and valid sub
            // rows, and any other subtype passes unchecked.
            for (int i = 0; i < entry.size(); i++) {
                Map<String, Object> map = entry.get(i);
                // 用SubType枚举来做判断
                String subtype = (String) map.get("subtype");
                if (SubType.isNotInput(subtype)) {
                    if (existSubEntry(map.get("billentry_sub"))) {
                        cancel(e, ResManager.loadKDString("投料方式为不投料，发料明细不能有值。", "ScPoImportPlugin_6", "scmc-sctm"), i, 0);
                        return;
                    }
                } else if (SubType.INPUT.getValue().equals(subtype) || SubType.BOM.getValue().equals(subtype)) {
                    DynamicObject linetype = getLineType(map);
                    if (linetype == null) {
                        linetype = defaultLineType;
                    }
                    // The name only feeds the messages: INPUT shows the localized manual-entry
                    // label, BOM the literal "BOM".
                    String subtypeName = SubType.INPUT.getValue().equals(subtype) ? ResManager.loadKDString("手工录入", "ScPoImportPlugin_19", "scmc-sctm") : "BOM";
                    if (ScPoHelper.isExpenseItemLineType(linetype)) {
                        cancel(e, String.format(ResManager.loadKDString("行类型为“费用项目”时，投料方式不能为“%1$S”。", "ScPoImportPlugin_20", "scmc-sctm"), subtypeName), i, 0);
                        return;
                    }

                    // 投料方式为手工录入或BOM时，检查发料明细字段
                    List<Map<String, Object>> subEntry = getSubEntry(map);
                    if (subEntry.isEmpty()) {
                        cancel(e, String.format(ResManager.loadKDString("投料方式为%1$S，请录入发料明细。", "ScPoImportPlugin_21", "scmc-sctm"), subtypeName), i, 0);
                        return;
                    } else {
                        // Messages carry the zero-based entry index i and sub index j as row and
                        // sub-row positions.
                        for (int j = 0; j < subEntry.size(); j++) {
                            Map<String, Object> subMap = subEntry.get(j);
                            // containsKey tests for the key only, so a column present with a null
                            // value passes these checks.
                            if (!subMap.containsKey("submaterial")) {
                                cancel(e, String.format(ResManager.loadKDString("投料方式为%1$S时，组件编码必录。", "ScPoImportPlugin_22", "scmc-sctm"), subtypeName), i, j);
                                return;
                            }
                            if (!subMap.containsKey("subunit")) {
                                cancel(e, String.format(ResManager.loadKDString("投料方式为%1$S时，发料明细中的计量单位必录。", "ScPoImportPlugin_23", "scmc-sctm"), subtypeName), i, j);
                                return;
                            }
                            if (!subMap.containsKey("subdeliverorg")) {
                                cancel(e, String.format(ResManager.loadKDString("投料方式为%1$S时，发料组织必录。", "ScPoImportPlugin_24", "scmc-sctm"), subtypeName), i, j);
                                return;
                            }
                            if (!subMap.containsKey("qtynumerator")) {
                                cancel(e, String.format(ResManager.loadKDString("投料方式为%1$S时，定额分子必录。", "ScPoImportPlugin_25", "scmc-sctm"), subtypeName), i, j);
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            Object orgValue = e.getSourceData().get("org");
            Map<?, ?> propMap = BillCreTypeUtils.format4ImportAndApi(orgValue);
            // The message is only added when the org value can be formatted, but the map is
            // cancelled either way.
            if (propMap != null) {
                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("采购组织【%1$s】不在用户权限范围内。", "ScPoImportPlugin_0", "scmc-sctm"), propMap.get(propMap.get("importprop"))));
            }
            e.setCancel(true);
            e.setFireAfterImportData(false);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Fills model defaults, keeping most imported values; billcretype and billstatus are
        // always written, and per entry ownertype, baseunit and taxrate are too.
        String billCreType = getPageCache().get("billcretype");
        if (isSkip(billCreType)) {
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("billcretype", "1");
        //采购组织
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }
        //业务类型
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        // Biztype is defaulted from the bill type only when the import left it empty.
        if (billType != null && bizType == null) {
            Long bizTypeId = getDefaultBizTypeFromCache((Long) billType.getPkValue());
            if (bizTypeId != null) {
                model.setValue("biztype", bizTypeId);
            }
        }
        DynamicObject dept = (DynamicObject) model.getValue("dept");
        // Department defaults to the main org of the user behind the operator; with no operator,
        // or one with no linked user, dept is set to null.
        if (dept == null) {
            DynamicObject operator = (DynamicObject) model.getValue("operator");
            Long deptID = getMainDeptByOperatorFromCache(operator);
            model.setValue("dept", deptID);
        }
        //业务日期
        Date bizTime = (Date) model.getValue("biztime");
        if (bizTime == null) {
            // The local variable is updated in the same statement because biztime later feeds
            // exratedate and each entry's deliverdate.
            model.setValue("biztime", bizTime = TimeServiceHelper.today());
        }
        //单据状态
        model.setValue("billstatus", StatusEnum.SAVE.getValue());
        //供应商
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        // Each missing related supplier comes from the ordering supplier's stored link for that
        // role; with no ordering supplier all three stay as imported.
        if (supplier != null) {
            if (model.getValue("providersupplier") == null) {
                model.setValue("providersupplier", SupplierHelper.getOtherSupplier(supplier, "deliversupplierid"));
            }
            if (model.getValue("invoicesupplier") == null) {
                model.setValue("invoicesupplier", SupplierHelper.getOtherSupplier(supplier, "invoicesupplierid"));
            }
            if (model.getValue("receivesupplier") == null) {
                model.setValue("receivesupplier", SupplierHelper.getOtherSupplier(supplier, "receivingsupplierid"));
            }
        }

        //币别信息
        //汇率日期
        Date exRateDate = (Date) model.getValue("exratedate");
        if (exRateDate == null) {
            // biztime is never null by now, so exratedate always ends up set.
            exRateDate = bizTime;
            model.setValue("exratedate", exRateDate);
        }
        DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        //结算币别
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
        Long exRateTableId;
        if (exRateTable == null) {
            // The table and the currency both come from CurrencyHelper's org map but are cached
            // under separate keys, "<orgId>-exRateMap" and "<orgId>-currencyMap", so that map is
            // fetched up to twice per org when it is non-null.
            exRateTableId = getCurrencyOrExRateTableFromCache((Long) org.getPkValue(), org.getPkValue() + "-exRateMap", "exchangeRateTableID");
            if (exRateTableId != null) {
                model.setValue("exratetable", exRateTableId);
            }
        }else {
            exRateTableId = (Long) (exRateTable.getPkValue());
        }
        Long currencyId;
        if (currency == null) {
            currencyId = getCurrencyOrExRateTableFromCache((Long) org.getPkValue(), org.getPkValue() + "-currencyMap", "baseCurrencyID");
            if (currencyId != null) {
                model.setValue("currency", currencyId);
            }
        }else {
            currencyId = (Long) (currency.getPkValue());
        }
        Long settleCurrencyId;
        //结算币别未填，默认采购币别，汇率为1，直接汇率
        if (settleCurrency == null) {
            settleCurrencyId = currencyId;
            model.setValue("settlecurrency", settleCurrencyId);
            exChangeRate = BigDecimal.ONE;
            model.setValue("exchangerate", exChangeRate);
            String exchangeType = ExchangeTypeEnum.DIRECT.getValue();
            model.setValue("exchangetype", exchangeType);
        }else {
            settleCurrencyId = (Long) (settleCurrency.getPkValue());
        }
        // Looked up from settlement to bill currency with the table and date chosen above;
        // exchangetype is always taken from the result, overwriting the DIRECT value just set,
        // while the rate only replaces an exchangerate that is blank.
        Map<String, Object> exRateMap = CurrencyHelper.getExChangeRateMap(settleCurrencyId, currencyId, exRateTableId, exRateDate);
        BigDecimal exRate = (BigDecimal)exRateMap.get("exchangerate");
        String exchangeType = (String)exRateMap.get("exchangetype");
        model.setValue("exchangetype", exchangeType);
        //汇率未填时取汇率表中的汇率
        if (BigDecimalUtil.isBlank(exChangeRate)) {
            model.setValue("exchangerate", exRate);
        }
        DynamicObject defaultLineType = null;
        // Re-read from the model, so a biztype defaulted above also drives the default line type.
        bizType = (DynamicObject) model.getValue("biztype");
        if (bizType != null) {
            defaultLineType = getDefaultLineType((Long) bizType.getPkValue());
        }
        //分录默认值处理
        DynamicObjectCollection billEntries = (DynamicObjectCollection) model.getValue("billentry");
        Map<String, BigDecimal> totalAmountMap = null;
        if (billEntries != null) {
            for (DynamicObject billentry : billEntries) {
                // seq counts from one while model.setValue takes a zero-based row index, e.g. seq
                // 1 gives row 0.
                int index = billentry.getInt("seq") - 1;
                DynamicObject linetype = billentry.getDynamicObject("linetype");
                if (linetype == null && defaultLineType != null) {
                    billentry.set("linetype", defaultLineType);
                }

                // VMI rows always get the supplier owner type with the header supplier as owner,
                // replacing any imported owner; other rows get the org owner type and an owner
                // from PoTplHelper only when none was imported; without a biztype neither is
                // touched.
                if (bizType != null) {
                    if (BizCategoryHelper.isVMI((Long) bizType.getPkValue())) {
                        model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue(), index);
                        model.setValue("owner", model.getValue("supplier"), index);
                    } else {
                        model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_ORG.getValue(), index);
                        DynamicObject owner = billentry.getDynamicObject("owner");
                        if (owner == null) {
                            model.setValue("owner", PoTplHelper.getOrgOwner(this.getModel(), this.getView(), index), index);
                        }

                    }
                }
                // An empty delivery date defaults to the header business date.
                if (billentry.get("deliverdate") == null) {
                    billentry.set("deliverdate", bizTime);
                }
                //物料相关处理
                DynamicObject material = billentry.getDynamicObject("material");
                // Unit, quantity, discount, tax and receive-rate handling all run only when the
                // material and its master record resolve.
                if (material != null && material.getDynamicObject("masterid") != null) {
                    DynamicObject materialMasterID = material.getDynamicObject("masterid");
                    model.setValue("materialmasterid", materialMasterID.getPkValue(), index);
                    boolean isDisposable = materialMasterID.getBoolean("isdisposable");
                    //物料名称为空或非一次性物料时，取物料的名称
                    if (StringUtils.isBlank(billentry.get("materialname")) || !isDisposable) {
                        billentry.set("materialname", materialMasterID.getLocaleString("name").toString());
                    }

                    // baseunit is always reset from the master, and unit falls back to the
                    // purchase unit; baseqty equals qty when both unit pks match and is converted
                    // otherwise, and stays untouched if either unit is missing.
                    billentry.set("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"));
                    DynamicObject unit = billentry.getDynamicObject("unit");
                    DynamicObject baseUnit = billentry.getDynamicObject("baseunit");

                    if (unit == null) {
                        unit = material.getDynamicObject("purchaseunit");
                        billentry.set("unit", unit);
                    }
                    if (unit != null && baseUnit != null) {
                        if (unit.getPkValue().equals(baseUnit.getPkValue())) {
                            billentry.set("baseqty", billentry.getBigDecimal("qty"));
                        } else {
                            billentry.set("baseqty",  BillQuantityHelper.getDesQtyConv((Long) material.getDynamicObject("masterid").getPkValue(), unit, billentry.getBigDecimal("qty"), baseUnit));
                        }
                    }
                    // For rate-type discounts the rate is clamped to 0..100, e.g. 120 becomes 100
                    // and a zero, negative or null rate (null read as 0) becomes 0.
                    BigDecimal disCountRate = BigDecimalUtil.getNotNull(billentry.getBigDecimal("discountrate"));
                    if (billentry.getString("discounttype").equals(DiscountTypeEnum.DISRATE.getValue())) {
                        if (BigDecimalUtil.largeThan(disCountRate, BigDecimalUtil.HUNDRED)) {
                            billentry.set("discountrate", BigDecimalUtil.HUNDRED);
                        } else if (!BigDecimalUtil.largeZero(disCountRate)) {
                            billentry.set("discountrate", BigDecimalUtil.ZERO);
                        }
                    }
                    Object discountType = billentry.get("discounttype");
                    if (discountType.equals(DiscountTypeEnum.NULL.getValue())) {
                        // 选无，重设折扣率为 0
                        billentry.set("discountrate", BigDecimalUtil.ZERO);
                    }
                    //根据不同情况设置税率
                    DynamicObject taxRateId = billentry.getDynamicObject("taxrateid");
                    // taxrate copies the rate stored on the chosen tax-rate record, or 0 when
                    // there is none.
                    if (taxRateId == null) {
                        billentry.set("taxrate", BigDecimalUtil.ZERO);
                    } else {
                        BigDecimal tax = taxRateId.getBigDecimal("taxrate");
                        billentry.set("taxrate", tax);
                    }
                    initQtyUpDown(billentry);
                }
            }
            // Totals are computed from the whole data entity after every row is adjusted, so they
            // reflect the new quantities, discounts and tax rates.
            totalAmountMap = PoTplHelper.calBillAmount(model.getDataEntity(true));
        }
        if (totalAmountMap == null) {
            // Reached when the model has no entry collection, so the three header totals are
            // zeroed.
            model.setValue("totalamount", BigDecimalUtil.ZERO);
            model.setValue("totaltaxamount", BigDecimalUtil.ZERO);
            model.setValue("totalallamount", BigDecimalUtil.ZERO);
        }else {
            for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
                // Each key of the returned map is used directly as a header field name.
                model.setValue(entry.getKey(), entry.getValue());
            }
        }

        //初始化付款计划
        initPayEntry();
    }

    /**
     * A null default line type id from BizTypeHelper yields null, so entries then keep an empty
     * linetype.
     */
    private DynamicObject getDefaultLineType(Long biztypeId) {
        Long lineTypeId = BizTypeHelper.getDefaultLineType(biztypeId);
        if (lineTypeId!= null) {
            return BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
        }
        return null;
    }

    /**
     * Memoized under "<billTypeId>-biztype"; a null result is not stored, so a bill type without a
     * default is queried on every call.
     */
    private Long getDefaultBizTypeFromCache(Long billTypeId) {
        Long bizTypeId = (Long) tempCache.get(billTypeId + "-biztype");
        if (bizTypeId == null) {
            bizTypeId = BizTypeHelper.getDefaultBizType(this.getView().getEntityId(), billTypeId,
                    "pm_billtypeparameter");
            if (bizTypeId != null) {
                tempCache.put(billTypeId + "-biztype", bizTypeId);
            }
        }
        return bizTypeId;
    }

    private void initPayEntry() {
        IDataModel model = getModel();
        int payPlanRowCount = model.getEntryRowCount("billentry_pay");

        DynamicObject payCondition = (DynamicObject) model.getValue("paycondition");
        // Pay plan rows are generated only when a pay condition is set and the import brought no
        // billentry_pay rows, so imported plan rows stay as they are.
        if (payCondition != null && payPlanRowCount == 0) {
            AmountPlanHelper.changeAmountConditionForView(PoTplHelper.getPayPlanCommonText(this.getView().getEntityId()), this.getView());
        }

    }

    private void initQtyUpDown(DynamicObject row) {
        // Only an explicit false zeroes both receive tolerance rates before PoTplHelper computes
        // the up/down quantities; null keeps the imported rates.
        Boolean isControlQty = (Boolean)row.get("iscontrolqty");
        if (isControlQty != null && !isControlQty) {
            row.set("receiverateup", BigDecimalUtil.ZERO);
            row.set("receiveratedown", BigDecimalUtil.ZERO);
        }
        PoTplHelper.calcReceiveQtyUpDown(row);
    }

    private Long getMainDeptByOperatorFromCache(DynamicObject operator) {
        Long deptID = null;
        if (operator != null) {
            Long operatorID = (Long) operator.getPkValue();
            // Memoized under "operator&<id>&dept"; it is only filled when the operator record
            // links to a user, so otherwise null is returned and nothing is cached.
            deptID = (Long) tempCache.get("operator&" + operatorID + "&dept");
            if (deptID == null) {
                operator = BusinessDataServiceHelper.loadSingleFromCache(operatorID, "bd_operator", "id,operatorid");
                Long userID = operator.get("operatorid") != null ? (Long) ((DynamicObject) operator.get("operatorid")).getPkValue() : null;
                if (userID != null) {
                    deptID = UserServiceHelper.getUserMainOrgId(userID);
                    tempCache.put("operator&" + operatorID + "&dept", deptID);
                }
            }
        }
        return deptID;
    }

    private Long getCurrencyOrExRateTableFromCache(Long orgId, String cacheKey, String currencyKey) {
        // Serves both the rate-table and currency defaults: the org's map is cached under the
        // caller's key and one entry read, e.g. "exchangeRateTableID" or "baseCurrencyID"; a null
        // map gives null and is not cached.
        Map<String, Long> exRateMap = (Map<String, Long>) tempCache.get(cacheKey);
        if (exRateMap == null) {
            exRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            if (exRateMap != null) {
                tempCache.put(cacheKey, exRateMap);
            }
        }
        if (exRateMap != null) {
            return exRateMap.get(currencyKey);
        }
        return null;
    }

    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName, String select, QFilter[] qFilters) {
        if (sourceData == null) {
            return null;
        }
        // The formatted value is a map naming the import property under "importprop" and holding
        // the value under that property; a null map means the field is absent.
        Map<?, ?> propMap = BillCreTypeUtils.format4ImportAndApi(sourceData.get(propName));
        DynamicObject value = null;
        if (propMap != null) {
            String importProp = (String) propMap.get("importprop");
            // tempCache is checked under "<propName>_<value>" first; otherwise one record is
            // loaded, by default with an id-only select filtered on the import property alone, and
            // callers' filters replace that default. An "id" import property skips the query.
            value = (DynamicObject) tempCache.get(propName + "_" + propMap.get(importProp));
            if (value == null && !"id".equals(importProp)){
                if (select == null) {
                    select = "id";
                }
                if(qFilters == null){
                    qFilters =new QFilter[]{(new QFilter(importProp, "=",
                            propMap.get(importProp)))};
                }
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
        }
        return value;
    }

    private QFilter getOperatorGroupOrgFilter(DynamicObject org) {
        // Memoized per org under "<orgId>_operatorgroupOrgFilter", like the supplier filter.
        QFilter baseDataOrgFilter = (QFilter)this.tempCache.get(org.getPkValue() + "_" + "operatorgroup" + "OrgFilter");
        if (baseDataOrgFilter == null) {
            baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long)org.getPkValue());
            this.tempCache.put(org.getPkValue() + "_" + "operatorgroup" + "OrgFilter", baseDataOrgFilter);
        }
        return baseDataOrgFilter;
    }

    private List<Long> getHasPermissionOrg(String name) {
        // Each permitted org's string id becomes a Long; a result that CommonUtils.isNull rejects
        // returns null, which beforeImportData handles as no permission at all.
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(name, "02");
        if (CommonUtils.isNull(hasPermissionOrgs)) return null;
        List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
        for (Map<String, String> permissionOrg : hasPermissionOrgs) {
            orgs.add(Long.valueOf(permissionOrg.get("id")));
        }
        return orgs;
    }

    /**
     * 是否跳过不执行
     */
    private boolean isSkip(String billCreType) {
        // A null marker does not skip, as when initImportData saw an empty list.
        return "2".equals(billCreType);
    }

    private List<Map<String, Object>> getSubEntry(Map<String, Object> rowMap) {
        // A missing or non-List value gives an immutable empty list, so callers iterate without
        // null checks.
        Object subObj = rowMap.get("billentry_sub");
        if (subObj instanceof List) {
            return (List<Map<String, Object>>) subObj;
        }else {
            return Collections.emptyList();
        }
    }

    private DynamicObject getLineType(Map<String, Object> map) {
        // Loads the entry's line type with id and serviceattribute, using the default filter on
        // the import property.
        return getBaseDataFromCache(map, "linetype", "bd_linetype", "id,serviceattribute", null);
    }

    private DynamicObject getBillType(Map<String, Object> sourceData) {
        return getBaseDataFromCache(sourceData, "billtype", "bos_billtype", "billformid", null);
    }

    /**
     * The map's biztype comes first, then the bill type's default; if both are missing, null goes
     * on to getDefaultLineType(Long).
     */
    private DynamicObject getDefaultLineType(Map<String, Object> sourceData, Long billTypeId) {
        DynamicObject bizType = getBizType(sourceData);
        Long bizTypeId;
        if (bizType == null) {
            bizTypeId = getDefaultBizTypeFromCache(billTypeId);
        }else {
            bizTypeId = (Long)bizType.getPkValue();
        }
        return getDefaultLineType(bizTypeId);
    }

    private DynamicObject getBizType(Map<String, Object> sourceData) {
        return getBaseDataFromCache(sourceData, "biztype", "bd_biztype", null, null);
    }

    private DynamicObject getSupplier(Map<String, Object> dataMap, Map<?, ?> supplierMap, String key, DynamicObject org) {
        QFilter supplierOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_supplierOrgFilter");
        if (supplierOrgFilter == null) {
            supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
            tempCache.put(org.getPkValue() + "_supplierOrgFilter", supplierOrgFilter);
        }
        // Combines the import-property match with the org's supplier filter, so a supplier outside
        // the org's range resolves to null; enablevmi and bizfunction are selected for the VMI and
        // function checks.
        return getBaseDataFromCache(dataMap, key, "bd_supplier", "id,enablevmi,bizfunction", new QFilter[]{(new QFilter((String) supplierMap.get("importprop"), "=", supplierMap.get(supplierMap.get("importprop")))), supplierOrgFilter});
    }

    /**
     * Returns true when the field is absent; otherwise it cancels at row 0 and returns false if
     * the supplier is outside the org range or SupplierHelper.validBizFunction rejects the
     * function. The prefix only labels the message, e.g. an unknown "S01" in a DELIVER check
     * reports the delivery-supplier label with S01.
     */
    private boolean validSupplier(BeforeImportDataEventArgs e, String key, SupplierFunction function, DynamicObject org) {
        String supplierPrefix;
        switch (function) {
            case PURCHASE:
                supplierPrefix = ResManager.loadKDString("订货供应商", "ScPoImportPlugin_15", "scmc-sctm");
                break;
            case DELIVER:
                supplierPrefix = ResManager.loadKDString("供货供应商", "ScPoImportPlugin_16", "scmc-sctm");
                break;
            case INVOICE:
                supplierPrefix = ResManager.loadKDString("结算供应商", "ScPoImportPlugin_17", "scmc-sctm");
                break;
            case RECEIVE:
                supplierPrefix = ResManager.loadKDString("收款供应商", "ScPoImportPlugin_18", "scmc-sctm");
                break;
            default:
                supplierPrefix = "";
                break;
        }
        Map<String, Object> data = e.getSourceData();
        Map<?, ?> supplierMap = BillCreTypeUtils.format4ImportAndApi(data.get(key));

        //供应商检查
        if (supplierMap == null) {
            return true;
        }

        Object importValue = supplierMap.get(supplierMap.get("importprop"));
        DynamicObject supplier = getSupplier(data, supplierMap, key, org);
        if (supplier == null) {
            cancel(e, String.format(ResManager.loadKDString("%1$s“%2$s”不在该采购组织的使用范围内。", "ScPoImportPlugin_13", "scmc-sctm"), supplierPrefix, importValue), 0, 0);
            return false;
        } else {
            boolean validResult = SupplierHelper.validBizFunction(supplier, function);
            if (!validResult) {
                cancel(e, String.format(ResManager.loadKDString("%1$s【%2$s】没有%3$s职能，不允许导入。", "ScPoImportPlugin_14", "scmc-sctm"), supplierPrefix, importValue, function.getName()), 0, 0);
            }
            return validResult;
        }
    }

    private void cancel(BeforeImportDataEventArgs e, String msg, int row, int subRow) {
        // Applies all three cancel effects together, so every caller stops both the map and its
        // afterImportData.
        e.setCancel(true);
        e.addCancelMessage(row, subRow, msg);
        e.setFireAfterImportData(false);
    }

    private boolean existSubEntry(Object obj) {
        // True only for a non-empty List; null or any other type counts as no sub rows.
        if (obj instanceof List) {
            List<?> objArr = (List<?>) obj;
            return !objArr.isEmpty();
        } else {
            return false;
        }
    }

    private List<Map<String, Object>> getEntry(Map<String, Object> sourceData) {
        // A missing or non-List billentry gives an empty list, so the entry loop in
        // beforeImportData does nothing.
        Object obj = sourceData.get("billentry");
        if (obj instanceof List) {
            return (List<Map<String, Object>>) obj;
        }else {
            return Collections.emptyList();
        }
    }
    
}
