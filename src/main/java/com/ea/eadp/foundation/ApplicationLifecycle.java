/*
 * Keeps one process-wide record of the current activity and passes activity events to handlers
 * that other SDK parts register. initialize must run with a live activity before any framework
 * callbacks arrive, because it is what registers this object with that activity's Application. The
 * framework delivers only created and resumed events here. Activity results and new intents arrive
 * only when the activity itself calls notifyActivityResult or notifyActivityOnNewIntent. Handlers
 * are called in the order they were registered.
 */
package com.ea.eadp.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the game's activities once initialized and hands activity events on to the registered
 * handlers.
 */
public class ApplicationLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ApplicationLifecycle sInstance = new ApplicationLifecycle();
    /**
     * Copy-on-write, so each notify loop walks a snapshot: a handler that unregisters during a
     * callback causes no ConcurrentModificationException and still gets the current event.
     */
    private final List<ActivityEventHandler> mHandlers = new CopyOnWriteArrayList<>();
    /**
     * Not cleared on pause or destroy, so it holds the activity last passed to initialize, created
     * or resumed.
     */
    private Activity mCurrentActivity;
    private Application mApplication;

    public static ApplicationLifecycle getInstance() {
        return sInstance;
    }

    public void initialize(Activity activity, Bundle savedInstanceState) {
        mCurrentActivity = activity;
        // Unregistering first stops a second initialize from registering twice with the same
        // Application, which would deliver every callback twice.
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        // The activity given here is already created, so handlers get no onActivityCreated for it.
        mApplication = activity.getApplication();
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void registerActivityEventObserver(ActivityEventHandler handler) {
        // Registration is idempotent: a handler already present, by equals, is not added again.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterActivityEventObserver(ActivityEventHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * The framework does not call this; the activity must forward its own onActivityResult here.
     */
    public void notifyActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventHandler handler : mHandlers) {
            handler.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void notifyActivityOnNewIntent(Activity activity, Intent intent) {
        for (ActivityEventHandler handler : mHandlers) {
            handler.onNewIntent(activity, intent);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Handlers registered after an activity was created miss that activity's event.
        mCurrentActivity = activity;
        for (ActivityEventHandler handler : mHandlers) {
            handler.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Returning to an earlier activity makes it current again.
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /** Activity events for the project's SDK parts; each does nothing unless overridden. */
    public abstract static class ActivityEventHandler {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        public void onNewIntent(Activity activity, Intent intent) {
        }
    }
}
