/*
 * Drives the first-run path from agreeing to the end-user terms, through verifying an email, to
 * the sign-in form, and checks the marker file each step leaves behind. The verify helper fills
 * the email box, clicks Verify and returns the message label's text. It blanks the label first so
 * that a stale message cannot end the wait early.
 */
package com.callabex.ilspartlookup;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstRunTest extends AppTest {

    private String verify(EmailVerifyActivity screen, String email) throws Exception {
        TextView lblMessage = screen.findViewById(R.id.lblMessage);
        lblMessage.setText("");
        ((TextView) screen.findViewById(R.id.txtEmail)).setText(email);
        screen.findViewById(R.id.btnVerify).performClick();
        // A successful verification shows no message and finishes the screen instead, so the wait
        // also ends on isFinishing.
        waitFor(() -> lblMessage.length() > 0 || screen.isFinishing());
        return lblMessage.getText().toString();
    }

    @Test
    public void agreementThenEmailVerificationLeadToTheSignInForm() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        EndUserAgreementActivity agreement = follow(EndUserAgreementActivity.class);
        agreement.findViewById(R.id.btnAgree).performClick();
        assertTrue(file("EndUserAgree.txt").exists());
        assertTrue(agreement.isFinishing());

        follow(MainActivity.class);
        EmailVerifyActivity verify = follow(EmailVerifyActivity.class);
        // An empty message means success; the next check confirms that the verification file was
        // written.
        assertEquals("", verify(verify, "mary.lee@example.com"));
        assertTrue(file("EmailVerification.txt").exists());

        MainActivity form = follow(MainActivity.class);
        // Once both files exist, the sign-in form starts no screen by itself; only the Register
        // button leads back to email verification.
        assertNull(shadowOf(app).getNextStartedActivity());
        form.findViewById(R.id.btnRegister).performClick();
        nextStarted(EmailVerifyActivity.class);
    }

    @Test
    public void emailVerificationMessages() throws Exception {
        EmailVerifyActivity verify = Robolectric.buildActivity(EmailVerifyActivity.class).setup().get();
        // An entry of only spaces counts as no email, and an unknown address is refused without
        // finishing the screen or writing the verification file.
        assertEquals("Please Enter Email", verify(verify, " "));
        assertEquals("Email not registered", verify(verify, "someone@example.com"));
        assertFalse(verify.isFinishing());
        assertFalse(file("EmailVerification.txt").exists());
    }
}
