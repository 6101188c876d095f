/*
 * Tests the issued-parts flow: Home posts a notification counting the parts issued to the
 * signed-in user, its tap intent opens the notification screen, and ticking rows then pressing
 * Submit reports them as not issued. The helpers build on each other. The sign-in helper keeps the
 * Home screen in home for the logout test, and issuedParts opens the list from the tap. tick
 * scrolls a row into view before clicking its box, and submit checks the wait dialog and waits for
 * it to close.
 */
package com.callabex.ilspartlookup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IssuedPartsTest extends AppTest {

    private HomeActivity home;

    /**
     * The shadow is fetched afresh on each call, so repeated waits see notices posted after the
     * first call.
     */
    private ShadowNotificationManager notices() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** Waits for Home's issued-parts notification and returns the intent its tap sends. */
    private Intent noticeTap(String text) throws Exception {
        waitFor(() -> notices().size() > 0);
        // Only the first notice is read; the tests rely on Home's issued-parts notice being first.
        Notification notice = notices().getAllNotifications().get(0);
        assertEquals(text, shadowOf(notice).getContentText().toString());
        // The saved intent is what the notice's pending intent would send, so it can be passed to
        // buildActivity as if the user had tapped it.
        return shadowOf(notice.contentIntent).getSavedIntent();
    }

    /** Signs jsmith in and opens Home, whose notice tap is returned. */
    private Intent jsmithsNotice() throws Exception {
        signedIn("jsmith");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The tests below rely on three issued parts, rows 0 to 2.
        return noticeTap("3 part(s) have been issued to you");
    }

    private NotificationActivity issuedParts() throws Exception {
        Intent tap = jsmithsNotice();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        // Opening the screen from the tap removes the notice, so the count drops to zero.
        assertEquals(0, notices().size());
        return screen;
    }

    /** Ticks the box of a row, as the user's tap does. */
    private static CheckBox tick(NotificationActivity screen, int row) {
        ListView list = screen.findViewById(R.id.lstViewNotification);
        // A row exists as a view only once it is laid out, so the row is selected and the looper
        // idled first. Subtracting the first visible position turns the adapter row into a child
        // index: row 2 with first visible 1 is child 1.
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox box = list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.cbBox);
        box.performClick();
        return box;
    }

    private static void press(NotificationActivity screen, String label) {
        // Buttons are looked up by their label among the list's siblings, not by id.
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.lstViewNotification).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View v = buttons.getChildAt(i);
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        // Fails when no sibling carries the label, rather than silently skipping the press.
        throw new AssertionError("no button " + label);
    }

    /** Presses Submit: the tap returns at once with the Wait dialog up; the reply, handled later, closes it. */
    private void submit(NotificationActivity screen) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        press(screen, "Submit");
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        // No result toast may appear during the click itself; it comes only once the reply is
        // handled.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The wait ends when the reply closes the dialog; the caller checks the resulting toast or
        // alert afterwards.
        waitFor(() -> !wait.isShowing());
    }

    @Test
    public void noticeListsThePartsAndAnUntakenPartIsMarkedNotIssued() throws Exception {
        NotificationActivity screen = issuedParts();
        ListView list = screen.findViewById(R.id.lstViewNotification);
        assertEquals(3, list.getCount());
        // Row 0 can be ticked, unlike row 2 in the next test, which is under 24 hours old.
        assertTrue(tick(screen, 0).isChecked());
        View first = list.getChildAt(0);
        assertEquals(": E200001", ((TextView) first.findViewById(R.id.lblEPIC)).getText().toString());
        assertEquals(": Downtown Shed", ((TextView) first.findViewById(R.id.lblShedID)).getText().toString());
        submit(screen);
        assertEquals("The selected part(s) are marked as not issued", ShadowToast.getTextOfLatestToast());
        // The screen closes itself after a delay, and 3.5 s of main-looper time runs that delay
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(screen.isFinishing());

        follow(HomeActivity.class);
        // Back on Home the notice is posted again with the count down from 3 to 2, and the
        // submitted part is missing from the tap's data.
        Intent tap = noticeTap("2 part(s) have been issued to you");
        assertFalse(tap.getStringExtra("strData").contains("E200001"));
    }

    @Test
    public void partUnder24HoursOldIsRefusedAndErrorsShowInAnAlert() throws Exception {
        NotificationActivity screen = issuedParts();
        CheckBox box = tick(screen, 2);
        // The refusal comes as a toast and the box stays unticked, so Submit then has nothing
        // selected.
        assertEquals("This part can be selected after 24 hrs from the issue date.", ShadowToast.getTextOfLatestToast());
        assertFalse(box.isChecked());

        submit(screen);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // With nothing selected, the error appears in an alert dialog rather than a toast, and the
        // screen stays open.
        assertEquals("No parts selected", shadowOf(alert).getMessage().toString());
        assertFalse(screen.isFinishing());

        // Back starts Home and finishes this screen.
        press(screen, "Back");
        nextStarted(HomeActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noticeTappedAfterLogoutLeadsToTheSignInFormAndCloses() throws Exception {
        Intent tap = jsmithsNotice();
        home.findViewById(R.id.imgLogout).performClick();
        // Discards the activities started by logout, so that the next started activity checked is
        // the one the notice screen starts.
        forgetStarted();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        // With nobody signed in, the notice screen sends the user to the sign-in form and finishes
        // itself instead of listing parts.
        nextStarted(MainActivity.class);
        assertTrue(screen.isFinishing());
    }
}
