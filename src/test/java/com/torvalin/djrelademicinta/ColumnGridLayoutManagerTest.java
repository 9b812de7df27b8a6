/*
 * Checks that ColumnGridLayoutManager picks its column count from the width of its RecyclerView,
 * but only when the device is configured as a television. Each case attaches a view of a set pixel
 * width and reads the span count after layout. The mdpi qualifier makes pixels equal dp.
 */
package com.torvalin.djrelademicinta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Attaches a RecyclerView of that width, not yet laid out, then lets the layout run.
     */
    private int spanCountAfterLayout(int viewWidth) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // Four columns is the starting span count, which is what a non-TV layout is expected to
        // keep.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView,
                new ViewGroup.LayoutParams(viewWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // The view is only laid out after the main looper runs, so the span count is read after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms layout really used the requested width, so a wrong span count cannot come from
        // an unmeasured view.
        assertEquals(viewWidth, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-television-mdpi")
    public void tvColumnsFitScreenWidth() {
        // On a television, the column count follows the view width: 2880 px is expected to give
        // six columns and 1800 px to give four.
        assertEquals(6, spanCountAfterLayout(2880));
        assertEquals(4, spanCountAfterLayout(1800));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void columnsStayOffTv() {
        // Without the television qualifier, the same wide view keeps the four columns it was
        // constructed with.
        assertEquals(4, spanCountAfterLayout(2880));
    }
}
