/*
 * Exercises the custom-tab activity in a single test, because the support check caches what it
 * finds. The test covers support detection from a registered tabs service, the view intent that is
 * launched, and the result returned on a return without a redirect, on a redirect, and on a failed
 * launch.
 */
package com.ea.eadp.browserprovider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CustomTabActivityTest {
    private static final String URL = "https://accounts.example/login";

    /**
     * Each call builds a fresh activity carrying the login URL as its extra.
     */
    private static ActivityController<CustomTabActivity> open() {
        return Robolectric.buildActivity(CustomTabActivity.class,
                new Intent().putExtra(Constants.EXTRA_URL, URL));
    }

    // Support check and launch in one test: the found Chrome package is cached in a static.
    @Test
    public void supportAndResults() {
        Application app = RuntimeEnvironment.getApplication();
        // With no service answering the custom tabs action, support is reported as false.
        assertFalse(CustomTabActivity.isCustomTabSupported(app));
        ComponentName service = new ComponentName("com.chrome.beta", "TabService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        assertTrue(CustomTabActivity.isCustomTabSupported(app));

        ActivityController<CustomTabActivity> tab = open().setup();
        ShadowActivity shadow = shadowOf(tab.get());
        // setup runs create through resume, and the activity launches the URL in the package of
        // the registered service.
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        assertEquals("com.chrome.beta", view.getPackage());
        assertFalse(tab.get().isFinishing());
        // Coming back to the activity without a redirect finishes it as a cancel.
        tab.pause().resume();
        assertTrue(tab.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());

        tab = open().setup();
        Intent redirect = new Intent(Constants.CUSTOM_TAB_REDIRECT_ACTION);
        // An intent with another action is ignored; only the redirect action finishes the
        // activity, and that same intent is returned.
        tab.newIntent(new Intent("other"));
        assertFalse(tab.get().isFinishing());
        tab.newIntent(redirect);
        assertTrue(tab.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tab.get()).getResultCode());
        assertSame(redirect, shadowOf(tab.get()).getResultIntent());

        // With checkActivities on, Robolectric fails any start that no activity resolves, so the
        // launch during create fails and the activity finishes with code 10 and an error extra.
        shadowOf(app).checkActivities(true);
        CustomTabActivity failed = open().create().get();
        assertTrue(failed.isFinishing());
        assertEquals(10, shadowOf(failed).getResultCode());
        assertNotNull(shadowOf(failed).getResultIntent().getStringExtra(Constants.EXTRA_ERROR));
    }
}
