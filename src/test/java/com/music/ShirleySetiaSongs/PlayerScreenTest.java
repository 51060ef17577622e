/*
 * Launches the app's launcher activity and checks what it shows on opening: the title, the rows
 * built from the track arrays, and the player controls when no track is chosen. It also checks
 * that asking for the current track with nothing playing only shows a toast.
 */
package com.music.ShirleySetiaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The launcher opens the player with the title, the tracks of the arrays, and the
     * controls at "no track".
     */
    @Test
    public void openingTheAppShowsThePlayer() throws Exception {
        Audio502274 activity = (Audio502274) new AppHost().launch(null).get();
        assertEquals("Shirley Setia Songs", activity.getSupportActionBar().getTitle());
        View row = AppHost.row(activity, 0);
        // The RecyclerView holding the first row has three rows, one per track in the arrays.
        assertEquals(3, ((RecyclerView) row.getParent()).getChildCount());
        assertEquals("Tone A", ((TextView) row.findViewById(R.id.row_title)).getText());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // With no track loaded there is nothing to seek, so the seekbar starts disabled.
        assertTrue(!activity.findViewById(R.id.seekbar).isEnabled());
    }

    /**
     * Go to current track shows its toast.
     */
    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        Audio502274 activity = (Audio502274) new AppHost().launch(null).get();
        // clickMenuItem returns true only when the activity handled the menu item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
