/*
 * Static helpers that read device facts from Build and from a context's current resource
 * Configuration, returning them as numbers or display strings.
 */
package ygs.appshortcut.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class SystemUtils {

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static CharSequence getOperatingSystem() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static int getScreenWidthDp(Context context) {
        // This value is in dp and follows the current orientation, so it changes on rotation;
        // Configuration reports 0 when the width is undefined.
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public static int getScreenHeightDp(Context context) {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    public static CharSequence getScreenLayout(Context context) {
        String layout;
        int screenlayout = context.getResources().getConfiguration().screenLayout;

        // The mask keeps only the size bits of screenLayout and drops the other flags; a value
        // whose size bits are LARGE gives "Large", and size bits of 0 fall through to "Undefined".
        switch (screenlayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                layout = "Small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                layout = "Normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                layout = "Large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                layout = "X Large";
                break;
            default:
                layout = "Undefined";
                break;
        }

        return layout;
    }
}
