/*
 * Exercises EadpCrashHelper against a local CrashLogServer and a hand-built APK. The first test
 * covers a send that succeeds, where the server receives the log JSON and nothing is saved, and a
 * send that fails, where the JSON is saved to wolf_log.bin. The second test covers the JSON's keys
 * and its session id. The third puts a native library in the APK, the native library folder or
 * both, then checks the reported location, the copy into the files folder, and how that copy is
 * verified and deleted.
 */
package com.evlalin.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.example.crashlog.CrashLogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Crash-log upload, its JSON, and the native library copy. */
@RunWith(RobolectricTestRunner.class)
public class EadpCrashHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void sendPostsLogOrKeepsItInFile() throws Exception {
        CrashLogServer server = new CrashLogServer();
        server.start();
        String answer;
        try {
            answer = EadpCrashHelper.sendEadpCrashLog(ctx);
        } finally {
            server.stop();
        }
        String json = EadpCrashHelper.getEaCrashLogJson(ctx);
        // The server got exactly one post, and its body is the same JSON the helper builds on its
        // own.
        assertEquals(List.of(json), server.logs);
        // sendEadpCrashLog returns the server's reply text, which includes the length of the JSON
        // it received.
        assertEquals("kept log 1" + json.length() + " bytes", answer);

        File saved = new File(ctx.getExternalFilesDir(null), "wolf_log.bin");
        // After a successful send, no log is kept on disk.
        assertFalse(saved.exists());
        Files.writeString(saved.toPath(), json + " an older, longer log");
        // With the server stopped, the send fails and returns the empty string.
        assertEquals("", EadpCrashHelper.sendEadpCrashLog(ctx));
        // The failed send saves the current JSON and replaces every byte of the older, longer
        // content, so no tail of the old log is left behind.
        assertEquals(json, Files.readString(saved.toPath()));
    }

    @Test
    public void jsonHasFiveKeysAndOneSessionId() throws Exception {
        JSONObject json = new JSONObject(EadpCrashHelper.getEaCrashLogJson(ctx));
        // Five keys: the four string fields checked in the loop plus LifecycleSessionId.
        assertEquals(5, json.length());
        for (String key : new String[] {"cpuInfo", "handWare", "sysVersion", "EadpSoInfo"}) {
            assertTrue(key, json.get(key) instanceof String);
        }
        String id = json.getString("LifecycleSessionId");
        // The id is "android-" followed by a UUID in its usual 8-4-4-4-12 hex form.
        assertTrue(id, id.matches("android-\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
        // generateLaunchSessionId gives back the same id that the JSON carries, so one launch has
        // one id.
        assertEquals(id, EadpCrashHelper.generateLaunchSessionId());
    }

    @Test
    public void nativeLibLocatedCopiedAndVerified() throws Exception {
        ApplicationInfo info = ctx.getApplicationInfo();
        File apk = new File(ctx.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String lib : new String[] {"arm64-v8a/libX.so", "armeabi-v7a/libX.so", "arm64-v8a/libEadpFoundation.so"}) {
                zip.putNextEntry(new ZipEntry("lib/" + lib));
                zip.write(lib.getBytes());
            }
        }
        info.sourceDir = apk.getPath();
        info.nativeLibraryDir = ctx.getCacheDir().getPath();
        // Found only inside the APK gives InApk. A name with no entry anywhere, such as Y, gives
        // None.
        assertEquals(NativeLibLocationEnum.InApk, EadpCrashHelper.checkNativeLibLocation(ctx, "X"));
        assertEquals(NativeLibLocationEnum.None, EadpCrashHelper.checkNativeLibLocation(ctx, "Y"));
        assertTrue(new File(ctx.getCacheDir(), "libX.so").createNewFile());
        // Once libX.so exists in the native library folder, the result is DataApp, even though the
        // APK still holds the library.
        assertEquals(NativeLibLocationEnum.DataApp, EadpCrashHelper.checkNativeLibLocation(ctx, "X"));

        String abi = EadpCrashHelper.getSupportedAbi();
        String path = EadpCrashHelper.copyMatchedSoFile(ctx, "X");
        // The copy goes to files/<version name>/<abi>/lib<name>.so. The version name is 1.0.0 in
        // this app.
        assertEquals(new File(ctx.getFilesDir(), "1.0.0/" + abi + "/libX.so").getPath(), path);
        // The bytes come from the APK entry for the supported ABI. For example, with arm64-v8a the
        // file reads "arm64-v8a/libX.so".
        assertEquals(abi + "/libX.so", Files.readString(new File(path).toPath()));
        assertEquals(path, EadpCrashHelper.verifyCopiedSo(ctx, "X"));
        // No APK entry for Y means there is nothing to copy, so the result is null.
        assertNull(EadpCrashHelper.copyMatchedSoFile(ctx, "Y"));
        Files.writeString(new File(path).toPath(), "!", StandardOpenOption.APPEND);
        // Appending one byte makes the copy no longer match its source. Verification then returns
        // null and deletes the copy, as the next line checks.
        assertNull(EadpCrashHelper.verifyCopiedSo(ctx, "X"));
        assertFalse(new File(path).exists());
        // EadpSoInfo lists each ABI folder in the APK that holds libEadpFoundation.so, each
        // followed by a comma. Here only arm64-v8a has it, which gives "arm64-v8a,".
        assertEquals("arm64-v8a,", new JSONObject(EadpCrashHelper.getEaCrashLogJson(ctx)).get("EadpSoInfo"));
    }
}
