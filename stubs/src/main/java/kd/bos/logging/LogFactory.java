package kd.bos.logging;

import java.util.logging.Logger;

/** 苍穹平台替身：日志交给 java.util.logging。 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return Logger.getLogger(type.getName())::info;
    }
}
