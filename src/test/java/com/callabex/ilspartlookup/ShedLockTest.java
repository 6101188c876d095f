/*
 * Tests opening a shed padlock from NokeActivity: an online unlock by the signed-in user, a
 * refused user, an offline unlock after an online one, offline refusals, a device without
 * Bluetooth, and the help link. Each test starts with Padlock.install() and a signed-in user.
 * Every screen opened goes into screens so that @After destroys it, and passTime advances the main
 * looper to run the screen's timed steps. Openings and refusals are checked through WebService,
 * the alert dialogs and the log files the screen writes.
 */
package com.callabex.ilspartlookup;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callabex.ilspartlookup.nokeSDK.nokeServerSDK;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import stubs.Padlock;
import stubs.WebService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShedLockTest extends AppTest {

    private Padlock padlock;
    /**
     * Controllers of the lock screens opened in a test, kept so closeScreens can destroy them.
     */
    private final List<ActivityController<NokeActivity>> screens = new ArrayList<>();

    @Before
    public void lockInRange() throws Exception {
        padlock = Padlock.install();
        signedIn("jsmith");
    }

    /** Opens the lock screen (from intent, when given). */
    private NokeActivity open(Intent intent) {
        screens.add(Robolectric.buildActivity(NokeActivity.class, intent).setup());
        // The last controller added is the one just built.
        return screens.get(screens.size() - 1).get();
    }

    /** Destroys the lock screens opened, so that they stop listening to the lock service. */
    @After
    public void closeScreens() {
        for (ActivityController<NokeActivity> screen : screens) {
            screen.destroy();
        }
        // Clearing the list lets a test call closeScreens midway without the same screens being
        // destroyed again in @After.
        screens.clear();
    }

    private String text(NokeActivity noke, int id) {
        return ((TextView) noke.findViewById(id)).getText().toString();
    }

    private int image(NokeActivity noke) {
        // Returns the resource id the unlock button's drawable was created from, so the locked and
        // unlocked images are compared by id.
        return shadowOf(((ImageButton) noke.findViewById(R.id.btnUnlock)).getDrawable()).getCreatedFromResId();
    }

    /** Lets NokeActivity's timed steps (1.5 s auto-connect, 0.5 s before validation) run. */
    private void passTime() {
        // Two seconds of looper time is longer than either delay, so both steps have run when this
        // returns.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The message of the next alert shown. */
    private String alert() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting after the read makes the next call wait for a newly shown alert rather than
        // return this one again.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    private boolean unlocked(NokeActivity noke) {
        return text(noke, R.id.tvScanningMessage).equals(noke.getString(R.string.messageUnlocked));
    }

    /** Opens the lock screen, waits until the lock is open, closes the shackle and closes the screen. */
    private void unlockAndClose() throws Exception {
        NokeActivity noke = open(null);
        passTime();
        waitFor(() -> unlocked(noke));
        padlock.closeShackle();
        waitFor(noke::isFinishing);
        closeScreens();
    }

    @Test
    public void shedAccessUnlocksThePadlock() throws Exception {
        // The static map is cleared so that the packet checked below comes from this unlock.
        nokeServerSDK.dataFromLocks.clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnShedAccess).performClick();
        follow(AuthActivity.class);
        // The screen is built from the intent AuthActivity started, so whatever extras that intent
        // carries reach the lock screen.
        NokeActivity noke = open(nextStarted(NokeActivity.class));
        passTime();
        waitFor(() -> WebService.openings().size() == 1);

        assertTrue(unlocked(noke));
        assertEquals(R.drawable.buttonunlocked, image(noke));
        WebService.Opening opening = WebService.openings().get(0);
        assertEquals("jsmith " + Padlock.MAC + " " + Padlock.MILLIVOLTS, opening.user + " " + opening.mac + " " + opening.battery);
        // The first packet recorded from the lock begins with byte 0x50.
        assertEquals(0x50, nokeServerSDK.dataFromLocks.get(Padlock.MAC).get(0)[0]);

        // Closing the shackle makes the screen show the locked message and image and then finish.
        padlock.closeShackle();
        waitFor(noke::isFinishing);
        assertEquals(noke.getString(R.string.messageLocked), text(noke, R.id.tvMessage));
        assertEquals(R.drawable.buttonlocked, image(noke));
    }

    @Test
    public void aUserWhoMayNotOpenTheLockIsRefused() throws Exception {
        // Signs in a second user after the one from @Before, and this user is refused.
        signedIn("mlee");
        NokeActivity noke = open(null);
        passTime();

        assertEquals("INVALID ACCESS CODE OR NOKE", alert());
        waitFor(() -> text(noke, R.id.btn_connect).equals("Connect")); // disconnected
        String attempt = new String(Files.readAllBytes(file("systemUnauthdata.log").toPath()));
        // The refusal log line starts with the trimmed contents of ec.txt, followed by "|NCR|" and
        // the lock's MAC.
        assertTrue(attempt, attempt.startsWith(new String(Files.readAllBytes(file("ec.txt").toPath())).trim()
                + "|NCR|" + Padlock.MAC + "|"));
        assertFalse(unlocked(noke));
    }

    @Test
    public void afterAnOnlineUnlockTodayTheLockOpensOffline() throws Exception {
        unlockAndClose();
        // The first unlock runs online; with WebService stopped, the second must still succeed,
        // and the openings log records the lock.
        WebService.stop();
        unlockAndClose();

        String openings = new String(Files.readAllBytes(file("systemdata.log").toPath()));
        assertTrue(openings, openings.contains("|NCR|" + Padlock.MAC + "|"));
    }

    @Test
    public void offlineTheAppRefusesWithoutTodaysSignInOrForAnotherLock() throws Exception {
        WebService.stop();
        NokeActivity noke = open(null);
        passTime();
        assertEquals("You are not authorized. Please close the app, connect to the internet and open it back.", alert());
        assertEquals("Connect", text(noke, R.id.btn_connect)); // no scan
        closeScreens();

        // Today's date in MM/dd/yyyy together with a different MAC in NOKE.log gets past the first
        // refusal, so the message changes to the invalid-lock one.
        write("system.log", new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
        write("NOKE.log", "F0:12:34:56:78:9A,");
        open(null);
        passTime();
        assertEquals("Authentication failed / Invalid NOKE. Please call helpline.", alert());
        assertTrue(file("systemUnauthdata.log").exists());
    }

    @Test
    public void withoutBluetoothTheScreenClosesCleanly() {
        // Without Bluetooth the screen finishes during create, and destroy still tears it down.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<NokeActivity> screen = Robolectric.buildActivity(NokeActivity.class).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void helpOpensTheVideo() throws Exception {
        NokeActivity noke = open(null);
        noke.findViewById(R.id.tvHelp).performClick();
        nextStarted(StreamActivity.class);
    }
}
