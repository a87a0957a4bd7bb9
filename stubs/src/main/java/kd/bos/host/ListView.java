package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 苍穹平台替身：单据列表界面。创建元数据中的列表插件；取数前触发 setFilter（主业务组织为用户有采购职能权限的组织）；
 * 操作作用于选中行（单据 id + 分录 id）的单据。
 */
public class ListView extends FormView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private ListView(String entityName) {
        super(entityName, "listPlugins");
    }

    public static ListView open(String entityName) {
        ListView view = new ListView(entityName);
        view.registerListener();
        return view;
    }

    @Override
    public IDataModel getModel() {
        return null;
    }

    @Override
    public ListShowParameter getFormShowParameter() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(type.getName());
        return parameter;
    }

    /**
     * 选中一行：单据主键，及物料明细行主键（选整单时为 null）
     */
    public void select(Object billId, Object entryId) {
        ListSelectedRow row = new ListSelectedRow(billId, entryId);
        row.setEntryEntityKey(entryId == null ? null : "billentry");
        selectedRows.add(row);
    }

    @Override
    protected ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        return rows;
    }

    /**
     * 列表的单据：先由插件设置过滤，再从存储取满足全部过滤的单据
     */
    public List<DynamicObject> rows() {
        List<Long> orgIds = OrgViewServiceHelper.getAllPermissionOrgs(type.getName(), "02").stream()
                .map(org -> Long.valueOf(org.get("id"))).collect(Collectors.toList());
        QFilter mainOrgFilter = new QFilter("org", "in", orgIds);
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent event = new SetFilterEvent(new BillList("billlistap", type.getName()), filters, mainOrgFilter);
        fire(plugin -> ((AbstractListPlugin) plugin).setFilter(event));
        filters.add(mainOrgFilter);
        return Arrays.asList(BusinessDataServiceHelper.load(type.getName(), null, filters.toArray(new QFilter[0])));
    }

    @Override
    protected OperationResult execute(String operateKey, OperateOption option) {
        Object[] billIds = selectedRows.getPrimaryKeyValues();
        Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(type.getName(), null, new QFilter("id", "in", billIds).toArray());
        return OperationServiceHelper.executeOperate(operateKey, type.getName(), bills.values().toArray(new DynamicObject[0]), option);
    }
}
