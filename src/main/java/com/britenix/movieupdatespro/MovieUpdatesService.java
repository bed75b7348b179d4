/*
 * Runs as the scheduled job. It checks for a connected Wi-Fi or mobile network, then for each
 * watchlist title fetches the chosen site's feed and looks for a piece naming the title. Titles,
 * site and quality come from the default shared preferences that MainActivity writes. Each title
 * gets its own MovieSearchTask: its background step downloads and matches, and its post-execute
 * step on the main thread posts a notification or a toast.
 */
package com.britenix.movieupdatespro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class MovieUpdatesService extends JobService {
    /**
     * Field initializers run when the system constructs the service, by which point
     * MyApplication.onCreate has already stored the context.
     */
    Context context = MyApplication.getAppContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private boolean stopped = false;

    /**
     * onStopJob sets stopped, and nothing clears it for this instance, so later runs on it finish
     * at once.
     */
    public void searchMovies(JobParameters params) {
        if (stopped) {
            jobFinished(params, false);
            return;
        }
        // Example split: "nullA~B~" gives ["nullA", "B"] because trailing empty items are dropped;
        // a missing key gives the single title "Not available".
        final List<String> listItems = Arrays.asList(prefs.getString("movie", "Not available").split("~"));
        for (int index = 0; index < listItems.size(); index++) {
            final String title = listItems.get(index);
            // run() executes the lambda on the calling thread, one title after another. For
            // onStartJob that is the main thread, which AsyncTask.execute requires.
            new Thread(() -> {
                String selectedSite = "YIFY";
                if (prefs.contains("selectedSite")) {
                    selectedSite = prefs.getString("selectedSite", "YIFY");
                }
                Log.i("MovieUpdatesService", " " + title);
                String feedUrl = null;
                // Site names are compared ignoring case. An unknown name leaves feedUrl null, and
                // opening the connection then fails.
                if (selectedSite.equalsIgnoreCase("yify"))
                    feedUrl = "https://yts.mx/rss";
                if (selectedSite.equalsIgnoreCase("rarbg"))
                    feedUrl = "https://rarbg.to/rssdd.php?categories=44;45;47;50;51;52;42;46;49;41";
                if (selectedSite.equalsIgnoreCase("1337x"))
                    feedUrl = "https://1337x.to/sort-cat/Movies/time/desc/1/";
                if (selectedSite.equalsIgnoreCase("ettv"))
                    feedUrl = "https://www.ettv.to/rss.php?cat=1,2,3,66,76,80,91,41,7,77,79,89";
                // The three arguments line up with params[0], params[1] and params[2] in
                // doInBackground.
                new MovieSearchTask().execute(title, feedUrl, selectedSite);
            }).run();
        }
        Log.d("MovieUpdatesService", "Job finished");
        // Called once every task has been launched, without waiting for their downloads; false
        // means this run is not retried.
        jobFinished(params, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only applies when the service is started with startService; it asks the system to
        // recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("MovieUpdatesService", "Job started");
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the WIFI and MOBILE type names count; a connected network of any other type leaves
        // canConnect false.
        NetworkInfo[] allNetworks = connMgr.getAllNetworkInfo();
        boolean canConnect = false;
        boolean connectWifi = false;
        boolean connectMobile = false;
        for (NetworkInfo network : allNetworks) {
            if (network.getTypeName().equalsIgnoreCase("WIFI")) {
                if (network.isConnected()) {
                    connectWifi = true;
                }
            }
            if (network.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (network.isConnected()) {
                    connectMobile = true;
                }
            }
        }
        if (connectWifi || connectMobile) {
            canConnect = true;
        }
        if (canConnect) {
            searchMovies(params);
        } else {
            if (MyApplication.inForeground) {
                Toast.makeText(context, "Connection failed", Toast.LENGTH_SHORT).show();
            }
            jobFinished(params, false);
        }
        // Returning true tells the scheduler that work continues after this method returns; both
        // branches end the run themselves with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("MovieUpdatesService", "Job cancelled before completion");
        // Returning true asks the scheduler to reschedule the interrupted run.
        stopped = true;
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Sets a one-shot alarm 5000 ms of elapsed time after the task is removed; it wakes the
        // device if needed and starts this service through startService.
        Intent restartService = new Intent(context, MovieUpdatesService.class);
        PendingIntent restartServicePI = PendingIntent.getService(
                MovieUpdatesService.this, 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, restartServicePI);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Takes the title, feed address and site name. The result array holds the title, availability
     * as "true" or "false", the site and the address to open, in that order, and onPostExecute
     * reads it by index.
     */
    public class MovieSearchTask extends AsyncTask<String, Void, String[]> {

        /**
         * Without action, tapping the notification opens nothing.
         */
        void showResult(String title, boolean isAvailable, String siteName, String action) {
            Log.i("MovieUpdatesService", "action " + action);
            PendingIntent contentIntent = null;
            if (action != null) {
                try {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    urlIntent.setData(Uri.parse(action));
                    // The address comes straight from the matched feed piece, or from the search
                    // address built for that site.
                    contentIntent = PendingIntent.getActivity(context, 0, urlIntent, 0);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Browser not accessible", Toast.LENGTH_SHORT).show();
                    Log.e("MovieUpdatesService", e.getMessage());
                }
            }
            if (isAvailable && !title.isEmpty()) {
                // Notification ids cycle from 0 to 499. After id 499 is posted the stored count is
                // 500, which the next call resets to 0, so the 501st notification replaces the
                // first.
                int notifyCount = prefs.getInt("notifyCount", 0);
                if (notifyCount == 500) notifyCount = 0;
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, "channel1")
                                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                                .setContentTitle("\"" + title + "\" is available")
                                .setContentText("Tap here to open in browser")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setColor(Color.WHITE)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true);

                // notificationId allows you to update the notification later on.
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(notifyCount, mBuilder.build());
                notifyCount++;
                prefs.edit().putInt("notifyCount", notifyCount).apply();
            }
            // A title that wasn't found is only reported while MainActivity is in front; empty and
            // "null" titles are never reported.
            if (!isAvailable && !title.isEmpty() && !title.equals("null") && MyApplication.inForeground) {
                Toast.makeText(context, "\"" + title + "\" is not available on " + siteName, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String[] doInBackground(String... params) {
            // If opening fails, connection stays null or unconnected. Reading below then throws, the
            // catch logs it, and the title counts as not found.
            URLConnection connection = null;
            try {
                final URL source = new URL(params[1]);
                connection = source.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
                connection.connect();
            } catch (Exception e) {
                Log.e("MovieUpdatesService", "Connection failed" + e.toString());
            }
            // Strips the "null" prefix that the saved string puts on the first title, so "nullThe
            // Movie" becomes "the movie".
            String title = params[0].toLowerCase();
            if (title.contains("null")) title = title.replace("null", "");
            if (params[0].contains("null")) params[0] = params[0].replace("null", "");
            String lowerTitle = params[0].toLowerCase();
            // For example, "The Movie (2020)" gives hyphenKey "the-movie-2020" and dotKey
            // "the.movie.2020".
            String hyphenKey = lowerTitle.replace(" ", "-").replace("(", "").replace(")", "");
            Log.i("MovieUpdatesService", "112" + title);
            String selectedQuality = "any";
            if (prefs.contains("selectedQuality"))
                selectedQuality = prefs.getString("selectedQuality", "any");
            boolean isAvailable = false;
            String action = null;
            // The feed chunk that matched the title
            String matchedChunk = null;

            try {
                // "any" becomes "", and every string contains "", so no quality filter applies.
                if (selectedQuality.equalsIgnoreCase("any"))
                    selectedQuality = "";
                String inputLine;
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                Log.i("MovieUpdatesService", "Reading " + params[1]);
                while ((inputLine = in.readLine()) != null) {
                    // Each line is cut at ">", so "<title>Foo Bar</title>" yields "<title" and
                    // "Foo Bar</title", and each piece is matched on its own.
                    for (String chunk : inputLine.split(">")) {
                        String dotKey = lowerTitle.replace(" ", ".").replace("(", "").replace(")", "");
                        Log.i("MovieUpdatesService", "\nreg " + hyphenKey + "\nyts " + hyphenKey + "\nrarbg " + dotKey);
                        //Hyphenated title on regular sites, or dotted title
                        if (!title.equalsIgnoreCase(" ") && chunk.toLowerCase().contains(hyphenKey) && chunk.toLowerCase().contains(selectedQuality) && !chunk.contains("CDATA")
                                || chunk.toLowerCase().contains(dotKey) && chunk.toLowerCase().contains(selectedQuality)) {
                            isAvailable = true;
                            matchedChunk = chunk;
                            Log.i("MovieUpdatesService", "S=" + chunk);
                            //YTS
                            if (params[1].equalsIgnoreCase("https://yts.mx/rss")) {
                                // On this feed the matching piece is an address followed by
                                // "</link", so removing that tag leaves the address itself.
                                action = chunk.replace("<link>", "");
                                action = action.replace("<guid>", "");
                                action = action.replace("</link", "");
                            }
                            break;
                        }
                    }
                    if (isAvailable)
                        break;
                }
                if (isAvailable) {
                    //Rarbg
                    if (params[1].equalsIgnoreCase("https://rarbg.to/rssdd.php?categories=44;45;47;50;51;52;42;46;49;41")) {
                        // On the search-page sites, the matched piece minus "</title" is the title
                        // text, which is URL-encoded into that site's search address.
                        action = "https://rarbgenter.org/torrents.php?search=" + Uri.encode(matchedChunk.replace("</title", ""));
                    }
                    //1337X
                    if (params[1].equalsIgnoreCase("https://1337x.to/sort-cat/Movies/time/desc/1/")) {
                        // Here the piece is the start of an anchor, such as an href attribute with
                        // a relative path. Its prefix is replaced by the site's host, and the
                        // quotes are dropped.
                        action = matchedChunk.replace("<a href=\"", "https://1337x.to");
                        action = action.replace("\"", "");
                    }
                    //ETTV
                    if (params[1].equalsIgnoreCase("https://www.ettv.to/rss.php?cat=1,2,3,66,76,80,91,41,7,77,79,89")) {
                        action = "https://www.ettv.to/torrents-search.php?search=" + Uri.encode(matchedChunk.replace("</title", ""));
                    }
                    Log.i("MovieUpdatesService", "read " + action);
                }
                in.close();
            } catch (Exception e) {
                // Any failure in opening or reading lands here, and whatever isAvailable and
                // action held by then is returned.
                Log.e("MovieUpdatesService", e.toString());
            }
            Log.i("MovieUpdatesService", "doInBackground done");
            return new String[]{params[0], String.valueOf(isAvailable), params[2], action};
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // Runs on the main thread, where showResult posts its toasts and notifications.
            showResult(result[0], Boolean.parseBoolean(result[1]), result[2], result[3]);
            Log.i("MovieUpdatesService", "Execute actions");
        }
    }
}
