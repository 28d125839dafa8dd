/*
 * Shows the installed apps in a list, lets the user pick some, and uses a switch to start or stop
 * AppService. onCreate registers a package-change receiver, sets up views and the banner ad, then
 * runs RecyclerViewTask, which loads the apps off the main thread and fills or refreshes the
 * AppListAdapter. The same task runs again whenever a package is added or removed. Turning the
 * switch on starts the service only if the picked list fits the width-based limit, then hides the
 * list and may post a notification. Turning it off stops the service, cancels that notification
 * and shows the list again.
 */
package ygs.appshortcut.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ygs.appshortcut.R;
import ygs.appshortcut.adapter.AppListAdapter;
import ygs.appshortcut.model.App;
import ygs.appshortcut.model.AppManager;
import ygs.appshortcut.receiver.InstallerReceiver;
import ygs.appshortcut.service.AppService;
import ygs.appshortcut.utils.SystemUtils;
import ygs.appshortcuts.activity.SettingsActivity;
import ygs.appshortcuts.base.BaseActivity;

public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The same id is used to post and to cancel, so switching off removes exactly the notification
     * that switching on posted.
     */
    private static final int NOTIFICATION_ID = 2000;

    private LinearLayout messageView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private AdView adView;
    private SwitchCompat toggleSwitch;

    private SharedPreferences preferences;
    private NotificationManager notificationManager;
    private InstallerReceiver installerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only records that a launch has happened; the flag is written false once and the rest of
        // this activity never reads it.
        if(preferences.getBoolean("first_run", true)) {
            preferences.edit().putBoolean("first_run", false).apply();
        }
        // The receiver is registered here and unregistered in onDestroy, so the two must stay
        // paired across the activity's lifetime.
        setupReceiver();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        setupViews();
        setupAdMob();
        // Loads the app list in the background; the switch stays unclickable until onPostExecute
        // finishes.
        new RecyclerViewTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
        }
        // The superclass result is returned even after the settings screen has been started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Forwards the activity lifecycle to the ad view so it pauses and resumes with the screen.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        adView.resume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        unregisterReceiver(installerReceiver);
        super.onDestroy();
    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar) getView(R.id.toolbar);
        setSupportActionBar(toolbar);
        messageView = (LinearLayout) getView(R.id.message);
        progressBar = (ProgressBar) getView(R.id.progress_bar);
        recyclerView = (RecyclerView) getView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        toggleSwitch = (SwitchCompat) getView(R.id.toggle_switch);
        toggleSwitch.setOnCheckedChangeListener(changeListener);
    }

    private void setupAdMob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView = (AdView) getView(R.id.ad_view);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Each package install or removal reloads the list with a fresh RecyclerViewTask.
     */
    private void setupReceiver() {
        installerReceiver = new InstallerReceiver() {
            @Override
            public void onPackageChanged() {
                Log.d(TAG, "On application package changed");
                new RecyclerViewTask().execute();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(installerReceiver, filter);
    }

    /**
     * Loads the installed apps and binds them, blocking the switch while the load runs so the
     * service can't be toggled against a half-loaded list.
     */
    private class RecyclerViewTask extends AsyncTask<Void, Void, ArrayList<App>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            toggleSwitch.setClickable(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<App> doInBackground(Void... voids) {
            return AppManager.getInstalledApps(getApplicationContext());
        }

        @Override
        protected void onPostExecute(ArrayList<App> apps) {
            super.onPostExecute(apps);
            // The adapter is created on the first load only; later reloads reuse it and swap its
            // contents in place.
            if(recyclerView.getAdapter() == null) {
                AppListAdapter adapter = new AppListAdapter(MainActivity.this, apps);
                recyclerView.setAdapter(adapter);
            } else {
                ((AppListAdapter) recyclerView.getAdapter()).swapData(apps);
            }
            // setChecked(true) fires changeListener with true; because the service is already
            // running it skips the start branch but still hides the list via setContentVisible.
            if(AppService.isServiceRunning()) {
                toggleSwitch.setChecked(true);
            }
            progressBar.setVisibility(View.GONE);
            toggleSwitch.setClickable(true);
        }
    }

    /**
     * Unchecking inside the failure branch re-enters this listener with state false, which runs
     * the stop branch: it stops the service, sets the off text, cancels the notification and shows
     * the list again.
     */
    private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            if(state && !AppService.isServiceRunning()) {
                if(!startAppService()) {
                    showWarningDialog();
                    toggleSwitch.setChecked(false);
                    return;
                }
                compoundButton.setText(getString(R.string.service_on));
                // The notification is posted only when the key_notify preference is true, which is
                // the default when it is unset.
                if(preferences.getBoolean("key_notify", true)) {
                    showNotification();
                }
            }
            if(!state) {
                stopAppService();
                compoundButton.setText(getString(R.string.service_off));
                notificationManager.cancel(NOTIFICATION_ID);
            }
            // Checked hides the list and shows the message view; unchecked does the reverse.
            setContentVisible(state);
        }
    };

    private void setContentVisible(boolean state) {
        if(state) {
            recyclerView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }
    }

    private void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.action_warning))
                .setMessage(String.format(getString(R.string.warning), getMaxShortcutsAllowed()))
                .setPositiveButton(getString(R.string.dialog_positive), null);
        builder.show();
    }

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_notification)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text));
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    // The number of shortcuts allowed depends on the screen width in dp
    private int getMaxShortcutsAllowed() {
        // Example: width 340 dp fails the first test and passes size < 360, giving 5; any width of
        // 600 dp or more keeps the default 7.
        int size = SystemUtils.getScreenWidthDp(this);
        int maxSize = 7;
        if(size < 320) {
            maxSize = 4;
        } else if(size < 360) {
            maxSize = 5;
        } else if(size < 600) {
            maxSize = 6;
        }
        return maxSize;
    }

    /**
     * Starts the service only when AppManager.getApps returns between one and the limit entries;
     * for example, 6 apps on a 350 dp screen (limit 5) return false and nothing is started.
     */
    private boolean startAppService() {
        boolean result = false;
        ArrayList<App> list = AppManager.getApps(getApplicationContext());
        if(list.size() != 0 && list.size() <= getMaxShortcutsAllowed()) {
            Intent service = new Intent(this, AppService.class);
            startService(service);
            result = true;
        }
        return result;
    }

    /**
     * Stops the service by its explicit component intent, which matches the one startAppService
     * used.
     */
    private void stopAppService() {
        Intent service = new Intent(this, AppService.class);
        stopService(service);
    }
}
