package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

/** 苍穹平台替身：下推并保存（BOTP）。 */
public class ConvertServiceHelper {

    public static ConvertOperationResult pushAndSave(PushArgs pushArgs) {
        throw new UnsupportedOperationException("TODO");
    }
}
