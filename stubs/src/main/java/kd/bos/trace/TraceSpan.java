package kd.bos.trace;

/** 苍穹平台替身：跟踪片段，什么也不做。 */
public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
