package kd.bos.host;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 苍穹平台替身：单据界面（界面 + 数据模型 + 页面缓存）。新建或按主键从存储打开，
 * 创建元数据中的表单插件，注册监听，新建时触发 afterCreateNewData。
 */
public class BillView extends FormView {

    private final BillModel model;

    private BillView(String entityName, DynamicObject data) {
        super(entityName, "formPlugins");
        model = new BillModel(this, data);
    }

    public static BillView create(String entityName) {
        return create(entityName, new DynamicObject(EntityMetadataCache.getDataEntityType(entityName)));
    }

    /**
     * 新建单据界面，数据已预先填好（如复制、下推生成的新单）
     */
    public static BillView create(String entityName, DynamicObject data) {
        BillView view = new BillView(entityName, data);
        view.registerListener();
        view.fire(plugin -> plugin.afterCreateNewData(new EventObject(view)));
        return view;
    }

    public static BillView open(String entityName, Object pk) {
        BillView view = new BillView(entityName, BusinessDataServiceHelper.loadSingle(pk, entityName));
        view.registerListener();
        return view;
    }

    /**
     * 引入用的界面：只创建插件、注册监听，不触发新建事件
     */
    public static BillView forImport(String entityName) {
        BillView view = new BillView(entityName, new DynamicObject(EntityMetadataCache.getDataEntityType(entityName)));
        view.registerListener();
        return view;
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    @Override
    public BillShowParameter getFormShowParameter() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(type.getName());
        parameter.setPkId(model.getDataEntity().getPkValue());
        return parameter;
    }

    @Override
    protected ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    /**
     * 执行单据的操作：refresh 从存储重新读取，其余交给操作服务（保存类操作后数据不再有改动）
     */
    @Override
    protected OperationResult execute(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            model.load(BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), type.getName()));
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, type.getName(), new DynamicObject[]{model.getDataEntity()}, option);
        if (result.isSuccess() && OperationServiceHelper.isSaveOperation(type.getName(), operateKey)) {
            model.load(model.getDataEntity());
        }
        return result;
    }

    /**
     * 选中分录行，当前行为第一行
     */
    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).setSelectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /**
     * 点击工具栏按钮，返回是否未被插件取消
     */
    public boolean clickItem(String toolbarKey, String itemKey) {
        return ((Toolbar) getControl(toolbarKey)).click(itemKey);
    }

    /**
     * 打开当前行基础资料字段的 F7 列表：插件可加过滤或取消（返回 null），否则返回存储中满足过滤的对象
     */
    public List<DynamicObject> openF7(String key) {
        BasedataEdit edit = (BasedataEdit) getControl(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(model.getRefEntity(key));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, type.findProperty(key), parameter);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(evt));
        if (evt.isCancel()) {
            return null;
        }
        return Arrays.asList(BusinessDataServiceHelper.load(parameter.getBillFormId(), null,
                parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0])));
    }

    /**
     * 在 F7 中选定对象：从当前行起逐行填入（行不够时新增），再触发选择后事件
     */
    public void pickF7(String key, Object... pks) {
        List<String> path = type.getEntryPath(key);
        String entryKey = path.isEmpty() ? null : path.get(path.size() - 1);
        int row = entryKey == null ? 0 : model.getEntryCurrentRowIndex(entryKey);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i = 0; i < pks.length; i++) {
            if (entryKey != null && row + i >= model.getEntryRowCount(entryKey)) {
                model.createNewEntryRow(entryKey);
            }
            model.setValue(key, pks[i], row + i);
            selected.add(new ListSelectedRow(pks[i], null));
        }
        BasedataEdit edit = (BasedataEdit) getControl(key);
        AfterF7SelectEvent evt = new AfterF7SelectEvent(edit, row, selected);
        edit.getAfterF7SelectListeners().forEach(listener -> listener.afterF7Select(evt));
    }
}
