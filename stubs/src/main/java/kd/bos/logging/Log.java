package kd.bos.logging;

/** 苍穹平台替身：日志接口。 */
public interface Log {

    /**
     * Only info is declared in this stub; the platform's Log interface also offers methods such as
     * error, warn and debug.
     */
    void info(String message);
}
