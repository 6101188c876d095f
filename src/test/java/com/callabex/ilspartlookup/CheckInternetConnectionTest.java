/*
 * Checks that the no-connection notice closes through both its OK button and the back key.
 */
package com.callabex.ilspartlookup;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckInternetConnectionTest {

    @Test
    public void okAndBackCloseTheNotice() {
        Activity notice = Robolectric.buildActivity(CheckInternetConnection.class).setup().get();
        notice.findViewById(R.id.btnOK).performClick();
        assertTrue(notice.isFinishing());

        // A fresh instance is needed, since the first one is already finishing.
        notice = Robolectric.buildActivity(CheckInternetConnection.class).setup().get();
        notice.onBackPressed();
        assertTrue(notice.isFinishing());
    }
}
