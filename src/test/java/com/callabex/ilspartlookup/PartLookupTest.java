/*
 * Tests Home's search. An empty market or part number shows a message instead of searching. A
 * valid search opens part details with the market, part number, device coordinates as strings and
 * the result JSON in the intent extras. home() signs a user in before building Home. enter() fills
 * both fields and clicks Search without waiting for a screen, and serves the refused cases.
 */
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

    private void enter(HomeActivity home, String market, String part) {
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
        // The location is set after Home is built, so the test relies on it being read when the
        // search runs.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Intent details = search(home, "SEATTLE", "009-0025447").getIntent();

        assertEquals("SEATTLE", details.getStringExtra("Market"));
        assertEquals("009-0025447", details.getStringExtra("PartNumber"));
        assertEquals("47.6097", details.getStringExtra("CurrentLatitude"));
        assertEquals("-122.3331", details.getStringExtra("CurrentLongitude"));
        JSONObject nearest = new JSONObject(details.getStringExtra("FromJSONData")).getJSONArray("GetDataJsonResult").getJSONObject(0);
        assertEquals("E200001", nearest.getString("RFID"));
        // The nearest row comes first, with a distance within 0.01 of zero.
        assertEquals(0.0, nearest.getDouble("Distance"), 0.01);
    }

    @Test
    public void searchRules() throws Exception {
        HomeActivity home = home();
        TextView lblMessage = home.findViewById(R.id.lblMessage);
        // Market is checked before part number, and a part number of only spaces counts as empty.
        enter(home, "", "009-0025447");
        assertEquals("Please Enter Market", lblMessage.getText().toString());
        enter(home, "SEATTLE", " ");
        assertEquals("Please Enter Part Number", lblMessage.getText().toString());

        Intent details = search(home, "PORTLAND", "009-0025447").getIntent();
        // With no location set in this test, both coordinates are sent as "0.0".
        assertEquals("0.0", details.getStringExtra("CurrentLatitude"));
        assertEquals("0.0", details.getStringExtra("CurrentLongitude"));
    }
}
