/*
 * Shows the home layout and wires its two buttons to explicit Intents for the scan screen and the
 * password-change screen. No click calls finish, so this activity stays in the back stack and
 * returning from either screen lands here again.
 */
package com.eltato.mavilira;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Home screen: opens the Bluetooth scan or the password change.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null and make setOnClickListener throw.
        setContentView(R.layout.activity_main);

        findViewById(R.id.buttonScan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BtscanActivity.class));
            }
        });
        findViewById(R.id.buttonChgPass).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ChgPassActivity.class));
            }
        });
    }
}
