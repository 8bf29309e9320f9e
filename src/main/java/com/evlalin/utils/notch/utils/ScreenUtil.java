package com.evlalin.utils.notch.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

/**
 * Screen rotation and notch geometry.
 */
public class ScreenUtil
{
    private ScreenUtil() {}

    /**
     * The display's rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getScreenAngle(Activity activity)
    {
        switch (display(activity).getRotation())
        {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * safeRect holds the cutout's safe inset per edge (left, top, right, bottom). The result is
     * the band along the edge whose inset is set, in screen pixels: a top inset of 80 gives
     * (0, 0, width, 80), a left one (0, 0, 80, height), a right one (width - 80, 0, width, height)
     * and a bottom one (0, height - 80, width, height). No inset gives an empty rectangle.
     */
    public static Rect calculateSafeRect2NotchRect(Activity activity, Rect safeRect)
    {
        DisplayMetrics dm = new DisplayMetrics();
        display(activity).getRealMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        if (safeRect.top > 0)
        {
            return new Rect(0, 0, w, safeRect.top);
        }
        if (safeRect.bottom > 0)
        {
            return new Rect(0, h - safeRect.bottom, w, h);
        }
        if (safeRect.left > 0)
        {
            return new Rect(0, 0, safeRect.left, h);
        }
        if (safeRect.right > 0)
        {
            return new Rect(w - safeRect.right, 0, w, h);
        }
        return new Rect();
    }

    @SuppressWarnings("deprecation")
    private static Display display(Activity activity)
    {
        return activity.getWindowManager().getDefaultDisplay();
    }
}
