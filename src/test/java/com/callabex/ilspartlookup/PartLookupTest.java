package com.callabex.ilspartlookup;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PartLookupTest extends AppTest {

    private HomeActivity home() throws Exception {
        signedIn("jsmith");
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void search(HomeActivity home, String market, String part) {
        ((TextView) home.findViewById(R.id.txtMarket)).setText(market);
        ((TextView) home.findViewById(R.id.txtPartNumber)).setText(part);
        home.findViewById(R.id.btnSearch).performClick();
    }

    @Test
    public void searchOpensPartDetailsWithTheRowsNearTheDevice() throws Exception {
        HomeActivity home = home();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6097);
        here.setLongitude(-122.3331);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        search(home, "SEATTLE", "009-0025447");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent details = nextStarted(PartDetailsActivity.class);

        assertEquals("SEATTLE", details.getStringExtra("Market"));
        assertEquals("009-0025447", details.getStringExtra("PartNumber"));
        assertEquals("47.6097", details.getStringExtra("CurrentLatitude"));
        assertEquals("-122.3331", details.getStringExtra("CurrentLongitude"));
        JSONObject nearest = new JSONObject(details.getStringExtra("FromJSONData")).getJSONArray("GetDataJsonResult").getJSONObject(0);
        assertEquals("E200001", nearest.getString("RFID"));
        assertEquals(0.0, nearest.getDouble("Distance"), 0.01);
    }

    @Test
    public void searchRules() throws Exception {
        HomeActivity home = home();
        TextView lblMessage = home.findViewById(R.id.lblMessage);
        search(home, "", "009-0025447");
        assertEquals("Please Enter Market", lblMessage.getText().toString());
        search(home, "SEATTLE", " ");
        assertEquals("Please Enter Part Number", lblMessage.getText().toString());

        search(home, "PORTLAND", "009-0025447");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent details = nextStarted(PartDetailsActivity.class);
        assertEquals("0.0", details.getStringExtra("CurrentLatitude"));
        assertEquals("0.0", details.getStringExtra("CurrentLongitude"));
    }
}
