/*
 * Checks the span count ColumnGridLayoutManager chooses once a RecyclerView using it is laid out
 * inside an activity under Robolectric. Each test sets screen qualifiers through Config, then
 * builds the same 3000 px wide view with base 2 and compares the result.
 */
package com.garsario.singervaali.audiosongs;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The span count of a grid with base 2 in a view 3000 px wide, attached before its first layout.
     */
    private static int laidOutSpanCount() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView view = new RecyclerView(controller.get());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(controller.get(), 2);
        view.setLayoutManager(manager);
        controller.get().setContentView(view,
                new ViewGroup.LayoutParams(3000, ViewGroup.LayoutParams.MATCH_PARENT));
        controller.start().resume().visible();
        // Idling the main looper runs the pending layout pass, so the span count reflects the
        // laid-out width.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the requested width really took effect before the span count is read.
        assertEquals(3000, view.getWidth());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapePicksColumnsClosestToScreenWidthOverBase() {
        // In landscape the manager goes above its base of 2.
        assertEquals(3, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsBaseSpanCount() {
        // In portrait the base of 2 is kept even at this width.
        assertEquals(2, laidOutSpanCount());
    }
}
