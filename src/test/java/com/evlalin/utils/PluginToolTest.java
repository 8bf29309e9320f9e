/*
 * Tests PluginTool features that need no Init, plus battery and notch tracking, which do. Each
 * test uses a fresh instance made through the private constructor, while the activity is a
 * launched game activity. The covered areas are battery broadcasts, notch size, asset checks and
 * copies, view intents, package and memory facts, phone identifiers, and storage sizes, each set
 * up through Robolectric shadows before the PluginTool call.
 */
package com.evlalin.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.evlalin.utils.notch.utils.ScreenUtil;
import com.wd.wolf.EadpUnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Locale;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class PluginToolTest
{
    /**
     * Copy targets go into a folder that JUnit deletes after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Activity act;
    private PluginTool pt;

    @Before
    public void setUp() throws Exception
    {
        act = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup().get();
        pt = fresh();
    }

    // The singleton keeps state across tests, so each test gets its own instance.
    private static PluginTool fresh() throws Exception
    {
        Constructor<PluginTool> c = PluginTool.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(File f) throws Exception
    {
        return Files.readAllBytes(f.toPath());
    }

    private byte[] asset(String name) throws Exception
    {
        // Reads the packaged asset directly, so each copy is compared with its source byte for
        // byte.
        return act.getAssets().open(name).readAllBytes();
    }

    @Test
    public void initTracksBattery()
    {
        // Init succeeds on the launched game activity and starts listening to battery broadcasts.
        assertTrue(pt.Init());
        act.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, -55).putExtra(BatteryManager.EXTRA_LEVEL, 53)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        // The temperature extra is in tenths of a degree, so -55 is shown as "-5.5℃". The level is
        // 53 out of a scale of 100, giving "53%". Charging status reads as true, and good health
        // maps to 1.
        assertEquals("-5.5℃", pt.GetBatTemperature());
        assertEquals("53%", pt.GetBatLevel());
        assertTrue(pt.GetBatIsCharge());
        assertEquals(1, pt.GetBatHealth());
        // No extras: unknown status and health keep the last values, 0/0 gives 0%.
        act.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        assertTrue(pt.GetBatIsCharge());
        assertEquals(1, pt.GetBatHealth());
        assertEquals("0%", pt.GetBatLevel());

        pt.setActivity(new Activity());
        // Init fails for an Activity that was constructed directly rather than launched.
        assertFalse(pt.Init());
    }

    @Test
    public void notchLength() throws Exception
    {
        pt.Init();
        // Before the main looper runs, the notch has not been measured yet and the result is -1.
        // After idling, a screen with no cutout gives 0.
        assertEquals(-1, pt.GetNotchLength(1));
        idle();
        assertEquals(0, pt.GetNotchLength(1));

        InsetsController ic = act.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState s = new InsetsState(ic.getState(), true);
        // Adds a cutout with a top inset of 80 and a bounding box of 100,0 to 200,80 to the
        // window's insets state.
        s.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 200, 80), null, null));
        ic.onStateChanged(s);
        idle();
        // pt already measured the screen before the cutout was added, so a fresh instance has to
        // run Init again to see it.
        PluginTool p = fresh();
        p.Init();
        idle();
        assertEquals(80, p.GetNotchLength(1));

        DisplayMetrics m = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        int w = m.widthPixels, h = m.heightPixels;
        // The Rect holds insets as left, top, right and bottom. A bottom inset of 9 becomes a
        // full-width strip 9 px tall along the screen's bottom edge.
        assertEquals(new Rect(0, h - 9, w, h), ScreenUtil.calculateSafeRect2NotchRect(act, new Rect(0, 0, 0, 9)));
        // A left inset of 9 becomes a full-height strip 9 px wide at the left edge. A right inset
        // of 9 does the same at the right edge.
        assertEquals(new Rect(0, 0, 9, h), ScreenUtil.calculateSafeRect2NotchRect(act, new Rect(9, 0, 0, 0)));
        assertEquals(new Rect(w - 9, 0, w, h), ScreenUtil.calculateSafeRect2NotchRect(act, new Rect(0, 0, 9, 0)));
    }

    @Test
    public void assetChecks()
    {
        // DataExist accepts an asset folder, while FileExist accepts only a file.
        // CheckAssetsFileExist also finds files in nested folders.
        assertTrue(pt.DataExist("data"));
        assertFalse(pt.DataExist("none"));
        assertTrue(pt.FileExist("data/a.txt"));
        assertFalse(pt.FileExist("data"));
        assertTrue(pt.CheckAssetsFileExist("data/sub/b.bin"));
        assertFalse(pt.CheckAssetsFileExist("data/none.txt"));
    }

    @Test
    public void copiesAssets() throws Exception
    {
        File d = tmp.getRoot();
        // Copies the files of one asset folder into the target folder, creating that folder.
        pt.CopyAssets("data/sub", d + "/c");
        assertArrayEquals(asset("data/sub/b.bin"), read(new File(d, "c/b.bin")));

        // Begin lists every file below data, including those in sub, and returns the count. Names
        // come back by index, with "" for an index past the end.
        assertEquals(2, pt.BeginCopyDataFiles("data"));
        assertEquals("data/a.txt", pt.GetNeedCopyFileName(0));
        assertEquals("data/sub/b.bin", pt.GetNeedCopyFileName(1));
        assertEquals("", pt.GetNeedCopyFileName(2));
        pt.CopyAFile("data/a.txt", d + "/one/a.txt");
        assertArrayEquals(asset("data/a.txt"), read(new File(d, "one/a.txt")));
        pt.EndCopyDataFiles();
        // After End the list is empty, so every index gives "".
        assertEquals("", pt.GetNeedCopyFileName(0));
        assertEquals(2, pt.BeginCopyDataFiles("data"));
        // The asset root lists its own files by bare name, as assets open them.
        assertTrue(IntStream.range(0, pt.BeginCopyDataFiles("")).mapToObj(pt::GetNeedCopyFileName).anyMatch("top.txt"::equals));

        pt.CopyAllFiles("data", d + "/all/");
        // CopyAllFiles recreates the data folder's layout under the target.
        assertArrayEquals(asset("data/a.txt"), read(new File(d, "all/data/a.t")));
        assertArrayEquals(asset("data/sub/b.bin"), read(new File(d, "all/data/sub/b.b")));
        // Exactly two files are written, one for each asset file.
        assertEquals(2, Files.walk(new File(d, "all").toPath()).filter(Files::isRegularFile).count());

        File f = new File(d, "into");
        try (FileOutputStream os = new FileOutputStream(f)) {
            pt.CopyIntoFile("data/a.txt", os);
        }
        // The caller opens and closes the stream; CopyIntoFile only writes the asset's bytes into
        // it.
        assertArrayEquals(asset("data/a.txt"), read(f));
    }

    @Test
    public void startsViewIntents()
    {
        pt.OpenUrl("https://example.com/p");
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // OpenUrl starts a view intent that carries the URL unchanged.
        assertEquals(Uri.parse("https://example.com/p"), i.getData());
        pt.InstallApk("/x/g.apk");
        i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.fromFile(new File("/x/g.apk")), i.getData());
        // InstallApk starts a view intent for the APK file, using the package archive MIME type.
        assertEquals("application/vnd.android.package-archive", i.getType());
        // A device refuses a file:// Uri leaving an app that targets SDK 24 or later.
        if (act.getApplicationInfo().targetSdkVersion >= 24)
        {
            StrictMode.enableDeathOnFileUriExposure();
        }
        i.prepareToLeaveProcess(act);
    }

    @Test
    public void deviceFacts()
    {
        assertEquals("com.mellador.wolfconfig", pt.GetPackageName());
        assertEquals("com.mellador.wolfconfig", pt.GetBundleId());
        assertEquals("1.0.0", pt.GetBundleVersion(act));
        // A null context gives a null version instead of throwing.
        assertNull(pt.GetBundleVersion(null));
        assertEquals(1, pt.GetBundleVersionCode());
        Locale.setDefault(Locale.JAPAN);
        // The country comes from the default locale, so setting Japan gives "JP".
        assertEquals("JP", pt.GetSystemCountry());

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 2000000;
        mi.totalMem = 3000000000L;
        mi.lowMemory = true;
        mi.threshold = 5;
        shadowOf((ActivityManager) act.getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        assertEquals("memInfo.availMem = 2000000, lowMemory = true, threshold = 5", pt.GetMemInfo());
        // Sizes use decimal units: 2,000,000 bytes is "2.00 MB" and 3,000,000,000 bytes is "3.00
        // GB".
        assertEquals("2.00 MB", pt.GetAvailMemory());
        assertEquals("3.00 GB", pt.GetTotalMemory());

        // In the test environment both frequencies come back as "N/A".
        assertEquals("N/A", pt.getMaxCpuFreq());
        assertEquals("N/A", pt.getMinCpuFreq());

        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = act.getSystemService(TelephonyManager.class);
        // With neither a SIM serial nor a device id, the sign is empty. A serial gives "sn" plus
        // the serial.
        assertEquals("", pt.getPhoneSign());
        shadowOf(tm).setSimSerialNumber("89");
        assertEquals("sn89", pt.getPhoneSign());
        shadowOf(tm).setDeviceId("35");
        // Once a device id exists it takes priority over the serial, giving "imei" plus the id.
        assertEquals("imei35", pt.getPhoneSign());
    }

    @Test
    public void storage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With no card mounted, the card path is null and the install size is 0, while GetFreeSize
        // falls back to /system.
        assertNull(pt.GetSDCardPath());
        assertEquals(0, pt.GetInstallAssetsSDCardSize());
        assertEquals("/system", pt.GetSysPath());
        ShadowStatFs.registerStats("/system", 10, 5, 2);
        // Free size is available blocks times the shadow's 4096-byte block size: 2 × 4096 = 8192.
        assertEquals(8192, pt.GetFreeSize());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String sd = Environment.getExternalStorageDirectory().getPath();
        assertEquals(sd, pt.GetSDCardPath());
        ShadowStatFs.registerStats(sd, 2000000, 1000000, 1000000);
        // 1,000,000 available blocks × 4096 bytes = 4,096,000,000 bytes.
        assertEquals(4096000000L, pt.GetSDFreeSize(sd));
        // Once the card is mounted, GetFreeSize and GetInstallAssetsSDCardSize both measure the
        // card instead of /system.
        assertEquals(4096000000L, pt.GetFreeSize());
        assertEquals(4096000000L, pt.GetInstallAssetsSDCardSize());
    }
}
