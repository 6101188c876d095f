/*
 * Checks the part details screen, both when reached from a Home search and when opened directly
 * from intent extras. It covers the rows with RFID, part, shed, bin and distance in miles, the
 * substitutes list that loads afterwards, and the address popup whose tap copies the address.
 * rowView scrolls a row into view and idles the main looper before taking its child, because only
 * laid-out rows exist as views. open() wraps rows in the GetDataJsonResult JSON the screen reads,
 * and part() builds one row with a given RFID and address.
 */
package com.callabex.ilspartlookup;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PartDetailsTest extends AppTest {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row's view, scrolled into sight as the user would. */
    private static View rowView(ListView list, int row) {
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    private static String row(ListView list, int row) {
        View v = rowView(list, row);
        // The row text and its distance label are joined with "|" so that one string compares
        // both.
        return ((TextView) v.findViewById(R.id.txtList)).getText() + "|" + ((TextView) v.findViewById(R.id.lblDistance)).getText();
    }

    /** Taps a row and returns the address popup's text view. */
    private TextView tap(ListView list, int row) {
        // The same number is given as position and as id.
        list.performItemClick(rowView(list, row), row, row);
        // The popup is the latest popup window shown, and its content view holds the address text.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.viewPopupContent);
    }

    @Test
    public void homeSearchListsThePartAndItsSubstituteAndCopiesAnAddress() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6097);
        here.setLongitude(-122.3331);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        signedIn("jsmith");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        PartDetailsActivity details = search(home, "SEATTLE", "009-0025447");
        ListView list = details.findViewById(R.id.lstView);
        assertEquals("009-0025447", text(details, R.id.lblViewPartnum));
        assertEquals(" : 3", text(details, R.id.lblTotalRecords));
        assertEquals("RFID    : E200001\nPart#  : 009-0025447\nShed# : 12\nBin#    : B-04|Distance : 0 mi", row(list, 0));
        assertEquals("RFID    : E200002\nPart#  : 009-0025447\nShed# : 15\nBin#    : A-11|Distance : 1 mi", row(list, 1));

        ListView subs = details.findViewById(R.id.lstSubPartsView);
        // Substitutes load after the screen opens, so their list has no adapter until they arrive.
        waitFor(() -> subs.getAdapter() != null);
        assertEquals(" : 2", text(details, R.id.lblTotalRecordsSub));
        assertEquals(View.VISIBLE, subs.getVisibility());

        TextView popup = tap(list, 0);
        // The popup shows the street and city separated by a blank line.
        assertEquals("1200 4th Ave\n\nSeattle, WA 98101", popup.getText().toString());
        popup.performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("1200 4th Ave\n\nSeattle, WA 98101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Address Copied", ShadowToast.getTextOfLatestToast());

        // Back returns to Home with the market and part number still filled in.
        details.findViewById(R.id.btnBack).performClick();
        home = follow(HomeActivity.class);
        assertEquals("SEATTLE", text(home, R.id.txtMarket));
        assertEquals("009-0025447", text(home, R.id.txtPartNumber));
    }

    private PartDetailsActivity open(String part, String rows) {
        Intent intent = new Intent(app, PartDetailsActivity.class)
                .putExtra("Market", "SEATTLE").putExtra("PartNumber", part)
                .putExtra("FromJSONData", "{\"GetDataJsonResult\":[" + rows + "]}")
                .putExtra("CurrentLatitude", "47.6097").putExtra("CurrentLongitude", "-122.3331");
        return Robolectric.buildActivity(PartDetailsActivity.class, intent).setup().get();
    }

    private static String part(String rfid, String address) {
        return "{\"PartNumber\":\"P\",\"RFID\":\"" + rfid + "\",\"ShedID\":\"1\",\"BinLocation\":\"B\",\"Address\":\""
                + address + "\",\"Latitude\":47.6,\"Longitude\":-122.3,\"Distance\":2.5}";
    }

    @Test
    public void addressSplitOnTildeInBothListsAndSubstitutesHiddenWhenNone() throws Exception {
        // The first address has three tilde-separated parts, but the popup shows only the first
        // two, joined by a blank line; an address with no tilde shows unchanged.
        PartDetailsActivity details = open("009-0025447", part("A1", "12 Main St~Perth~Dock 4") + "," + part("A2", "Yard 9"));
        ListView list = details.findViewById(R.id.lstView);
        assertEquals("12 Main St\n\nPerth", tap(list, 0).getText().toString());
        assertEquals("Yard 9", tap(list, 1).getText().toString());
        // A Distance of 2.5 in the data shows as 3 mi, so the value is rounded, not truncated.
        assertEquals("RFID    : A1\nPart#  : P\nShed# : 1\nBin#    : B|Distance : 3 mi", row(list, 0));

        ListView subs = details.findViewById(R.id.lstSubPartsView);
        waitFor(() -> subs.getAdapter() != null);
        TextView popup = tap(subs, 0);
        // The substitute rows are not in the intent's JSON, so their address differs from the rows
        // passed in.
        assertEquals("400 Broad St\n\nSeattle, WA 98109", popup.getText().toString());
        popup.performClick();
        assertEquals("Address Copied", ShadowToast.getTextOfLatestToast());

        // For a part number with no substitutes, the list, its heading and its count are all
        // hidden.
        details = open("445-0718402", part("A3", "Yard 9"));
        ListView none = details.findViewById(R.id.lstSubPartsView);
        waitFor(() -> none.getAdapter() != null);
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.lblSubParts).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.lblTotalRecordsSub).getVisibility());
    }
}
