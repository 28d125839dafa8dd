/*
 * Holds one app's display name, package name and icon bitmap, read through getters. Identity comes
 * from the package name alone.
 */
package ygs.appshortcut.model;

import android.graphics.Bitmap;

public class App {

    private CharSequence appName;
    private Bitmap appIcon;
    private String appPackageName;

    public App(CharSequence appName, String appPackageName, Bitmap appIcon) {
        this.appName = appName;
        this.appPackageName = appPackageName;
        this.appIcon = appIcon;
    }

    public CharSequence getAppName() {
        return appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public Bitmap getAppIcon() {
        return appIcon;
    }

    /**
     * Two App objects are equal when their package names match, whatever their names or icons.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof  App && this.appPackageName.equals(((App) obj).appPackageName);
    }
}
