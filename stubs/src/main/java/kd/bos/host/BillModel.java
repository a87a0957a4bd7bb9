package kd.bos.host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * 苍穹平台替身：单据数据模型。setValue 保存值（引用字段给 Long 时从存储取对象）并向全部插件触发 propertyChanged；
 * 新增分录行触发 afterAddRow。
 */
public class BillModel implements IDataModel {

    private final BillView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private boolean dataChanged;

    BillModel(BillView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void load(DynamicObject data) {
        this.data = data;
        this.dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored here: the same whole data package, entries included, always
        // comes back, while the platform reads entry rows only when it is true.
        return data;
    }

    @Override
    public EntityType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return getDataEntityType().findProperty(name);
    }

    /**
     * 取属性所在的数据包：表头，或物料明细 / 发料明细的行（行号小于 0 时取当前行）；行不存在为 null
     */
    private DynamicObject holder(String name, int rowIndex, int parentRowIndex) {
        List<String> path = getDataEntityType().getEntryPath(name);
        DynamicObject obj = data;
        for (int i = 0; obj != null && i < path.size(); i++) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(path.get(i));
            int index = i == path.size() - 1 ? rowIndex : parentRowIndex;
            index = index < 0 ? getEntryCurrentRowIndex(path.get(i)) : index;
            obj = index < rows.size() ? rows.get(index) : null;
        }
        return obj;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return getValue(name, rowIndex, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        DynamicObject obj = holder(name, rowIndex, parentRowIndex);
        return obj == null ? null : obj.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        DynamicObject obj = holder(name, rowIndex, parentRowIndex);
        FieldProp field = (FieldProp) getProperty(name);
        Object oldValue = obj.get(name);
        if (field.isRef() && value != null && !(value instanceof DynamicObject)) {
            value = Store.get(obj.getRefEntity(name), value);
        }
        obj.set(name, value);
        dataChanged = true;
        int row = obj == data ? 0 : ((DynamicObjectCollection) ((DynamicObject) obj.getParent()).get(getDataEntityType().getEntryPath(name)
                .get(getDataEntityType().getEntryPath(name).size() - 1))).indexOf(obj);
        PropertyChangedArgs args = new PropertyChangedArgs(field, new ChangeData[]{new ChangeData(obj, row, oldValue, obj.get(name))});
        view.fire(plugin -> plugin.propertyChanged(args));
    }

    /**
     * 引用字段的实体名（取当前行）
     */
    public String getRefEntity(String name) {
        DynamicObject obj = holder(name, -1, -1);
        return obj == null ? ((FieldProp) getProperty(name)).getType() : obj.getRefEntity(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject obj = holder(entryKey, -1, -1);
        return obj == null ? null : obj.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    /**
     * 新增分录行（发料明细加在物料明细当前行下），成为当前行，触发 afterAddRow
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    /**
     * 新增分录行，给定行数据时加入该行（如复制来的行，可带发料明细）
     */
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rowData;
        if (row == null) {
            row = rows.addNew();
        } else {
            rows.add(row);
        }
        int rowIndex = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, rowIndex);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) getProperty(entryKey), new RowDataEntity[]{new RowDataEntity(rowIndex, row)});
        view.fire(plugin -> plugin.afterAddRow(args));
        return rowIndex;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
