/*
 * Opens external web pages from the about screen: two fixed links, plus three profile links chosen
 * by which icon was tapped. Each handler builds an ACTION_VIEW intent for its address and hands it
 * to whichever app handles web addresses. The layout is set in onCreate, and the handlers keep no
 * state between taps.
 */
package com.britenix.movieupdatespro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {

    public void onClickContribute(View view){
        Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://bit.ly/example-contribute"));
        // NEW_TASK together with CLEAR_TASK starts the viewer in its own freshly cleared task
        // instead of stacking it on this screen.
        urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        urlIntent.setData(Uri.parse("http://bit.ly/example-contribute"));
        this.startActivity(urlIntent);
    }
    public void onClickMoreApps(View view){
        Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://bit.ly/example-apps"));
        urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        urlIntent.setData(Uri.parse("http://bit.ly/example-apps"));
        this.startActivity(urlIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
    public void socialMedia(View view) {
        String address = null;
        // Only the three icon ids assign address; the intent below is built from whatever address
        // holds after the switch.
        switch(view.getId()) {
            case R.id.icoFb:
                address="https://fb.com/example.developer";
                break;
            case R.id.icoInsta:
                address="https://instagram.com/exampledeveloper";
                break;
            case R.id.icoLinked:
                address="https://linkedin.com/in/exampledeveloper";
                break;
        }
        Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(address));
        urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        urlIntent.setData(Uri.parse(address));
        this.startActivity(urlIntent);
    }
}
