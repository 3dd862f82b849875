/*
 * Static logging front that caches one Log per class name. Before each write it obtains or creates
 * a default operation context named kdtx-server, so entries are written with a context present
 * even on threads that had none. Debug checks the level first and swallows exceptions, and two
 * helpers render a throwable as its message plus stack text.
 */
package kd.bos.kdtx.common.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 带context的异常logger
 *
 */
public class ExceptionLogger {
    /**
     * The map is keyed by class name, and computeIfAbsent on the concurrent map creates each Log
     * at most once per name, even when the first calls happen concurrently.
     */
    private static Map<String, Log> logs = new ConcurrentHashMap<>();

    private static Log getLog(Class<?> cla) {
        return logs.computeIfAbsent(cla.getName(), k -> LogFactory.getLog(k));
    }

    public static void error(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).error(message);
    }
    public static void error(Class<?> cla, String message, Object... objects) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).error(message, objects);
    }

    public static void error(Class<?> cla, String message, Throwable t) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).error(message, t);
    }

    public static void info(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).info(message);
    }

    public static void info(Class<?> cla, String message, Object... objects) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).info(message, objects);
    }

    public static void warn(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).warn(message);
    }

    public static void warn(Class<?> cla, String message, Throwable t) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).warn(message, t);
    }

    public static void warn(Class<?> cla, String message, Object... objects) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).warn(message, objects);
    }

    public static void debug(Class<?> cla, String message, Object... objects) {
        // getLog sits inside the try too, so any Exception from the lookup or the write is dropped
        // and debug logging never throws to the caller; the context is created only when debug
        // output will actually be written.
        try {
            Log log = getLog(cla);
            if (log.isDebugEnabled()) {
                OperationContextCreator.getOrCreateDefault("kdtx-server");
                log.debug(message, objects);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static String getStack(Throwable t) {
        // Walks down to the innermost cause, so for a RuntimeException wrapping
        // IOException("disk") the result is "disk," followed by only the IOException stack trace.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return t.getMessage() + "," + sw.toString();
    }

    /**
     * Unlike getStack, this keeps the outermost throwable: its message comes first, and
     * printStackTrace adds each cause as a Caused by section.
     */
    public static String getFullStack(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return t.getMessage() + "," + sw.toString();
    }
}
