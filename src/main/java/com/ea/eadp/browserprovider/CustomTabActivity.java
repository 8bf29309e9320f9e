/*
 * Activity that hosts one Custom Tab launch for the URL in EXTRA_URL, then waits for either a
 * redirect intent or the user coming back. A static lookup finds a Chrome-family app that offers
 * the Custom Tabs service and caches its package. isCustomTabSupported triggers that lookup, and
 * onCreate pins the tab to the cached package. mShouldCloseCustomTab links onCreate and onResume
 * so that the first resume after a launch is not taken as a cancel.
 */
package com.ea.eadp.browserprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Opens a URL in a Custom Tab and finishes with a result. RESULT_OK returns the redirect intent,
 * RESULT_CANCELED means the user came back without a redirect, and 10 carries EXTRA_ERROR when the
 * launch throws.
 */
public class CustomTabActivity extends Activity {
    /**
     * Only these packages are accepted. The first one that PackageManager lists among the matching
     * services wins.
     */
    private static final String[] CHROME_PACKAGES = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev"};
    private static final String LOG_TAG = "[EADPSDK]CustomTabActivity";
    /**
     * Shared by all instances and set once a match is found. It stays null while nothing matches,
     * so each call queries again.
     */
    private static String sCustomTabPackageNameToUse;
    /**
     * When true, the next onResume ends the activity as canceled. onCreate clears it only after
     * launchUrl returns without throwing.
     */
    private boolean mShouldCloseCustomTab = true;

    /**
     * Returns the cached package when one is set. Otherwise it queries the services that answer
     * the Custom Tabs action and keeps the first Chrome-family package, or returns null when none
     * match.
     */
    private static String getCustomTabsPackageToUse(Context context) {
        if (sCustomTabPackageNameToUse != null) {
            return sCustomTabPackageNameToUse;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        // Android 13 and later use the ResolveInfoFlags overload and older releases use the
        // int-flags overload. Both branches pick the package the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //查找已安装且支持自定义选项卡服务的应用
            PackageManager.ResolveInfoFlags resolveInfoFlags = PackageManager.ResolveInfoFlags.of(0);
            List<ResolveInfo> services = packageManager.queryIntentServices(intent, resolveInfoFlags);
            if (services != null) {
                List<String> chromePackages = Arrays.asList(CHROME_PACKAGES);
                Iterator<ResolveInfo> it = services.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ResolveInfo service = it.next();
                    // serviceInfo is checked for null before its package name is read.
                    if (service.serviceInfo != null && chromePackages.contains(service.serviceInfo.packageName)) {
                        //找到Chrome系应用就记下它的包名
                        sCustomTabPackageNameToUse = service.serviceInfo.packageName;
                        break;
                    }
                }
            }
        } else {
            List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
            if (services != null) {
                List<String> chromePackages = Arrays.asList(CHROME_PACKAGES);
                Iterator<ResolveInfo> it = services.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ResolveInfo service = it.next();
                    if (service.serviceInfo != null && chromePackages.contains(service.serviceInfo.packageName)) {
                        sCustomTabPackageNameToUse = service.serviceInfo.packageName;
                        break;
                    }
                }
            }
        }
        Log.d(LOG_TAG, "CustomTabsPackageToUse : " + sCustomTabPackageNameToUse);
        return sCustomTabPackageNameToUse;
    }

    /**
     * Besides answering, this fills the cache that onCreate reads. Calling it before starting this
     * activity therefore decides which browser opens the tab.
     */
    public static boolean isCustomTabSupported(Context context) {
        return getCustomTabsPackageToUse(context) != null;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //获取目标url，默认为空字符串
        String url = getIntent().getExtras().getString(Constants.EXTRA_URL, "");
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // Lets the URL bar hide as the page scrolls and turns off the share action.
        builder.setUrlBarHidingEnabled(true);
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        //下一步给真正的LaunchUrl准备
        CustomTabsIntent customTabsIntent = builder.build();
        // If the cache was never filled, the package is null and the intent is not pinned to any
        // browser.
        customTabsIntent.intent.setPackage(sCustomTabPackageNameToUse);
        try {
            //输出目标URL
            Log.d(LOG_TAG, "[onCreate] URL: " + url);
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            //有错误就返回带错误信息的结果
            System.out.println(e);
            setResult(10, getIntent().putExtra(Constants.EXTRA_ERROR, e.getMessage()));
            finish();
            return;
        }
        // Reached only after a successful launch, so the onResume that follows onCreate keeps the
        // activity open instead of reporting a cancel.
        this.mShouldCloseCustomTab = false;
    }

    /**
     * Trace: a successful launch sets the flag to false. The next onResume skips finishing and
     * sets the flag back to true. When the user later leaves the tab and this activity resumes
     * again, the flag is true and the result is RESULT_CANCELED.
     */
    protected void onResume() {
        super.onResume();
        if (this.mShouldCloseCustomTab) {
            Log.d(LOG_TAG, "[onResume] RESULT_CANCELED");
            setResult(RESULT_CANCELED);
            finish();
        }
        this.mShouldCloseCustomTab = true;
    }

    /**
     * The redirect must arrive as a new intent whose action is CUSTOM_TAB_REDIRECT_ACTION, and
     * that whole intent becomes the RESULT_OK data. Any other action is only logged and leaves the
     * activity open.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "[onNewIntent] Action: " + intent.getAction());
        if (Constants.CUSTOM_TAB_REDIRECT_ACTION.equals(intent.getAction())) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
