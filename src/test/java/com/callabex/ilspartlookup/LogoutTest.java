/*
 * Signs in three times and logs out from Home, from part details and from the change-password
 * screen. Each time it checks that the web session ends, that the user and log files are deleted,
 * and that the sign-in form starts with CLEAR_TOP. The form reached after each logout is passed to
 * the next sign-in, so the loop also checks that signing in again from that form works.
 */
package com.callabex.ilspartlookup;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import stubs.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends AppTest {

    @Test
    public void logoutFromHomePartDetailsAndChangePasswordLeadsToTheSignInForm() throws Exception {
        MainActivity form = null;
        // screen 0 stays on Home, 1 opens part details through a search, and 2 opens change
        // password.
        for (int screen = 0; screen < 3; screen++) {
            HomeActivity home = signInAs(form, "jsmith", "Welcome1");
            Activity shown = home;
            if (screen == 1) {
                shown = search(home, "SEATTLE", "009-0025447");
            } else if (screen == 2) {
                home.findViewById(R.id.btnChangePassword).performClick();
                shown = follow(ChangePasswordActivity.class);
            }
            // The log files are written first so that their absence afterwards shows logout
            // deleted them, not that they never existed.
            write("system.log", "log");
            write("NOKE.log", "log");
            assertTrue(WebService.isSignedIn("jsmith"));

            shown.findViewById(R.id.imgLogout).performClick();
            assertFalse(WebService.isSignedIn("jsmith"));
            for (String name : new String[] {"UserName.txt", "system.log", "NOKE.log"}) {
                assertFalse(name, file(name).exists());
            }
            Intent next = shadowOf(app).peekNextStartedActivity();
            // Masking checks only that CLEAR_TOP is set and allows other flags alongside it.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
            form = follow(MainActivity.class);
            assertNull("the sign-in form leads nowhere by itself", shadowOf(app).peekNextStartedActivity());
        }
    }
}
