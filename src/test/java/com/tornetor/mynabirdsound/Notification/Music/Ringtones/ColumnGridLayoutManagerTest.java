/*
 * Lays a ColumnGridLayoutManager set to 3 spans inside a RecyclerView 1440 px wide and reads the
 * span count it settles on. The phone and tablet configurations differ only in their Robolectric
 * qualifiers.
 */
package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The span count of a RecyclerView laid out 1440 px wide with a ColumnGridLayoutManager of 3.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Shared setup: it asserts the measured width before returning, so every span-count check
     * rests on a real 1440 px layout.
     */
    private static ColumnGridLayoutManager layOut() {

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1440, ViewGroup.LayoutParams.MATCH_PARENT));
        Host.idle();
        assertEquals(1440, recyclerView.getWidth());
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onAPhoneTheSpanCountFollowsTheViewWidth() {

        // Screen 1080 px / 3 = 360 px cells; 1440 px holds 4 of them, also after a reattach.
        ColumnGridLayoutManager layoutManager = layOut();
        assertEquals(4, layoutManager.getSpanCount());
        // recyclerViewRef holds the view the manager is attached to; detaching and reattaching it
        // must leave the count at 4.
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        recyclerView.setLayoutManager(null);
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void onATabletTheSpanCountStaysAsSet() {

        // With a smallest width of 600 dp, the count set in the constructor is expected to stay
        // unchanged.
        assertEquals(3, layOut().getSpanCount());
    }
}
