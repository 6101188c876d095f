/*
 * Acts as a pass-through launch screen: onCreate inflates the auth layout, locks portrait
 * orientation, starts NokeActivity and finishes itself, so Back cannot return here. Any exception
 * raised along the way is reported with a short toast.
 */
package com.callabex.ilspartlookup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.Toast;

public class AuthActivity extends AppCompatActivity {

    Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_auth);
            //Lock Portrait Mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Intent myIntent = new Intent(this, NokeActivity.class);
            startActivity(myIntent);
            finish();
        }
        catch (Exception ex){
            Toast.makeText(AuthActivity.this, "Error occured. Please call helpline.", Toast.LENGTH_SHORT).show();
        }
    }
}
