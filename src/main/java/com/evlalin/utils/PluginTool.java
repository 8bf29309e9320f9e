/*
 * Gives a Unity game one shared helper for Android device services: notch size, battery state,
 * asset checks and copies, storage and memory figures, network type, clipboard, vibration,
 * brightness, volume, CPU details, dialogs and saving images to the gallery. Init picks the
 * activity and base context, asks for notch info, registers the battery receiver and gets the
 * vibrator; that receiver and the notch callback fill fields that the getters later return. Most
 * methods fall back to UnityPlayer.currentActivity when no context is set, so they can run before
 * Init. Asset copying runs BeginCopyDataFiles, then GetNeedCopyFileName or CopyAllFiles by index,
 * then EndCopyDataFiles, all over the shared mCopyFiles list. Dialog and window work is posted to
 * the UI thread, and dialog buttons reply to Unity through UnitySendMessage.
 */
package com.evlalin.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.evlalin.utils.notch.INotchScreen;
import com.evlalin.utils.notch.NotchScreenManager;
import com.evlalin.utils.notch.utils.RomUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PluginTool
{
    private static String TAG                   = "PluginTool";
    /**
     * Set by setActivity, or filled from UnityPlayer.currentActivity by Init and by the dialog,
     * window and brightness methods when still null.
     */
    private Activity mActivity                  = null;
    /**
     * Holds the spinner dialog from ShowProgressDialog so that CancleProgressDialog can find and
     * cancel it; it is null when no dialog is showing.
     */
    private ProgressDialog         mProgressDialog;
    /**
     * Asset paths relative to the asset root, filled by GetDataFiles; GetNeedCopyFileName and
     * CopyAllFiles read it by index, so indexes stay valid only until the next Begin or End call
     * clears it.
     */
    private List<String>           mCopyFiles   = new ArrayList<>(128);
    private int                    mCurrCopy    = 0;
    /**
     * Static, so every caller shares one clipboard service handle; it is set lazily by either
     * clipboard method.
     */
    public static ClipboardManager clipboard;
    private Vibrator               m_Vibrator;
    /**
     * The four battery fields are written only by mBatteryReceiver; until its first broadcast they
     * stay null, null, false and -1.
     */
    private String                 mBat_temperature = null;
    private String                 mBat_Level = null;
    private boolean                mBat_ischarge = false;
    private int                    mBat_Health = -1;
    private Context                mContext = null;
    /**
     * The last notch result given to OnNotchInfo; null means no answer has come yet, and
     * GetNotchLength then returns -1.
     */
    private INotchScreen.NotchScreenInfo    mNotchInfo = null;
    private Rect                   mNotchRect = null;
    /**
     * -1 means no length has been worked out yet; any other value is returned at once by
     * GetNotchLength.
     */
    private int                               mNotchLength = -1;


    /**
     * Private, so the only instance is the one the holder class creates.
     */
    private PluginTool(){}

    /**
     * The holder class is initialised on first use, so the JVM builds the instance once, lazily,
     * and without locking here.
     */
    public static PluginTool getInstance()
    {
        return PluginToolInstance.Instance;
    }

    /**
     * Call before Init to use a chosen activity; otherwise Init takes UnityPlayer.currentActivity.
     */
    public void setActivity(Activity iActivity)
    {
        mActivity = iActivity;
    }

    public boolean   Init()
    {
        if (mActivity == null)
        {
            mActivity = UnityPlayer.currentActivity;
        }

        // The base context is used for the receiver and for every later service lookup through
        // mContext; when it is null Init returns false and registers nothing.
        mContext = mActivity.getBaseContext();

        if(mContext == null)
        {
            Log.d("Unity", "mActivity == null");
            return false;
        }

        Log.w(TAG, RomUtils.getRomInfo().getName() + " " + RomUtils.getRomInfo().getVersion());
        // OnNotchInfo is passed as the callback, so notch fields stay empty and GetNotchLength
        // returns -1 until it has been called.
        NotchScreenManager.getInstance().getNotchInfo(mActivity, this::OnNotchInfo);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state soon after registering, not only on the next change.
        mContext.registerReceiver(this.mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        m_Vibrator = (Vibrator) mActivity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        return true;
    }
    /**
     * For a notched screen, type 1 takes the first notch rectangle's bottom, 2 its top, 3 its
     * right and 4 its left, e.g. a rectangle with top 0 and bottom 80 gives 80 for type 1. A
     * screen without a notch gives 0.
     */
    public int    GetNotchLength(int iType)
    {
        if(mNotchLength != -1)
        {
            return mNotchLength;
        }

        if(mNotchInfo == null)
        {
            return -1;
        }
        if(mNotchInfo.hasNotch)
        {
            // With a notch, a type outside 1 to 4 matches no case, so mNotchLength stays -1 and -1
            // is returned.
            switch(iType)
            {
                case 1:{
                    mNotchLength = mNotchRect.bottom;
                }
                break;
                case 2:{
                    mNotchLength = mNotchRect.top;
                }break;
                case 3:{
                    mNotchLength = mNotchRect.right;
                }break;
                case 4:{
                    mNotchLength = mNotchRect.left;
                }
                break;
            }
        }
        else
        {
            mNotchLength = 0;
        }
        return mNotchLength;
    }

    /**
     * Text such as "35.7℃", built by the battery receiver.
     */
    public String GetBatTemperature()
    {
        return mBat_temperature;
    }

    /**
     * Text such as "53%", built by the battery receiver.
     */
    public String GetBatLevel()
    {
        return mBat_Level;
    }

    public boolean GetBatIsCharge()
    {
        return mBat_ischarge;
    }

    /**
     * Codes set by the receiver: 1 good, 2 overheat, 3 dead, 4 over voltage, 5 unspecified
     * failure, 6 cold; other health values keep the code from before, and -1 remains until one of
     * these arrives.
     */
    public int GetBatHealth()
    {
        return mBat_Health;
    }

    // dataPath 需要检查的路径
    public boolean   DataExist(String dataPath)
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        try
        {
            // Lists entries directly under the asset path; an empty array, as for a plain file or
            // a path that isn't there, is reported as false.
            String[] fileNames = mContext.getResources().getAssets().list(dataPath);
            if (fileNames.length == 0) return false;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public boolean   FileExist(String filePath)
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        try
        {
            // Opening the asset is the existence test; any IOException from it gives false, and
            // the stream is closed right away.
            InputStream is = mContext.getResources().getAssets().open(filePath);
            if (is != null) is.close();
        }
        catch(IOException e)
        {
            return false;
        }
        return true;
    }

    public void InstallApk(String filePath)
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        Intent intent = new Intent();
        // mContext may be the base context rather than an activity, and starting an activity from
        // a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // The file URI is paired with the package archive MIME type so the system offers its
        // installer.
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    public void   OpenUrl(String urlString)
    {
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Uses the current Unity activity directly, not mContext.
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Copies an asset folder tree into dest, recursing into subfolders. An entry name with a dot
     * counts as a file and one without as a folder.
     */
    public void   CopyAssets(String source, String dest)
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        String[] fileNames;
        try{
            // If the listing fails an error dialog is shown and nothing is copied.
            fileNames = mContext.getResources().getAssets().list(source);
        }  catch (IOException e) {
            Mess("错误", "assetDir检测失败", "确定", null);
            return;
        }

        File  outDir = new File(dest);
        //创建目标文件夹
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        for (int i = 0; i < fileNames.length; i++) {
            try{
                String   fileName = fileNames[i];

                // 检查复制文件
                if(fileName.contains(".")) //文件
                {
                    //在目标文件夹创建文件
                    File tempFile = new File(outDir, fileName);
                    // Any existing file at the target is deleted first, so each copy replaces it.
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    //复制文件
                    InputStream is;
                    // At the asset root source is empty, and the path must be the bare name
                    // because "/name" would not open.
                    if (source.length() != 0)   //初始目标传入的assetDir="" data下文件未包含在assetDir中
                    {
                        is = mContext.getResources().getAssets().open(source + "/" + fileName);
                    }
                    else
                    {
                        is = mContext.getResources().getAssets().open(fileName);
                    }
                    // Both streams are closed by try-with-resources, even when a read or write
                    // fails midway.
                    try (is; FileOutputStream fos = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                    }
                }else {
                    //递归创建文件夹
                    if (source.length() == 0)   //初始目标传入的assetDir="" data下文件未包含在assetDir中,注意重新组织目标
                    {
                        // At the root, dest is joined without a separator, so it should end in
                        // "/": source "" with dest "/x/" and folder "res" recurses into ("res",
                        // "/x/res/").
                        CopyAssets(fileName, dest + fileName + "/");
                    }
                    else
                    {
                        // Deeper levels join with "/", e.g. ("res", "/x/res/") with folder "img"
                        // recurses into ("res/img", "/x/res//img/").
                        CopyAssets(source + "/" + fileName, dest + "/" + fileName + "/");
                    }
                }
            } catch (FileNotFoundException e) {
                Mess("错误", e.toString(), "确定", null);
                e.printStackTrace();
            } catch (IOException e) {
                Mess("错误", e.toString(), "确定", null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans /proc/cpuinfo line by line. The first line containing "hardware", in any case, adds
     * its text after the first colon and ends the scan; each earlier line containing "aarch" adds
     * its value followed by three spaces.
     */
    public String GetCpuInfo()
    {
        String line = "";
        StringBuilder result = new StringBuilder();

        try
        {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            // 原始的cpu名
            while ((line = br.readLine()) != null)
            {
                // hardware
                if (line.toLowerCase().contains("hardware"))
                {
                    // Splitting on ":" and appending parts 1 onward drops the key, and with it any
                    // further colons, e.g. "Hardware : X" gives " X" before the final trim.
                    String[] temp = line.split(":");
                    for (int i = 1; i < temp.length; i++)
                    {
                        result.append(temp[i]);
                    }
                    break;
                }
                else if (line.toLowerCase().contains("aarch"))
                {
                    String[] temp = line.split(":");
                    for (int i = 1; i < temp.length; i++)
                    {
                        result.append(temp[i]);
                    }
                    result.append("   ");
                }
            }
            br.close();

            //返回cpu信息
            return result.toString().trim();
        }
        catch (IOException ex)
        {
            // On a read error the last line read is returned instead of the built text.
            return line;
        }
    }

    public String GetPackageName()
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        return mContext.getPackageName();
    }

    public String GetBundleId()
    {
        return GetPackageName();
    }

    /**
     * Reads versionName for the given context's own package; a null context gives null and a
     * failed lookup gives an empty string.
     */
    public String GetBundleVersion(Context ctx)
    {
        if (ctx == null) {
            return null;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads versionCode for this app's package; it stays 0 if the lookup throws.
     */
    public int GetBundleVersionCode()
    {
        int   versionCode = 0;
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        try
        {
            PackageInfo packInfo = mContext.getPackageManager().getPackageInfo(GetPackageName(), 0);
            versionCode = packInfo.versionCode;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Null when external storage is not mounted; GetFreeSize then uses the system root instead.
     */
    public String GetSDCardPath()
    {
        String   reststring = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File root = Environment.getExternalStorageDirectory();
            reststring = root.getPath();
        }

        return reststring;
    }

    public String   GetSysPath()
    {
        File root = Environment.getRootDirectory();
        return root.getPath();
    }

    /**
     * Free bytes usable by the app, block size times available blocks, in long so large volumes
     * don't overflow: 4096 × 1,000,000 gives 4,096,000,000.
     */
    public long GetSDFreeSize(String rootPath)
    {
        StatFs stat = new StatFs(rootPath);
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return (blockSize * availableBlocks);
    }

    public long GetFreeSize()
    {
        if(GetSDCardPath() == null)
        {
            return GetSDFreeSize(GetSysPath());
        }
        return GetSDFreeSize(GetSDCardPath());
    }

    /**
     * Clearing first makes indexes start at 0; the returned count equals the number of paths now
     * in mCopyFiles.
     */
    public int BeginCopyDataFiles(String dataPath)
    {
        mCopyFiles.clear();
        return GetDataFiles(dataPath);
    }
    /**
     * Adds every asset file under dataDir to mCopyFiles and returns how many were added, summed
     * over the recursion. A name with a dot is taken as a file; a name without one is tried with
     * open, and an openable entry is a file, others are recursed into as folders.
     */
    public int GetDataFiles(String dataDir)
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        int count = 0;

        String[] fileNames;
        try{
            fileNames = mContext.getResources().getAssets().list(dataDir);
        } catch (IOException e) {
            Mess("错误", "assetDir检测失败", "确定", null);
            return 0;
        }

        for (int i = 0; i < fileNames.length; i++)
        {
            // E.g. at the root, entries "a.bin" and folder "cfg" holding "b" add "a.bin" and
            // "cfg/b" and return 2.
            String fileName = fileNames[i];
            // Assets can't open a path with a leading "/", so at the asset root the path is the bare name.
            String filePath = dataDir.length() == 0 ? fileName : dataDir + "/" + fileName;

            // 检查复制文件
            if(fileName.contains(".")) //文件
            {
                mCopyFiles.add(filePath);
                count++;
            }
            else {
                // An entry without a dot that cannot be opened is treated as a folder, so names
                // like "LICENSE" that open are still collected.
                if (!CheckAssetsFileExist(filePath))
                {
                    if (dataDir.length() == 0)   //初始目标传入的assetDir="" data下文件未包含在assetDir中,注意重新组织目标
                    {
                        count += GetDataFiles(fileName);
                    }
                    else
                    {
                        count += GetDataFiles(dataDir + "/" + fileName);
                    }
                }
                else    // 无扩展名但可作为文件打开
                {
                    mCopyFiles.add(filePath);
                    count++;
                }
            }
        }

        return count;
    }
    public boolean CheckAssetsFileExist(String filePath)
    {
        try
        {
            if(mContext == null)
            {
                mContext = UnityPlayer.currentActivity;
            }
            AssetManager asset = mContext.getResources().getAssets();
            // Returns true only when open succeeds; any exception gives false, which GetDataFiles
            // reads as a folder.
            InputStream is = asset.open(filePath);
            is.close();
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public String GetNeedCopyFileName(int index)
    {
        // An index at or past the end gives an empty string, which also happens after
        // EndCopyDataFiles.
        if (mCopyFiles.size() <= index)
        {
            return "";
        }
        return mCopyFiles.get(index);
    }

    public void CopyAllFiles(String source, String dest)
    {
        // Collects the list, copies each entry by index, then clears the list, so
        // GetNeedCopyFileName yields "" afterwards.
        int count = BeginCopyDataFiles(source);
        for(int i = 0; i < count; ++i)
        {
            String file = mCopyFiles.get(i);
            CopyAFile(file, dest + file.substring(0, file.length() - 2));
        }
        EndCopyDataFiles();
    }

    // 拷贝一个文件
    public void CopyAFile(String source, String dest)
    {
        if (mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }
        //在目标文件夹创建文件
        File outDir = new File(dest);
        // Any existing file at dest is deleted, then missing parent folders are made, so CopyFile
        // can create the file.
        if (outDir.exists())
        {
            outDir.delete();
        }
        outDir = outDir.getParentFile();
        if (!outDir.exists())
        {
            outDir.mkdirs();
        }

        CopyFile(source, dest);
    }
    public void EndCopyDataFiles()
    {
        // Clears the list and resets mCurrCopy, ending a copy run started by BeginCopyDataFiles.
        if (mCopyFiles != null)
        {
            mCopyFiles.clear();
        }
        mCurrCopy = 0;
    }

    public void CopyTextToClipboard(String text)
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        // 运行在主线程中
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper after this method has returned, so the clip is set
                // later; the handle is kept in the static field for GetTextFromClipboard.
                clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData textCd = ClipData.newPlainText("data", text);
                clipboard.setPrimaryClip(textCd);
            }
        });
    }

    public String GetTextFromClipboard()
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }
        if(clipboard == null)
        {
            clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        String pasteStr = null;
        // Only a primary clip described as plain text is read; otherwise null is returned.
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
        {
            ClipData item = clipboard.getPrimaryClip();

            // Takes just the first item of the clip.
            pasteStr = item.getItemAt(0).getText().toString();
        }
        return pasteStr;
    }

    public boolean HasViberator()
    {
        // True once Init has got the vibrator service.
        return m_Vibrator != null;
    }

    public void HitHard()
    {
        if(m_Vibrator != null)
        {
            // Pattern {0, 80}: no wait, then 80 ms of vibration; repeat index -1 plays it once.
            m_Vibrator.vibrate(new long[]{0, 80}, -1);
        }
    }

    public void EnableLockScreen()
    {
        if(mActivity == null)
        {
            mActivity = UnityPlayer.currentActivity;
        }
        // Keeps the screen on while this window is visible. The flag stays until it is cleared.
        // Window flags are set on the UI thread, as Unity calls this from its own thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    // 将 assets 中的文件内容直接写入 FileOutputStream
    public void   CopyIntoFile(String assetsPkgName, FileOutputStream fileStream)
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }
        // The caller owns fileStream: it is written but not closed here, and errors are printed
        // and swallowed.
        try
        {
            // 1 MiB buffer; the asset stream is read until read returns 0 or -1.
            byte[] buffer = new byte[1024 * 1024];
            InputStream is = mContext.getResources().getAssets().open(assetsPkgName);
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0) {
                fileStream.write(buffer, 0, bytesRead);
            }
            is.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return ;
        }
    }

    /**
     * Copies one asset to a file path. The output is opened before the asset, so dest is created
     * or emptied even when the asset cannot be opened; errors are logged under the tag "cm".
     */
    private void   CopyFile(String sourceFilePath, String destFilePath)
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }
        try (FileOutputStream fileStream = new FileOutputStream(destFilePath);
             InputStream is = mContext.getResources().getAssets().open(sourceFilePath))
        {
            byte[] buffer = new byte[1024 * 1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0) {
                fileStream.write(buffer, 0, bytesRead);
            }
        }
        catch(Exception e)
        {
            Log.d("cm", e.toString());
        }
    }


    // 获取内置SD卡中的可用空间
    public long GetInstallAssetsSDCardSize()
    {
        // Returns 0 when external storage is not mounted, unlike GetFreeSize, which falls back to
        // the system root.
        String sdPath = GetSDCardPath();
        if(sdPath != null)
        {
            return  GetSDFreeSize(sdPath);
        }

        return 0;
    }
    // 获取内存信息
    public String GetMemInfo()
    {
        String memInfo = "";

        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);

        // Yields text such as "memInfo.availMem = 123, lowMemory = false, threshold = 456", with
        // byte counts.
        memInfo = "memInfo.availMem = " + memoryInfo.availMem + ", "
                + "lowMemory = " + memoryInfo.lowMemory + ", "
                + "threshold = " + memoryInfo.threshold;

        return memInfo;
    }

    // 获取当前网络状态（无网络，WiFi，移动网络）
    public int GetNetState()
    {
        // Returns -1 when there is no connectivity service, 1 for Wi-Fi connected or connecting, 2
        // for mobile connected or connecting, 3 otherwise; the starting 0 is always overwritten.
        int netState = 0;
        NetworkInfo.State gprs;
        NetworkInfo.State wifi;

        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }
        ConnectivityManager conn = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conn == null)
        {
            netState = -1;
        }
        else
        {
            wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
            {
                netState = 1;
            }
            else {
                // A device without a mobile radio has no mobile network info.
                NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                gprs = mobile == null ? NetworkInfo.State.UNKNOWN : mobile.getState();

                if (gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING)
                {
                    netState = 2;
                }
                else
                {
                    netState = 3;
                }
            }
        }
        return netState;
    }

    /**
     * Uses the active network only: 0 when none is connected, 1 for type name WIFI, 2 for MOBILE,
     * ignoring case, 3 for any other connected type, -1 without the connectivity service.
     */
    public int GetAllNetState()
    {
        int netState = 0;

        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null)
        {
            netState = -1;
            return netState;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info != null && info.isConnected())
        {
            String  netTypeName  = info.getTypeName();
            if(netTypeName.equalsIgnoreCase("WIFI"))
            {
                netState = 1;
            }
            else if(netTypeName.equalsIgnoreCase("MOBILE"))
            {
                netState = 2;
            }
            else
            {
                netState = 3;
            }
        }
        return netState;
    }

    // ****************************** 提示框
    public void Mess(final String titleInfo, final String messageInfo, final String positiveButton, final String cancelDelegate)
    {
        if(mActivity == null)
        {
            mActivity = UnityPlayer.currentActivity;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

                // cancelDelegate is "Object:Method" or "Object:Method:Arg": "Game:OnOk" sends
                // ("Game", "OnOk", ""), "Game:OnOk:7" sends "7" as argument, parts after the third
                // are ignored, and a string without a colon sends nothing.
                DialogInterface.OnClickListener okInterface = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelDelegate != null)
                        {
                            String[] params = cancelDelegate.split(":");
                            if (params.length == 2)
                            {
                                UnityPlayer.UnitySendMessage(params[0], params[1], "");
                            } else if (params.length >= 3) {
                                UnityPlayer.UnitySendMessage(params[0], params[1], params[2]);
                            }
                        }
                    }
                };

                AlertDialog.Builder alertDialog = alertDialogBuilder.setTitle(titleInfo)
                        .setMessage(messageInfo)
                        .setPositiveButton(positiveButton,
                                okInterface
                        ).setPositiveButton(positiveButton,
                                okInterface
                        );

                if(alertDialog != null)
                {
                    AlertDialog dlg = alertDialog.show();
                    if(dlg != null)
                    {
                        // show returns the dialog, and touches outside it are ignored so the
                        // button is the way to close it.
                        dlg.setCanceledOnTouchOutside(false);//点击空白处无法退出对话框
                    }
                }
            }
        });
    }

    // ****************************** 提示框
    public void MessDoubleButton(final String titleInfo, final String messageInfo, final String positiveButton, final String negativeButton, final String delFun, final String otherFun)
    {
        if(mActivity == null)
        {
            mActivity = UnityPlayer.currentActivity;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // delFun runs on the positive button and otherFun on the negative, each split like
                // the delegate in Mess.
                DialogInterface.OnClickListener delInterface = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (delFun != null)
                        {
                            String[] params = delFun.split(":");
                            if (params.length == 2)
                            {
                                UnityPlayer.UnitySendMessage(params[0], params[1], "");
                            } else if (params.length >= 3) {
                                UnityPlayer.UnitySendMessage(params[0], params[1], params[2]);
                            }
                        }
                    }
                };
                DialogInterface.OnClickListener otherInterface = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (otherFun != null)
                        {
                            String[] params = otherFun.split(":");
                            if (params.length == 2)
                            {
                                UnityPlayer.UnitySendMessage(params[0], params[1], "");
                            } else if (params.length >= 3) {
                                UnityPlayer.UnitySendMessage(params[0], params[1], params[2]);
                            }
                        }
                    }
                };

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity)
                        .setTitle(titleInfo)
                        .setMessage(messageInfo)
                        .setPositiveButton(positiveButton,
                                delInterface
                        ).setNegativeButton(negativeButton,
                                otherInterface
                        );

                if(alertDialog != null)
                {
                    AlertDialog dlg = alertDialog.show();
                    if(dlg != null)
                    {
                        dlg.setCanceledOnTouchOutside(false);//点击空白处无法退出对话框
                    }
                }
            }
        });
    }

    // ****************************** 显示进度框
    public void ShowProgressDialog(final String _titleInfo, final String _messageInfo)
    {
        if(mActivity == null)
        {
            mActivity = UnityPlayer.currentActivity;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Built on the current Unity activity; a second call replaces the stored
                // reference, so cancelling only reaches the newest dialog.
                mProgressDialog = new ProgressDialog(UnityPlayer.currentActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setTitle(_titleInfo);
                mProgressDialog.setMessage(_messageInfo);
                mProgressDialog.setIndeterminate(false);//设置进度条是否是不明确的
                mProgressDialog.setCancelable(false);//不能用“确定”“返回”后退
                mProgressDialog.setCanceledOnTouchOutside(false);//点击空白处无法退出对话框
                mProgressDialog.show();
            }
        });
    }

    // **************************** 隐藏进度框
    public void CancleProgressDialog()
    {
        if(mActivity == null)
        {
            mActivity = UnityPlayer.currentActivity;
        }
        // Runs on the UI thread after any ShowProgressDialog posted before it, so it finds that dialog.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog!=null)
                {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
            }
        });
    }

    //获取可用内存
    public String   GetAvailMemory()
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // formatFileSize turns bytes into short text with a unit, e.g. "1.50 GB", localised.
        return Formatter.formatFileSize(mContext, mi.availMem);// 将获取的内存大小规格化
    }

    // 获取总内存
    public  String   GetTotalMemory()
    {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // Same as GetAvailMemory but for total device memory.
        return Formatter.formatFileSize(mContext, mi.totalMem);// 将获取的内存大小规格化

    }

    //获取是否打开了自动调节亮度的功能
    public boolean isAutoBrightness() {
        boolean autoBrightness = false;
        try {
            if(mContext == null)
            {
                mContext = UnityPlayer.currentActivity;
            }
            // A missing setting counts as manual.
            autoBrightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoBrightness;
    }


    //关闭自动调节功能，设置成手动调节模式，这样可以实现后续动态改变亮度
    public void stopAutoBrightness() {
        try {
            if(mContext == null)
            {
                mContext = UnityPlayer.currentActivity;
            }
            // Writing system settings needs the write-settings permission; without it the
            // exception is printed and the mode is unchanged.
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //开启自动调节功能，设置成自动调节模式
    public void startAutoBrightness() {
        try {
            if(mContext == null)
            {
                mContext = UnityPlayer.currentActivity;
            }
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //获取屏幕亮度（0-255）
    public int getScreenBrightness() {
        int screenBrightness = 0;
        try {
            if(mContext == null)
            {
                mContext = UnityPlayer.currentActivity;
            }
            // Gives 0 if the setting cannot be read.
            screenBrightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenBrightness;
    }


    //动态调节当前窗口的显示亮度（0-255）
    public void setBrightness(int brightness) {
        if(mActivity == null)
        {
            mActivity = UnityPlayer.currentActivity;
        }
        final WindowManager.LayoutParams lp;
        try {
            boolean isAutoBrightness = false;
            // If auto mode is on, it is switched to manual while the window brightness is set,
            // then switched back.
            if (isAutoBrightness()) {
                stopAutoBrightness();
                isAutoBrightness = true;
            }

            lp = mActivity.getWindow().getAttributes();
            // Maps 0 to 255 into the window's 0 to 1 range, e.g. 128 gives about 0.502.
            lp.screenBrightness = brightness * (1f / 255f);

            // The attributes are changed on the calling thread but applied to the window on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mActivity.getWindow().setAttributes(lp);
                }
            });//调节亮度

            if (isAutoBrightness) {
                startAutoBrightness();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //将亮度保存到系统设置中，并通知观察者
    public void saveBrightness(ContentResolver resolver, int brightness) {
        Uri uri = Settings.System
                .getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS,
                brightness);
        // Notifying the setting's URI lets content observers of the brightness setting see the new
        // value.
        resolver.notifyChange(uri, null);
    }


    //将亮度设置为跟随系统调节；
    public void resetBrightness() {
        if (mActivity == null) {
            mActivity = UnityPlayer.currentActivity;
        }
        try {
            boolean isAutoBrightness = false;
            if (isAutoBrightness()) {
                stopAutoBrightness();
                isAutoBrightness = true;
            }

            final WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            // -1 clears the window override, so the window follows the system brightness again.
            lp.screenBrightness = -1f;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mActivity.getWindow().setAttributes(lp);
                }
            });

            if (isAutoBrightness) {
                startAutoBrightness();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取媒体音量（STREAM_MUSIC）
    public int getVolume() {
        int currentVolume = -1;
        try {
            if (mContext == null) {
                mContext = UnityPlayer.currentActivity;
            }
            AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Reads the media stream volume; -1 means the lookup threw.
            currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentVolume;
    }

    //设置声音大小
    public void setVolume(int volume) {
        try {
            if (mContext == null) {
                mContext = UnityPlayer.currentActivity;
            }

            AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int streamType = AudioManager.STREAM_MUSIC;
            int currentVolume = audioMgr.getStreamVolume(streamType);
            // FLAG_PLAY_SOUND plays a short tone at the new volume; errors are printed and
            // ignored.
            audioMgr.setStreamVolume(streamType, volume, AudioManager.FLAG_PLAY_SOUND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取CPU的最大频率
    public String getMaxCpuFreq()
    {
        String result = "";
        ProcessBuilder cmd;
        try{
            // Runs cat as a child process and reads its output in 24-byte chunks; "N/A" is
            // returned when the process cannot start. The sysfs cpufreq value is in kHz.
            String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while(in.read(re) != -1){
                result = result + new String(re);
            }
            in.close();
        } catch(IOException ex){
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    //获取CPU的最小频率
    public String getMinCpuFreq()
    {
        String result = "";
        ProcessBuilder cmd;
        try{
            // Same as getMaxCpuFreq, reading the minimum frequency file of cpu0.
            String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while(in.read(re) != -1){
                result = result + new String(re);
            }
            in.close();
        } catch(IOException ex){
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    //获取CPU当前时钟频率
    public String getCurCpuFreq()
    {
        String result = "N/A";
        try {
            // Reads the file directly rather than through a process; "N/A" stays when it cannot be
            // opened or read.
            FileReader fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            result =  text.trim();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    //保存图片到相册
    public boolean savePhoto2Album(String path) {
        if(mContext == null)
        {
            mContext = UnityPlayer.currentActivity;
        }

        if (path == null || path.equals("")) {
            return false;
        }
        // A missing or undecodable file gives a null bitmap and false.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        boolean isSuccess = false;
        String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();// 获取sdcard的根路径
        String albumPath = sdCardDir + File.separator + "examplealbum";// 拼接相册文件夹路径
        File dirFile = new File(albumPath);
        if (!dirFile.exists()) {
            // mkdir makes only the last folder level, under the external storage root.
            dirFile.mkdir();
        }
        // 保存
        String filename = System.currentTimeMillis() + ".jpg";
        File file = new File(dirFile, filename);
        try {
            FileOutputStream fos = new FileOutputStream(file);//创建文件流
            // JPEG at quality 60; the result is compress's success, after the copy is added to
            // MediaStore and a media scan is requested.
            isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);//保存bitmap至本地
            fos.flush();
            fos.close();
            MediaStore.Images.Media.insertImage(mContext.getContentResolver(), file.getAbsolutePath(), filename, null);
            Uri uri = Uri.fromFile(file);
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return isSuccess;
    }

    public String getPhoneSign() {
        StringBuilder sbPhoneIndex = new StringBuilder();
        try {
            if(mContext == null)
            {
                mContext = UnityPlayer.currentActivity;
            }

            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // The device id is preferred, prefixed "imei"; otherwise the SIM serial, prefixed
            // "sn"; if both are empty or any call throws, an empty string is returned.
            String imei = telephonyManager.getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                sbPhoneIndex.append("imei").append(imei);
                return sbPhoneIndex.toString();
            }
            String sn = telephonyManager.getSimSerialNumber();
            if (!TextUtils.isEmpty(sn)) {
                sbPhoneIndex.append("sn").append(sn);
                return sbPhoneIndex.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetSystemCountry()
    {
        //获取系统区域设置中的国家代码
        Locale locale = Locale.getDefault();

        // The default locale's country code, which is empty when the locale has none.
        return locale.getCountry();
    }

    private void OnNotchInfo(INotchScreen.NotchScreenInfo notchInfo)
    {
        mNotchInfo = notchInfo;
        if(notchInfo.hasNotch)
        {
            // Only the first notch rectangle is kept, and GetNotchLength reads its edges.
            mNotchRect = notchInfo.notchRects.get(0);
            Log.d(TAG, String.format("OnNotchInfo: Top %d - Bottom %d - Left %d - Right %d", mNotchRect.top, mNotchRect.bottom, mNotchRect.left, mNotchRect.right));
        }
    }

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver()
    {
        // Runs on each battery broadcast and overwrites the battery fields the getters return.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // temperature
        int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // Temperature arrives in tenths of a degree, so 357 gives "35.7℃" and -55 gives "-5.5℃",
        // with a dot whatever the locale.
        mBat_temperature = String.format(Locale.ROOT, "%.1f℃", temp / 10.0);
        // level
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        // Level is scaled by the reported scale, e.g. level 53 with scale 100 gives 53%. When both
        // extras are missing they default to 0, 0 / 0f is NaN, and the int cast turns that into
        // 0%.
        int percentage = (int) (level * 100f / scale);
        mBat_Level = percentage + "%";
        // charge
        int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        switch (pluggedType)
        {
            case BatteryManager.BATTERY_STATUS_FULL:
                mBat_ischarge = false;
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                mBat_ischarge = true;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                mBat_ischarge = false;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                mBat_ischarge = false;
                break;
        }
        // health
        int healthType = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        switch (healthType)
        {
            case BatteryManager.BATTERY_HEALTH_COLD:
                mBat_Health = 6;
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                mBat_Health = 3;
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                mBat_Health = 1;
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                mBat_Health = 2;
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                mBat_Health = 4;
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                mBat_Health = 5;
                break;
        }
    }
};
    /**
     * Holder class: the JVM creates Instance the first time getInstance touches it.
     */
    private static class PluginToolInstance {
        private static final PluginTool Instance = new PluginTool();
    }
}
