/*
 * Plays one bundled video full screen in portrait as soon as the screen opens; pressing back
 * closes it.
 */
package com.callabex.ilspartlookup;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

public class StreamActivity extends AppCompatActivity {

    VideoView video = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            video = (VideoView)findViewById(R.id.video);

            // Points at a raw resource by numeric id inside this package, through an
            // android.resource URI.
            String strpath ="android.resource://" + getPackageName() + "/2131492864";
            Uri video1 = Uri.parse(strpath);
            video.setVideoURI(video1);
            video.start();
        }catch(Exception ex){
            // Any failure while setting up playback shows a short toast instead of crashing.
            Toast.makeText(StreamActivity.this,"Error occured. Cannot play video.",Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onBackPressed(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        finish();
    }
}
