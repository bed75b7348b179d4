/*
 * Launches MainActivity under Robolectric and checks what its start, buttons, watchlist box and
 * menu do to the default shared preferences, the job scheduler, dialogs and toasts. Each test
 * builds a fresh activity through launch or launchFromStore. It then reads the results through the
 * same preferences and scheduler that the activity writes to. Robolectric gives every test a new
 * application with empty preferences and no jobs, so only launches within one test share saved
 * state.
 */
package com.britenix.movieupdatespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    private MainActivity launch() {
        // setup() runs create, start and resume and makes the activity visible, so anything it
        // shows on start, such as dialogs and toasts, is already recorded when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity launchFromStore() {
        // The installer name must be set before the build, because the activity reads it during
        // setup to choose between showing the store notice and scheduling the job.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        return launch();
    }

    private static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        // ShadowDialog keeps every dialog shown since its last reset, dismissed ones too, so only
        // those still showing count; each is cast to AlertDialog, so any other kind of dialog
        // would fail the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        return messages;
    }

    @Test
    public void launchWithoutStoreShowsDefaultsAndStoreNoticeAndSchedulesNothing() {
        MainActivity activity = launch();
        assertNotNull(MyApplication.getAppContext());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("channel1"));
        // With nothing saved yet, the screen shows the defaults: a 60 minute interval, any quality
        // and the first site.
        assertEquals("60min", Views.text(activity, R.id.intervalMain));
        assertEquals("Any", Views.text(activity, R.id.qualityMain));
        assertEquals("YIFY", Views.text(activity, R.id.txtSite));
        assertTrue(dialogMessages().contains(app.getString(R.string.playstore_thing)));
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void launchFromStoreSchedulesTheJobWithoutStoreNotice() {
        launchFromStore();
        assertFalse(dialogMessages().contains(app.getString(R.string.playstore_thing)));
        JobInfo job = scheduler.getPendingJob(123);
        // The default interval of 60 minutes is 60 × 60 × 1000 = 3,600,000 milliseconds.
        assertEquals(60 * 60 * 1000, job.getIntervalMillis());
        assertEquals(MovieUpdatesService.class.getName(), job.getService().getClassName());
        assertEquals("Service started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationNoticeStaysUntilOkIsTapped() {
        // The negative button comes first: the notice must come back on the next launch, and only
        // after the positive button does a launch show no dialog.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            // Clearing the recorded dialogs makes dialogMessages see only this launch's dialogs,
            // so the one-item list proves the notice is its only dialog.
            ShadowDialog.reset();
            launchFromStore();
            assertEquals(List.of(app.getString(R.string.notification_thing)), dialogMessages());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Runs whatever the click posted to the main looper before the next launch.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowDialog.reset();
        launchFromStore();
        assertTrue(dialogMessages().isEmpty());
    }

    @Test
    public void addAppendsTitlesAndRefusesYearsAndNull() {
        MainActivity activity = launch();
        EditText title = activity.findViewById(R.id.txtMovie);
        // A year in brackets, a lone closing bracket and the literal text null are all refused
        // with the same toast.
        for (String refused : new String[]{"Dune (2021)", "Dune 2021)", "null"}) {
            title.setText(refused);
            Views.click(activity, "Add");
            assertEquals("Year of release is no longer required", ShadowToast.getTextOfLatestToast());
        }
        // The key holds an empty string rather than null, and none of the refused titles reached
        // it.
        assertEquals("", prefs.getString("movie", null));
        title.setText("Dune");
        Views.click(activity, "Add");
        title.setText("Heat");
        Views.click(activity, "Add");
        // Each added title is followed by ~ in the stored list and by a newline in the box.
        assertEquals("Dune~Heat~", prefs.getString("movie", null));
        assertEquals("Dune\nHeat\n", Views.text(activity, R.id.watchlist));
        assertEquals("", title.getText().toString());
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editWatchlistTwiceSavesTheBoxLineByLine() {
        MainActivity activity = launch();
        EditText box = activity.findViewById(R.id.watchlist);
        Button edit = activity.findViewById(R.id.editWatchlist);
        edit.performClick();
        assertTrue(box.isEnabled());
        assertEquals(app.getString(R.string.save), edit.getText().toString());
        box.setText("Dune\nHeat");
        // Runs any work posted by the text change before the second tap saves.
        shadowOf(Looper.getMainLooper()).idle();
        edit.performClick();
        assertFalse(box.isEnabled());
        assertEquals(app.getString(R.string.edit_watchlist), edit.getText().toString());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // A new launch reads the list back from preferences, so the two typed lines come back,
        // each ending in a newline.
        assertEquals("Dune\nHeat\n", Views.text(launch(), R.id.watchlist));
    }

    @Test
    public void startSchedulesAtTheSavedIntervalAndStopCancels() {
        // This is stored before launch so the activity reads 30; 30 × 60 × 1000 gives 1,800,000
        // milliseconds.
        prefs.edit().putInt("interval", 30).apply();
        MainActivity activity = launch();
        Views.click(activity, "Start");
        assertEquals(30 * 60 * 1000, scheduler.getPendingJob(123).getIntervalMillis());
        assertEquals("Service started", ShadowToast.getTextOfLatestToast());
        Views.click(activity, "Stop");
        assertNull(scheduler.getPendingJob(123));
        assertEquals("Service stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreOptionsSaysComingSoon() {
        Views.click(launch(), "More options");
        assertEquals("More options will be added in the future", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensSettingsAboutAndInstructions() {
        MainActivity activity = launch();
        // A bare MenuBuilder lets onCreateOptionsMenu inflate its items without an action bar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        Class<?>[] screens = {Settings.class, About.class, Instructions.class};
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < screens.length; i++) {
            assertTrue(activity.onOptionsItemSelected(menu.getItem(i)));
            // getNextStartedActivity takes each started intent off the queue, so item i must open
            // the screen at index i.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
