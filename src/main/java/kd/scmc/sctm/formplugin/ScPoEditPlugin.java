/*
 * Edit-form logic for an order bill whose material rows ("billentry") each own a list of issue
 * rows ("billentry_sub"). Framework callbacks for field changes, picker dialogs, toolbar clicks,
 * added rows, imports, operations and confirm dialogs route into private helpers. These helpers
 * recompute issue quantities through ScPoHelper, default the issuing org and owner, and clear or
 * rebuild issue rows, including rows expanded from a BOM. A "stopChange" flag in the page cache,
 * set by stopChange and reset by startChange, makes propertyChanged ignore the plugin's own model
 * writes. Confirm dialogs carry the row index and old value in their custom value, so
 * confirmCallBack can apply or undo a change. Two per-instance maps memoize the inventory-org
 * check and the default owner by org id.
 */
package kd.scmc.sctm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.OwnerHelper;
import kd.mpscmm.msbd.business.helper.SCMCBomHelper;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.pojo.SCMCBomEntryData;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.mspur.business.PoTplHelper;
import kd.scmc.sctm.business.ScPoHelper;
import kd.scmc.sctm.common.enums.SubType;

/**
 * 委外订单编辑插件
 */
public class ScPoEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Callback id for the feed-type confirm dialog opened by changeSubType. Its custom value is
     * "oldValue,rowIndex", which confirmCallBackChangeSubType splits again.
     */
    private static final String SUB_TYPE_CONFIRM = "subtype_confirm";
    /**
     * Callback id for the BOM-change confirm dialog opened by changeBom. Its custom value is a
     * JSON map with keys "bomoldvalue" and "rowindex".
     */
    private static final String BOM_CONFIRM = "bom_confirm";
    /**
     * Toolbar item key that beforeItemClick guards before an issue row may be added.
     */
    private static final String SUB_ADD_ROW_BTN = "addrow_sub";
    /**
     * 按BOM展开行数最大值
     */
    private static final int   MAX_EXPANDBOM_COUNT           = 100;
    /**
     * Entity name passed to SCMCBomHelper.expandSCMCBOM as the BOM source when afterExpandBom
     * expands a row.
     */
    private static final String ENTITY_SCBOM             = "bd_scbom";
    // 缓存是否库存组织信息
    private final Map<Long, Boolean> isInvOrgCache = new HashMap<>(32);
    // 缓存组织委外所有者信息
    private final Map<Long, Long> orgOwnerCache = new HashMap<>(32);

    /**
     * Wires the toolbar item listener, the before-picker listener on four issue and BOM fields,
     * and the after-picker listener on material. A control missing from the form is skipped
     * instead of failing.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar subToolbar = getControl("toolbar_sub");
        if (subToolbar != null) {
            subToolbar.addItemClickListener(this);
        }
        // Each control found is cast to BasedataEdit, so these four keys must be base-data fields
        // on the form.
        registerBeforeF7SelectListener("subunit", "subwarehouse", "subowner", "bom");
        BasedataEdit materialEdit = getControl("material");
        if (materialEdit != null) {
            materialEdit.addAfterF7SelectListener(this);
        }
    }

    /**
     * On a new bill, expense-item rows get feed type "not input". Under an inventory org, every
     * issue row then gets an issuing org and a default owner. Imported bills skip this, because
     * afterImportData fills the same defaults.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (isImport()) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection entry = model.getEntryEntity("billentry");
        if (entry == null || entry.isEmpty()) {
            return;
        }

        // 费用项目行投料方式默认：不投料
        initSubType(entry);

        DynamicObject org = (DynamicObject) model.getValue("org");
        if (isInvOrg(org)) {
            for (DynamicObject row : entry) {
                // 初始化发料组织
                initAllSubDeliverOrg(row);
            }
            // IntStream.range yields every material row index; for 3 rows it yields {0, 1, 2}.
            initAllSubOwner(IntStream.range(0, entry.size()).toArray());
        }
    }

    /**
     * Adds list filters to, or cancels, the picker dialogs registered in registerListener. The
     * issue row index is the current row of billentry_sub, read once for all cases.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        int subRowIndex = model.getEntryCurrentRowIndex("billentry_sub");

        switch (fieldKey) {
            case "subunit":
                // A unit can only be picked after the component material is set. Otherwise the
                // picker is cancelled with a tip.
                DynamicObject subMaterial = (DynamicObject) model.getValue("submaterial", subRowIndex);
                if (subMaterial == null) {
                    this.showTipNotification(ResManager.loadKDString("请选择组件编码。", "ScPoEditPlugin_0", "scmc-sctm"));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }

                // 按组件编码及发料基本单位过滤可选计量单位
                showParameter.getListFilterParameter().getQFilters()
                        .add(PoTplHelper.getUnitF7QFilter((Long) subMaterial.getPkValue(), (DynamicObject) model.getValue("subbaseunit", subRowIndex)));
                break;

            case "subwarehouse":
                // The warehouse picker only needs an issuing org to exist; no filter is added
                // here.
                DynamicObject subDeliverOrg = (DynamicObject) model.getValue("subdeliverorg", subRowIndex);
                if (subDeliverOrg == null) {
                    this.showTipNotification(ResManager.loadKDString("请选择发料组织。", "ScPoEditPlugin_1", "scmc-sctm"));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;

            case "subowner":
                // Both the owner type and the issuing org may be null here; OwnerHelper builds the
                // owner filter from them and the page cache.
                String subOwnerType = (String) model.getValue("subownertype", subRowIndex);
                subDeliverOrg = (DynamicObject) model.getValue("subdeliverorg", subRowIndex);
                showParameter.getListFilterParameter().getQFilters().add(OwnerHelper.getOwnerF7QFilter(subOwnerType, subDeliverOrg, this.getPageCache()));
                break;

            case "bom":
                // The BOM field lives on the material row, so this case uses the current billentry
                // row, not the issue row index read above.
                int entryIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                // 物料编码
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", entryIndex);
                if (material == null) {
                    showTipNotification(ResManager.loadKDString("请选择“物料编码”。", "ScPoEditPlugin_7", "scmc-sctm"));
                    beforeF7SelectEvent.setCancel(true);
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    return;
                }
                // BOMs are filtered on the id of the material's "masterid" object, not on the
                // material row id itself.
                DynamicObject masterid = material.getDynamicObject("masterid");
                // 按物料过滤
                QFilter materialFilter = new QFilter("material.id", "=", masterid.getPkValue());
                showParameter.getListFilterParameter().getQFilters().add(materialFilter);
                // Custom param "ismergerows" is passed on to the list form shown by the picker.
                showParameter.setCustomParam("ismergerows", Boolean.TRUE);
                break;
        }
    }

    /**
     * Dispatches value changes to recalculation or reset helpers, one change at a time. The row
     * index refers to the changed field's own entry: billentry for qty, unit, subtype, bom and
     * material, billentry_sub for the issue fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // 防止重复计算
        String stopChange = this.getPageCache().get("stopChange");
        // When the plugin itself writes fields between stopChange and startChange, the whole event
        // is ignored. Without this, those writes would re-enter the handlers below, for example
        // reopening confirm dialogs or recomputing rows several times.
        if ("true".equals(stopChange)) {
            return;
        }

        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            // Changes that CommonUtils.isRealChanged does not treat as real changes are skipped.
            if (!CommonUtils.isRealChanged(oldValue, newValue)) {
                continue;
            }
            switch (name) {
                case "subqty":
                    // The helper recomputes the issue row's float quantities and returns the field
                    // keys it changed, which are refreshed on this issue row before the base
                    // quantity is recomputed.
                    batchUpdateView(ScPoHelper.updateSubQtyUpDown(this.getSubEntryRow(rowIndex), false), rowIndex);
                    // 发料数量变更，重新计算基本数量
                    this.calcSubBaseQty(rowIndex);
                    break;

                case "qty":
                    this.changeQty(rowIndex);
                    break;

                case "submaterial":
                    this.changeSubMaterial((DynamicObject) newValue, rowIndex);
                    break;

                case "subunit":
                    // 发料计量单位变更，重新计算基本数量
                    this.calcSubBaseQty(rowIndex);
                    break;

                case "unit":
                    this.changeUnit(rowIndex);
                    break;

                case "subtype":
                    this.changeSubType((String) oldValue, (String) newValue, rowIndex);
                    break;

                case "bom":
                    this.changeBom(oldValue, newValue, rowIndex);
                    break;

                // Any change to the usage ratio, waste formula or scrap rate recomputes the whole
                // issue row against its parent material row's quantities.
                case "qtynumerator":
                case "qtydenominator":
                case "wasteformula":
                case "scraprate":
                    this.calcSubEntryRow(rowIndex);
                    break;

                case "iscontrolsubqty":
                    // “是否强管控”变更，清空发料明细浮动比率
                    this.clearSubRateUpDown((Boolean) newValue, rowIndex);
                    break;

                case "subrateup":
                    // 依据发料明细的“上浮比率”重新计算上、下浮数量
                    batchUpdateView(ScPoHelper.updateSubQtyUpDownByRate(this.getSubEntryRow(rowIndex), true), rowIndex);
                    break;

                case "subratedown":
                    // 依据发料明细的“下浮比率”重新计算上、下浮数量
                    batchUpdateView(ScPoHelper.updateSubQtyUpDownByRate(this.getSubEntryRow(rowIndex), false), rowIndex);
                    break;

                case "subdeliverorg":
                    // 发料组织变更，重置委外所有者
                    this.initSubOwner((DynamicObject) newValue, rowIndex);
                    break;

                case "material":
                    // 变更物料编码，修改发料明细投料方式、清除发料明细
                    String defValue = this.getDefaultSubType((DynamicObject) this.getModel().getValue("linetype", rowIndex));
                    // The subtype and bom writes are made under the stop flag so that
                    // changeSubType and changeBom do not run and prompt for this row.
                    this.stopChange();
                    this.getModel().setValue("subtype", defValue, rowIndex);
                    this.getModel().setValue("bom", null, rowIndex);
                    this.clearSubEntry(rowIndex);
                    this.startChange();
                    break;

                // Other fields need no handling, so the loop moves on to the next change.
                default:
                    continue;
            }
        }
    }

    /**
     * 发料明细有变更，修改或删除BOM编码，弹窗提醒
     *
     * @param oldValue 旧值
     * @param newValue 新值
     *
     * @param rowIndex 物料明细行索引
     */
    private void changeBom(Object oldValue, Object newValue, int rowIndex) {
        // Asks before clearing only when the row has issue rows and at least one of the values is
        // set. The new BOM stays in the model while the dialog is open, and callBackChangeBom
        // either clears the issue rows or writes the old id back.
        if (this.existSubEntry(rowIndex) && (oldValue != null || newValue != null)) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener(BOM_CONFIRM, this);
            Map<String, String> customParam = new HashMap<>(2);
            // The old value may arrive as a BOM object or as a raw Long id. An object with primary
            // key 123 is sent as "123", and a null old value is sent as "0".
            Long oldValueId = oldValue == null ? 0L : (oldValue instanceof DynamicObject ? (Long) ((DynamicObject) oldValue).getPkValue() : (Long) oldValue);
            customParam.put("bomoldvalue", String.valueOf(oldValueId));
            customParam.put("rowindex", String.valueOf(rowIndex));
            this.getView().showConfirm(ResManager.loadKDString("修改或删除BOM编码，将清除当前发料明细信息，是否确认操作？", "ScPoEditPlugin_8", "scmc-sctm"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, listener, null, SerializationUtils.toJsonString(customParam));
        }
    }

    /**
     * Lets "addrow_sub" proceed only when exactly one material row is selected and that row's feed
     * type is not "not input". Otherwise the click is cancelled with a tip.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (SUB_ADD_ROW_BTN.equals(itemKey)) {
            EntryGrid entryGrid = this.getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length != 1) {
                this.showTipNotification(ResManager.loadKDString("请选择一行物料。", "ScPoEditPlugin_2", "scmc-sctm"));
                evt.setCancel(true);
            } else {
                if (this.isLockSubEntry(selectRows[0])) {
                    this.showTipNotification(ResManager.loadKDString("投料方式为不投料，发料明细不能增行。", "ScPoEditPlugin_3", "scmc-sctm"));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * New issue rows get their defaults through initSubEntryRow. New material rows under an
     * inventory org get the issuing org and owner filled on any issue rows they already carry.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] addRowEntities = e.getRowDataEntities();
        if ("billentry_sub".equals(entryName)) {
            this.initSubEntryRow(addRowEntities);
        } else if ("billentry".equals(entryName) && this.isInvOrg((DynamicObject) this.getModel().getValue("org"))) {
            // 库存组织新增物料明细行，初始化发料明细的发料组织及委外所有者
            int[] rowIndexes = new int[addRowEntities.length];
            // The row indexes are collected while filling orgs, so initAllSubOwner can then reach
            // each new row's issue rows through the model.
            for (int i = 0; i < addRowEntities.length; i++) {
                RowDataEntity rowEntity = addRowEntities[i];
                this.initAllSubDeliverOrg(rowEntity.getDataEntity());
                rowIndexes[i] = rowEntity.getRowIndex();
            }
            this.initAllSubOwner(rowIndexes);
        }
    }

    /**
     * A multi-select in the material picker fills consecutive rows from the current row. With
     * current row 2 and three picks, rows 2, 3 and 4 get the default feed type. The default is
     * derived from the current row's line type only, and rows whose default is "not input" lose
     * their issue rows.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        IDataModel model = this.getModel();
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("material".equals(key)) {
            int currentRowIndex = e.getCurrentRowIndex();
            ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
            String defValue = this.getDefaultSubType((DynamicObject) model.getValue("linetype", currentRowIndex));
            // Written under the stop flag so changeSubType does not open its dialog for each
            // filled row.
            this.stopChange();
            for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                model.setValue("subtype", defValue, i + currentRowIndex);
                if (SubType.isNotInput(defValue)) {
                    this.clearSubEntry(i + currentRowIndex);
                }
            }
            this.startChange();
        }
    }

    /**
     * Completes operations that were paused for confirmation, dispatching on the callback id given
     * when the dialog was opened.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (messageBoxClosedEvent.getCallBackId()) {
            // 委外投料方式修改提示
            case SUB_TYPE_CONFIRM:
                this.confirmCallBackChangeSubType(messageBoxClosedEvent);
                break;
            case "callback_linetype":
                if (MessageBoxResult.Yes.equals(result)) {
                    // The custom value is a JSON map; key "linetype_rowindex" gives the material
                    // row whose feed type is reset to its line-type default.
                    Map<String, String> params = SerializationUtils
                            .fromJsonString(messageBoxClosedEvent.getCustomVaule(), Map.class);
                    if (params != null && !params.isEmpty()) {
                        int rowIndex = Integer.parseInt(params.get("linetype_rowindex"));
                        IDataModel model = this.getModel();
                        DynamicObject lineType = (DynamicObject) model.getValue("linetype", rowIndex);
                        String defaultSubType = this.getDefaultSubType(lineType);
                        this.stopChange();
                        model.setValue("subtype", defaultSubType, rowIndex);
                        if (SubType.isNotInput(defaultSubType)) {
                            this.clearSubEntry(rowIndex);
                        }
                        this.startChange();
                    }
                }
                break;
            case "payaccordsetting":
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    OperateOption option = OperateOption.create();
                    // The operation is invoked again with variable "payaccordsetting" set to
                    // "true", so beforeChangePrePaySetting lets it through instead of asking
                    // again.
                    option.setVariableValue("payaccordsetting", "true");
                    this.getView().invokeOperation("payaccordsetting", option);
                }
                break;
            // 按BOM展开确认
            case "expandbom":
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    EntryGrid entryGrid = this.getControl("billentry");
                    int[] selectRows = entryGrid.getSelectRows();
                    // 先清空发料明细，再按BOM展开
                    for (int i = 0; i < selectRows.length; i++) {
                        // Issue rows of every selected row are cleared first, so the expansion
                        // that follows rebuilds them instead of appending to old rows.
                        this.clearSubEntry(selectRows[i]);
                    }
                    OperateOption option = OperateOption.create();
                    // The "true" variable makes beforeExpandBom skip its checks on this second
                    // run. afterDoOperation then calls afterExpandBom.
                    option.setVariableValue("expandbom", "true");
                    this.getView().invokeOperation("expandbom", option);
                }
                break;
            case BOM_CONFIRM:
                this.callBackChangeBom(messageBoxClosedEvent);
                break;
        }
    }

    /**
     * 修改委外投料方式提示回调，是：重置BOM编码并清除发料明细；否：恢复原投料方式
     *
     * @param messageBoxClosedEvent
     */
    private void confirmCallBackChangeSubType(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String param = messageBoxClosedEvent.getCustomVaule();
        int splitIndex = param.lastIndexOf(',');
        int rowIndex = Integer.parseInt(param.substring(splitIndex + 1));
        String oldValue = param.substring(0, splitIndex);
        String subType = (String) this.getModel().getValue("subtype", rowIndex);
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bom", rowIndex);
        if (MessageBoxResult.Yes.equals(result)) {
            this.stopChange();
            if (SubType.BOM.getValue().equals(subType)) {
                // 按BOM投料，获取物料默认BOM
                setDefBom(rowIndex, subType);
            } else {
                this.getModel().setValue("bom", null, rowIndex);
            }

            this.startChange();
            this.clearSubEntry(rowIndex);
        } else {
            IDataModel model = this.getModel();
            this.stopChange();
            // Restoring under the stop flag keeps changeSubType from reacting to the restore and
            // prompting again.
            model.setValue("subtype", oldValue, rowIndex);
            this.startChange();
        }
    }

    /**
     * Finishes changeBom's dialog. It returns silently when the custom value is blank, parses to
     * an empty map, or lacks either key.
     */
    private void callBackChangeBom(MessageBoxClosedEvent messageBoxClosedEvent) {
        String customValue = messageBoxClosedEvent.getCustomVaule();
        if (customValue == null || StringUtils.isBlank(customValue)) {
            return;
        }
        Map<String, String> param = SerializationUtils.fromJsonString(customValue, Map.class);
        if (param == null || param.isEmpty()) {
            return;
        }
        Long bomoldvalue = param.get("bomoldvalue") == null ? null : Long.parseLong(param.get("bomoldvalue"));
        Integer rowindex = param.get("rowindex") == null ? null : Integer.parseInt(param.get("rowindex"));
        if (bomoldvalue == null || rowindex == null) {
            return;
        }
        // Yes keeps the new BOM and clears the row's issue rows. No writes the old id back under
        // the stop flag so changeBom is not re-triggered; an old value of 0 means there was no BOM
        // before.
        if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.clearSubEntry(rowindex);
        } else {
            this.stopChange();
            this.getModel().setValue("bom", bomoldvalue, rowindex);
            this.startChange();
        }
    }

    /**
     * Runs pre-checks for four operation keys; every other operation passes untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "showsublist":
                this.beforeShowSubList(args);
                break;
            case "subdeliver":
                // 发料
                this.prepareSubListIds(args, false);
                break;
            case "payaccordsetting":
                this.beforeChangePrePaySetting(args);
                break;
            // 按BOM展开操作
            case "expandbom":
                this.beforeExpandBom(args);
                break;
            default:
                return;
        }
    }

    /**
     * First run: needs an order date, at least one and at most 100 selected rows, and for each
     * selected row feed type BOM and a BOM code, checked in order. It cancels at the first failing
     * row. If any selected row already has issue rows, it asks and cancels; Yes re-invokes the
     * operation. The second run carries variable "expandbom" = "true" and passes straight through.
     */
    private void beforeExpandBom(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        if ("true".equals(option.getVariableValue("expandbom", ""))) {
            return;
        }
        Date bizTime = (Date) this.getModel().getValue("biztime");
        if (bizTime == null) {
            this.showTipNotification(ResManager.loadKDString("请选择订单日期。", "ScPoEditPlugin_9", "scmc-sctm"));
            args.setCancel(true);
            return;
        }
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ScPoEditPlugin_10", "scmc-sctm"));
            args.setCancel(true);
            return;
        }
        // Selecting 101 rows exceeds MAX_EXPANDBOM_COUNT and cancels; exactly 100 is accepted.
        if (selectRows.length > MAX_EXPANDBOM_COUNT) {
            this.showTipNotification(ResManager.loadKDString("最多支持100行物料明细行展开，请修改。", "ScPoEditPlugin_11", "scmc-sctm"));
            args.setCancel(true);
            return;
        }
        for (int i = 0; i < selectRows.length; i++) {
            // 投料方式判断
            String subType = (String) this.getModel().getValue("subtype", selectRows[i]);
            if (StringUtils.isBlank(subType) || !SubType.BOM.getValue().equals(subType)) {
                // Row numbers shown to the user are 1-based: selected index 0 is reported as row
                // 1.
                this.showTipNotification(String.format(ResManager
                        .loadKDString("物料明细第%1$s行投料方式不是BOM，无法按BOM展开，请修改投料方式。", "ScPoEditPlugin_23", "scmc-sctm"),
                        selectRows[i] + 1));
                args.setCancel(true);
                return;
            }

            // BOM编码判断
            Object bom = this.getModel().getValue("bom", selectRows[i]);
            if (bom == null) {
                this.showTipNotification(String.format(
                        ResManager.loadKDString("物料明细第%1$s行，请录入“BOM编码”。", "ScPoEditPlugin_12", "scmc-sctm"),
                        selectRows[i] + 1));
                args.setCancel(true);
                return;
            }
        }
        // One dialog is shown for the first row found with issue rows, and the operation is
        // cancelled regardless of how many such rows exist.
        for (int i = 0; i < selectRows.length; i++) {
            if (this.existSubEntry(selectRows[i])) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("expandbom", this);
                this.getView().showConfirm(ResManager.loadKDString("按BOM展开将重新生成发料明细，是否确认操作？", "ScPoEditPlugin_13", "scmc-sctm"), MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Expands the BOM of each selected BOM-type row into new issue rows. Rows without feed type
     * BOM or without a BOM are skipped silently. Each result is validated and date-filtered, then
     * components not usable by the org are removed. Surviving rows are filled, and any collected
     * error is shown instead of the success note.
     */
    private void afterExpandBom() {
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        // 采购组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Date bizTime = (Date) this.getModel().getValue("biztime");
        // One parameter map is shared by all rows. Only "parentQty" changes per row, and it is
        // overwritten before each expansion.
        Map<String, Object> parameters = new HashMap<>();
        // 展开层级
        parameters.put("expandLevel", 1);
        parameters.put("expandOrgId", org.getPkValue());
        // 组件明细自定义字段
        ArrayList<String> keys = new ArrayList<>(10);
        // These component fields are returned in each entry's custParam and copied into the issue
        // row by fillSubEntry.
        Collections.addAll(keys, "auxpty", "lossformula", "varlossrate");
        parameters.put("customEntryFields", keys);
        // 记录展开失败的提示消息
        List<String> errorMsgList = new ArrayList<>(10);
        Map<Integer, SCMCBomExpandData> bomExpandDataMap = new HashMap<>(selectRows.length);
        for (int rowIndex : selectRows) {
            String subType = (String) this.getModel().getValue("subtype", rowIndex);
            DynamicObject bom = (DynamicObject) this.getModel().getValue("bom", rowIndex);
            if (StringUtils.isNotBlank(subType) && SubType.BOM.getValue().equals(subType) && bom != null) {
                // 按BOM展开
                BigDecimal baseQty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
                if (baseQty == null) {
                    // A missing base quantity is expanded as zero rather than skipped.
                    baseQty = BigDecimal.ZERO;
                }
                parameters.put("parentQty", baseQty);
                SCMCBomExpandData bomExpandData = SCMCBomHelper.expandSCMCBOM((Long) bom.getPkValue(), ENTITY_SCBOM, parameters);
                String errorMsg = this.validateAndFilterExpandData(bomExpandData, rowIndex, bizTime);
                if (StringUtils.isNotBlank(errorMsg)) {
                    errorMsgList.add(errorMsg);
                } else {
                    bomExpandDataMap.put(rowIndex, bomExpandData);
                }
            }
        }
        if (bomExpandDataMap == null || bomExpandDataMap.isEmpty()) {
            // If no row expanded successfully, only the collected errors are shown and nothing is
            // filled.
            this.showErrorMsg(errorMsgList);
            return;
        }

        // validateAndFilterMaterial may drop rows from the map or clear it in place, so emptiness
        // is checked again before filling.
        errorMsgList.addAll(this.validateAndFilterMaterial(bomExpandDataMap, org));
        if (bomExpandDataMap == null || bomExpandDataMap.isEmpty()) {
            this.showErrorMsg(errorMsgList);
            return;
        }
        this.fillSubEntry(bomExpandDataMap);
        if (!errorMsgList.isEmpty()) {
            this.showErrorMsg(errorMsgList);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ScPoEditPlugin_14", "scmc-sctm"));
        }
    }

    /**
     * 错误消息弹框
     *
     * @param errorMsgList
     */
    private void showErrorMsg(List<String> errorMsgList) {
        // Shows all messages in one failure dialog, one message per line, with no callback.
        String errorDateRowMsg = String.join("\n", errorMsgList);
        String title = ResManager.loadKDString("按BOM展开存在失败", "ScPoEditPlugin_15", "scmc-sctm");
        getView().showConfirm(title, errorDateRowMsg, MessageBoxOptions.OK, ConfirmTypes.Fail, null);
    }


    /**
     * 批量查询校验物料是否是对应组织
     *
     * @param bomExpandDataMap
     * @param org
     * @return
     */
    private List<String> validateAndFilterMaterial(Map<Integer, SCMCBomExpandData> bomExpandDataMap, DynamicObject org) {
        // Collects the distinct component material ids of all expanded rows. It loads those that
        // are audited, enabled and usable by the org; the ids not loaded are invalid. If none
        // load, the map is cleared and one general message returned. Otherwise invalid components
        // are removed, with one message each, and rows left empty leave the map. Example: ids {11,
        // 12, 13}, loaded {11, 12}: row 0 with [11, 13] keeps [11], and row 2 with [13] is
        // dropped.
        List<String> errorMsgs = new ArrayList<>(10);
        Set<Long> materialIds = new HashSet<>(10);
        bomExpandDataMap.values().forEach(expandData -> {
            if (expandData == null) {
                return;
            }
            List<SCMCBomEntryData> entryDataList = expandData.getEntryDataList();
            if (entryDataList == null || entryDataList.isEmpty()) {
                return;
            }
            entryDataList.forEach(entry -> {
                Long entryMaterialId = entry.getEntryMaterialId();
                if (entryMaterialId != null) {
                    materialIds.add(entryMaterialId);
                }
            });
        });

        if (materialIds.isEmpty()) {
            return errorMsgs;
        }
        // 过滤条件
        QFilter idFilter = new QFilter("id", "in", materialIds);
        QFilter statusFilter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", (Long) org.getPkValue());
        // 加载数据
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("bd_material", "id", new QFilter[]{idFilter, statusFilter, enableFilter, useOrgFilter});
        if (load == null || load.isEmpty()) {
            // 如果BOM组件编码均不是当前采购组织已审核可用的物料，则不进行处理。
            errorMsgs.add(ResManager.loadKDString("物料明细按BOM展开失败，BOM维护的组件编码均不是当前采购组织已审核可用的物料。", "ScPoEditPlugin_17", "scmc-sctm"));
            // Clearing the caller's map is how the caller learns that nothing can be filled.
            bomExpandDataMap.clear();
            return errorMsgs;
        }

        // 过滤物料id
        Set<Object> keySet = load.keySet();
        if (!keySet.isEmpty()) {
            // After removing the loaded ids, the set holds only the ids that failed at least one
            // filter.
            materialIds.removeAll(keySet);
        }
        if (materialIds.isEmpty()) {
            // 如果过滤完后物料id集合为空，表示不需要进行过滤
            return errorMsgs;
        }
        Iterator<Map.Entry<Integer, SCMCBomExpandData>> bomsiterator = bomExpandDataMap.entrySet().iterator();
        while (bomsiterator.hasNext()) {
            // 遍历物料数据
            Map.Entry<Integer, SCMCBomExpandData> bomExpandData = bomsiterator.next();
            Integer index = bomExpandData.getKey();
            SCMCBomExpandData expandData = bomExpandData.getValue();
            // Map entries come from validateAndFilterExpandData, which only admits rows with a
            // non-empty component list.
            List<SCMCBomEntryData> entryDataList = expandData.getEntryDataList();
            Iterator<SCMCBomEntryData> iterator = entryDataList.iterator();
            while (iterator.hasNext()) {
                SCMCBomEntryData entryData = iterator.next();
                Long entryMaterialId = entryData.getEntryMaterialId();
                String entryMaterialNumber = entryData.getEntryMaterialNumber();
                if (entryMaterialId != null && materialIds.contains(entryMaterialId)) {
                    // 组件编码不是可用物料，移除数据并组装提示消息
                    errorMsgs.add(String.format(ResManager.loadKDString("物料明细第%1$s行展开失败，组件编码%2$s不是当前采购组织已审核可用的物料。", "ScPoEditPlugin_16", "scmc-sctm"), index + 1, entryMaterialNumber));
                    iterator.remove();
                }
            }
            if (entryDataList.isEmpty()) {
                bomsiterator.remove();
            }
        }
        return errorMsgs;
    }

    /**
     * 校验展开数据，控制物料id、结束日期是否符合
     *
     * @param bomExpandData
     * @param rowIndex
     * @return
     */
    private String validateAndFilterExpandData(SCMCBomExpandData bomExpandData, int rowIndex, Date bizTime) {
        // Returns an error text for the row, or null when at least one component is kept. A status
        // other than "SUCCESS" reports the expansion message, and an empty result reports a BOM
        // maintenance error. Components are removed when null, when either date is missing, or
        // when the order date falls outside them. Components are also removed when an in-range one
        // has a null or zero material id.
        if (!"SUCCESS".equals(bomExpandData.getResultStatus())) {
            return String.format(ResManager.loadKDString("物料明细第%1$s行，按BOM展开失败，%2$s", "ScPoEditPlugin_18", "scmc-sctm"), rowIndex + 1, bomExpandData.getResultMsg());
        }
        List<SCMCBomEntryData> entryDataList = bomExpandData.getEntryDataList();
        if (entryDataList == null || entryDataList.isEmpty()) {
            return String.format(ResManager.loadKDString("物料明细第%1$s行，按BOM展开失败，BOM维护异常。", "ScPoEditPlugin_19", "scmc-sctm"), rowIndex + 1);
        }
        Iterator<SCMCBomEntryData> iterator = entryDataList.iterator();
        while (iterator.hasNext()) {
            //遍历 组件明细数据  清除不符合条件的数据
            SCMCBomEntryData entryData = iterator.next();
            if (entryData == null) {
                iterator.remove();
                continue;
            }
            Date entryInvalidDate = entryData.getEntryInvalidDate();
            Date entryValidDate = entryData.getEntryValidDate();
            if (entryInvalidDate == null || entryValidDate == null) {
                // 如果"无效日期"或"生效日期"为空，则进行过滤
                iterator.remove();
                continue;
            }
            // Both ends are inclusive: with valid date V and invalid date I, a component is kept
            // when V ≤ bizTime ≤ I, compared as full timestamps.
            if (bizTime.compareTo(entryValidDate) >= 0 && bizTime.compareTo(entryInvalidDate) <= 0) {
                // 如果bizTime在entryValidDate和entryInvalidDate之间，进行进一步验证
                Long entryMaterialId = entryData.getEntryMaterialId();
                if (entryMaterialId == null || entryMaterialId.compareTo(0L) == 0) {
                    // 如果entryMaterialId为空或者等于0，则进行过滤
                    iterator.remove();
                }
            } else {
                iterator.remove();
            }
        }

        // The date-range message is also returned when components were removed for a missing
        // material id.
        if (entryDataList.isEmpty()) {
            // 如果过滤完后为空，则构造一个错误消息
            return String.format(ResManager.loadKDString("物料明细第%1$s行展开失败，“订单日期”不在BOM组件有效期范围内。", "ScPoEditPlugin_20", "scmc-sctm"), rowIndex + 1);
        }

        return null;
    }

    /**
     * Appends one issue row per kept component to each expanded material row. It sets material,
     * units, usage ratio, quantity type, owner type default, today's delivery date and the custom
     * fields. Reference data is then loaded, each filled row is recomputed, and its group total
     * refreshed.
     */
    private void fillSubEntry(Map<Integer, SCMCBomExpandData> bomExpandDataMap) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
        FieldProp ownertype = (FieldProp) getModel().getProperty("subownertype");
        Object ownertypeDefValue = ownertype.getDefValue();
        Date delDateDefValue = TimeServiceHelper.today();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Outside an inventory org, the issuing org and owner ids are written as 0. For an
        // inventory org, the owner is the cached default, which may be null.
        Long defaultOwner = 0L;
        Long defaultDelOrg = 0L;
        if (isInvOrg(org)) {
            defaultOwner = getDefaultOwnerFromCache((Long) org.getPkValue());
            defaultDelOrg = (Long) org.getPkValue();
        }

        // 保存需要重新计算的物料主单据行，避免再次遍历
        List<Integer> fillRowIndexs = new ArrayList<>(10);
        for (Map.Entry<Integer, SCMCBomExpandData> bomData : bomExpandDataMap.entrySet()) {
            Integer rowIndex = bomData.getKey();
            SCMCBomExpandData expandData = bomData.getValue();
            if (expandData == null) {
                continue;
            }
            List<SCMCBomEntryData> entryDataList = expandData.getEntryDataList();
            if (entryDataList == null || entryDataList.isEmpty()) {
                continue;
            }
            DynamicObject matEntry = billentrys.get(rowIndex);

            DynamicObjectCollection subEntrys = matEntry.getDynamicObjectCollection("billentry_sub");
            for (int i = 0; i < entryDataList.size(); i++) {
                SCMCBomEntryData bomEntryData = entryDataList.get(i);
                if (bomEntryData == null) {
                    continue;
                }
                Long entryMaterialId = bomEntryData.getEntryMaterialId();
                Long entryUnitId = bomEntryData.getEntryUnitId();
                BigDecimal entryQtyDenominator = bomEntryData.getEntryQtyDenominator();
                BigDecimal entryQtyNumerator = bomEntryData.getEntryQtyNumerator();
                String entryQtyType = bomEntryData.getEntryQtyType();
                // 填充发料明细数据
                DynamicObject newSubEntry = subEntrys.addNew();
                // Sequence numbers follow the component's position in the expansion list, starting
                // at 1 for each material row.
                newSubEntry.set("seq", i + 1);
                newSubEntry.set("submaterial_id", entryMaterialId);
                // 发料基本单位和发料计量单位默认与组件计量单位一致
                newSubEntry.set("subbaseunit_id", entryUnitId);
                newSubEntry.set("subunit_id", entryUnitId);
                newSubEntry.set("qtynumerator", entryQtyNumerator);
                newSubEntry.set("qtydenominator", entryQtyDenominator);
                newSubEntry.set("qtytype", entryQtyType);
                newSubEntry.set("subownertype", ownertypeDefValue);
                newSubEntry.set("subdeliverdate", delDateDefValue);

                newSubEntry.set("subdeliverorg_id", defaultDelOrg);
                newSubEntry.set("subowner_id", defaultOwner);

                Map<String, Object> custParam = bomEntryData.getCustParam();
                if (custParam != null) {
                    newSubEntry.set("wasteformula", custParam.get("lossformula"));
                    newSubEntry.set("subauxpty", custParam.get("auxpty"));
                    newSubEntry.set("scraprate", custParam.get("varlossrate"));
                }
                // The row index is added once per component, so a row with three components is
                // recomputed three times below.
                fillRowIndexs.add(rowIndex);
            }
        }

        // 加载引用属性
        BusinessDataServiceHelper.loadRefence(new Object[]{this.getModel().getDataEntity(true)}, this.getModel().getDataEntityType());
        for (int i = 0; i < fillRowIndexs.size(); i++) {
            // 重新计算用量、损耗率等字段，带单据层级更新
            Integer rowIndex = fillRowIndexs.get(i);
            DynamicObject matEntry = billentrys.get(rowIndex);
            ScPoHelper.updateAllSubEntry(matEntry);
            // The group total's changed fields are refreshed at the material row index.
            this.updateSubDelGroupQty(matEntry, rowIndex);
        }
        // 刷新发料明细
        this.getView().updateView("billentry_sub");
    }

    /**
     * Only a saved bill loaded from the database with no unsaved edits may toggle the payment
     * setting; otherwise the operation is cancelled with a tip. The first run shows a message
     * built from the current "isallowoverpay" value and cancels. Yes re-invokes with the flag,
     * which then passes.
     */
    private void beforeChangePrePaySetting(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        OperateOption option = operate.getOption();
        DynamicObject bill = this.getModel().getDataEntity();
        Object pkValue = bill.getPkValue();
        boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
        boolean dataChanged = this.getModel().getDataChanged();
        if (pkValue != null && !pkValue.equals(0L) && isFromDataBase && !dataChanged) {
            if (!"true".equals(option.getVariableValue("payaccordsetting", ""))) {
                boolean isOverPay = (Boolean) this.getModel().getValue("isallowoverpay");
                String billNo = (String) this.getModel().getValue("billno");
                String msg;
                if (isOverPay) {
                    msg = String.format(ResManager.loadKDString("%1$s单据“按履约支付”将由“是”更改为“否”，严格控制“付款金额”不允许超过单据“价税合计”，是否继续？", "ScPoEditPlugin_5", "scmc-sctm"), billNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s单据“按履约支付”将由“否”更改为“是”，允许“付款金额”超过单据“价税合计”，是否继续？", "ScPoEditPlugin_6", "scmc-sctm"), billNo);
                }

                ConfirmCallBackListener listener = new ConfirmCallBackListener("payaccordsetting", this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
                e.setCancel(true);
            }
        } else {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请保存或刷新单据。", "ScPoEditPlugin_24", "scmc-sctm"));
        }
    }

    /**
     * Opens the forms that the helpers prepare for the sub-list and issue operations when they
     * succeed and return a form parameter. It runs the expansion inside a trace span on success,
     * and refreshes the bill after the payment-setting operation whether or not it succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (key) {
            case "showsublist":
                if (operationResult.isSuccess()) {
                    Optional.ofNullable(ScPoHelper.getSubTrackDownShowParameter(args)).ifPresent(showParameter -> {
                        getView().showForm(showParameter);
                    });
                }
                break;
            case "subdeliver":
                if (operationResult.isSuccess()) {
                    Optional.ofNullable(ScPoHelper.getImOutShowParameter(args)).ifPresent(showParameter -> {
                        getView().showForm(showParameter);
                    });
                }
                break;
            // 按BOM展开
            case "expandbom":
                if (operationResult.isSuccess()) {
                    // try-with-resources closes the trace span even if afterExpandBom throws.
                    try (TraceSpan span = Tracer.create("ScPoEditPlugin", "expandbom")) {
                        afterExpandBom();
                    }
                }
                break;
            case "payaccordsetting":
                this.getView().invokeOperation("refresh");
                break;
            default:
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    /**
     * Normalizes imported material rows directly on the data objects. A row with no feed type gets
     * its line-type default and loses its issue rows when that default is "not input". Other rows
     * get issuing orgs under an inventory org, converted units, and owners for empty owner fields,
     * then a full recompute.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entry = model.getEntryEntity("billentry");
        if (entry == null) {
            return;
        }
        boolean isInvOrg = this.isInvOrg((DynamicObject) model.getValue("org"));
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            String subType = row.getString("subtype");
            // Only a null feed type counts as missing; an empty string goes to the else branch.
            if (subType == null) {
                // 导入数据投料方式为空时取默认投料方式，不投料则清空发料明细
                DynamicObject linetype = row.getDynamicObject("linetype");
                subType = this.getDefaultSubType(linetype);
                row.set("subtype", subType);
                if (SubType.isNotInput(subType)) {
                    row.set("billentry_sub", null);
                }
            } else {
                // 更新发料明细单位及数量，补全发料组织、委外所有者
                DynamicObjectCollection subEntry = row.getDynamicObjectCollection("billentry_sub");
                if (subEntry == null) {
                    continue;
                }
                if (isInvOrg) {
                    this.initAllSubDeliverOrg(row);
                }

                for (int j = 0; j < subEntry.size(); j++) {
                    DynamicObject subRow = subEntry.get(j);
                    ScPoHelper.updateSubUnit(subRow);
                    if (subRow.getDynamicObject("subowner") == null) {
                        DynamicObject subDeliverOrg = subRow.getDynamicObject("subdeliverorg");
                        // The owner default comes from the issue row's own issuing org; a row
                        // without one gets a null owner.
                        Long defaultOwner = getDefaultOwnerFromCache(subDeliverOrg == null ? null : (Long) subDeliverOrg.getPkValue());
                        // Both indexes are given, so the write lands on issue row j under material
                        // row i regardless of the current row.
                        this.setSubOwner(defaultOwner, j, i);
                    }
                }
                ScPoHelper.updateAllSubEntry(row);
            }
        }
    }

    /**
     * 费用项目物料类型行投料类型默认 不投料，其他物料类型 默认取基础资料里面 委外投料方式
     *
     * @param lineType
     */
    private String getDefaultSubType(DynamicObject lineType) {
        // Expense-item line types always get "not input"; every other line type gets the field's
        // configured default, which may be null.
        if (ScPoHelper.isExpenseItemLineType(lineType)) {
            return SubType.NOT_INPUT.getValue();
        }
        return (String) this.getDefaultValue("subtype");
    }

    /*======================= 其他方法 ==========================*/

    private void beforeShowSubList(BeforeDoOperationEventArgs args) {
        // The sub-list view is only allowed for audited bills that have at least one row not
        // marked "not input"; both failures show the same message.
        if (!BillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus"))) {
            this.showTipNotification(ScPoHelper.getNoPushedMessage());
            args.setCancel(true);
            return;
        }

        // 查看全部已下推委外出入库
        if (!this.prepareSubListIds(args, true)) {
            this.showTipNotification(ScPoHelper.getNoPushedMessage());
            args.setCancel(true);
        }
    }

    /**
     * 准备下推委外出入库使用的 单据Id参数
     *
     * @param args
     * @param filterSubType true 过滤不投料 false 不过滤
     * @return
     */
    private boolean prepareSubListIds(BeforeDoOperationEventArgs args, boolean filterSubType) {
        // Joins the primary keys of the selected material rows, or of all rows when none is
        // selected, with commas. Rows with pks 5 and 7 give "5,7". The string is stored as custom
        // param "sctm_scposublist", and the method returns whether any id was added.
        IDataModel model = this.getModel();
        StringJoiner idJoiner = new StringJoiner(",", "", "");

        int[] selectedRowIndexes = ScPoHelper.getSelectedRow(this.getControl("billentry"));
        if (selectedRowIndexes != null && selectedRowIndexes.length != 0) {
            for (int index : selectedRowIndexes) {
                addSubListId(idJoiner, model.getEntryRowEntity("billentry", index), filterSubType);
            }
        } else {
            Optional.ofNullable(model.getEntryEntity("billentry")).ifPresent(entry -> entry.forEach(row -> addSubListId(idJoiner, row, filterSubType)));
        }

        ScPoHelper.setCustomParam(args, "sctm_scposublist", idJoiner.toString());
        return idJoiner.length() > 0;
    }

    private void addSubListId(StringJoiner idJoiner, DynamicObject row, boolean filterSubType) {
        // With filterSubType true, rows marked "not input" add no id.
        if (filterSubType && ScPoHelper.isNotInput(row)) {
            return;
        }

        idJoiner.add(row.getPkValue().toString());
    }

    private void showTipNotification(String message) {
        this.getView().showTipNotification(message);
    }

    /**
     * 订单数量改变时重新计算发料明细中的“用量基数”、“上浮用量”、“下浮用量”
     *
     * @param rowIndex 订单物料明细行号
     */
    private void changeQty(int rowIndex) {
        // Skips rows marked "not input". Null quantities are treated as zero, and each issue row
        // is recomputed from the material row's quantity and base quantity. The changed fields are
        // refreshed at (issue row, material row), then the group total.
        DynamicObject entryRow = getEntryRow(rowIndex);
        if (ScPoHelper.isNotInput(entryRow)) {
            return;
        }
        BigDecimal qty = BigDecimalUtil.getNotNull(entryRow.getBigDecimal("qty"));
        BigDecimal baseQty = BigDecimalUtil.getNotNull(entryRow.getBigDecimal("baseqty"));
        DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("billentry_sub");
        if (subEntry == null) {
            return;
        }
        for (int i = 0; i < subEntry.size(); i++) {
            DynamicObject subEntryRow = subEntry.get(i);
            batchUpdateView(ScPoHelper.updateSubEntryRow(subEntryRow, qty, baseQty), i, rowIndex);
        }
        this.updateSubDelGroupQty(entryRow, rowIndex);
    }

    /**
     * 采购计量单位改变时，依据计量单位与基本单位的换算数量修改发料明细中的“用量基数”、“上浮用量”、“下浮用量”
     *
     * @param rowIndex 订单物料明细行号
     */
    private void changeUnit(int rowIndex) {
        // Only the base quantity is passed, so the helper rescales each issue row by the new unit
        // conversion; rows marked "not input" are skipped.
        DynamicObject entryRow = getEntryRow(rowIndex);
        if (ScPoHelper.isNotInput(entryRow)) {
            return;
        }
        BigDecimal baseQty = BigDecimalUtil.getNotNull(entryRow.getBigDecimal("baseqty"));
        DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("billentry_sub");
        if (subEntry == null) {
            return;
        }
        for (int i = 0; i < subEntry.size(); i++) {
            DynamicObject subEntryRow = subEntry.get(i);
            batchUpdateView(ScPoHelper.updateSubQtyRatio(subEntryRow, baseQty), i, rowIndex);
        }
        this.updateSubDelGroupQty(entryRow, rowIndex);
    }

    /**
     * 依据订单数量重新计算发料明细行并刷新界面
     *
     * @param subRowIndex
     */
    private void calcSubEntryRow(int subRowIndex) {
        // The index is a row of the issue entry now shown, and its parent is the owning material
        // row. The group-total refresh uses the first selected material row, or 0 when none is
        // selected.
        DynamicObject subEntryRow = this.getModel().getEntryRowEntity("billentry_sub", subRowIndex);
        DynamicObject parent = (DynamicObject) subEntryRow.getParent();
        batchUpdateView(ScPoHelper.updateSubEntryRow(subEntryRow, parent.getBigDecimal("qty"), parent.getBigDecimal("baseqty")), subRowIndex);
        int[] selectedRows = ScPoHelper.getSelectedRow(this.getControl("billentry"));
        this.updateSubDelGroupQty(parent, selectedRows.length == 0 ? 0 : selectedRows[0]);
    }

    /**
     * 重新计算发料明细行的基本数量并刷新界面
     *
     * @param subRowIndex
     */
    private void calcSubBaseQty(int subRowIndex) {
        // Same flow as calcSubEntryRow, but only the base quantity is recomputed from the parent's
        // base quantity.
        DynamicObject subEntryRow = this.getModel().getEntryRowEntity("billentry_sub", subRowIndex);
        DynamicObject parent = (DynamicObject) subEntryRow.getParent();
        batchUpdateView(ScPoHelper.updateSubBaseQty(subEntryRow, parent.getBigDecimal("baseqty")), subRowIndex);
        int[] selectedRows = ScPoHelper.getSelectedRow(this.getControl("billentry"));
        this.updateSubDelGroupQty(parent, selectedRows.length == 0 ? 0 : selectedRows[0]);
    }

    /**
     * @param keys 需刷新的字段
     * @param rowIndex
     */
    private void batchUpdateView(Set<String> keys, int rowIndex) {
        // Refreshes each returned field key at a row of the entry that key belongs to.
        IFormView view = this.getView();
        for (String key : keys) {
            view.updateView(key, rowIndex);
        }
    }

    /**
     * @param keys 需刷新的字段
     * @param subRowIndex
     * @param rowIndex
     */
    private void batchUpdateView(Set<String> keys, int subRowIndex, int rowIndex) {
        // Two-level refresh: subRowIndex is the issue row inside material row rowIndex.
        IFormView view = this.getView();
        for (String key : keys) {
            view.updateView(key, subRowIndex, rowIndex);
        }
    }

    /**
     * @param newValue
     * @param rowIndex
     */
    private void changeSubMaterial(DynamicObject newValue, int rowIndex) {
        // Resets usage ratio, waste formula, scrap rate and control flag to their field defaults,
        // skipping null defaults. It clears the float rates and sets both units from the new
        // material. All of this runs under the stop flag, so the writes do not each trigger
        // recalculation, and one recompute follows after the flag is reset.
        IDataModel model = this.getModel();
        this.stopChange();
        Object defaultQtyNumerator = this.getDefaultValue("qtynumerator");
        if (defaultQtyNumerator != null) {
            model.setValue("qtynumerator", defaultQtyNumerator, rowIndex);
        }

        Object defaultQtyDenominator = this.getDefaultValue("qtydenominator");
        if (defaultQtyDenominator != null) {
            model.setValue("qtydenominator", defaultQtyDenominator, rowIndex);
        }

        Object defaultWasteFormula = this.getDefaultValue("wasteformula");
        if (defaultWasteFormula != null) {
            model.setValue("wasteformula", defaultWasteFormula, rowIndex);
        }

        Object defaultScrapRate = this.getDefaultValue("scraprate");
        if (defaultScrapRate != null) {
            model.setValue("scraprate", defaultScrapRate, rowIndex);
        }

        Object defaultIsControlSubQty = this.getDefaultValue("iscontrolsubqty");
        if (defaultIsControlSubQty != null) {
            model.setValue("iscontrolsubqty", defaultIsControlSubQty, rowIndex);
        }

        // Passing FALSE forces the rates to be cleared, since the control flag was just reset.
        this.clearSubRateUpDown(Boolean.FALSE, rowIndex);
        this.initSubUnit(newValue, rowIndex);
        this.startChange();
        this.calcSubEntryRow(rowIndex);
    }

    /**
     * A blank new feed type is ignored. With issue rows present, a confirm dialog opens; with
     * none, the BOM is set from the material's default or cleared. When a BOM is set and the new
     * type is BOM, no dialog is shown and nothing is cleared.
     */
    private void changeSubType(String oldValue, String newValue, int rowIndex) {
        if (StringUtils.isBlank(newValue)) {
            return;
        }
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bom", rowIndex);
        if (this.existSubEntry(rowIndex)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(SUB_TYPE_CONFIRM, "");
            // Any value other than the input and not-input values is shown with the BOM name.
            String subTypeName = SubType.INPUT.getValue().equals(newValue) ? SubType.INPUT.getName() : (SubType.NOT_INPUT.getValue().equals(newValue) ? SubType.NOT_INPUT.getName() : SubType.BOM.getName());
            String confirmMsg = String.format(ResManager.loadKDString("修改投料方式为“%s”，将清除当前发料明细信息，是否确认修改？", "ScPoEditPlugin_22", "scmc-sctm"), subTypeName);
            if (bom == null) {
                // A null old value is sent as an empty string, giving a custom value such as ",3".
                this.getView().showConfirm(confirmMsg, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, Optional.ofNullable(oldValue).orElse("") + "," + rowIndex);
            } else if ((SubType.isNotInput(newValue) || SubType.INPUT.getValue().equals(newValue)) && bom != null) {
                this.getView().showConfirm(ResManager.loadKDString("修改投料方式，将清除BOM编码和发料明细信息，是否确认修改？", "ScPoEditPlugin_21",
                                "scmc-sctm"), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null,
                        Optional.ofNullable(oldValue).orElse("") + "," + rowIndex);
            }
        } else {
            if (SubType.BOM.getValue().equals(newValue)) {
                setDefBom(rowIndex, newValue);
            } else if (bom != null) {
                this.stopChange();
                this.getModel().setValue("bom", null, rowIndex);
                this.startChange();
            }
        }
    }

    /**
     * Writes the material's default BOM for the row under the stop flag. It does nothing unless
     * material, master id and org are present and the feed type is BOM, and an existing BOM is
     * kept when no default is found.
     */
    private void setDefBom(int rowIndex, String subType) {
        // 获取物料
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
        if (material == null || !SubType.BOM.getValue().equals(subType)) {
            return;
        }
        DynamicObject masterid = material.getDynamicObject("masterid");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (masterid == null || org == null) {
            return;
        }
        // 获取BOM信息
        Long defaultBom = ScPoHelper.getDefaultBom((Long) masterid.getPkValue(), (Long) org.getPkValue());
        if (defaultBom != null) {
            this.stopChange();
            this.getModel().setValue("bom", defaultBom, rowIndex);
            this.startChange();
        }
    }

    /**
     * 判断物料明细指定行索引是否存在发料明细
     *
     * @param entryRowIndex
     * @return
     */
    private boolean existSubEntry(int entryRowIndex) {
        // For entity "sctm_scpo", any issue row counts. For other bill entities, only issue rows
        // whose change type is UPDATE or ADDNEW count. For example, two rows that are both CANCEL
        // give false.
        DynamicObjectCollection subEntry = this.getSubEntry(entryRowIndex);
        // 根据单据实体区分委外订单与其他单据
        String entityNo = this.getModel().getDataEntityType().getName();
        // 委外订单，直接判断发料明细是否为空即可
        if ("sctm_scpo".equals(entityNo)) {
            return subEntry != null && !subEntry.isEmpty();
        }
        // 其他单据，仅存在变更状态为修改或新增的发料明细时视为存在
        if (subEntry == null || subEntry.isEmpty()) {
            return false;
        }
        for (Iterator<DynamicObject> subIterator = subEntry.iterator(); subIterator.hasNext(); ) {
            DynamicObject subRow = subIterator.next();    // 发料明细
            String changeType = subRow.getString("subentrychangetype");
            if (changeType != null && (ChangeTypeEnum.UPDATE.getValue().equals(changeType) ||
                    ChangeTypeEnum.ADDNEW.getValue().equals(changeType))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清除物料信息下面的发料明细
     *
     * @param entryRow
     */
    private void clearSubEntry(int entryRow) {
        // For entity "sctm_scpo", the whole issue collection is replaced by null. Otherwise UPDATE
        // rows become CANCEL and stay, ADDNEW rows are removed, and rows of any other change type
        // are left as they are. The issue grid is refreshed except when the non-"sctm_scpo"
        // collection is already empty.
        DynamicObject row = getEntryRow(entryRow);
        // 根据单据实体区分委外订单与其他单据
        String entityNo = this.getModel().getDataEntityType().getName();
        // 委外订单，直接清除所有数据
        if ("sctm_scpo".equals(entityNo)) {
            row.set("billentry_sub", null);
        } else {
            // 其他单据，根据"变更状态"处理发料明细
            DynamicObjectCollection subEntrys = row.getDynamicObjectCollection("billentry_sub");
            if (subEntrys == null || subEntrys.isEmpty()) {
                return;
            }
            for (Iterator<DynamicObject> subIterator = subEntrys.iterator(); subIterator.hasNext(); ) {
                DynamicObject subEntry = subIterator.next();    // 发料明细
                if (ChangeTypeEnum.UPDATE.getValue().equals(subEntry.getString("subentrychangetype"))) {
                    // 变更状态：只是取消发料明细，并不是直接删除
                    subEntry.set("subentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                } else if (ChangeTypeEnum.ADDNEW.getValue().equals(subEntry.getString("subentrychangetype"))) {
                    // 变更状态：如果 为ChangeTypeEnum.ADDNEW.getValue() 代表发料明细为新增状态，直接删除
                    subIterator.remove();
                }
            }
        }
        // 自动刷新发料明细
        this.getView().updateView("billentry_sub");
    }

    /**
     * 获取发料明细实体对象
     *
     * @param entryRowIndex
     * @return
     */
    private DynamicObjectCollection getSubEntry(int entryRowIndex) {
        return getEntryRow(entryRowIndex).getDynamicObjectCollection("billentry_sub");
    }

    /**
     * 获取指定行订单物料明细
     *
     * @param entryRowIndex
     * @return
     */
    private DynamicObject getEntryRow(int entryRowIndex) {
        return this.getModel().getEntryRowEntity("billentry", entryRowIndex);
    }

    /**
     * The index is a row of the issue entry currently shown, that is, under the current material
     * row.
     */
    private DynamicObject getSubEntryRow(int subEntryRowIndex) {
        return this.getModel().getEntryRowEntity("billentry_sub", subEntryRowIndex);
    }

    /**
     * 费用项目行投料方式初始化为不投料
     *
     * @param entry
     */
    private void initSubType(DynamicObjectCollection entry) {
        // Only expense-item rows are changed; other rows keep whatever feed type they were created
        // with.
        for (DynamicObject row : entry) {
            if (ScPoHelper.isExpenseItemLineType(row.getDynamicObject("linetype"))) {
                row.set("subtype", SubType.NOT_INPUT.getValue());
            }
        }
    }

    /**
     * 发料明细默认带出组件“计量单位”
     *
     * @param subMaterial
     * @param subRowIndex
     */
    private void initSubUnit(DynamicObject subMaterial, int subRowIndex) {
        // Base unit and issue unit both get the material's default unit; each write goes through
        // the model, so it fires propertyChanged unless the stop flag is set.
        IDataModel model = this.getModel();
        DynamicObject subBaseUnit = ScPoHelper.getDefaultUnit(subMaterial);
        model.setValue("subbaseunit", subBaseUnit, subRowIndex);
        model.setValue("subunit", subBaseUnit, subRowIndex);
    }

    /**
     * Runs only under an inventory org. For each added issue row it fills an empty issuing org
     * with the header org and an empty owner with that org's default owner, then recomputes the
     * row.
     */
    private void initSubEntryRow(RowDataEntity[] rowDataEntities) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (!isInvOrg(org)) {
            return;
        }
        Long defaultOwner = getDefaultOwnerFromCache((Long) org.getPkValue());
        // 新增发料明细时默认发料组织为当前组织、委外所有者为组织对应的默认委外所有者
        for (RowDataEntity dataEntity : rowDataEntities) {
            int index = dataEntity.getRowIndex();
            if (model.getValue("subdeliverorg", index) == null) {
                // This write goes through the model, so unless changes are stopped,
                // propertyChanged may already set the owner via initSubOwner; the check below then
                // only fills an owner still empty.
                model.setValue("subdeliverorg", org, index);
            }

            if (defaultOwner != null && model.getValue("subowner", index) == null) {
                this.setSubOwner(defaultOwner, index);
            }

            this.calcSubEntryRow(index);
        }
    }

    /**
     * 初始化全部发料明细发料组织为当前单据头组织
     *
     * @param row
     */
    private void initAllSubDeliverOrg(DynamicObject row) {
        // Works on the data objects directly, so no change events fire. Only empty issuing orgs
        // are filled, and a missing header org leaves the rows untouched.
        DynamicObjectCollection subEntry = row.getDynamicObjectCollection("billentry_sub");
        if (subEntry == null || subEntry.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }
        for (DynamicObject subRow : subEntry) {
            if (subRow.getDynamicObject("subdeliverorg") == null) {
                subRow.set("subdeliverorg", org);
            }
        }
    }

    /**
     * 设置所有发料明细的委外所有者为当前组织的默认委外所有者
     *
     * @param rowIndexes
     */
    private void initAllSubOwner(int... rowIndexes) {
        // Writes the header org's default owner to every issue row of the given material rows,
        // overwriting existing owners where the owner type allows. A missing default ends the
        // whole method, which has the same effect for every row, since all rows use the same
        // header org.
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }
        for (int rowIndex : rowIndexes) {
            DynamicObjectCollection subEntry = this.getSubEntry(rowIndex);
            if (subEntry == null || subEntry.isEmpty()) {
                continue;
            }
            Long defaultOwner = getDefaultOwnerFromCache((Long) org.getPkValue());
            if (defaultOwner == null) {
                return;
            }
            for (int i = 0; i < subEntry.size(); i++) {
                this.setSubOwner(defaultOwner, i, rowIndex);
            }
        }
    }

    /**
     * 依据发料组织重置委外所有者
     *
     * @param org
     * @param subRowIndex
     */
    private void initSubOwner(DynamicObject org, int subRowIndex) {
        // A null issuing org passes a null owner, which clears the owner where the owner type
        // allows it.
        Long defaultOwner;
        if (org == null) {
            defaultOwner = null;
        } else {
            defaultOwner = getDefaultOwnerFromCache((Long) org.getPkValue());
        }
        setSubOwner(defaultOwner, subRowIndex);
    }

    /**
     * 设置发料明细委外所有者
     *
     * @param defaultOwner
     * @param subRowIndex
     */
    private void setSubOwner(Long defaultOwner, int subRowIndex) {
        // The owner is only written when ScPoHelper.canUpdateSubOwner accepts the row's owner
        // type.
        if (!ScPoHelper.canUpdateSubOwner((String) this.getModel().getValue("subownertype", subRowIndex))) {
            return;
        }
        this.getModel().setValue("subowner", defaultOwner, subRowIndex);
    }

    /**
     * Same rule as the single-index overload, addressed as issue row subRowIndex under material
     * row rowIndex.
     */
    private void setSubOwner(Long defaultOwner, int subRowIndex, int rowIndex) {
        if (!ScPoHelper.canUpdateSubOwner((String) this.getModel().getValue("subownertype", subRowIndex, rowIndex))) {
            return;
        }
        this.getModel().setValue("subowner", defaultOwner, subRowIndex, rowIndex);
    }

    /**
     * 是否库存组织，结果按组织缓存
     *
     * @param org
     * @return
     */
    private boolean isInvOrg(DynamicObject org) {
        // A null org is never an inventory org. Results are memoized per org id for the life of
        // this plugin instance, so ScPoHelper is asked at most once per org.
        if (org == null) {
            return false;
        }
        Long orgId = (Long) org.getPkValue();
        Boolean isInvOrg = this.isInvOrgCache.get(orgId);
        if (isInvOrg == null) {
            isInvOrg = ScPoHelper.isInvOrg(orgId);
            this.isInvOrgCache.put(orgId, isInvOrg);
        }
        return isInvOrg;
    }

    /**
     * 投料方式为不投料，发料明细禁止编辑
     *
     * @param entryRowIndex
     * @return
     */
    private boolean isLockSubEntry(int entryRowIndex) {
        // Issue rows of a "not input" row are locked against adding rows in beforeItemClick.
        String subType = (String) this.getModel().getValue("subtype", entryRowIndex);
        return SubType.isNotInput(subType);
    }

    /**
     * 非强管控时清空发料明细上、下浮比率
     *
     * @param isControlSubQty
     */
    private void clearSubRateUpDown(Boolean isControlSubQty, int rowIndex) {
        // TRUE keeps the rates; FALSE or null clears both of them.
        if (isControlSubQty != null && isControlSubQty) {
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("subrateup", null, rowIndex);
        model.setValue("subratedown", null, rowIndex);
    }

    private void registerBeforeF7SelectListener(String... controlNames) {
        for (String name : controlNames) {
            Optional.ofNullable(this.getControl(name)).ifPresent(control -> ((BasedataEdit) control).addBeforeF7SelectListener(this));
        }
    }

    /**
     * The flag is a plain string, not a counter: any startChange inside a stopped section turns
     * handling back on for the outer code too.
     */
    private void stopChange() {
        this.getPageCache().put("stopChange", "true");
    }

    private void startChange() {
        this.getPageCache().put("stopChange", "false");
    }

    /**
     * 更新发料明细待发数量合计
     *
     * @param row
     * @param rowIndex
     */
    private void updateSubDelGroupQty(DynamicObject row, int rowIndex) {
        // The helper recomputes the material row's group totals and returns the changed field
        // keys, which are refreshed at rowIndex.
        batchUpdateView(ScPoHelper.updateSubDelGroupQty(row), rowIndex);
    }

    /**
     * 获取组织的默认委外所有者优先从缓存中获取
     *
     * @param orgId 采购组织ID
     * @return 如果不存在产生默认委外所有者的规则，则返回NULL,
     */
    private Long getDefaultOwnerFromCache(Long orgId) {
        // A null org id gives null. A missing default owner is cached as 0 and returned as null,
        // so OwnerHelper is asked once per org. For example, if org 10 has no default, 0 is stored
        // and later calls return null without a lookup.
        if (orgId == null) {
            return null;
        }
        Long ownerId = this.orgOwnerCache.get(orgId);
        if (ownerId == null) {
            ownerId = OwnerHelper.getDefaultOwner(orgId);

            // 先存入缓存，用0表示null值
            this.orgOwnerCache.put(orgId, ownerId == null ? 0L : ownerId);
        } else if (ownerId.longValue() == 0L) {
            ownerId = null;
        }
        return ownerId;
    }

    /**
     * Returns the field's configured default, or null when the model has no such property.
     */
    private Object getDefaultValue(String propertyName) {
        FieldProp prop = (FieldProp) this.getModel().getProperty(propertyName);
        if (prop == null) {
            return null;
        }
        return prop.getDefValue();
    }

    /**
     * 是否导入生成
     *
     * @return
     */
    private boolean isImport() {
        // True only when the page cache holds "1" under key "billcretype"; a missing page cache
        // gives false.
        IPageCache pageCache = this.getPageCache();
        return pageCache != null && "1".equals(pageCache.get("billcretype"));
    }
}
