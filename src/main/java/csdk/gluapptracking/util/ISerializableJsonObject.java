package csdk.gluapptracking.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * An object that writes its own key / value pairs into an open JSON object.
 */
public interface ISerializableJsonObject {
    void write(JSONStringer stringer) throws JSONException;
}
