/*
 * Drives PluginTool after Init, the way Unity's scripts use it. The tests cover network state
 * codes, the clipboard, vibration, keep-screen-on, alert and progress dialogs, brightness, volume
 * and saving photos. Calls that post work to the UI thread are followed by idling the main looper
 * before any result is checked. Dialog button callbacks are checked through the
 * UnityPlayer.messages list, which setUp clears after Init.
 */
package com.evlalin.utils;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.wd.wolf.EadpUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

/** PluginTool as Unity's scripts call it once Init has run. */
@RunWith(RobolectricTestRunner.class)
public class PluginToolDeviceTest {
    /**
     * This is the shared singleton, so state such as its activity carries from one test to the
     * next; setUp replaces the activity each time.
     */
    private final PluginTool tool = PluginTool.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup().get();
        tool.setActivity(activity);
        assertTrue(tool.Init());
        UnityPlayer.messages.clear();
    }

    private static void idle() {
        // Runs every task posted to the main looper, so posted UI work has finished before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Unity calls the bridge from its own thread, not Android's UI thread; the call must not throw there.
    private static void onUnityThread(Runnable call) throws InterruptedException {
        Throwable[] thrown = new Throwable[1];
        Thread unity = new Thread(call);
        // An exception on the background thread would otherwise be lost. The handler keeps it so
        // the assertion below can report it.
        unity.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        unity.start();
        unity.join();
        assertNull(thrown[0]);
        // Work that the call posted to the UI thread runs only here, after the background thread
        // has finished.
        idle();
    }

    private static NetworkInfo net(int type, String name, boolean on) {
        // The arguments are no detailed state, the given type, subtype 0, available, and connected
        // only when on is true.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, on);
        ReflectionHelpers.setField(info, "mTypeName", name); // a device names each type
        return info;
    }

    @Test
    public void netStateForWifiMobileAndNone() {
        ShadowConnectivityManager cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(null);
        cm.setNetworkInfo(TYPE_WIFI, net(TYPE_WIFI, "WIFI", false));
        cm.setNetworkInfo(TYPE_MOBILE, net(TYPE_MOBILE, "MOBILE", false));
        // Codes traced here: with no active network, GetNetState returns 3 and GetAllNetState
        // returns 0. Later, mobile gives 2 for both, Wi-Fi gives 1 for both, and another type such
        // as Ethernet gives GetAllNetState 3.
        assertEquals(3, tool.GetNetState());
        assertEquals(0, tool.GetAllNetState());
        cm.setNetworkInfo(TYPE_MOBILE, null); // a device without a mobile radio
        // A missing mobile NetworkInfo has to give the same answer as a disconnected one rather
        // than fail.
        assertEquals(3, tool.GetNetState());
        cm.setActiveNetworkInfo(net(TYPE_MOBILE, "MOBILE", true));
        assertEquals(2, tool.GetNetState());
        assertEquals(2, tool.GetAllNetState());
        cm.setActiveNetworkInfo(net(TYPE_WIFI, "WIFI", true));
        assertEquals(1, tool.GetNetState());
        assertEquals(1, tool.GetAllNetState());
        cm.setActiveNetworkInfo(net(TYPE_ETHERNET, "ETHERNET", true));
        assertEquals(3, tool.GetAllNetState());
    }

    @Test
    public void clipboardVibrationAndKeepScreenOn() throws Exception {
        // The clipboard holder is static and may be set by an earlier test, so it is cleared to
        // see the empty case return null.
        PluginTool.clipboard = null;
        assertNull(tool.GetTextFromClipboard());
        tool.CopyTextToClipboard("wolf");
        // The copy only takes effect once the main looper has run.
        idle();
        assertEquals("wolf", tool.GetTextFromClipboard());

        tool.HitHard();
        // Pattern {0, 80}: no delay, then 80 ms of vibration.
        assertArrayEquals(new long[]{0, 80}, shadowOf(activity.getApplication().getSystemService(Vibrator.class)).getPattern());
        onUnityThread(tool::EnableLockScreen);
        // The flag is set even though the call came from a non-UI thread, because the window
        // change is made on the UI thread during the idle.
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    private static void click(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A button can only be clicked on a dialog that is still showing.
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void dialogButtonsCallUnity() throws Exception {
        // A callback string "Obj:Fn:Arg" is split at the colons into the Unity object, method and
        // argument.
        tool.Mess("t", "m", "ok", "Obj:Fn:Arg");
        click(AlertDialog.BUTTON_POSITIVE);
        // A callback with no colon sends nothing, which is why only three messages are expected
        // below.
        tool.Mess("t", "m", "ok", "Obj");
        click(AlertDialog.BUTTON_POSITIVE);
        tool.MessDoubleButton("t", "m", "yes", "no", "A:Yes", "B:No:x");
        click(AlertDialog.BUTTON_NEGATIVE);
        tool.MessDoubleButton("t", "m", "yes", "no", "A:Yes", "B:No:x");
        click(AlertDialog.BUTTON_POSITIVE);
        // Only the negative button ran the second callback, B:No:x. A two-part callback such as
        // A:Yes gets an empty argument, shown by the trailing dot.
        assertEquals("Obj.Fn.Arg|B.No.x|A.Yes.", UnityPlayer.messages.stream()
                .map(m -> String.join(".", m)).collect(Collectors.joining("|")));

        tool.ShowProgressDialog("t", "m");
        Dialog progress = ShadowDialog.getLatestDialog();
        // When called on the UI thread, the progress dialog is shown at once, with no idle needed.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        tool.CancleProgressDialog();
        assertFalse(progress.isShowing());
        onUnityThread(() -> {
            tool.ShowProgressDialog("t", "m");
            tool.CancleProgressDialog();
        });
        // Showing from another thread creates a new dialog, and the cancel queued after it closes
        // that dialog by the time the looper is idled.
        assertNotSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void brightnessAndVolume() {
        assertFalse(tool.isAutoBrightness());
        tool.startAutoBrightness();
        tool.setBrightness(128);
        idle();
        // The level 128 out of 255 becomes window brightness 128/255 ≈ 0.502.
        assertEquals(0.502f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(tool.isAutoBrightness());
        tool.stopAutoBrightness();
        assertFalse(tool.isAutoBrightness());
        tool.resetBrightness();
        idle();
        // After a reset, the window brightness is -1, meaning no override, so the window follows
        // the system setting again.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        tool.saveBrightness(activity.getContentResolver(), 99);
        // saveBrightness writes the system brightness setting that getScreenBrightness reads back.
        assertEquals(99, tool.getScreenBrightness());

        tool.setVolume(11);
        assertEquals(11, tool.getVolume());
    }

    @Test
    public void savePhoto2AlbumRefusesNonImages() throws Exception {
        // Success is untestable in LEGACY graphics: insertImage's ImageDecoder file source has no shadow.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(activity.getCacheDir(), "t.txt");
        Files.writeString(text.toPath(), "not an image");
        // An empty path is refused.
        assertFalse(tool.savePhoto2Album(""));
        assertFalse(tool.savePhoto2Album(text.getPath()));
    }
}
