package csdk.gluapptracking;

/**
 * Set by the app to receive the deep links that the trackers resolve.
 */
public interface IAppTrackingListener {
    void onDeepLinkReceived(DeepLinkEvent event);
}
