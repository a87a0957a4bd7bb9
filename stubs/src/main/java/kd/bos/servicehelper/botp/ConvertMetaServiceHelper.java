package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;

/** 苍穹平台替身：转换规则，读自 metadata/convertrules.json。 */
public class ConvertMetaServiceHelper {

    @SuppressWarnings("unchecked")
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        Map<String, Object> json = EntityMetadataCache.readJson("metadata/convertrules.json");
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (Map<String, Object> rule : json == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) json.get("rules")) {
            if (sourceEntityNumber.equals(rule.get("source")) && targetEntityNumber.equals(rule.get("target"))) {
                rules.add(new ConvertRuleElement(rule));
            }
        }
        return rules;
    }
}
