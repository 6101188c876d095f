/*
 * Checks that the stream screen gives its video view an android.resource URI in the app's package
 * and starts playback, and that the id in that URI resolves to a raw resource that can be opened.
 */
package com.callabex.ilspartlookup;

import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpVideoTest {

    @Test
    public void streamActivityPlaysTheBundledHelpVideo() throws Exception {
        StreamActivity activity = Robolectric.buildActivity(StreamActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video));

        assertEquals("android.resource://com.callabex.ilspartlookup/2131492864", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The id must name an openable raw resource, not merely appear in the URI string.
        assertEquals("raw", activity.getResources().getResourceTypeName(2131492864));
        assertNotNull(activity.getResources().openRawResource(2131492864));
    }
}
