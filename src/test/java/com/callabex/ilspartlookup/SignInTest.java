/*
 * Exercises the sign-in form (MainActivity) under Robolectric. signIn fills both fields, clicks
 * the button and waits for either a message or a queued activity start. An empty result therefore
 * means no message appeared, and the tests then check the started screen, the stored files and the
 * stub web service.
 */
package com.callabex.ilspartlookup;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    /**
     * Both files are written before buildActivity, so they already exist when setup() takes the
     * activity through its creation.
     */
    private MainActivity signInForm() throws Exception {
        write("EndUserAgree.txt", "Agreed");
        write("EmailVerification.txt", "jsmith");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String signIn(MainActivity form, String name, String password) throws Exception {
        TextView lblMessage = form.findViewById(R.id.lblMessage);
        // Blanking the label and forgetting earlier starts lets only this click end the wait
        // below; otherwise a message or start left by a previous call would end it at once.
        lblMessage.setText("");
        forgetStarted();
        ((TextView) form.findViewById(R.id.txtUserName)).setText(name);
        ((TextView) form.findViewById(R.id.txtPassword)).setText(password);
        form.findViewById(R.id.btnSingin).performClick();
        // Ends on whichever comes first, so a sign-in that starts the next screen without setting
        // a message returns "", which is what the success assertions expect.
        waitFor(() -> lblMessage.length() > 0 || shadowOf(app).peekNextStartedActivity() != null);
        return lblMessage.getText().toString();
    }

    @Test
    public void signInStoresTheUserAndOpensHome() throws Exception {
        MainActivity form = signInForm();
        assertEquals("", signIn(form, "jsmith", "Welcome1"));

        follow(HomeActivity.class);
        assertEquals("jsmith", new clsWarehouse().GetUserID(app));
        String ec = new java.util.Scanner(file("ec.txt")).nextLine();
        // ec.txt holds the access code Base64-encoded on its first line.
        assertEquals(WebService.accessCode("jsmith"), new String(Base64.decode(ec, Base64.DEFAULT)));
        assertTrue(WebService.isSignedIn("jsmith"));
    }

    @Test
    public void signInMessages() throws Exception {
        MainActivity form = signInForm();
        // A name made only of a space gets the same message as an empty one.
        assertEquals("Please Enter User Name", signIn(form, " ", "Welcome1"));
        assertEquals("Please Enter Password", signIn(form, "jsmith", ""));
        assertEquals("Invalid User Name or Password", signIn(form, "jsmith", "wrong"));
        assertEquals("Invalid User Name or Password", signIn(form, "nobody", "Welcome1"));
        // None of the four failed attempts leaves UserName.txt behind.
        assertFalse(file("UserName.txt").exists());

        assertEquals("", signIn(form, "jsmith", "Welcome1"));
        // The sign-in just above still stands, so once only the local file is removed, the same
        // credentials get the other-device message.
        file("UserName.txt").delete();
        assertEquals("User already logged on another device.", signIn(form, "jsmith", "Welcome1"));
    }

    @Test
    public void phoneSupportOpensTheDialer() throws Exception {
        signInForm().findViewById(R.id.lblPhoneSupport).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5555550123", dial.getDataString());
    }

    @Test
    public void noNetworkOpensTheNotice() throws Exception {
        MainActivity form = signInForm();
        // With no active network, the click starts CheckInternetConnection instead of signing in.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        form.findViewById(R.id.btnSingin).performClick();
        nextStarted(CheckInternetConnection.class);
    }
}
