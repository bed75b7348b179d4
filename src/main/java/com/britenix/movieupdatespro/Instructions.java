/*
 * Shows the static instructions screen from its layout and holds no logic or state.
 */
package com.britenix.movieupdatespro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Instructions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
    }

}
