package com.callabex.ilspartlookup;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShedUnit;
import stubs.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-ins in stubs/ listen (with their data fresh), and the app's
 * screens are opened the way Android opens them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startStandIns() {
        WebService.start();
        ShedUnit.start();
        app = RuntimeEnvironment.getApplication();
    }

    protected File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    protected void write(String name, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(text.getBytes());
        }
    }

    /** The marker files that a user who agreed, verified and signed in as name has. */
    protected void signedIn(String name) throws IOException {
        write("EndUserAgree.txt", "Agreed");
        write("EmailVerification.txt", name);
        write("UserName.txt", name);
        write("ec.txt", Base64.encodeToString(WebService.accessCode(name).getBytes(), Base64.DEFAULT));
    }

    /** Runs the main looper, giving background calls up to 10 s, until done holds. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The oldest activity start not yet followed, checked to be of type. */
    protected Intent nextStarted(Class<? extends Activity> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Forgets the activities started so far. */
    protected void forgetStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /** Opens the activity that the app started, as Android would. */
    protected <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, nextStarted(type)).setup().get();
    }

    /** Waits for the app to start an activity of type, then opens it. */
    protected <T extends Activity> T followWhenStarted(Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return follow(type);
    }

    /** Signs name in through the sign-in form (a new one when form is null); opens the Home screen it leads to. */
    protected HomeActivity signInAs(MainActivity form, String name, String password) throws Exception {
        if (form == null) {
            write("EndUserAgree.txt", "Agreed");
            write("EmailVerification.txt", name);
            form = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ((TextView) form.findViewById(R.id.txtUserName)).setText(name);
        ((TextView) form.findViewById(R.id.txtPassword)).setText(password);
        form.findViewById(R.id.btnSingin).performClick();
        return followWhenStarted(HomeActivity.class);
    }

    /** Searches Home for a part and opens the details screen the app starts. */
    protected PartDetailsActivity search(HomeActivity home, String market, String part) throws Exception {
        ((TextView) home.findViewById(R.id.txtMarket)).setText(market);
        ((TextView) home.findViewById(R.id.txtPartNumber)).setText(part);
        home.findViewById(R.id.btnSearch).performClick();
        return followWhenStarted(PartDetailsActivity.class);
    }
}
