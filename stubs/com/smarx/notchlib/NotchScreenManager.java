/*
 * Stand-in for notchlib's NotchScreenManager: reports the display cutout of the activity's
 * window, if the window has one.
 */
package com.smarx.notchlib;

import android.app.Activity;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Calls back at once with the cutout rectangles; missing insets or cutout leaves hasNotch false.
 */
public class NotchScreenManager {

    private static final NotchScreenManager instance = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return instance;
    }

    public void getNotchInfo(Activity activity, INotchScreen.NotchScreenCallback callback) {
        INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
            info.notchRects.addAll(cutout.getBoundingRects());
            info.hasNotch = !info.notchRects.isEmpty();
        }
        callback.onResult(info);
    }
}
