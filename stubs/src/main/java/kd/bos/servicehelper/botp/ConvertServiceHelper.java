package kd.bos.servicehelper.botp;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 苍穹平台替身：下推并保存（BOTP）。每张源单生成并保存一张目标单，选中的源分录行各成一行，
 * 字段按规则的 fields（表头）与 entryFields（分录，源字段不在分录行时取源单表头）对应；记录关联。
 */
public class ConvertServiceHelper {

    @SuppressWarnings("unchecked")
    public static ConvertOperationResult pushAndSave(PushArgs pushArgs) {
        String source = pushArgs.getSourceEntityNumber();
        String target = pushArgs.getTargetEntityNumber();
        Map<String, Object> rule = ConvertMetaServiceHelper.loadRules(source, target).stream()
                .filter(r -> r.getId().equals(pushArgs.getRuleId())).findFirst().get().getMeta();
        Map<Object, Set<Object>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : pushArgs.getSelectedRows()) {
            selected.computeIfAbsent(row.getPrimaryKeyValue(), k -> new HashSet<>()).add(row.getEntryPrimaryKeyValue());
        }
        ConvertOperationResult result = new ConvertOperationResult();
        selected.forEach((sourceId, entryIds) -> {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(sourceId, source);
            List<DynamicObject> rows = src == null ? Collections.emptyList() : src.getDynamicObjectCollection((String) rule.get("sourceEntry"))
                    .stream().filter(row -> entryIds.contains(row.getPkValue())).collect(Collectors.toList());
            if (rows.isEmpty()) {
                result.getBillReports().add(new SourceBillReport(sourceId,
                        ResManager.loadKDString("源单没有可下推的分录行。", "ConvertServiceHelper_0", "bos-botp")));
                return;
            }
            DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
            ((Map<String, String>) rule.get("fields")).forEach((to, from) -> bill.set(to, src.get(from)));
            for (DynamicObject row : rows) {
                DynamicObject targetRow = bill.getDynamicObjectCollection((String) rule.get("targetEntry")).addNew();
                ((Map<String, String>) rule.get("entryFields")).forEach((to, from) -> targetRow.set(to, (row.containsProperty(from) ? row : src).get(from)));
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
            Store.LINKS.add(new Object[]{source, sourceId, target, bill.getPkValue()});
            result.getTargetBillIds().add(bill.getPkValue());
            result.getBillReports().add(new SourceBillReport(sourceId, null));
        });
        return result;
    }
}
