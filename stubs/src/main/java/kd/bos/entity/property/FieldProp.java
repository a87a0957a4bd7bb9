package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 苍穹平台替身：字段属性。类型为 text、decimal、integer、boolean、date，
 * 其余为引用的实体名；以 @ 开头时引用的实体名取自同一行的另一字段（如货主类型）。
 */
public class FieldProp implements IDataEntityProperty {

    private static final String PLAIN_TYPES = ",text,decimal,integer,boolean,date,";

    private final String name;
    private final String type;
    private final Object defValue;

    public FieldProp(String name, String type, Object defValue) {
        this.name = name;
        this.type = type;
        // 小数字段未设置时为 0
        this.defValue = "decimal".equals(type) ? (defValue == null ? BigDecimal.ZERO : new BigDecimal(defValue.toString())) : defValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getDefValue() {
        return defValue;
    }

    public boolean isRef() {
        return !PLAIN_TYPES.contains("," + type + ",");
    }
}
