/*
 * Helpers around the signed-in user: reading the user id from UserName.txt, telling the web
 * service that the user logged out, and playing the notification sound. Logout reads the id
 * through GetUserID first, and both store it in the UserID field.
 */
package com.callabex.ilspartlookup;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class clsWarehouse {
    private static final String TAG = "clsWarehouse";
    private String UserID;

    /**
     * Sends a GET to ValidateuserJson with the user id and LOGOUT, parses the first reply line as
     * JSON and reads ValidateUserJsonResult without using it. Any failure, network or JSON, is
     * ignored.
     */
    public void Logout(Context context) {
        try {
            this.UserID = GetUserID(context);
            String UrlwebServices = context.getResources().getString(R.string.url_andriod_service);

            URL json = new URL(UrlwebServices + "/ValidateuserJson/" + UserID + "/Password/LOGOUT");

            URLConnection jc = json.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
            String strline = reader.readLine();
            reader.close();
            JSONObject jsonx = new JSONObject(strline);
            jsonx.getString("ValidateUserJsonResult");
        }
        catch (Exception ex)
        {
        }

    }

    /**
     * Plays the default notification ringtone; a failure is only printed.
     */
    public static void Beep(Context context)
    {

        try{
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
            ringtone.play();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Joins every line of UserName.txt with no separator and trims the result, so "ab\ncd\n" gives
     * "abcd". A missing or unreadable file makes FileReader or readLine throw an IOException, and
     * the result is then "Error".
     */
    public String GetUserID(Context context) {
        try {
            File traceFile = new File(context.getFilesDir(), "UserName.txt");
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(traceFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);

            }
            br.close();
            this.UserID = text.toString().trim();

        }catch(IOException e){
            Log.e(TAG,"cls fun GetUserID");
            this.UserID = "Error";
            e.printStackTrace();
        }
        return UserID;
    }

}
