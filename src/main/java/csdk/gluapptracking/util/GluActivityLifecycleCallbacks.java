package csdk.gluapptracking.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Registered with the activity's Application, reports "onActivityResumed" / "onActivityPaused"
 * with the activity, and "onApplicationResumed" / "onApplicationPaused" when the first activity
 * of the app starts or the last one stops. The given activity counts as started at registration,
 * since the app is running when it is created.
 */
public class GluActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Application mApplication;
    private final IAction2<String, Activity> mCallback;
    private final Set<Activity> mStarted = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());

    public GluActivityLifecycleCallbacks(Activity activity, IAction2<String, Activity> callback) {
        Common.require(activity != null, "activity == null");
        Common.require(callback != null, "callback == null");
        mApplication = activity.getApplication();
        mCallback = callback;
        synchronized (this) {
            mStarted.add(activity);
        }
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public synchronized void destroy() {
        mApplication.unregisterActivityLifecycleCallbacks(this);
        mStarted.clear();
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        boolean wasInBackground = mStarted.isEmpty();
        mStarted.add(activity);
        if (wasInBackground) {
            mCallback.apply("onApplicationResumed", activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCallback.apply("onActivityResumed", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mCallback.apply("onActivityPaused", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopped(activity);
    }

    /**
     * An activity destroyed without a stop no longer keeps the app in front.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        stopped(activity);
    }

    private synchronized void stopped(Activity activity) {
        if (mStarted.remove(activity) && mStarted.isEmpty()) {
            mCallback.apply("onApplicationPaused", activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
