/*
 * Pairs an app's label with its package name. Equality uses only the package name, so contains and
 * remove treat entries for one package as the same, whatever their labels.
 */
package ygs.appshortcuts.model;

/**
 * Model class to hold app related info
 */
public class App {

    private CharSequence name;
    private String packageName;

    public App(CharSequence name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public CharSequence getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof App && packageName.equals(((App) obj).packageName);
    }
}
