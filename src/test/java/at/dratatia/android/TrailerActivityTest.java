/*
 * Checks that TrailerActivity plays the address passed in its intent in a video view, takes its
 * title from the intent, and finishes once the video reports completion.
 */
package at.dratatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class TrailerActivityTest {

    @Test
    public void playsTheTrailerAndClosesAtItsEnd() {
        Intent intent = new Intent().putExtra("TRAILERURI", "http://127.0.0.1/trailer/1001.mp4").putExtra("TRAILERNAME", "Night Runner");
        // setup() takes the activity through create, start and resume, so the video has already
        // been handed its address and told to start before the checks run.
        TrailerActivity activity = Robolectric.buildActivity(TrailerActivity.class, intent).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The video view is expected as the first child of the activity's content frame.
        ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
        assertEquals("Night Runner", activity.getTitle());
        assertEquals("http://127.0.0.1/trailer/1001.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The completion listener is called directly with a null player, so TrailerActivity's
        // listener must not use its argument.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
