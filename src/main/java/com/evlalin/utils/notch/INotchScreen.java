/*
 * Declares how a notch helper reports display cutouts: hasNotch answers at once, while
 * getNotchRect hands a list of rectangles to a callback, possibly later. NotchScreenInfo pairs the
 * flag with those rectangles.
 */
package com.evlalin.utils.notch;

import android.app.Activity;
import android.graphics.Rect;

import java.util.List;

public interface INotchScreen
{
    class NotchScreenInfo
    {
        public boolean hasNotch;
        public List<Rect> notchRects;
    }

    /**
     * 通知调用
     *
     */
    interface NotchScreenCallback
    {

        void onResult(NotchScreenInfo notchScreenInfo);
    }

    /**
     * 通知调用
     *
     */
    interface HasNotchCallback
    {

        void onResult(boolean hasNotchInScreen);
    }

    /**
     * 通知调用
     *
     */
    interface NotchSizeCallback
    {

        void onResult(List<Rect> notchSizeArray);
    }



    boolean hasNotch(Activity activity);

    void getNotchRect(final Activity activity, final NotchSizeCallback notchSizeCallback);
}
