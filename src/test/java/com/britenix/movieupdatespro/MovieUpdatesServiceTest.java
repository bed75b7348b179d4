/*
 * Runs MovieUpdatesService's periodic job directly, as the scheduler would, and checks the
 * notifications, toasts and job completion it leaves behind. Every check writes the watchlist to
 * preferences, calls onStartJob and then drains the main looper: the download runs inline, but its
 * results are posted back to that looper. Feed content lives in files in a temporary folder, one
 * file per host. setUp points feedsites.dir at that folder, so the feedsites https handler serves
 * those files for each site's address. The site and quality are read from preferences, and each
 * title in the watchlist ends with ~.
 */
package com.britenix.movieupdatespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** The periodic check, run as the job scheduler runs it, against the feed sites' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MovieUpdatesServiceTest {
    @Rule
    public TemporaryFolder feeds = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * One item whose title carries the year and a quality tag, with its own link, which a match
     * passes on to the notification.
     */
    private static final String YTS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
            + "<title>YTS RSS</title>\n<link>https://yts.mx</link>\n<item>\n"
            + "<title><![CDATA[The Matrix (1999) [1080p]]]></title>\n"
            + "<link>https://yts.mx/movies/the-matrix-1999</link>\n</item>\n</channel></rss>\n";

    @Before
    public void setUp() {
        // The handler reads this property on each connection, so setting it once per test is
        // enough, and it replaces the previous test's folder.
        System.setProperty("feedsites.dir", feeds.getRoot().getPath());
        // Robolectric's networks have no type names; a device's have.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName",
                    network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // AsyncTask work runs on the calling thread, so the feed is read within onStartJob and
        // only the posted results wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The main screen in front, as when a user watches it.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears whatever the launch showed, so assertOnlyToast counts only the check's toasts.
        ShadowToast.reset();
    }

    private void feed(String host, String content) throws IOException {
        Files.write(feeds.getRoot().toPath().resolve(host), content.getBytes("UTF-8"));
    }

    private MovieUpdatesService check(String watchlist) {
        return check(watchlist, Robolectric.setupService(MovieUpdatesService.class));
    }

    private MovieUpdatesService check(String watchlist, MovieUpdatesService service) {
        // apply updates the in-memory preferences at once, so the service sees the new watchlist
        // even before the disk write.
        prefs.edit().putString("movie", watchlist).apply();
        service.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static void assertOnlyToast(String text) {
        // Counts every toast since setUp, so a second check in one test adds to the count.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The link that tapping the only notification posted opens. */
    private String notifiedLink(String title) {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The title is the watchlist entry in double quotes, followed by is available.
        assertEquals("\"" + title + "\" is available", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The tap opens the link through an ACTION_VIEW intent held by the notification's
        // PendingIntent.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        return tap.getDataString();
    }

    @Test
    public void matchPostsNotificationAndMissToastsWhileMainScreenIsInFront() throws IOException {
        feed("yts.mx", YTS);
        // The Matrix is in the feed and Heat is not, so one notification and exactly one miss
        // toast follow.
        MovieUpdatesService service = check("The Matrix~Heat~");
        assertEquals("https://yts.mx/movies/the-matrix-1999", notifiedLink("The Matrix"));
        assertEquals("channel1", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        assertOnlyToast("\"Heat\" is not available on YIFY");
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void noConnectedNetworkSaysConnectionFailedAndReadsNoFeed() throws IOException {
        feed("yts.mx", YTS);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // No network is connected, so the feed, though present, is not read and nothing is posted.
        MovieUpdatesService service = check("The Matrix~");
        assertOnlyToast("Connection failed");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void chosenQualityMustBeInTheFeedEntry() throws IOException {
        prefs.edit().putString("selectedSite", "RARBG").apply();
        // The only entry is 720p, so with 1080p chosen the title misses; with 720p it matches, and
        // the link is a search for the entry's whole title.
        feed("rarbg.to", "<item><title>The.Matrix.1999.720p.BluRay</title></item>");
        prefs.edit().putString("selectedQuality", "1080p").apply();
        check("The Matrix~");
        assertOnlyToast("\"The Matrix\" is not available on RARBG");
        prefs.edit().putString("selectedQuality", "720p").apply();
        check("The Matrix~");
        assertEquals("https://rarbgenter.org/torrents.php?search=The.Matrix.1999.720p.BluRay", notifiedLink("The Matrix"));
    }

    @Test
    public void eachSiteBuildsItsLinkFromTheMatchedEntry() throws IOException {
        String[][] sites = {
                {"1337x", "1337x.to", "<td class=\"coll-1 name\"><a href=\"/torrent/42/The-Matrix-1999-1080p/\">The Matrix 1999</a></td>",
                        "https://1337x.to/torrent/42/The-Matrix-1999-1080p/"},
                {"ETTV", "www.ettv.to", "<item><title>The.Matrix.1999.720p</title></item>",
                        "https://www.ettv.to/torrents-search.php?search=The.Matrix.1999.720p"}};
        for (String[] site : sites) {
            prefs.edit().putString("selectedSite", site[0]).apply();
            feed(site[1], site[2]);
            // One site links to the entry's href on its host, while the other searches for the
            // entry's title.
            check("The Matrix~");
            assertEquals(site[3], notifiedLink("The Matrix"));
            // Cleared so that notifiedLink sees only the next site's notification.
            notifications.cancelAll();
        }
    }

    @Test
    public void siteThatIsDownGivesNotAvailable() {
        prefs.edit().putString("selectedSite", "ETTV").apply();
        // No feed file exists for this host, so the handler refuses the connection; this shows as
        // not available, not as a failed connection.
        check("The Matrix~");
        assertOnlyToast("\"The Matrix\" is not available on ETTV");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void stoppedJobChecksNoMore() throws IOException {
        feed("yts.mx", YTS);
        MovieUpdatesService service = Robolectric.setupService(MovieUpdatesService.class);
        // Stopping before the start leaves the job finished with nothing posted.
        service.onStopJob(null);
        check("The Matrix~", service);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void removedTaskSetsRestartAlarm() {
        MovieUpdatesService service = Robolectric.setupService(MovieUpdatesService.class);
        service.onTaskRemoved(null);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm's PendingIntent must start this same service again.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MovieUpdatesService.class.getName(), restart.getComponent().getClassName());
    }
}
