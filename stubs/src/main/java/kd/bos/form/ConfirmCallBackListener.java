package kd.bos.form;

/** 苍穹平台替身：确认框回调标识；回答交给界面的全部插件。 */
public class ConfirmCallBackListener {

    private final String callBackId;

    /**
     * The plugin argument is dropped here, unlike the platform, where it names the plugin that
     * receives the answer.
     */
    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
