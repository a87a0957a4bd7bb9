package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** 苍穹平台替身：操作准备字段事件（替身加载整张单据，字段只作记录）。 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
