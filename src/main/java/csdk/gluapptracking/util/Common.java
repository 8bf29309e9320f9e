package csdk.gluapptracking.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Argument checks, exception wrapping and map creation.
 */
public final class Common {
    private Common() {
    }

    /**
     * Throws IllegalArgumentException with the message when the condition is false.
     */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Returns a RuntimeException for the caller to throw: the same one when it already is one,
     * otherwise one wrapping it.
     */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t);
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }
}
