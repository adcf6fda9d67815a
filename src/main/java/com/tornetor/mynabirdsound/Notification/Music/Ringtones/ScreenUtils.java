package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.content.Context;

public class ScreenUtils {

    /**
     * A device whose smallest screen width is 600dp or more is a tablet, not a phone.
     */
    public static boolean isPhone(Context context) {

        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {

        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
