package csdk.gluapptracking.util.log;

import android.util.Log;

/**
 * Writes one line per call to android.util.Log: the event tag, then key=value pairs. A pair with
 * a null key writes its value alone, and is left out when both are null.
 */
public class YLogger {
    private final String mTag;

    public YLogger(String tag) {
        mTag = tag;
    }

    public void d(String event, Object... keysAndValues) {
        Log.d(mTag, format(event, keysAndValues));
    }

    public void w(String event, Object... keysAndValues) {
        Log.w(mTag, format(event, keysAndValues));
    }

    private static String format(String event, Object... keysAndValues) {
        StringBuilder sb = new StringBuilder(String.valueOf(event));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object key = keysAndValues[i];
            Object value = i + 1 < keysAndValues.length ? keysAndValues[i + 1] : null;
            if (key != null) {
                sb.append(' ').append(key).append('=').append(value);
            } else if (value != null) {
                sb.append(' ').append(value);
            }
        }
        return sb.toString();
    }
}
