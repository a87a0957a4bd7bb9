/*
 * Drives the subcontract plan list. Before the show-feed-list and feed-deliver operations, it
 * turns the selected bill and entry rows into comma-joined id strings and stores them through
 * ScPoHelper.setCustomParam. After either operation succeeds, it asks ScPoHelper for a form to
 * open. The pay-by-performance change runs in two passes: the first pass checks the selection,
 * shows a Yes/No box and cancels; then confirmCallBack re-invokes the same operation with an
 * option flag set to "true", which lets the second pass through. setFilter adds an operator-group
 * sharing filter to list queries unless an id filter with a value is already present.
 */
package kd.scmc.sctm.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.scmc.sctm.business.ScPoHelper;
import kd.scmc.sctm.common.consts.ScPoConst;
import kd.scmc.sctm.common.enums.SubType;

/**
 * 计划单列表
 *
 */
public class ScPoListPlugin extends AbstractListPlugin {

    // 委外计划最大查询数量
    private static final int MAX_QUERY_SIZE = 1000;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Keys other than these three pass through with no check.
        switch (operateKey) {
            case ScPoConst.OP_SHOW_SUB_LIST:
                beforeShowSubList(args); // 采购单列表，查看委外投料
                break;
            case ScPoConst.OP_DELIVER:
                beforeSubDeliver(args); // 采购单列表，委外投料发料
                break;
            case ScPoConst.OP_PAYACCORDSETTING:
                beforeChangePrePaySetting(args); // 按履约支付变更
                break;
            default:
                break;
        }
    }

    private void beforeChangePrePaySetting(BeforeDoOperationEventArgs e) {
        AbstractOperate operate = (AbstractOperate) e.getSource();
        OperateOption option = operate.getOption();
        // The option variable is "true" only when confirmCallBack re-invokes the operation. So
        // this block runs on the user's first click, and the second pass skips it and goes on to
        // the operation itself.
        if (!"true".equals(option.getVariableValue(ScPoConst.OP_PAYACCORDSETTING, ""))) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            // The form id comes from the list show parameter, so the query reads the bill this
            // list displays rather than a fixed entity.
            String billFormId = listShowParameter.getBillFormId();
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();

            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                Set<Long> billIds = new HashSet<>(10);
                HashSet<Boolean> isOverPayResult = new HashSet<>(3);
                // billIds collects the ids found and isOverPayResult the distinct flag values.
                // When all flags are equal, the set ends up with one element.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), billFormId, "isallowoverpay,id", new QFilter[]{new QFilter("id", "in", primaryKeyValues)}, null)) {
                    for (Row row : dataSet) {
                        isOverPayResult.add(row.getBoolean(ScPoConst.ISALLOWOVERPAY));
                        billIds.add(row.getLong("id"));
                    }
                }

                // Fewer ids found than selected means some bills no longer exist, for example 3
                // selected and 2 found. The user must refresh before any change is made.
                if (billIds.size() != primaryKeyValues.length) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "ScPoListPlugin_3", "scmc-sctm"));
                    e.setCancel(true);
                    return;
                }

                // A set holding both true and false means the selection mixes flag values, and a
                // single toggle message cannot describe both directions.
                if (isOverPayResult.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选单据“按履约支付”值不一致，请重新选择。", "ScPoListPlugin_0", "scmc-sctm"));
                    e.setCancel(true);
                    return;
                }

                Boolean isOverPay = isOverPayResult.iterator().next();
                // The message states the direction: a current true value is about to become false,
                // and a current false value is about to become true.
                String msg = isOverPay ? ResManager.loadKDString("所选单据“按履约支付”将由“是”更改为“否”，严格控制“付款金额“不允许超过单据”价税合计“，是否继续？", "ScPoListPlugin_4", "scmc-sctm")
                        : ResManager.loadKDString("所选单据“按履约支付”将由“否”更改为“是”，允许”付款金额“超过单据”价税合计“，是否继续？", "ScPoListPlugin_5", "scmc-sctm");
                // The callback id equals the operation key so that confirmCallBack can route the
                // answer back to this operation.
                ConfirmCallBackListener listener = new ConfirmCallBackListener(ScPoConst.OP_PAYACCORDSETTING, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
            }
            // Cancelled on every first pass, including an empty selection. The operation itself
            // runs only after the user answers Yes.
            e.setCancel(true);
            return;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only the two operations that open a follow-up form are handled here.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        switch (key) {
            case ScPoConst.OP_SHOW_SUB_LIST:
                if (operationResult.isSuccess()) {
                    // The helper may return null, in which case no form opens even though the
                    // operation succeeded.
                    Optional.ofNullable(ScPoHelper.getSubTrackDownShowParameter(args)).ifPresent(showParameter -> getView().showForm(showParameter));
                }
                break;
            case ScPoConst.OP_DELIVER:
                if (operationResult.isSuccess()) {
                    Optional.ofNullable(ScPoHelper.getImOutShowParameter(args)).ifPresent(showParameter -> getView().showForm(showParameter));
                }
                break;
            default:
                break;
        }

    }

    /**
     * 采购单列表，查看委外投料
     *
     * @param args
     */
    private void beforeShowSubList(BeforeDoOperationEventArgs args) {
        // 根据列表选中行获取计划ID列表 入口ID列表
        Map<Long, Set<Long>> selectedMap = getJoinSubListIdMap(args);
        // Null means nothing was selected, so the operation is cancelled without a message.
        if (selectedMap == null) {
            args.setCancel(true);
            return;
        }
        if (selectedMap.isEmpty()) {
            getView().showTipNotification(ScPoHelper.getNoPushedMessage());
            args.setCancel(true);
            return;
        }
        // 根据计划过滤，获取实际计划、入口ID列表
        int size = selectedMap.size();
        // The limit counts distinct bills, not entry rows. For example, 1001 bills with one row
        // each are refused.
        if (size > MAX_QUERY_SIZE) {
            getView().showTipNotification(ScPoHelper.getQueryMaxMessage());
            args.setCancel(true);
            return;
        }
        List<String> entryIds = new ArrayList<>();
        String idKey = "id";
        String entryIdKey = ScPoConst.BILLENTRY + "." + idKey;
        // Keeps only bills in the audited status and entries whose feed type is not the NOT_INPUT
        // code. The query returns one row per matching entry.
        QFilter qFilter = new QFilter(idKey, "in", selectedMap.keySet()).and("billstatus", "=", StatusEnum.AUDIT.getValue()).and(
                ScPoConst.BILLENTRY + "." + ScPoConst.SUB_TYPE, "!=", SubType.NOT_INPUT.getValue());
        String info = "id,billstatus," + ScPoConst.BILLENTRY + "." + idKey + "," + ScPoConst.BILLENTRY + "." + ScPoConst.SUB_TYPE;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ScPoConst.BILL_NAME, info, qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                Long entryId = row.getLong(entryIdKey);
                Long billId = row.getLong(idKey);
                // Never null here, because the query is filtered to the map's keys, so each
                // returned bill id is in the map.
                Set<Long> selectEntryIds = selectedMap.get(billId);
                // An empty set stands for a bill chosen as a whole, so every matching entry of
                // that bill is kept. Otherwise only the chosen entries are kept.
                if (selectEntryIds.isEmpty() || selectEntryIds.contains(entryId)) {
                    entryIds.add(entryId.toString());
                }
            }
        }
        // 如果 有符合过滤条件的投料信息，往前台页面传参
        if (!entryIds.isEmpty()) {
            // Entry ids go under the sctm_scposublist key as one string; for example, entries 11
            // and 12 become "11,12".
            ScPoHelper.setCustomParam(args, "sctm_scposublist", String.join(",", entryIds));
        } else {
            // 没有符合过滤条件的投料信息，提示错误信息 操作取消
            getView().showTipNotification(ScPoHelper.getNoPushedMessage());
            // Reached when the selected bills are not audited or none of their entries takes feed
            // material.
            args.setCancel(true);
        }
    }

    /**
     * 采购订单列表或计划投料列表，委外投料发料
     *
     * @param args
     */
    private void beforeSubDeliver(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // With nothing selected, the operation is not cancelled; it proceeds without custom
        // parameters.
        if (listSelectedData == null || listSelectedData.size() == 0) {
            return;
        }
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> rowIds = new HashSet<>(16);
        for (ListSelectedRow selectedRow : listSelectedData) {
            Long selectedRowId = (Long) selectedRow.getEntryPrimaryKeyValue();
            // A null or zero entry key marks a row that stands for the whole bill; any other value
            // marks an entry row.
            if (selectedRowId == null || selectedRowId == 0L) {
                billIds.add((Long) selectedRow.getPrimaryKeyValue());
            } else {
                rowIds.add(selectedRowId);
            }
        }
        // 选择了计划投料
        if (!rowIds.isEmpty()) {
            // Entry ids and bill ids go under two separate keys. Both are set when the selection
            // mixes bill rows and entry rows.
            ScPoHelper.setCustomParam(args, "sctm_scposublist", ScPoHelper.collection2Str(rowIds));
        }
        // 选择了计划
        if (!billIds.isEmpty()) {
            ScPoHelper.setCustomParam(args, ScPoConst.BILL_NAME, ScPoHelper.collection2Str(billIds));
        }
    }

    /**
     * 获取计划ID列表、入口ID列表
     *
     * @param args 操作参数
     * @return map (key) 计划ID
     * (value) 入口ID列表
     */
    private Map<Long, Set<Long>> getJoinSubListIdMap(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Returns null rather than an empty map for an empty selection, so the caller can cancel
        // silently.
        if (listSelectedData == null || listSelectedData.size() == 0) {
            return null;
        }
        Map<Long, Set<Long>> map = new HashMap<>(16);
        for (ListSelectedRow selectedRow : listSelectedData) {
            Long billId = (Long) selectedRow.getPrimaryKeyValue();
            Set<Long> selectedRowIds = map.get(billId);
            // Rows of one bill share one set. For example, rows for bill 7 with entries 5 and 6
            // give {7: {5, 6}}.
            if (selectedRowIds == null) {
                selectedRowIds = new HashSet<>(16);
            }
            Long entryId = (Long) selectedRow.getEntryPrimaryKeyValue();
            // A zero or null entry key adds nothing, which leaves the set empty for a bill-level
            // row. If the same bill also has entry rows, the set holds those entries, and only
            // they are used later.
            if (entryId != null && entryId != 0L) {
                selectedRowIds.add(entryId);
            }
            map.put(billId, selectedRowIds);
        }
        return map;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String key = event.getCallBackId();

        switch (key) {
            case ScPoConst.OP_PAYACCORDSETTING:
                // Only Yes re-runs the operation; any other answer leaves the first pass
                // cancelled.
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    OperateOption option = OperateOption.create();
                    // beforeChangePrePaySetting checks this flag to skip the confirmation on the
                    // second pass.
                    option.setVariableValue(ScPoConst.OP_PAYACCORDSETTING, "true");
                    this.getView().invokeOperation(ScPoConst.OP_PAYACCORDSETTING, option);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        // An id filter with a value means the list is restricted to specific bills. In that case
        // the method returns before adding any sharing filter.
        for (QFilter qf : qFilters) {
            if ("id".equals(qf.getProperty()) && null != qf.getValue()) {
                return;
            }
        }

        List<Long> orgList = null;
        QFilter mainOrgQFilter = e.getMainOrgQFilter(); // 获取表头主业务组织Filter
        // The main organization filter's value, when present, is passed to the sharing filter as
        // the organization list; otherwise null is passed.
        if (mainOrgQFilter != null && mainOrgQFilter.getValue() != null) {
            orgList = (List<Long>) mainOrgQFilter.getValue();
        }

        BillList billList = (BillList) e.getSource();
        String entityId = billList == null ? "" : billList.getEntityId();
        long userId = UserServiceHelper.getCurrentUserId();

        QFilter qf = new QFilter("number", "=", entityId);
        // The list's entity id selects its entity object from cache. That object's business app id
        // is needed to build the sharing filter.
        DynamicObject entityobject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", new QFilter[]{qf});

        // Without the entity object or its business app, no sharing filter is added, and the list
        // keeps only the filters set before this point.
        if (entityobject != null && entityobject.getDynamicObject("bizappid") != null) {
            // 获取“按用户组授权共享” QFilter
            QFilter operatorFilter = OperatorGroupFilterHelper.getQFilterForShare((String) entityobject.getDynamicObject("bizappid").getPkValue(), entityId,
                    "foperatorgroupisolate", OperatorGrpTypeEnum.PURCHASEGRP.getValue(), "02", userId, orgList, "operatorgroup", "operator");

            // 用户组授权共享过滤条件
            e.getQFilters().add(operatorFilter);
        }
    }
}
