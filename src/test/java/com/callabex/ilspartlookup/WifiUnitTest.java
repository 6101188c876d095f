/*
 * Drives the unit screen (ScanResults) through Robolectric's shadow WifiManager. scanFinds
 * installs fake scan results, broadcasts that they are available and idles the main looper before
 * the test looks at the screen. joined checks the connecting message and that the unit's network
 * was enabled alone, then waits for the screen to finish and returns its last toast. The tests
 * compare ShedUnit.doorOpenings() with the user they expect.
 */
package com.callabex.ilspartlookup;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import stubs.ShedUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiUnitTest extends AppTest {

    private ShadowWifiManager radio() {
        return shadowOf(app.getSystemService(WifiManager.class));
    }

    /** The unit screen as NokeActivity's "no Noke" link opens it. */
    private ScanResults unitScreen() {
        return Robolectric.buildActivity(ScanResults.class, new Intent(app, ScanResults.class)).setup().get();
    }

    /** The radio's scan finds networks with these names. */
    private void scanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            // Only the SSID varies; BSSID, security, signal level -50 and frequency 2437 are the
            // same for every fake network.
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2437));
        }
        radio().setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling runs whatever the broadcast posted to the main looper before the caller checks
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(ScanResults screen) {
        return ((TextView) screen.findViewById(R.id.mainText)).getText().toString();
    }

    /** Checks the screen joins the unit's network and returns the toast it finishes with. */
    private String joined(ScanResults screen, String unit) throws Exception {
        assertEquals("Connecting to " + unit + " ...", message(screen));
        // The second value of getLastEnabledNetwork is the disableOthers flag that was passed to
        // enableNetwork.
        assertTrue("joined alone", radio().getLastEnabledNetwork().second);
        waitFor(screen::isFinishing);
        assertTrue("the unit's network is forgotten", app.getSystemService(WifiManager.class).getConfiguredNetworks().isEmpty());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theOnlyUnitNearIsJoinedAndItsDoorOpens() throws Exception {
        signedIn("jsmith");
        ScanResults screen = unitScreen();
        // HomeNet is ignored, and the unit is named from its SSID without the "NCR-" prefix:
        // "NCR-7-12" gives "7-12".
        scanFinds("HomeNet", "NCR-7-12");
        assertEquals("Door OPENED", joined(screen, "7-12"));
        assertEquals(Collections.singletonList("jsmith"), ShedUnit.doorOpenings());
    }

    @Test
    public void noUnitThenAListToPickFromAndNoAccessCode() throws Exception {
        signedIn("jsmith");
        ScanResults screen = unitScreen();
        // "NCR-5" does not count as a unit, so the screen reports none and enables no network.
        scanFinds("HomeNet", "NCR-5");
        assertEquals("No units found.", message(screen));
        assertNull(radio().getLastEnabledNetwork());

        // With two units, the list shows their names in scan order and leaves out HomeNet.
        scanFinds("NCR-1-2", "HomeNet", "NCR-3-4");
        assertEquals("Select an unit from the list.", message(screen));
        ListView list = screen.findViewById(R.id.lstScanResults);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(Arrays.asList("1-2", "3-4"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));

        // Deleting ec.txt before the pick makes the join end with the logout toast and no door
        // opening.
        file("ec.txt").delete();
        // Position 1 is "3-4", the second unit in the list.
        shadowOf(list).performItemClick(1);
        assertEquals("Please logout and login again", joined(screen, "3-4"));
        assertTrue(ShedUnit.doorOpenings().isEmpty());
    }
}
