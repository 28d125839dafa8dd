/*
 * Orders apps by label, ignoring case; both the chooser list and the notification buttons use it.
 */
package ygs.appshortcuts.comparator;

import java.util.Comparator;

import ygs.appshortcuts.model.App;

/**
 * Comparator for {@link App}
 */
public class AppsByName implements Comparator<App> {

    @Override
    public int compare(App lhs, App rhs) {
        return lhs.getName().toString().compareToIgnoreCase(rhs.getName().toString());
    }
}
