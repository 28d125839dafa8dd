/*
 * Checks the appshortcut generation on the Device: its main screen, AppService, and how both react
 * to package broadcasts. Each screen test starts MainActivity through Start.launch, which runs
 * AsyncTask work inline. Picks and flags are shared through the default shared preferences, keyed
 * by package name and by names such as first_run and key_notify. In this generation the tests read
 * the status notification as id 2000 and the service's button notification as id 3000.
 */
package ygs.appshortcut;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import ygs.appshortcut.activity.MainActivity;
import ygs.appshortcut.service.AppService;
import ygs.appshortcuts.activity.SettingsActivity;
import ygs.Device;
import ygs.example.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppShortcutTest extends Device {

    private MainActivity launch() throws Exception {
        return (MainActivity) Start.launch("appshortcut").get();
    }

    @Test
    public void listsEachLauncherAppOnceByNameAndReloadsInPlace() throws Exception {
        MainActivity activity = launch();
        // The app under test is listed too, because it has its own launcher activity. Lower-case
        // "camera" is expected between "App Shortcuts" and "Mail", so the expected order ignores
        // case.
        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "camera", "Mail"), names(activity));
        assertNotNull(((ImageView) row(activity, "Mail").findViewById(R.id.app_icon)).getDrawable());
        // The default passed is true, so the check passes only if the launch stored first_run as
        // false.
        assertFalse(preferences.getBoolean("first_run", true));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        // The reload after a package broadcast is expected to keep this same adapter object and
        // only change its data.
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
        Start.install("Books", "com.example.books");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.books", false);
        assertSame(adapter, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter());
        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "Books", "camera", "Mail"), names(activity));
    }

    @Test
    public void tappingARowFlipsAndSavesItsCheck() throws Exception {
        MainActivity activity = launch();
        row(activity, "camera").performClick();
        // After one tap the package-name key reads true. After the second tap it reads false, and
        // the default of true means only a stored false passes.
        assertTrue(preferences.getBoolean("com.example.camera", false));
        row(activity, "camera").performClick();
        assertFalse(preferences.getBoolean("com.example.camera", true));

        // A tap before the list is laid out again after a reload does nothing.
        View camera = row(activity, "camera");
        Start.install("Books", "com.example.books");
        // Holding back Choreographer frames keeps the list from being laid out again, so the row
        // view held above is now stale.
        ShadowChoreographer.setPaused(true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.books", false);
        // The reload's result arrives once the clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The default of true means the check passes only if camera's stored false was left
        // unchanged by the tap on the stale row.
        camera.performClick();
        assertFalse(preferences.getBoolean("com.example.camera", true));
    }

    @Test
    public void switchingOnStartsTheServiceAndPostsTheStatus() throws Exception {
        // The limit is 5 at the default width of 320 dp.
        Start.install("Books", "com.example.books");
        Start.install("Radio", "com.example.radio");
        // Five picks equal the limit of 5, the most the switch accepts at this width.
        pick("com.example.mail", "com.example.alarm", "com.example.camera", "com.example.books", "com.example.radio");
        MainActivity activity = launch();
        // setChecked fires the switch's listener, just as a user tap would.
        toggle(activity).setChecked(true);

        assertEquals(AppService.class.getName(), startedService());
        assertEquals(app.getString(R.string.service_on), toggle(activity).getText());
        assertEquals(app.getString(R.string.notification_title),
                notification(2000).extras.getCharSequence(Notification.EXTRA_TITLE));
        // While the shortcuts are on, the message is shown instead of the list.
        assertListShown(activity, false);
    }

    @Test
    public void statusNotificationFollowsTheSetting() throws Exception {
        pick("com.example.mail");
        preferences.edit().putBoolean("key_notify", false).apply();
        // With key_notify false, the service is still started, but no status notification is
        // posted.
        toggle(launch()).setChecked(true);

        assertEquals(AppService.class.getName(), startedService());
        assertNull(notification(2000));
    }

    @Test
    public void switchingOnWithNoneOrTooManyAppsWarnsWithTheWidthLimit() throws Exception {
        // Each pair is a width in dp and the limit the warning is expected to name. Each step is
        // tested on both sides: 319→4, 320→5, 359→5, 360→6, 599→6, 600→7. Width 0 marks the round
        // with nothing picked, which uses the default width and so expects 5.
        int[][] widthAndLimit = {{0, 5}, {319, 4}, {320, 5}, {359, 5}, {360, 6}, {599, 6}, {600, 7}};
        for (int[] pair : widthAndLimit) {
            if (pair[0] == 0) {
                // Nothing picked at the default width.
                preferences.edit().clear().apply();
            } else {
                RuntimeEnvironment.setQualifiers("w" + pair[0] + "dp");
                // Eight picks are more than the largest limit in the table, which is 7. Later
                // rounds install and pick the same eight packages again.
                for (int i = 0; i < 8; i++) {
                    Start.install("App " + i, "com.example.app" + i);
                    pick("com.example.app" + i);
                }
            }
            MainActivity activity = launch();
            toggle(activity).setChecked(true);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Pick between 1 and " + pair[1] + " apps",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText());
            // Declining to start also turns the switch back off.
            assertFalse(toggle(activity).isChecked());
            assertNull(startedService());
        }
    }

    @Test
    public void switchingOffStopsTheServiceAndShowsTheList() throws Exception {
        pick("com.example.mail");
        MainActivity activity = launch();
        toggle(activity).setChecked(true);
        toggle(activity).setChecked(false);

        // stoppedService reads the next stop the service record holds.
        assertEquals(AppService.class.getName(), stoppedService());
        assertEquals(app.getString(R.string.service_off), toggle(activity).getText());
        // Switching off also removes the status notification.
        assertNull(notification(2000));
        assertListShown(activity, true);
    }

    @Test
    public void serviceShowsAButtonPerPickedAppThatLaunchesIt() {
        pick("com.example.mail", "com.example.alarm");
        startService(AppService.class);
        // The service's own notification uses id 3000, not the status id 2000.
        Notification notification = notification(3000);

        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The buttons follow name order, so Alarm comes before Mail. Each press launches the
        // activity of its package.
        assertEquals(Arrays.asList("com.example.alarm", "com.example.mail"), pressButtons(notification));
        assertTrue(AppService.isServiceRunning());
    }

    @Test
    public void removalDropsTheCheckOnlyWhileTheServiceRuns() throws Exception {
        pick("com.example.mail", "com.example.camera");
        startService(AppService.class);
        // While the service runs, removing a picked package deletes its key, and the service is
        // stopped and started again.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail", false);
        assertFalse(preferences.contains("com.example.mail"));
        assertEquals(AppService.class.getName(), stoppedService());
        assertEquals(AppService.class.getName(), startedService());

        service.destroy();
        // Clearing the field stops the @After method from destroying the same service a second
        // time.
        service = null;
        MainActivity activity = launch();
        // The package is removed before the broadcast so that the reloaded list no longer finds
        // camera.
        uninstall("com.example.camera");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.camera", false);
        // With no service running, the broadcast leaves camera's pick in place and restarts
        // nothing.
        assertTrue(preferences.getBoolean("com.example.camera", false));
        assertNull(startedService());
        assertEquals(Arrays.asList("Alarm", "App Shortcuts", "Mail"), names(activity));
    }

    @Test
    public void settingsItemOpensTheSettings() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedBannerLoadHidesTheBanner() throws Exception {
        // The banner is expected to be gone right after launch on this device.
        assertEquals(View.GONE, launch().findViewById(R.id.ad_view).getVisibility());
    }
}
