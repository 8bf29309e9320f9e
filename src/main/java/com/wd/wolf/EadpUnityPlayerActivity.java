/*
 * An Activity for the Unity player that loads three native libraries before creation and passes
 * lifecycle events to ApplicationLifecycle only if all three loaded. Loading happens in
 * attachBaseContext, which runs before onCreate, so the success flag is already set when onCreate,
 * onNewIntent and onActivityResult check it.
 */
package com.wd.wolf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.mellador.wolfconfig.R;
import com.evlalin.utils.AudioStateListener;
import com.evlalin.utils.EadpCrashHelper;

public class EadpUnityPlayerActivity extends UnityPlayerActivity {

    private final String TAG = "EadpUnityPlayerActivity";
    /**
     * Static, so the result of the last load attempt stays in place until the process ends.
     */
    private static boolean mIsManualSoLoadSuccess = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // This runs before onCreate, so Unity can receive focus messages as early as possible.
        AudioStateListener.getInstance().registerAudioStateListener(this);
        loadEADPLibrary();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mIsManualSoLoadSuccess) {
            ApplicationLifecycle.getInstance().initialize(this, savedInstanceState);
        } else {
            Log.w(TAG, "The eadp sdk native library load failed! the game was paused!");
            // Without the libraries the player is paused, and the dialog from loadEADPLibrary is
            // the only way forward.
            mUnityPlayer.pause();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mIsManualSoLoadSuccess) {
            ApplicationLifecycle.getInstance().notifyActivityOnNewIntent(this, intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mIsManualSoLoadSuccess) {
            ApplicationLifecycle.getInstance().notifyActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void loadEADPLibrary() {
        // Each && skips the remaining loads after the first failure, so the order matters:
        // EadpFoundation first, then EadpBrowserProvider, then EAIO.
        mIsManualSoLoadSuccess = loadLibrary("EadpFoundation");
        mIsManualSoLoadSuccess = mIsManualSoLoadSuccess && loadLibrary("EadpBrowserProvider");
        mIsManualSoLoadSuccess = mIsManualSoLoadSuccess && loadLibrary("EAIO");
        if (!mIsManualSoLoadSuccess) {
            EadpCrashHelper.showAlertDialogThenExitGame(this,
                    getResources().getString(R.string.alert_notice),
                    getResources().getString(R.string.alert_message),
                    getResources().getString(R.string.alert_confirm),
                    "https://play.google.com/store/apps/details?id=com.ea.gp.wolf");
        }
    }

    /**
     * Tries the absolute path in nativeLibraryDir first and falls back to System.loadLibrary by
     * name. Only a failure of the fallback reaches the outer catch, so the exception recorded to
     * Crashlytics is the fallback's.
     */
    private boolean loadLibrary(String libraryName) {
        boolean ret = true;
        try {
            String libraryLocation = getApplicationInfo().nativeLibraryDir + "/lib" + libraryName + ".so";
            try {
                System.load(libraryLocation);
            } catch (UnsatisfiedLinkError e) {
                System.loadLibrary(libraryName);
            }
        } catch (UnsatisfiedLinkError e) {
            String eadpCrashLogJson = EadpCrashHelper.getEaCrashLogJson(this);
            FirebaseCrashlytics.getInstance().log(eadpCrashLogJson);
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Library Error:" + e.getMessage());
            Log.i(TAG, "The native library does not exist! " + libraryName);
            ret = false;
        }

        return ret;
    }

    /**
     * Relaunches the app's launch activity in a cleared task and kills the current process, so the
     * new activity starts in a fresh process with static state such as mIsManualSoLoadSuccess
     * reset. Requires UnityPlayer.currentActivity to be non-null.
     */
    public static void RestartActivity() {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
