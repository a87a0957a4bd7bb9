package kd.bos.host;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 苍穹平台替身：引入。以引入方式打开单据界面，initImportData 后对每个源数据触发 beforeImportData；未取消时按源数据
 * 填一张新单据（基础资料 {"number": ...} 或 {"id": ...} 按该属性从存储取，分录为行的列表），需要时触发 afterImportData，再保存。
 */
public class BillImporter {

    /** 引入所用的界面 */
    public final BillView view;
    /** 保存的单据主键 */
    public final List<Object> savedIds = new ArrayList<>();
    /** 被取消的源数据序号 -> 取消提示（"行,子行:提示"） */
    public final Map<Integer, List<String>> cancelMessages = new LinkedHashMap<>();

    private BillImporter(String entityName) {
        view = BillView.forImport(entityName);
    }

    public static BillImporter run(String entityName, List<Map<String, Object>> sources) {
        BillImporter importer = new BillImporter(entityName);
        BillView view = importer.view;
        InitImportDataEventArgs init = new InitImportDataEventArgs(view.getModel(), sources);
        view.fire(plugin -> plugin.initImportData(init));
        for (int i = 0; i < sources.size(); i++) {
            Map<String, Object> source = sources.get(i);
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, source);
            view.fire(plugin -> plugin.beforeImportData(before));
            if (before.isCancel()) {
                importer.cancelMessages.put(i, before.getCancelMessages());
                continue;
            }
            DynamicObject bill = new DynamicObject(view.type);
            fill(bill, source);
            view.getModel().load(bill);
            if (before.isFireAfterImportData()) {
                ImportDataEventArgs after = new ImportDataEventArgs(view, source);
                view.fire(plugin -> plugin.afterImportData(after));
            }
            importer.savedIds.addAll(OperationServiceHelper.executeOperate("save", entityName, new DynamicObject[]{bill},
                    OperateOption.create()).getSuccessPkIds());
        }
        return importer;
    }

    /**
     * 先填普通字段（多类别基础资料的类别字段在其中），再填基础资料与分录
     */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> source) {
        EntityType type = obj.getDataEntityType();
        source.forEach((key, value) -> {
            FieldProp field = type.getField(key);
            if (field != null && !field.isRef()) {
                if (value instanceof String && "date".equals(field.getType())) {
                    value = Date.from(LocalDate.parse((String) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
                } else if (value != null && "decimal".equals(field.getType())) {
                    value = new BigDecimal(value.toString());
                }
                obj.set(key, value);
            }
        });
        source.forEach((key, value) -> {
            FieldProp field = type.getField(key);
            if (field != null && field.isRef() && value instanceof Map) {
                obj.set(key, resolve(obj.getRefEntity(key), (Map<String, Object>) value));
            } else if (type.getEntry(key) != null && value instanceof List) {
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    fill(obj.getDynamicObjectCollection(key).addNew(), row);
                }
            }
        });
    }

    private static DynamicObject resolve(String entity, Map<String, Object> value) {
        if (value.isEmpty() || value.get("id") != null) {
            return Store.get(entity, value.get("id"));
        }
        Map.Entry<String, Object> prop = value.entrySet().iterator().next();
        return BusinessDataServiceHelper.loadSingleFromCache(entity, null, new QFilter[]{new QFilter(prop.getKey(), "=", prop.getValue())});
    }
}
