package kd.bos.entity.botp;

import java.util.Map;

/** 苍穹平台替身：单据转换规则（读自 metadata/convertrules.json）。 */
public class ConvertRuleElement {

    private final Map<String, Object> meta;

    public ConvertRuleElement(Map<String, Object> meta) {
        this.meta = meta;
    }

    public String getId() {
        return (String) meta.get("id");
    }

    public boolean isEnabled() {
        return Boolean.TRUE.equals(meta.get("enabled"));
    }

    public boolean isDefRule() {
        return Boolean.TRUE.equals(meta.get("defRule"));
    }

    public Map<String, Object> getMeta() {
        return meta;
    }
}
