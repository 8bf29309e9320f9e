package csdk.gluapptracking.util;

import java.util.List;
import java.util.Map;

/**
 * Typed reads from a config map. A dotted key such as "a.b.c" is looked up as given first, then
 * through nested maps ("a" then "b.c", "a.b" then "c", ...). A null map, a missing key or a value
 * of another type gives the default.
 */
public final class ConfigUtil {
    private ConfigUtil() {
    }

    public static boolean getBoolean(Map<String, Object> map, String key) {
        return getBoolean(map, key, false);
    }

    /**
     * Accepts a Boolean or the strings "true" / "false" in any case.
     */
    public static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = get(map, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equalsIgnoreCase(String.valueOf(value))) {
            return true;
        }
        if ("false".equalsIgnoreCase(String.valueOf(value))) {
            return false;
        }
        return defaultValue;
    }

    public static double getDouble(Map<String, Object> map, String key) {
        return getDouble(map, key, 0d);
    }

    /**
     * Accepts any Number or a string that parses as a double.
     */
    public static double getDouble(Map<String, Object> map, String key, double defaultValue) {
        Object value = get(map, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String getString(Map<String, Object> map, String key) {
        return getString(map, key, null);
    }

    /**
     * Strings as they are; numbers and booleans as their text.
     */
    public static String getString(Map<String, Object> map, String key, String defaultValue) {
        Object value = get(map, key);
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Map<String, Object> map, String key) {
        Object value = get(map, key);
        return value instanceof List ? (List<Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        Object value = get(map, key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    private static Object get(Map<String, Object> map, String key) {
        if (map == null || key == null) {
            return null;
        }
        if (map.containsKey(key)) {
            return map.get(key);
        }
        for (int dot = key.indexOf('.'); dot >= 0; dot = key.indexOf('.', dot + 1)) {
            Object child = map.get(key.substring(0, dot));
            if (child instanceof Map) {
                Object value = get((Map<String, Object>) child, key.substring(dot + 1));
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
