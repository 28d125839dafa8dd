/*
 * Keeps one process-wide map from package name to icon bitmap, created lazily on first use.
 * AdapterTask fills it and AppsAdapter reads from it; an unknown package yields null.
 */
package ygs.appshortcuts.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class which holds {@link Bitmap} representation of the different app's icons.
 */
public class IconManager {

    private static final String TAG = IconManager.class.getSimpleName();

    private static IconManager iconManager;
    private Map<String, Bitmap> icon;

    private IconManager() {
        icon = new HashMap<>();
    }

    /**
     * The instance is created on the first call and reused by every later call.
     */
    public static IconManager getInstance() {
        if (iconManager == null) {
            Log.d(TAG, "new instance");
            iconManager = new IconManager();
        }
        return iconManager;
    }

    public Bitmap getBitmapIcon(String packageName) {
        return icon.get(packageName);
    }

    public void putBitmapIcon(String packageName, Bitmap bitmap) {
        icon.put(packageName, bitmap);
    }

    public void removeBitmapIcon(String packageName) {
        icon.remove(packageName);
    }
}
