/*
 * Settings screen where the user picks a site and a quality from two spinners and sets a checking
 * interval, with every choice kept in the app's default SharedPreferences. onCreate fills both
 * spinners from string-array resources, restores their saved positions and fills the interval
 * field. onItemSelected stores both the spinner position and a mapped label whenever a selection
 * changes, and onClickSave checks and stores the interval. All three share the preferences field,
 * which onCreate must set before either handler can run.
 */
package com.britenix.movieupdatespro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Null until onCreate assigns it.
     */
    SharedPreferences preferences;

    public void onClickSave(View view) {
        EditText intervalET = findViewById(R.id.checkingInterval);
        int i;
        try {
            i = Integer.valueOf(intervalET.getText().toString());
        } catch (NumberFormatException e) {
            i = -1; //Empty or non-numeric input is treated as invalid
        }
        // Any value under 20 is rejected with a toast and nothing is stored, including the -1 from
        // bad input; "15" is refused, while "20" passes and is saved.
        if (i < 20)
            Toast.makeText(this, "Value must be greater than 20 minutes due to Android limitations", Toast.LENGTH_SHORT).show();
        else {
            preferences.edit().putInt("interval", i).apply();

            intervalET.clearFocus();
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Uses the clicked view's window token to hide the soft keyboard after a successful
            // save.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());

        //Sites spinner
        final Spinner spinnerSites = findViewById(R.id.sitesSpinner);
        ArrayAdapter<CharSequence> adapterSites = ArrayAdapter.createFromResource(this,
                R.array.sites_list, android.R.layout.simple_spinner_item);
        adapterSites.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSites.setAdapter(adapterSites);
        // A Spinner reports its current selection to its listener once laid out, so onItemSelected
        // also runs for the restored position and rewrites the stored values each time the screen
        // opens.
        spinnerSites.setOnItemSelectedListener(this);

        //Initialize and set site from user defaults (if any)
        int k = preferences.getInt("siteUserChoice", -1);
        // -1 marks "never chosen", and the spinner then keeps its first item; otherwise the value
        // is the index saved by onItemSelected.
        if (k != -1)
            spinnerSites.setSelection(k);

        //Quality spinner
        final Spinner spinnerQuality = findViewById(R.id.qualitySpinner);
        ArrayAdapter<CharSequence> adapterQuality = ArrayAdapter.createFromResource(this,
                R.array.quality_list, android.R.layout.simple_spinner_item);
        adapterQuality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerQuality.setAdapter(adapterQuality);
        spinnerQuality.setOnItemSelectedListener(this);

        //Initialize and set quality from user defaults (if any)
        k = preferences.getInt("qualityUserChoice", -1);
        if (k != -1)
            spinnerQuality.setSelection(k);

        //Initialize other fields
        EditText intervalET = findViewById(R.id.checkingInterval);
        // Shows the stored interval, or 60 if none has been saved yet.
        intervalET.setText(String.valueOf(preferences.getInt("interval", 60))); //Default to 60 minutes
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner thisSpinner = (Spinner) parent;

        // Both spinners share this listener, so the view id decides which pair of preferences is
        // written.
        if (thisSpinner.getId() == R.id.sitesSpinner) {
            Spinner spinnerSites = findViewById(R.id.sitesSpinner);
            int intValue = spinnerSites.getSelectedItemPosition();
            // The saved position is what onCreate reads back to restore this spinner.
            preferences.edit().putInt("siteUserChoice", intValue).apply(); //Save Spinner state

            String itemName = parent.getItemAtPosition(position).toString();
            // Display labels are matched case-insensitively against exact text, e.g. "YIFY
            // (yts.mx)" stores "YIFY"; a label matching none of the four leaves selectedSite
            // unchanged while siteUserChoice still updates.
            if (itemName.equalsIgnoreCase("yify (yts.mx)"))
                preferences.edit().putString("selectedSite", "YIFY").apply();
            if (itemName.equalsIgnoreCase("rarbg (rarbg.to)"))
                preferences.edit().putString("selectedSite", "RARBG").apply();
            if (itemName.equalsIgnoreCase("1337x (1337x.to)"))
                preferences.edit().putString("selectedSite", "1337x").apply();
            if (itemName.equalsIgnoreCase("ettv (ettv.to)"))
                preferences.edit().putString("selectedSite", "ETTV").apply();
        }

        if (thisSpinner.getId() == R.id.qualitySpinner) {
            Spinner spinnerQuality = findViewById(R.id.qualitySpinner);
            int intValue = spinnerQuality.getSelectedItemPosition();
            preferences.edit().putInt("qualityUserChoice", intValue).apply(); //Save Spinner state

            String itemName = parent.getItemAtPosition(position).toString();
            // Same mapping for quality: "ANY" or "any" both store "Any", and unknown labels leave
            // selectedQuality as it was.
            if (itemName.equalsIgnoreCase("any"))
                preferences.edit().putString("selectedQuality", "Any").apply();
            if (itemName.equalsIgnoreCase("720p"))
                preferences.edit().putString("selectedQuality", "720p").apply();
            if (itemName.equalsIgnoreCase("1080p"))
                preferences.edit().putString("selectedQuality", "1080p").apply();
            if (itemName.equalsIgnoreCase("2160p"))
                preferences.edit().putString("selectedQuality", "2160p").apply();
        }
    }

    /**
     * Nothing is written when the selection is cleared, so the last stored choices remain.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
