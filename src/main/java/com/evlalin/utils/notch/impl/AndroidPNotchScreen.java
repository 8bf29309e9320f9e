/*
 * Reads the display cutout from the window insets of an activity's decor view and reports it as a
 * one-element list of notch rectangles. The read is posted to the decor view, so the callback runs
 * later on the UI thread rather than inside getNotchRect.
 */
package com.evlalin.utils.notch.impl;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.evlalin.utils.notch.INotchScreen;
import com.evlalin.utils.notch.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class AndroidPNotchScreen implements INotchScreen
{
    @Override
    public void getNotchRect(final Activity activity, final NotchSizeCallback notchSizeCallback)
    {
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // getRootWindowInsets returns null while the view is not attached; then, as when
                // the window has no cutout, the callback gets null instead of an empty list.
                WindowInsets insets = decorView.getRootWindowInsets();
                if(insets != null)
                {
                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if(displayCutout != null)
                    {
                        List<Rect> res = new ArrayList<>(0);

                        // The safe insets are distances from each screen edge, held in a Rect only
                        // as four numbers rather than as coordinates.
                        Rect safeRect = new Rect(displayCutout.getSafeInsetLeft(),
                                displayCutout.getSafeInsetTop(),
                                displayCutout.getSafeInsetRight(),
                                displayCutout.getSafeInsetBottom()
                        );

                        // ScreenUtil builds the reported rectangle from the activity and these
                        // insets, and it is the list's only entry.
                        Rect notchRect = ScreenUtil.calculateSafeRect2NotchRect(activity, safeRect);
                        res.add(notchRect);

                        Log.d("NotchScreen", String.format("OnNotchInfo: Angle: %d, Top %d - Bottom %d - Left %d - Right %d", ScreenUtil.getScreenAngle(activity), safeRect.top, safeRect.bottom, safeRect.left, safeRect.right));

                        notchSizeCallback.onResult(res);
                    }
                    else
                    {
                        notchSizeCallback.onResult(null);
                    }
                }
                else
                {
                    notchSizeCallback.onResult(null);
                }
            }
        });
    }

    @Override
    public boolean hasNotch(Activity activity)
    {
        // Answers true for every activity without looking at the screen; only getNotchRect
        // inspects the real cutout.
        return true;
    }

}
