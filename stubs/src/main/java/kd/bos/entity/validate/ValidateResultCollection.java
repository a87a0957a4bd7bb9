package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** 苍穹平台替身：一次操作的全部校验提示。 */
public class ValidateResultCollection {

    private final List<ValidateResult> results = new ArrayList<>();

    public List<ValidateResult> getResults() {
        return results;
    }

    public List<ValidateResult> getValidateErrors() {
        return results.stream().filter(result -> result.getLevel() == ErrorLevel.Error).collect(Collectors.toList());
    }
}
