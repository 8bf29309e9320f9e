/*
 * Stands in for a tracker until the real one exists by wrapping every call as a lambda and either
 * queuing or forwarding it. The queue, the delegate and the destroyed flag are shared between
 * calling threads and the thread running delegateTo, and are read or changed only under this
 * object's monitor. delegateTo drains the queue in passes and sets the delegate only when a pass
 * finds the queue empty, so no call can overtake one queued before it.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.IAction1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tracker handed out before the real one is built. Calls are kept until delegateTo, replayed
 * there in order, and forwarded after. Once destroy is called, later calls are dropped; a
 * delegate that comes after that receives the kept calls and then destroy.
 */
public class QueuingAppTracking implements IGluAppTracking {
    /**
     * Calls waiting for the delegate, oldest first; filled by call and destroy, emptied only by
     * delegateTo.
     */
    private final List<IAction1<IGluAppTracking>> mQueue = new ArrayList<IAction1<IGluAppTracking>>();
    /**
     * Stays null until delegateTo finds the queue empty; from then on call and destroy forward to
     * it.
     */
    private IGluAppTracking mDelegate;
    private boolean mDestroyed;

    /**
     * Called once, on the factory's worker thread. Calls made during the replay wait their turn in
     * the queue, so the order holds.
     */
    public void delegateTo(IGluAppTracking delegate) {
        // Example: logEvent A is queued; one pass replays [A] while another thread's logEvent B,
        // still seeing no delegate, is queued; the next pass replays [B], and the third finds the
        // queue empty and sets the delegate, so a later C goes straight through after A and B.
        while (true) {
            List<IAction1<IGluAppTracking>> batch;
            synchronized (this) {
                Common.require(mDelegate == null, "delegate already set");
                if (mQueue.isEmpty()) {
                    mDelegate = delegate;
                    return;
                }
                // Copying and clearing lets the lock be dropped during the replay, so callers are
                // not blocked while the delegate runs.
                batch = new ArrayList<IAction1<IGluAppTracking>>(mQueue);
                mQueue.clear();
            }
            for (IAction1<IGluAppTracking> call : batch) {
                call.apply(delegate);
            }
        }
    }

    /**
     * The delegate is read under the lock but applied after the lock is released, so the
     * delegate's work never runs with this monitor held.
     */
    private void call(IAction1<IGluAppTracking> call) {
        IGluAppTracking delegate;
        synchronized (this) {
            if (mDestroyed) {
                return;
            }
            if (mDelegate == null) {
                mQueue.add(call);
                return;
            }
            delegate = mDelegate;
        }
        call.apply(delegate);
    }

    @Override
    public void destroy() {
        IGluAppTracking delegate;
        synchronized (this) {
            if (mDestroyed) {
                return;
            }
            // The flag is set before queuing, so even a destroy that is only queued stops later
            // calls from being kept; a second destroy returns early and is not passed on.
            mDestroyed = true;
            if (mDelegate == null) {
                mQueue.add(t -> t.destroy());
                return;
            }
            delegate = mDelegate;
        }
        delegate.destroy();
    }

    @Override
    public void setCustomProperties(Map<String, Object> data) {
        // The lambda captures argument references, so a queued map is replayed as it stands at
        // replay time.
        call(t -> t.setCustomProperties(data));
    }

    @Override
    public void trackRevenue(String sku, double priceInUSD, Map<String, Object> data) {
        call(t -> t.trackRevenue(sku, priceInUSD, data));
    }

    @Override
    public void trackRevenueInUsd(String sku, double priceInUSD, Map<String, Object> data) {
        call(t -> t.trackRevenueInUsd(sku, priceInUSD, data));
    }

    @Override
    public void internal_trackRevenue(String sku, String localizedCurrencyCode, double localizedPrice, double normalizedUSD, Map<String, Object> data) {
        call(t -> t.internal_trackRevenue(sku, localizedCurrencyCode, localizedPrice, normalizedUSD, data));
    }

    @Override
    public void trackRevenue(String sku, String currencyCode, Map<String, Object> data) {
        call(t -> t.trackRevenue(sku, currencyCode, data));
    }

    @Override
    public void logEvent(String name) {
        call(t -> t.logEvent(name));
    }

    @Override
    public void logEvent(String name, Map<String, Object> data) {
        call(t -> t.logEvent(name, data));
    }

    /**
     * Lifecycle calls are queued like the rest, so a delegate set late still sees pauses and
     * resumes in the order they happened.
     */
    @Override
    public void onPause() {
        call(t -> t.onPause());
    }

    @Override
    public void onResume() {
        call(t -> t.onResume());
    }

    @Override
    public void onActivityPause() {
        call(t -> t.onActivityPause());
    }

    @Override
    public void onActivityResume() {
        call(t -> t.onActivityResume());
    }

    @Override
    public void setPushToken(String token) {
        call(t -> t.setPushToken(token));
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overwrite) {
        call(t -> t.setGlobalProperty(key, value, overwrite));
    }

    @Override
    public void internal_SetRevID(String revID) {
        call(t -> t.internal_SetRevID(revID));
    }

    @Override
    public void internal_SetUserID(String userID) {
        call(t -> t.internal_SetUserID(userID));
    }

    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {
        call(t -> t.setAppTrackingListener(listener));
    }

    @Override
    public void setUserID(String id) {
        call(t -> t.setUserID(id));
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
        call(t -> t.internal_updatePrivacyStatus(status));
    }

    @Override
    public void internal_logAdRevenueInUSD(double normalized) {
        call(t -> t.internal_logAdRevenueInUSD(normalized));
    }
}
