package com.huawei.fusionstage.middleware.dtm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text, for log lines.
 */
public final class StackTraceUtil {
    private StackTraceUtil() {
    }

    /**
     * The full stack trace of the throwable, causes included.
     *
     * @param throwable throwable, may be null
     * @return its stack trace
     */
    public static String traceStackMessage(Throwable throwable) {
        // Null gives an empty string, so the result can go straight into a log message.
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // A PrintWriter over a Writer adds no buffer, so the text is complete without a flush.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
