/*
 * Holds a shared anonymous logger for Cassandra code and renders a throwable's stack trace into a
 * string, cutting any trace longer than 100 characters down to its first half.
 */
package com.talrazo.cassandra.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Logger;

public class LoggerUtil {
    public static Logger cassandraLogger = Logger.getAnonymousLogger();
    public static String getStackTrace(final Throwable throwable) {
        Writer result = null;
        PrintWriter printWriter = null;
        try {
            result = new StringWriter();
            printWriter = new PrintWriter(result);
            throwable.printStackTrace(printWriter);
            String stackTrace = result.toString();
            int length = stackTrace.length();
            // Example: a 300-character trace returns its first 150 characters, while a trace of
            // 100 characters or fewer comes back whole.
            if (length > 100) {
                stackTrace = stackTrace.substring(0, stackTrace.length() / 2);
            }
            return stackTrace;
        } finally {
            // Each close has its own try, so a failure closing the PrintWriter still lets the
            // StringWriter be closed.
            try {
                if (printWriter != null) {
                    printWriter.close();
                }
            } catch (Exception excp) {
                excp.printStackTrace();
            }
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception excp) {
                excp.printStackTrace();
            }
        }
    }
}
