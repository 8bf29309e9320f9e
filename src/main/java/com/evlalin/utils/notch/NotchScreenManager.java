package com.evlalin.utils.notch;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;

import com.evlalin.utils.notch.impl.AndroidPNotchScreen;

import java.util.List;

/**
 * Picks the INotchScreen that fits the device and reports its answer as a NotchScreenInfo.
 */
public class NotchScreenManager
{
    private final INotchScreen notchScreen;

    private NotchScreenManager()
    {
        // Display cutouts exist from API 28; older devices have no reader and count as no notch.
        notchScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new AndroidPNotchScreen() : null;
    }

    public static NotchScreenManager getInstance()
    {
        return Holder.INSTANCE;
    }

    /**
     * hasNotch is true only when at least one notch rectangle came back; notchRects is then
     * that list.
     */
    public void getNotchInfo(final Activity activity, final INotchScreen.NotchScreenCallback callback)
    {
        final INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
        if (notchScreen == null || !notchScreen.hasNotch(activity))
        {
            callback.onResult(info);
            return;
        }
        notchScreen.getNotchRect(activity, new INotchScreen.NotchSizeCallback()
        {
            @Override
            public void onResult(List<Rect> notchSizeArray)
            {
                if (notchSizeArray != null && !notchSizeArray.isEmpty())
                {
                    info.hasNotch = true;
                    info.notchRects = notchSizeArray;
                }
                callback.onResult(info);
            }
        });
    }

    private static class Holder
    {
        private static final NotchScreenManager INSTANCE = new NotchScreenManager();
    }
}
