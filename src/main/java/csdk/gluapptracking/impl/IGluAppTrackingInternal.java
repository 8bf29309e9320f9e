package csdk.gluapptracking.impl;

import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

/**
 * Implemented by every tracker that AppTrackingImpl holds; init hands over the callback through
 * which a tracker publishes on the event bus.
 */
public interface IGluAppTrackingInternal {
    void init(IAppTrackingInternalCallback callback);
}
