/*
 * Orders App objects alphabetically by display name, comparing their string forms and ignoring
 * case.
 */
package ygs.appshortcut.comparator;

import java.util.Comparator;

import ygs.appshortcut.model.App;

public class AppComparator implements Comparator<App> {

    @Override
    public int compare(App first, App second) {
        return first.getAppName().toString().compareToIgnoreCase(second.getAppName().toString());
    }
}
