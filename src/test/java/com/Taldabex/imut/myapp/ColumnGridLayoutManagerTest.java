/*
 * Tests how ColumnGridLayoutManager, built with 3 spans, adjusts its span count to the
 * RecyclerView's pixel width. At xxhdpi a 360 dp portrait width is 1080 px and a 640 dp landscape
 * width is 1920 px. Portrait keeps 3 spans, landscape gets 5, and a manager attached before layout
 * starts at 3 and moves to 5 once the view is measured.
 */
package com.Taldabex.imut.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);
    private final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);

    private void layOut() {
        // Idling the main looper lets the pending layout pass run, so the view gets a real width.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 640 x 360 dp at 3 pixels a dp: 1920 pixels wide, 1080 in portrait
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeTakesTheColumnWidthNearestToPortrait() {
        activity.setContentView(recyclerView);
        layOut();
        recyclerView.setLayoutManager(layoutManager);

        assertEquals(1920, recyclerView.getWidth());
        // 1080 / 3 gives 360 px per column in portrait; 1920 px fit 5 such columns (1800 px) but
        // not 6 (2160 px).
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void aViewWithNoWidthYetRecomputesOnceLaidOutAndKeepsItWhenAttachedAgain() {
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // The view has not been laid out yet, so its width is still 0 and the span count given to
        // the constructor stays.
        assertEquals(3, layoutManager.getSpanCount());

        layOut();
        assertEquals(5, layoutManager.getSpanCount());

        // Detaching and attaching the manager twice must not fall back to 3, because the view's
        // width is known by now.
        for (int i = 0; i < 2; i++) {
            recyclerView.setLayoutManager(null);
            recyclerView.setLayoutManager(layoutManager);
            assertEquals(5, layoutManager.getSpanCount());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void portraitKeepsTheSpanCount() {
        activity.setContentView(recyclerView);
        layOut();
        recyclerView.setLayoutManager(layoutManager);

        assertEquals(1080, recyclerView.getWidth());
        assertEquals(3, layoutManager.getSpanCount());
    }
}
