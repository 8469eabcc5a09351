/*
 * Tests MivorioActivity through Screen, a minimal subclass that sets a layout, gives fixed answers
 * to the hooks, and records what the base class hands back: the view found once onCreate returns,
 * the toolbar colours, and how many delayed ad loads ran. The first test checks creation order and
 * the ad delay. The second checks that the Up item starts the first entry of
 * getParentClassNamesArray that the package manager knows, and does so only when isParentReachable
 * is true. Screen's parents and parentReachable are static, so each test sets them before building
 * an activity.
 */
package com.mivorio.dev241078.app227891;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import java.util.concurrent.TimeUnit;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** The smallest screen: the hooks a station screen overrides, recording what the base does. */
    public static class Screen extends MivorioActivity {
        /**
         * These are static because Robolectric builds the activity from its class and cannot pass
         * values in; they keep their values across tests unless a test sets them again.
         */
        static String[] parents = {};
        static boolean parentReachable;
        View listAfterCreate;
        int[] swatch;
        int adLoads;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The view is looked up right after super.onCreate; a non-null result shows the base
            // class already applied setContentView() by then.
            listAfterCreate = findViewById(2131296494);
        }

        @Override protected void setContentView() { setContentView(2131427382); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isParentReachable() { return parentReachable; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
            // Records the colour pair the base class reports.
            swatch = new int[]{toolbarColor, accentColor};
        }
        @Override public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            // Counted after super, so an exception in the base load leaves the count unchanged.
            adLoads++;
        }
    }

    @Test
    public void createSetsTheContentBeforeReturningReportsNoSwatchAndLoadsTheAdALittleLater() {
        Screen.parentReachable = false;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertNotNull(screen.listAfterCreate);
        // With getHandleCustomWindowColor false, the base class reports -1 for both colours.
        assertArrayEquals(new int[]{-1, -1}, screen.swatch);
        // The ad load is posted with a delay, so none has run right after setup.
        assertEquals(0, screen.adLoads);
        // Advancing the main looper clock by exactly AD_LOAD_DELAY_MILLIS runs the one posted
        // load.
        ShadowLooper.idleMainLooper(MivorioActivity.AD_LOAD_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(1, screen.adLoads);
        screen.setToolbarTitle(2131558402);
        // setToolbarTitle places the text of the given string resource in the support action bar's
        // title.
        assertEquals("Radio 14678", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void upGoesToTheFirstDeclaredParentOnlyWhenItIsReachable() {
        ActivityInfo parent = new ActivityInfo();
        parent.packageName = RuntimeEnvironment.getApplication().getPackageName();
        parent.name = Activity.class.getName();
        // Registers a plain Activity with the shadow package manager so that it counts as
        // declared; the first name put in parents is not registered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(parent);
        Screen.parents = new String[]{"com.example.NotDeclared", parent.name};

        Screen.parentReachable = false;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // With parentReachable false, the home item is not handled and nothing is started.
        assertFalse(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(screen).getNextStartedActivity());

        Screen.parentReachable = true;
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Now the unregistered first entry is passed over, and the home item starts the registered
        // one with CLEAR_TOP and finishes the screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(screen, parent.name), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
