/*
 * Displays a no-connection notice, opened by ChangePasswordActivity and MainActivity when their
 * network check fails. The OK button and the Back key both just finish the activity, returning the
 * user to the screen that launched it.
 */
package com.callabex.ilspartlookup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class CheckInternetConnection extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_internet_connection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                finish();
                finish();
            }
        });
    }

    public void onBackPressed() {
        finish();
        finish();
    }
}
