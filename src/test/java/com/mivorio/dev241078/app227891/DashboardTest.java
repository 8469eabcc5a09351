/*
 * Robolectric tests check two things. First, that the data binding mapper turns each tagged,
 * inflated layout into its matching binding class and refuses mismatched, untagged or unmapped
 * input. Second, that the dashboard is the launcher activity, shows one tile per entry of its
 * STATIONS array, and starts that entry's activity when a tile is tapped. Layouts are inflated
 * with a real Activity's inflater so that each root carries the tag the mapper reads.
 */
package com.mivorio.dev241078.app227891;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AudioMainBinding;
import unnamed.DataDummyBinding;
import unnamed.ListSquareTitle01Binding;
import unnamed.MaterialDashboardVerticalMainBinding;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own mapper.
     */
    private final DataBinderMapperImpl mapper = new DataBinderMapperImpl();

    @Test
    public void mapperBindsEachTaggedLayoutToItsBinding() {
        LayoutInflater inflater = LayoutInflater.from(Robolectric.setupActivity(Activity.class));
        // The layouts and bindings arrays are parallel: the binding class at index i is the one
        // expected for the layout at index i.
        int[] layouts = {2131427382, 2131427386, 2131427405, 2131427406};
        Class<?>[] bindings = {AudioMainBinding.class, DataDummyBinding.class,
                ListSquareTitle01Binding.class, MaterialDashboardVerticalMainBinding.class};
        for (int i = 0; i < layouts.length; i++) {
            View root = inflater.inflate(layouts[i], null);
            // The same id is used to inflate and to look up, so a match shows that the tag on the
            // root agrees with the id.
            ViewDataBinding binding = mapper.getDataBinder(null, root, layouts[i]);
            assertSame(bindings[i], binding.getClass());
            // The binding must wrap the very root that was inflated.
            assertSame(root, binding.getRoot());
        }
    }

    @Test
    public void mapperRejectsWrongAndMissingTagsAndSkipsWhatItDoesNotMap() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View audioMain = LayoutInflater.from(activity).inflate(2131427382, null);
        // The audio main layout handed over with another mapped layout's id is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> mapper.getDataBinder(null, audioMain, 2131427406));
        // A plain View has no tag; the check below requires exactly RuntimeException, so a
        // subclass such as IllegalArgumentException would fail it.
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> mapper.getDataBinder(null, new View(activity), 2131427382));
        assertSame(RuntimeException.class, missing.getClass());
        // An id the mapper does not map gives null rather than an exception, and so does the array
        // overload when given an empty array.
        assertNull(mapper.getDataBinder(null, audioMain, 2131427383));
        assertNull(mapper.getDataBinder(null, new View[0], 2131427382));
    }

    @Test
    public void launcherShowsATilePerStationAndATapStartsIt() {
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
        Intent launch = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(DashboardActivity.class.getName(), launch.getComponent().getClassName());
        assertArrayEquals(new String[] {DashboardActivity.class.getName()},
                activity.getResources().getStringArray(2130903128));
        // Draining the main looper runs work the activity posted during setup before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the content frame is the tile list, and its tag names the binding
        // layout that produced it.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        assertEquals("layout/material_dashboard_vertical_main_0", list.getTag());
        // Tall enough for every tile to be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        // Each tile i is expected to show string resource 2131558401 + i, so the tile titles must
        // have consecutive ids in STATIONS order.
        assertEquals(22, DashboardActivity.STATIONS.length);
        assertEquals(DashboardActivity.STATIONS.length, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            assertEquals(activity.getString(2131558401 + i),
                    ((TextView) tile.findViewById(R.id.tile_title)).getText().toString());
            // getNextStartedActivity consumes the intent it returns, so each tap's intent is
            // checked on its own.
            tile.performClick();
            assertEquals(DashboardActivity.STATIONS[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
