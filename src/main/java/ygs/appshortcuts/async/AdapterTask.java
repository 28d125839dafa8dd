/*
 * Builds the list of launchable apps on a background thread. It asks the PackageManager for
 * launcher activities, keeps one App per package, and caches each package's icon as a Bitmap in
 * IconManager, where AppsAdapter later reads it. The list is sorted by label and handed to the
 * listener on the main thread.
 */
package ygs.appshortcuts.async;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ygs.appshortcuts.comparator.AppsByName;
import ygs.appshortcuts.image.IconManager;
import ygs.appshortcuts.model.App;
import ygs.appshortcut.utils.BitmapUtils;

public class AdapterTask extends AsyncTask<Void, Void, ArrayList<App>> {

    private static final String TAG = AdapterTask.class.getSimpleName();

    private Context context;
    private OnTaskCompletedListener taskCompletedListener;

    public AdapterTask(Context context, OnTaskCompletedListener taskCompletedListener) {
        this.context = context;
        this.taskCompletedListener = taskCompletedListener;
    }

    @Override
    protected ArrayList<App> doInBackground(Void... params) {
        PackageManager pm = context.getPackageManager();
        IconManager mgr = IconManager.getInstance();

        // Query apps with launcher intent
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A package with several launcher activities appears here once for each of them.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        ArrayList<App> apps = new ArrayList<>();

        for (ResolveInfo ri : list) {
            try {
                // If a package disappears between the query and this lookup, NameNotFoundException
                // skips that entry and the loop continues with the rest.
                ApplicationInfo info = pm.getApplicationInfo(ri.activityInfo.packageName, 0);
                App app = new App(pm.getApplicationLabel(info), info.packageName);

                // The icon is converted and cached only for the first activity of each package, so
                // every package gets one entry and one bitmap.
                if (!apps.contains(app)) {
                    apps.add(app);
                    // Convert and cache the app's drawable
                    Drawable draw = pm.getApplicationIcon(info.packageName);
                    Bitmap bmp = BitmapUtils.convertToBitmap(draw);
                    mgr.putBitmapIcon(info.packageName, bmp);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
        Collections.sort(apps, new AppsByName());

        return apps;
    }

    @Override
    protected void onPostExecute(ArrayList<App> result) {
        super.onPostExecute(result);
        // Runs on the main thread once the background work is done, so the listener may touch
        // views directly.
        taskCompletedListener.onTaskCompleted(result);
    }

    public interface OnTaskCompletedListener {
        void onTaskCompleted(ArrayList<App> result);
    }
}
