package kd.bos.context;

/** 苍穹平台替身：请求上下文，保存当前用户。 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    /**
     * Always 1 here, while the platform's context gives the signed-in user's id.
     */
    private long currUserId = 1L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
