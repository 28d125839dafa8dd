package ygs.appshortcuts.base;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base for the main screens of both generations: an AppCompatActivity with a short view lookup.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Returns the view with the given id in this activity's content, or null when there is none.
     */
    protected View getView(int id) {
        return findViewById(id);
    }
}
