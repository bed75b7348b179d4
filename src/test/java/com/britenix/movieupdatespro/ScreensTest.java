/*
 * Opens the Settings, About and Instructions screens under Robolectric and checks what each does.
 * Settings keeps the interval, site and quality, along with the spinners' positions, in the
 * default preferences, and a new Settings or MainActivity shows them on launch. About's labelled
 * buttons each start a link, and Instructions shows its text.
 */
package com.britenix.movieupdatespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void settingsRefusesIntervalsUnder20OrNotNumbers() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        EditText interval = settings.findViewById(R.id.checkingInterval);
        // With no interval saved, the box shows 60.
        assertEquals("60", interval.getText().toString());
        // 19 is under the minimum, the empty and letter inputs are not numbers, and 99999999999 is
        // larger than an int can hold; all give the same toast and save nothing.
        for (String refused : new String[]{"19", "", "abc", "99999999999"}) {
            interval.setText(refused);
            Views.click(settings, "Save");
            assertEquals("Value must be greater than 20 minutes due to Android limitations", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(prefs.contains("interval"));
    }

    @Test
    public void settingsStoresIntervalSiteAndQualityForTheMainScreen() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((EditText) settings.findViewById(R.id.checkingInterval)).setText("20");
        Views.click(settings, "Save");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        String[] sites = {"YIFY", "RARBG", "1337x", "ETTV"};
        String[] qualities = {"Any", "720p", "1080p", "2160p"};
        Spinner siteSpinner = settings.findViewById(R.id.sitesSpinner);
        Spinner qualitySpinner = settings.findViewById(R.id.qualitySpinner);
        // Going from the last position down to 0 makes every selection a change from the one
        // before; the spinners start at 0, so selecting 0 first would fire no listener.
        for (int i = sites.length - 1; i >= 0; i--) {
            siteSpinner.setSelection(i);
            qualitySpinner.setSelection(i);
            // The selection callbacks are posted, so idling runs them before the preferences are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sites[i], prefs.getString("selectedSite", null));
            assertEquals(qualities[i], prefs.getString("selectedQuality", null));
        }
        siteSpinner.setSelection(2);
        qualitySpinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Besides the names, the raw positions are kept, here 2 and 3.
        assertEquals(2, prefs.getInt("siteUserChoice", -1));
        assertEquals(3, prefs.getInt("qualityUserChoice", -1));

        // A new Settings restores both spinners from those positions, and MainActivity shows
        // 20min, 2160p and the third site.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(2, ((Spinner) settings.findViewById(R.id.sitesSpinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) settings.findViewById(R.id.qualitySpinner)).getSelectedItemPosition());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("20min", Views.text(main, R.id.intervalMain));
        assertEquals("2160p", Views.text(main, R.id.qualityMain));
        assertEquals("1337x", Views.text(main, R.id.txtSite));
    }

    @Test
    public void aboutButtonsAndIconsOpenTheirLinks() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        String[][] links = {
                {"Contribute", "http://bit.ly/example-contribute"},
                {"More apps", "http://bit.ly/example-apps"},
                {"Facebook", "https://fb.com/example.developer"},
                {"Instagram", "https://instagram.com/exampledeveloper"},
                {"LinkedIn", "https://linkedin.com/in/exampledeveloper"}};
        for (String[] link : links) {
            Views.click(about, link[0]);
            // Each click starts one VIEW intent, which is taken off the queue here, so each label
            // is paired with its own link.
            Intent opened = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
    }

    @Test
    public void instructionsShowTheHowTo() {
        Instructions instructions = Robolectric.buildActivity(Instructions.class).setup().get();
        TextView howTo = Views.find(instructions.getWindow().getDecorView(), TextView.class,
                app.getString(R.string.instructions_text));
        // isShown is true only if the view and all its ancestors are visible and it is attached to
        // a window.
        assertTrue(howTo.isShown());
    }
}
