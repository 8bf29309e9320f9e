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
 * Opens a URL in a Custom Tab and finishes with a result. -1 returns the redirect intent, 0 means
 * the user came back without a redirect, and 10 carries EXTRA_ERROR when the launch throws.
 */
public class CustomTabActivity extends Activity {
    private static final String[] CHROME_PACKAGES = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev"};
    private static final String LOG_TAG = "[EADPSDK]CustomTabActivity";
    private static String sCustomTabPackageNameToUse;
    private boolean mShouldCloseCustomTab = true;

    /**
     * Takes the first service, in query order, whose package is in CHROME_PACKAGES. A hit is
     * cached in a static and returned from then on. A miss returns null and the next call queries
     * again.
     */
    private static String getCustomTabsPackageToUse(Context context) {
        String str = sCustomTabPackageNameToUse;
        if (str != null) {
            return str;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        // The ResolveInfoFlags overload exists from API 33. Older levels use the int-flag
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            //查找已安装且支持自定义选项卡服务的应用
            PackageManager.ResolveInfoFlags resolveInfoFlags = PackageManager.ResolveInfoFlags.of(0);
            List<ResolveInfo> queryIntentServices = packageManager.queryIntentServices(intent, resolveInfoFlags);
            if (queryIntentServices != null) {
                List asList = Arrays.asList(CHROME_PACKAGES);
                Iterator<ResolveInfo> it = queryIntentServices.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ResolveInfo next = it.next();
                    if (next.serviceInfo != null && asList.contains(next.serviceInfo.packageName)) {
                        //找到Chrome系应用就记下它的包名
                        sCustomTabPackageNameToUse = next.serviceInfo.packageName;
                        break;
                    }
                }
            }
        } else {
            List<ResolveInfo> queryIntentServices2 = packageManager.queryIntentServices(intent, 0);
            if (queryIntentServices2 != null) {
                List asList2 = Arrays.asList(CHROME_PACKAGES);
                Iterator<ResolveInfo> it2 = queryIntentServices2.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    ResolveInfo next2 = it2.next();
                    if (next2.serviceInfo != null && asList2.contains(next2.serviceInfo.packageName)) {
                        sCustomTabPackageNameToUse = next2.serviceInfo.packageName;
                        break;
                    }
                }
            }
        }
        Log.d("[EADPSDK]CustomTabActivity", "CustomTabsPackageToUse : " + sCustomTabPackageNameToUse);
        return sCustomTabPackageNameToUse;
    }

    public static boolean isCustomTabSupported(Context context) {
        return getCustomTabsPackageToUse(context) != null;
    }

    /**
     * The package comes from the cache that isCustomTabSupported fills. If it is null, the intent
     * is not tied to any package.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //获取目标url，默认为空字符串
        String extra = getIntent().getExtras().getString(Constants.EXTRA_URL, "");
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setUrlBarHidingEnabled(true);
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        //下一步给真正的LaunchUrl准备
        CustomTabsIntent build = builder.build();
        build.intent.setPackage(sCustomTabPackageNameToUse);
        try {
            //输出目标URL
            Log.d("[EADPSDK]CustomTabActivity", "[onCreate] URL: " + extra);
            build.launchUrl(this, Uri.parse(extra));
        } catch (Exception e) {
            //有错误就返回带错误信息的结果
            System.out.println(e);
            setResult(10, getIntent().putExtra(Constants.EXTRA_ERROR, e.getMessage()));
            finish();
            return;
        }
        // Cleared so the onResume right after a successful launch keeps the activity open.
        this.mShouldCloseCustomTab = false;
    }

    protected void onResume() {
        super.onResume();
        // Runs when the user returns from the tab without a redirect, or after a failed launch.
        if (this.mShouldCloseCustomTab) {
            Log.d("[EADPSDK]CustomTabActivity", "[onResume] RESULT_CANCELED");
            setResult(0);
            finish();
        }
        // Re-armed on every resume, so the next return from the tab counts as a cancel.
        this.mShouldCloseCustomTab = true;
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("[EADPSDK]CustomTabActivity", "[onNewIntent] Action: " + intent.getAction());
        // Only the redirect action ends the flow with OK. Other new intents are ignored.
        if (Constants.CUSTOM_TAB_REDIRECT_ACTION.equals(intent.getAction())) {
            setResult(-1, intent);
            finish();
        }
    }
}
