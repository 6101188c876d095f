/*
 * Drives ChangePasswordActivity through its form against the web service that AppTest starts. A
 * good change signs the user out, after which the new password signs in. Bad input gets one
 * message at a time in a fixed order, and the Clear and Back buttons are checked last.
 */
package com.callabex.ilspartlookup;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordTest extends AppTest {

    /**
     * findViewById infers the view type from the return type, so callers get a TextView without a
     * cast.
     */
    private static TextView field(ChangePasswordActivity screen, int id) {
        return screen.findViewById(id);
    }

    /** Fills the form, submits it and returns lblMessage once it shows something. */
    private String submit(ChangePasswordActivity screen, String old, String fresh, String confirm) throws Exception {
        TextView lblMessage = field(screen, R.id.lblMessage);
        // Cleared first so that the previous case's message cannot end the wait at once.
        lblMessage.setText("");
        field(screen, R.id.txtOldPassword).setText(old);
        field(screen, R.id.txtNewPassword).setText(fresh);
        field(screen, R.id.txtConfirmPassword).setText(confirm);
        screen.findViewById(R.id.btnSubmit).performClick();
        // A failed rule shows a message, while a successful change starts MainActivity and leaves
        // the label "". Either one ends the wait.
        waitFor(() -> lblMessage.length() > 0 || shadowOf(app).peekNextStartedActivity() != null);
        return lblMessage.getText().toString();
    }

    @Test
    public void newPasswordSignsOutAndThenSignsIn() throws Exception {
        HomeActivity home = signInAs(null, "jsmith", "Welcome1");
        home.findViewById(R.id.btnChangePassword).performClick();
        ChangePasswordActivity screen = follow(ChangePasswordActivity.class);

        // An empty label here means that no rule message and no server message appeared.
        assertEquals("", submit(screen, "Welcome1", "Summer99", "Summer99"));
        Intent signIn = nextStarted(MainActivity.class);
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        // The missing UserName.txt shows that the change signed the user out.
        assertFalse(file("UserName.txt").exists());

        // The sign-in form is built from the very intent the app started, so the new password is
        // tried on that screen.
        MainActivity form = Robolectric.buildActivity(MainActivity.class, signIn).setup().get();
        signInAs(form, "jsmith", "Summer99");
    }

    @Test
    public void fieldRulesInOrderServerMessageClearAndBack() throws Exception {
        // Writes the marker files directly, so the screen opens already signed in without going
        // through the form.
        signedIn("jsmith");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // each case also breaks every later rule, so the order shows
        assertEquals("Please Enter Old Password", submit(screen, " ", "abc", ""));
        // Abc12 has five characters, one short of six.
        assertEquals("Please Enter atleast 6 digit New Password", submit(screen, "Welcome1", "Abc12", ""));
        assertEquals("Please Enter Confirm Password", submit(screen, "Welcome1", "Abc123", ""));
        assertEquals("New password and confirm new password should match", submit(screen, "Welcome1", "Abc123", "Abc124"));
        // Each of /, | and a backslash is refused, whether it is in the new password or in the old
        // one.
        assertEquals("Special characters not allowed", submit(screen, "Welcome1", "Ab/123", "Ab/123"));
        assertEquals("Special characters not allowed", submit(screen, "Welcome1", "Ab|123", "Ab|123"));
        assertEquals("Special characters not allowed", submit(screen, "Wel\\come1", "Abc123", "Abc123"));
        // This case passes every local rule, so the message comes from the server. UserName.txt
        // stays, because the user is still signed in.
        assertEquals("Old password is incorrect", submit(screen, "Welcome2", "Abc123", "Abc123"));
        assertTrue(file("UserName.txt").exists());

        screen.findViewById(R.id.btnClear).performClick();
        for (int id : new int[] {R.id.txtOldPassword, R.id.txtNewPassword, R.id.txtConfirmPassword, R.id.lblMessage}) {
            assertEquals("", field(screen, id).getText().toString());
        }

        // Back returns to Home and finishes this screen.
        screen.onBackPressed();
        nextStarted(HomeActivity.class);
        assertTrue(screen.isFinishing());
    }
}
