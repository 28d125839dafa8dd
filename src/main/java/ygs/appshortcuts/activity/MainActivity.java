/*
 * Main screen with an app list in a RecyclerView and a switch that starts or stops
 * ShortcutService. AdapterTask loads the list in the background. The switch stays disabled until
 * the task creates the adapter, since starting needs the adapter's checked count. Starting
 * succeeds only when that count is between 1 and the stored "max"; otherwise a warning dialog
 * shows and the switch resets. A runtime receiver keeps the adapter and IconManager's icon cache
 * in step with installs, removals and enable or disable changes. On first run, "max" is chosen
 * from screen width and saved in default shared preferences, which also hold first_run, key_notify
 * and service_active.
 */
package ygs.appshortcuts.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ygs.appshortcuts.R;
import ygs.appshortcuts.adapter.AppsAdapter;
import ygs.appshortcuts.async.AdapterTask;
import ygs.appshortcuts.base.BaseActivity;
import ygs.appshortcuts.image.IconManager;
import ygs.appshortcuts.model.App;
import ygs.appshortcuts.service.ShortcutService;
import ygs.appshortcut.utils.BitmapUtils;
import ygs.appshortcut.utils.SystemUtils;

public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * A fixed id, so repeated notify calls replace this activity's notice instead of stacking
     * copies.
     */
    private static final int NOTIFICATION_ID = 3000;
    private NotificationManager manager;
    private RecyclerView recyclerView;
    private AppsAdapter adapter;
    private SharedPreferences preferences;
    private LinearLayout messageView;
    private SwitchCompat toggleSwitch;
    private AlertDialog alertDialog;
    /**
     * Built once in onCreate and reused for every successful service start.
     */
    private Notification notification;
    private ProgressBar progressBar;
    private AdView adView;

    /**
     * Runs when AdapterTask finishes and creates the adapter, hides the progress bar, and only
     * then enables the switch. If the service is already running, checking the switch fires the
     * check listener, and that listener hides the list.
     */
    private AdapterTask.OnTaskCompletedListener taskCompletedListener = new AdapterTask.OnTaskCompletedListener() {
        @Override
        public void onTaskCompleted(ArrayList<App> appList) {
            adapter = new AppsAdapter(MainActivity.this, appList);
            recyclerView.setAdapter(adapter);

            progressBar.setVisibility(View.GONE);
            toggleSwitch.setEnabled(true);

            if (ShortcutService.isServiceRunning()) {
                toggleSwitch.setChecked(true);
                messageView.setVisibility(View.VISIBLE);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // The service starts only when it is not already running, so restoring the checked
            // state from onResume or the task callback does not start it a second time.
            if (isChecked && !ShortcutService.isServiceRunning()) {
                if (!startShortcutService()) {
                    alertDialog.show();
                    // This call fires the listener again with isChecked false, which stops the
                    // service, sets the "off" text and shows the list before this return.
                    toggleSwitch.setChecked(false);
                    return;
                } else {
                    view.setText(getString(R.string.service_on));

                    // key_notify defaults to true, so the notice is posted unless the setting has
                    // been switched off.
                    if (preferences.getBoolean("key_notify", true)) {
                        manager.notify(NOTIFICATION_ID, notification);
                    }
                }

            }
            if (!isChecked) {
                stopShortcutService();
                view.setText(getString(R.string.service_off));
            }

            // Visibility follows the switch: the list shows while off and the message while on.
            if (isChecked) {
                recyclerView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Keeps the loaded list in step with package broadcasts, updating the adapter and IconManager
     * together so each listed app has a cached icon.
     */
    private BroadcastReceiver change = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, action);
            // Until AdapterTask completes there is no list to change; the task reads the packages
            // itself.
            if (adapter == null) {
                return;
            }

            String packageName = intent.getData().getSchemeSpecificPart();
            // An app update sends REMOVED and then ADDED with EXTRA_REPLACING set; skipping both
            // keeps the existing entry and icon in place.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            if (!replacing) {
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    try {
                        // This lookup comes first, so a package that is gone by delivery time
                        // throws NameNotFoundException before anything is cached or added.
                        ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);

                        IconManager.getInstance().putBitmapIcon(packageName, BitmapUtils.convertToBitmap(getPackageManager().getApplicationIcon(packageName)));
                        adapter.add(new App(getPackageManager().getApplicationLabel(info), packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage());
                    }
                }

                if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    adapter.remove(packageName);
                    IconManager.getInstance().removeBitmapIcon(packageName);
                }
            }

            // Runs whether or not replacing is set, and the Play services package is excluded from
            // this handling.
            if (action.equals(Intent.ACTION_PACKAGE_CHANGED) && !packageName.equals("com.google.android.gms")) {
                Log.d(TAG, "Package changed");
                try {
                    ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                    // An enabled package is added with its icon and a disabled one is removed with
                    // its icon, using the same calls as the add and remove paths above.
                    if (info.enabled) {
                        Log.d(TAG, "Enabled");
                        IconManager.getInstance().putBitmapIcon(packageName, BitmapUtils.convertToBitmap(getPackageManager().getApplicationIcon(packageName)));
                        adapter.add(new App(getPackageManager().getApplicationLabel(info), packageName));
                    } else {
                        Log.d(TAG, "Disabled");
                        adapter.remove(packageName);
                        IconManager.getInstance().removeBitmapIcon(packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // first_run defaults to true, and initialSetup sets it to false, so the setup runs once
        // per install.
        if (preferences.getBoolean("first_run", true)) {
            initialSetup();
        }

        setupViews();
        setupAdMob();
        // Registered before AdapterTask completes; a broadcast arriving first finds no adapter and
        // is skipped.
        setupBroadcastReceiver();

        // The dialog text embeds "max" as read at this point, so the dialog must be built after
        // initialSetup has stored that value.
        alertDialog = createDialog();

        notification = createNotification();

        // Started last because its listener touches recyclerView, progressBar, toggleSwitch and
        // messageView, all of which must already exist.
        new AdapterTask(getApplicationContext(), taskCompletedListener).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();

        // Re-syncs the views with the static service flag on each resume. setChecked fires the
        // check listener only when the state actually changes.
        if (ShortcutService.isServiceRunning()) {
            toggleSwitch.setChecked(true);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        } else {
            toggleSwitch.setChecked(false);
            recyclerView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
        // Pairs with the registration made in onCreate through setupBroadcastReceiver.
        unregisterReceiver(change);
    }

    private void initialSetup() {
        int width = SystemUtils.getScreenWidthDp(MainActivity.this);

        // Buckets by width in dp: 0 (undefined) or under 320 gives 4, 320 to 359 gives 5, 360 to
        // 599 gives 6, and 600 or more gives 7, so a 411 dp phone gets 6.
        if (width == 0) {
            preferences.edit().putInt("max", 4).apply();
        } else if (width < 320) {
            preferences.edit().putInt("max", 4).apply();
        } else if (width < 360) {
            preferences.edit().putInt("max", 5).apply();
        } else if (width < 600) {
            preferences.edit().putInt("max", 6).apply();
        } else {
            preferences.edit().putInt("max", 7).apply();
        }

        preferences.edit().putBoolean("first_run", false).apply();

        // apply updates the in-memory preferences at once, so this read already sees the value
        // just stored.
        Toast.makeText(this, String.format(getString(R.string.initial_setup), preferences.getInt("max", 4)), Toast.LENGTH_LONG).show();
    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar) getView(R.id.toolbar);
        setSupportActionBar(toolbar);

        messageView = (LinearLayout) getView(R.id.message);
        // Invisible until the task callback or onResume decides between message and list.
        messageView.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) getView(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) getView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        toggleSwitch = (SwitchCompat) getView(R.id.toggle_switch);
        toggleSwitch.setOnCheckedChangeListener(check);
        // Disabled until AdapterTask completes, because startShortcutService needs the adapter.
        toggleSwitch.setEnabled(false);
    }

    private void setupAdMob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView = (AdView) getView(R.id.ad_view);
        // The ad view is shown only once an ad loads and is hidden if loading fails.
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

    private void setupBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(change, filter);
    }

    private AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.action_warning))
                .setMessage(String.format(getString(R.string.warning), preferences.getInt("max", 4)))
                .setPositiveButton(getString(R.string.dialog_positive), null);

        return builder.create();
    }

    private Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text));

        return builder.build();
    }

    private boolean startShortcutService() {
        // The count must be at least 1 and no more than "max"; with max 5, either 0 or 6 checked
        // apps returns false and no service starts.
        int count = adapter.getCheckedItemCount();

        if (count != 0 && count <= preferences.getInt("max", 4)) {
            startService(new Intent(this, ShortcutService.class));
            // Records the started state in preferences; stopShortcutService writes false the same
            // way.
            preferences.edit().putBoolean("service_active", true).apply();
            return true;
        }
        return false;
    }

    private void stopShortcutService() {
        stopService(new Intent(this, ShortcutService.class));
        preferences.edit().putBoolean("service_active", false).apply();
    }
}
