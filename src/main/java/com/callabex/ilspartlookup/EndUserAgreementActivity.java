package com.callabex.ilspartlookup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shown by MainActivity while EndUserAgree.txt is missing. Agree writes that file and sends the
 * user back to MainActivity, whose routing then moves on to the next check.
 */
public class EndUserAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_user_agreement);
        setTitle("End User Agreement");

        Button btnAgree = (Button) findViewById(R.id.btnAgree);
        btnAgree.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                try {
                    // MODE_PRIVATE replaces any existing file content. Only the file's presence
                    // is checked by MainActivity.
                    FileOutputStream fos = openFileOutput("EndUserAgree.txt", MODE_PRIVATE);
                    fos.write("Agreed".getBytes());
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // CLEAR_TOP removes this screen and reruns MainActivity's routing.
                Intent myIntent = new Intent(EndUserAgreementActivity.this, MainActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                finish();
            }
        });
    }
}
