package kd.bos.trace;

/** 苍穹平台替身：跟踪，什么也不做。 */
public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
