package csdk.gluapptracking.eventbus;

import java.util.Map;

/**
 * What the trackers may publish on the event bus, and the teardown of their subscription.
 */
public interface IAppTrackingInternalCallback {
    void onDestroy();

    void publishFirebaseEvent(String name, Map<String, Object> params);

    void publishPushToken(String token);

    void publishValidateInAppPurchase(Map<String, Object> data);

    void publishRevenueReportingStatusUpdated(Map<String, Object> data);
}
