package Runtime;

/** The runtime's log: each message goes to logcat under the tag "MMFRuntime". */
public class Log {
    public static void Log(String message) {
        android.util.Log.i("MMFRuntime", message);
    }
}
