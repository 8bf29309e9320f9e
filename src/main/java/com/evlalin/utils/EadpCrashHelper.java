/*
 * Gathers device and native-library facts into a JSON string and posts it to a crash-log server,
 * keeping a local copy in a file when the upload fails. It also finds, copies and checks native
 * .so files inside the installed APK. getEaCrashLogJson, getSoInfo and generateLaunchSessionId
 * build the payload, and sendEadpCrashLog sends it. copyMatchedSoFile and verifyCopiedSo build the
 * same path under filesDir from the bundle version and getSupportedAbi, so a copy written by one
 * is found by the other. getSupportedAbi also picks the APK entry that checkNativeLibLocation
 * looks up.
 */
package com.evlalin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EadpCrashHelper {

    private static final String TAG = "EadpCrashHelper";
    private static final String WOLF_LOG_FILE = "wolf_log.bin";
    /**
     * Cached for the life of the process, so every payload from one launch carries the same id.
     */
    private static String _appLifecycleSessionId;


    /**
     * Blocks the caller until the upload finishes. The network work runs on a new thread, but
     * task.get() waits for it. Returns the response body, an empty string when the upload failed
     * inside the task, or null when the task itself threw.
     */
    public static String sendEadpCrashLog(Context context) {
        final StringBuilder result = new StringBuilder();
        final String logInfo = getEaCrashLogJson(context);
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection urlConn = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL("https://crashlog.example:8801/saveLog");
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("POST");
                    // Connecting and reading may each take up to 8000 ms, so a stalled server can
                    // hold the caller for about 16 seconds.
                    urlConn.setConnectTimeout(8000);//设置连接超时时间
                    urlConn.setReadTimeout(8000);//设置读取超时时间
                    //允许输入输出
                    urlConn.setDoOutput(true);
                    urlConn.setDoInput(true);
                    //不使用缓存
                    urlConn.setUseCaches(false);
                    urlConn.setInstanceFollowRedirects(true);

                    //请求类型
                    urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream()); //输出流
                    // writeBytes keeps only the low eight bits of each char, so the body matches
                    // logInfo byte for byte only for ASCII content.
                    dos.writeBytes(logInfo);
                    dos.flush();
                    dos.close();

                    //处理返回结果
                    if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = urlConn.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, so a body of "ok\ndone" becomes
                            // "okdone".
                            result.append(line);
                        }
                        System.out.println(result);
                    } else {
                        // The file is overwritten on each failure, so it holds only the latest
                        // unsent payload.
                        writeContentToExternalFile(context, WOLF_LOG_FILE, logInfo);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    writeContentToExternalFile(context, WOLF_LOG_FILE, logInfo);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }
                // Stays empty when the server replied with an error status or an IOException was
                // caught, which lets the caller tell a failure from a normal reply.
                return result.toString();
            }
        });
        new Thread(task).start();
        String res = null;
        try {
            // An exception thrown inside call, for example from reader.close in the finally block,
            // reaches here as an ExecutionException.
            res = task.get();
        } catch (Exception e) {
            e.printStackTrace();
            // The payload is written again here because the task may have thrown before it saved
            // its own copy.
            writeContentToExternalFile(context, WOLF_LOG_FILE, logInfo);
            res = null;
        }
        return res;
    }

    /**
     * Creates the id once per process as "android-" followed by a random UUID, and later calls
     * return the same value.
     */
    public static String generateLaunchSessionId() {
        if (_appLifecycleSessionId == null || _appLifecycleSessionId.equals("")) {
            _appLifecycleSessionId = "android-" + UUID.randomUUID();
        }
        return _appLifecycleSessionId;
    }

    /**
     * Writes to the app's external files directory, replacing any earlier content. Failures are
     * only printed, so the caller cannot tell whether the write worked.
     */
    private static void writeContentToExternalFile(Context context, String fileName, String content) {
        OutputStream os = null;
        try {
            File myFile = new File(context.getExternalFilesDir(null), fileName);
            os = new FileOutputStream(myFile);
            os.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins the file's lines without newlines. Returns null when the file is missing or cannot be
     * read.
     */
    private static String readContentFromExternalFile(Context context, String fileName) {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String content = null;
        try {
            File myFile = new File(context.getExternalFilesDir(null), fileName);
            is = new FileInputStream(myFile);
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            content = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
                if (null != isr) {
                    isr.close();
                }
                if (null != br) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the payload by string concatenation. Each value appears as a JSON string, so an SDK
     * level of 33 becomes "sysVersion":"33".
     */
    public static String getEaCrashLogJson(Context context) {
        String cpuInfo = PluginTool.getInstance().GetCpuInfo();
        // HARDWARE and BRAND are joined with no separator between them.
        String handWare = Build.HARDWARE + Build.BRAND;
        int sysVersion = Build.VERSION.SDK_INT;
        String EadpSoInfo = getSoInfo(context);

        StringBuilder eaCrashLogJson = new StringBuilder();
        eaCrashLogJson.append("{\"cpuInfo\":\"").append(cpuInfo).append("\",");
        eaCrashLogJson.append("\"handWare\":\"").append(handWare).append("\",");
        eaCrashLogJson.append("\"sysVersion\":\"").append(sysVersion).append("\",");
        eaCrashLogJson.append("\"EadpSoInfo\":\"").append(EadpSoInfo).append("\",");
        eaCrashLogJson.append("\"LifecycleSessionId\":\"").append(generateLaunchSessionId()).append("\"");
        eaCrashLogJson.append("}");
        return eaCrashLogJson.toString();
    }

    /**
     * Lists which ABI folders in the APK contain libEadpFoundation.so. If the arm64-v8a and
     * armeabi-v7a folders both have it, the result is "arm64-v8a,armeabi-v7a,", with a trailing
     * comma. Returns an empty string when none match or the APK cannot be opened.
     */
    private static String getSoInfo(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            ZipFile zipFile = new ZipFile(applicationInfo.sourceDir);
            final String[] abis = {"arm64-v8a", "armeabi-v7a", "arm"};

            StringBuilder sb = new StringBuilder();
            for (String abi : abis) {
                String entryName = "lib/" + abi + "/libEadpFoundation.so";
                ZipEntry zipEntry = zipFile.getEntry(entryName);
                if (zipEntry != null) {
                    sb.append(abi).append(",");
                }
            }
            zipFile.close();

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Looks for the library extracted on disk first, then inside the APK under the ABI chosen by
     * getSupportedAbi. For name "EAIO" that is nativeLibraryDir/libEAIO.so, then
     * lib/arm64-v8a/libEAIO.so in a 64-bit process. Returns None when neither exists or the APK
     * cannot be read.
     */
    public static NativeLibLocationEnum checkNativeLibLocation(Context context, String name) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String nativeLibPath = applicationInfo.nativeLibraryDir + "/lib" + name + ".so";

        File soFile = new File(nativeLibPath);
        if (soFile.exists()) {
            return NativeLibLocationEnum.DataApp;
        } else {
            try {
                ZipFile zipFile = new ZipFile(applicationInfo.sourceDir);
                String entryName = "lib/" + getSupportedAbi() + "/lib" + name + ".so";
                ZipEntry entry = zipFile.getEntry(entryName);
                if (entry != null) {
                    zipFile.close();
                    return NativeLibLocationEnum.InApk;
                }
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return NativeLibLocationEnum.None;
        }
    }

    /**
     * Copies the library from the APK to filesDir/<bundle version>/<abi>/lib<name>.so, replacing
     * any earlier copy. For example, version "1.2", arm64-v8a and "EAIO" give
     * files/1.2/arm64-v8a/libEAIO.so. Returns the absolute path, or null when the APK has no such
     * entry or on IOException.
     */
    public static String copyMatchedSoFile(Context context, String name) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String abi = getSupportedAbi();
        String version = PluginTool.getInstance().GetBundleVersion(context);
        // This relative path must stay identical to the one verifyCopiedSo builds, or the copy
        // will never be verified.
        String copiedSoPath = version + "/" + abi + "/lib" + name + ".so";
        try (ZipFile zipFile = new ZipFile(applicationInfo.sourceDir)) {
            String entryName = "lib/" + abi + "/lib" + name + ".so";
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(entry);
            // The entry is streamed 128 bytes at a time until read returns -1.
            byte[] buffer = new byte[128];
            File fileDir = context.getFilesDir();
            File newSoFile = new File(fileDir.getAbsolutePath() + "/" + copiedSoPath);
            File parent = newSoFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            // Deleting and then recreating the file ensures no bytes from a longer earlier copy
            // remain.
            if (newSoFile.exists()) {
                newSoFile.delete();
            }
            newSoFile.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(newSoFile)) {
                while (true) {
                    int len = inputStream.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
            }
            inputStream.close();
            return newSoFile.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, e.toString());
        }

        return null;
    }

    /**
     * Returns the path of the copy made by copyMatchedSoFile when it exists and matches the APK
     * entry's uncompressed size. Otherwise returns null. A copy with the wrong size is deleted, so
     * the next copyMatchedSoFile starts fresh.
     */
    public static String verifyCopiedSo(Context context, String name) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String abi = getSupportedAbi();
        String entryName = "lib/" + abi + "/lib" + name + ".so";
        String version = PluginTool.getInstance().GetBundleVersion(context);

        String copiedSoPath = context.getFilesDir().getAbsolutePath() + "/" + version + "/" + abi + "/lib" + name + ".so";
        try {
            ZipFile zipFile = new ZipFile(applicationInfo.sourceDir);
            ZipEntry zipEntry = zipFile.getEntry(entryName);
            if (zipEntry == null) {
                zipFile.close();
                return null;
            }

            File copiedSo = new File(copiedSoPath);
            if (!copiedSo.exists()) {
                zipFile.close();
                return null;
            }

            FileInputStream inputStream = new FileInputStream(copiedSo);
            // Only the length is compared, not the content. ZipEntry.getSize returns -1 when the
            // size is unknown, which also counts as a mismatch.
            if (zipEntry.getSize() != inputStream.getChannel().size()) {
                copiedSo.delete();
                inputStream.close();
                zipFile.close();
                return null;
            }

            inputStream.close();
            zipFile.close();
            return copiedSoPath;
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Shows a dialog on the UI thread that cannot be dismissed by back or outside taps, so the
     * button is the only way out. The button opens confirmUrl and then kills the process.
     */
    public static void showAlertDialogThenExitGame(Activity activity,
                                                   String title,
                                                   String message,
                                                   String btnMessage,
                                                   String confirmUrl) {
        activity.runOnUiThread(
                () -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(btnMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(confirmUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // startActivity is called before killProcess so the viewer is launched
                            // before this process ends.
                            activity.startActivity(intent);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });

                    builder.show();
                }
        );
    }

    /**
     * Returns only two values: "arm64-v8a" in a 64-bit process and "armeabi-v7a" otherwise.
     */
    public static String getSupportedAbi() {
        return android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a";
    }
}
