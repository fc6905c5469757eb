package Runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects facts about the device and the app with addInfo. Installed by
 * MMFRuntime.installCrashReporter, it logs them with an uncaught exception, then hands the
 * exception on to the handler that was there before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final Map<String, String> info = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Thread.UncaughtExceptionHandler previous;

    CrashReporter(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static void addInfo(String key, String value) {
        info.put(key, value);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringBuilder report = new StringBuilder("Crash in thread " + thread.getName());
        synchronized (info) {
            for (Map.Entry<String, String> i : info.entrySet())
                report.append('\n').append(i.getKey()).append(": ").append(i.getValue());
        }
        report.append('\n').append(android.util.Log.getStackTraceString(e));
        Log.Log(report.toString());
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
