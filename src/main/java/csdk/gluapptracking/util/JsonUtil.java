/*
 * Converts JSON text into nested HashMaps and ArrayLists, and writes such trees back through a
 * JSONStringer. Parsing recurses down the org.json objects through toMap and fromJson, while
 * writing recurses down the map, list and value tree through writeValue.
 */
package csdk.gluapptracking.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Between JSON text and plain Map / List / value trees.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * Objects become maps, arrays lists and JSON null becomes null.
     */
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        // A null string fails with the same checked JSONException as malformed text, so callers
        // handle one exception type.
        if (json == null) {
            throw new JSONException("json == null");
        }
        return toMap(new JSONObject(json));
    }

    public static String toJson(Map<String, Object> map) throws JSONException {
        JSONStringer stringer = new JSONStringer();
        writeValue(stringer, map);
        return stringer.toString();
    }

    /**
     * Writes key and value into the open object unless the value is null.
     */
    public static void optKeyValue(JSONStringer stringer, String key, Object value) throws JSONException {
        if (value != null) {
            stringer.key(key);
            writeValue(stringer, value);
        }
    }

    /**
     * Map is checked before List, and List before ISerializableJsonObject, so an object
     * implementing several is written as the first match.
     */
    private static void writeValue(JSONStringer stringer, Object value) throws JSONException {
        if (value instanceof Map) {
            stringer.object();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a key of 1 is written as "1" and a null key
                // as "null".
                stringer.key(String.valueOf(e.getKey()));
                writeValue(stringer, e.getValue());
            }
            stringer.endObject();
        } else if (value instanceof List) {
            stringer.array();
            for (Object o : (List<?>) value) {
                writeValue(stringer, o);
            }
            stringer.endArray();
        } else if (value instanceof ISerializableJsonObject) {
            stringer.object();
            ((ISerializableJsonObject) value).write(stringer);
            stringer.endObject();
        } else {
            // A nested null is written as a JSON null, whereas optKeyValue leaves the key out
            // entirely.
            stringer.value(value == null ? JSONObject.NULL : value);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = Common.createMap();
        // The result is a HashMap, so the key order of the text is not kept.
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Example: {"a":[1,null]} gives a map whose "a" is a list holding 1 and null.
        return value == JSONObject.NULL ? null : value;
    }
}
