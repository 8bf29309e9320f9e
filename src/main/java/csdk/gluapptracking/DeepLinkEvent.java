/*
 * Holds one deep-link result and writes its three fields under the same keys, either into an open
 * JSON stringer or into a new map.
 */
package csdk.gluapptracking;

import csdk.gluapptracking.util.ISerializableJsonObject;
import csdk.gluapptracking.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class DeepLinkEvent implements ISerializableJsonObject {
    public final String deepLink;
    public final String passThrough;
    public final boolean isDeferred;

    public DeepLinkEvent(String deepLink, String passThrough, boolean isDeferred) {
        this.deepLink = deepLink;
        this.passThrough = passThrough;
        this.isDeferred = isDeferred;
    }

    @Override
    public void write(JSONStringer stringer) throws JSONException {
        JsonUtil.optKeyValue(stringer, "deepLink", deepLink);
        JsonUtil.optKeyValue(stringer, "passThrough", passThrough);
        JsonUtil.optKeyValue(stringer, "isDeferred", isDeferred);
    }

    /**
     * Returns a new HashMap on each call. A null deepLink or passThrough is kept as a null value,
     * and isDeferred is boxed to a Boolean.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("deepLink", deepLink);
        map.put("passThrough", passThrough);
        map.put("isDeferred", isDeferred);

        return map;
    }
}
