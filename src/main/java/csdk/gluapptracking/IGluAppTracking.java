package csdk.gluapptracking;

import java.util.Map;

/**
 * The tracker the game talks to. Methods named internal_* are called by the SDK's own code, such
 * as the event bus handler, rather than by the game.
 */
public interface IGluAppTracking {
    void destroy();

    void setCustomProperties(Map<String, Object> data);

    void trackRevenue(String sku, double priceInUSD, Map<String, Object> data);

    void trackRevenueInUsd(String sku, double priceInUSD, Map<String, Object> data);

    void internal_trackRevenue(String sku, String localizedCurrencyCode, double localizedPrice, double normalizedUSD, Map<String, Object> data);

    /**
     * A purchase still to be validated; the revenue is reported once validation answers.
     */
    void trackRevenue(String sku, String currencyCode, Map<String, Object> data);

    void logEvent(String name);

    void logEvent(String name, Map<String, Object> data);

    void onPause();

    void onResume();

    void onActivityPause();

    void onActivityResume();

    void setPushToken(String token);

    void setGlobalProperty(String key, String value, boolean overwrite);

    void internal_SetRevID(String revID);

    void internal_SetUserID(String userID);

    void setAppTrackingListener(IAppTrackingListener listener);

    void setUserID(String id);

    void internal_updatePrivacyStatus(PrivacyStatus status);

    void internal_logAdRevenueInUSD(double normalized);
}
