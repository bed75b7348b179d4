/*
 * Lets the user keep a watchlist of movie titles and schedules the periodic background job that
 * checks them. The list lives in default shared preferences under "movie" as titles joined by "~";
 * the job service reads the same store, along with the interval, quality and site keys. onCreate
 * loads prefs and either schedules the job or shows a blocking notice. onStart then fills the
 * screen from prefs and creates an empty list if none exists, which the add handler relies on.
 * Adding appends one title to the stored string, while saving rebuilds the whole string from the
 * text box.
 */
package com.britenix.movieupdatespro;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate; every other method reads it, so none of them may run before onCreate.
     */
    SharedPreferences prefs;

    /**
     * Rebuilds the stored list from the text box, reading it one layout line at a time; each
     * line's span includes its trailing newline, so most entries in words end with "\n".
     */
    public void saveWatchlist() {
        final EditText mEdit = findViewById(R.id.watchlist);
        mEdit.setEnabled(false);
        ArrayList<String> words = new ArrayList<>();
        int linesCount = mEdit.getLineCount();
        String line, newList = null;
        for (int j = 0; j < linesCount; j++) {
            int lineStart = mEdit.getLayout().getLineStart(j);
            int lineEnd = mEdit.getLayout().getLineEnd(j);
            line = mEdit.getText().subSequence(lineStart, lineEnd).toString();
            if (line.contains("null")) line = line.replace("null", "");
            if (line.contains("\n\n")) line = line.replace("\n\n", "\n");
            words.add(line);
        }
        // Each entry loses any "null" and its newlines and then gets a "~" separator: lines "A\n"
        // and "B" give "nullA~B~". A blank line still adds a bare "~", which is read back as an
        // empty title.
        for (int i = 0; i < words.size(); i++) {
            String entry = words.get(i);
            if (entry.contains("null")) entry = entry.replace("null", "");
            if (entry.contains("\n")) entry = entry.replace("\n", "");
            if (!entry.equals("null")) {
                newList = newList + entry + "~";
            }
        }
        // Overwrites the whole list. Because newList starts as null, the saved string begins with
        // "null", and every reader strips it.
        prefs.edit().putString("movie", newList).apply();
        mEdit.setText("");
        // Refills the box from the raw lines, which still carry their newlines, so the text stays
        // laid out as typed.
        for (int k = 0; k < words.size(); k++) mEdit.append(words.get(k));
        ((Button) findViewById(R.id.editWatchlist)).setText(getString(R.string.edit_watchlist));
        Toast.makeText(MainActivity.this, "Saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers the periodic check under job id 123, the same id that stopService cancels;
     * scheduling with an id already in use replaces that job. The interval is stored in minutes
     * with a default of 60, so 60 becomes 60 × 60 × 1000 = 3,600,000 ms. The job needs some
     * network to run, and setPersisted keeps it across reboots.
     */
    public void scheduleService() {
        int interval = prefs.getInt("interval", 60);
        ComponentName serviceComponent = new ComponentName(MainActivity.this, MovieUpdatesService.class);
        final JobInfo build = new JobInfo.Builder(123, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(interval * 60 * 1000)
                .build();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        int resultCode = jobScheduler.schedule(build);
        // On success it logs and shows a toast; on failure it only logs, so the user sees nothing.
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d("MyActivity", "Job scheduled");
            Toast.makeText(MainActivity.this, "Service started", Toast.LENGTH_LONG).show();
        } else {
            Log.d("MyActivity", "Job scheduling failed");
        }
    }

    public void comingSoon(View view) {
        Toast.makeText(MainActivity.this, "More options will be added in the future", Toast.LENGTH_LONG).show();
    }

    /**
     * The button toggles by counting taps in prefs. The first tap enables editing; the second tap
     * saves and resets the count to 0. onStart ends editing, so it resets the count as well.
     */
    public void editWatchlist(View view) {
        // Every tap enables the box and shows the save label. On the second tap saveWatchlist then
        // disables the box and restores the edit label.
        int clickCount = prefs.getInt("clickCount", 0);
        clickCount++;
        prefs.edit().putInt("clickCount", clickCount).apply();
        final EditText mEdit = findViewById(R.id.watchlist);
        mEdit.setEnabled(true);
        mEdit.requestFocus();
        ((Button) findViewById(R.id.editWatchlist)).setText(getString(R.string.save));
        if (prefs.getInt("clickCount", 0) == 2) {
            saveWatchlist();
            prefs.edit().putInt("clickCount", 0).apply();
        }
    }

    public void onClickAdd(View view) {
        EditText text = findViewById(R.id.txtMovie);
        String title = text.getText().toString();
        // Titles equal to "null" or containing parentheses are refused with a toast, and nothing
        // is stored.
        if (title.equals("null") || title.contains("(") || title.contains(")")) {
            Toast.makeText(MainActivity.this, "Year of release is no longer required", Toast.LENGTH_LONG).show();
        } else {
            String oldList;
            // onStart stores "" when the key is missing, so oldList is not null here once onStart
            // has run.
            oldList = prefs.getString("movie", null);
            ArrayList<String> listItems = new ArrayList<String>(Arrays.asList(oldList.split("~")));
            int index = listItems.size();
            // Inserting at index makes the loop below run once, so only the new title plus "~" is
            // appended: "A~B~" + "C" gives "A~B~C~".
            listItems.add(index, title);
            for (; index < listItems.size(); index++) {
                oldList = oldList + listItems.get(index) + "~";
            }
            prefs.edit().putString("movie", oldList).apply();
            TextView showlist = findViewById(R.id.watchlist);
            showlist.setText("");
            // The display is rebuilt from listItems. Each entry has "null" and every newline
            // removed and gets exactly one "\n", so "nullA" and "B" show as the lines "A" and "B".
            for (int k = 0; k < listItems.size(); k++) {
                String whole = listItems.get(k);
                if (whole.contains("null")) whole = whole.replace("null", "");
                if (whole.contains("\n\n")) whole = whole.replace("\n\n", "\n");
                if (!whole.equals("\n")) whole = whole.replace("\n", "");
                if (whole.equals("\n")) whole = whole.replace("\n", "");
                if (whole.contains("\n")) whole = whole.replace("\n", "");
                showlist.append(whole + "\n");
            }
            text.setText("");
            Toast.makeText(MainActivity.this, "Added", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickStartService(View view) {
        scheduleService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Uses the same default preferences file as the job service, reached through the
        // application context.
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        MyApplication.inForeground = true;
        // A null installer name brings up a dialog that can't be cancelled; its OK button opens a
        // link and ends the process. The job is scheduled only when an installer is recorded.
        if (getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName()) == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Notice")
                    .setMessage(R.string.playstore_thing)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://bit.ly/example-apps"));
                            urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            urlIntent.setData(Uri.parse("http://bit.ly/example-apps"));
                            startActivity(urlIntent);
                            // Ends the whole process right after the view intent is sent, so the
                            // app does not continue past this notice.
                            System.exit(0);

                        }
                    })
                    .show();

        } else {
            scheduleService();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.threedot_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent startNewActivity;
        // Each known item starts its screen and returns true; any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.settings:
                startNewActivity = new Intent(this, Settings.class);
                break;
            case R.id.about:
                startNewActivity = new Intent(this, About.class);
                break;
            case R.id.instructions:
                startNewActivity = new Intent(this, Instructions.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(startNewActivity);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While this screen is hidden, the service skips its connection-failure and not-available
        // toasts.
        MyApplication.inForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the job service show its toasts again once this screen is back in front.
        MyApplication.inForeground = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        TextView textView = findViewById(R.id.intervalMain);
        // Shows the interval in minutes, using the same default of 60 that scheduleService uses.
        textView.setText(prefs.contains("interval") ? (prefs.getInt("interval", 60) + "min") : "60min");
        textView = findViewById(R.id.qualityMain);
        if (prefs.contains("selectedQuality")) {
            textView.setText(prefs.getString("selectedQuality", "Any"));
        } else {
            textView.setText("Any");
        }
        // Guarantees that "movie" exists before it is split below and in onClickAdd; "" splits
        // into a single empty item.
        if (!prefs.contains("movie")) {
            prefs.edit().putString("movie", "").apply();
        }
        String site = prefs.getString("selectedSite", "YIFY");
        textView = findViewById(R.id.txtSite);
        textView.setText(site);
        final EditText mEdit = findViewById(R.id.watchlist);
        mEdit.setEnabled(false);
        // Returning to the screen ends any edit in progress, so the tap count, the read-only state
        // and the button label are all reset together.
        prefs.edit().putInt("clickCount", 0).apply();
        ((Button) findViewById(R.id.editWatchlist)).setText(getString(R.string.edit_watchlist));
        String oldList = prefs.getString("movie", null);
        ArrayList<String> listItems = new ArrayList<String>(Arrays.asList(oldList.split("~")));
        mEdit.setText("");
        // Each stored item is shown on its own line with "null" and its newlines removed; for
        // example "nullA~B~" displays as "A" and "B".
        for (int k = 0; k < listItems.size(); k++) {
            String whole = listItems.get(k);
            if (whole.contains("null")) whole = whole.replace("null", "");
            if (whole.contains("\n\n")) whole = whole.replace("\n\n", "\n");
            if (!whole.equals("\n")) whole = whole.replace("\n", "");
            if (!whole.equals("null")) mEdit.append(whole + "\n");
        }
        // "requested" stays 0 until OK is pressed. "Not now" leaves it at 0, so the notice comes
        // back on every onStart.
        if (prefs.getInt("requested", 0) == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("Notice")
                    .setMessage(R.string.notification_thing)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putInt("requested", 1).apply();
                        }
                    })
                    .setNegativeButton("Not now", null)
                    .show();
        }
    }

    public void stopService(View view) {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Cancels by the fixed id 123 used in scheduleService.
        jobScheduler.cancel(123);
        Log.d("MyActivity", "Job cancelled");
        Toast.makeText(MainActivity.this, "Service stopped", Toast.LENGTH_SHORT).show();
    }

}
