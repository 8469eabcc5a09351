/*
 * Robolectric tests for custom views. Three scrim layouts must paint their inset foreground over
 * the top and bottom system insets and consume those insets. A ScrollingTextView must still report
 * focus after it loses window focus. A DetachingRecyclerView must be left without an adapter once
 * it is removed from the window.
 */
package com.mivorio.dev241078.app227891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing onto the Bitmap produce real pixels, which the scrim test
 * reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own activity,
     * created through its lifecycle.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void scrimLayoutsDrawTheirScrimOverTheInsetsAndConsumeThem() {
        // The red foreground is what the pixel checks below compare against Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            // Laying out first gives the view 100x100 bounds to draw into, so the draw below has
            // pixels to paint.
            layout.layout(0, 0, 100, 100);
            // A top inset of 10 and a bottom inset of 20 mean the scrim should cover rows 0 to 9
            // and rows 80 to 99.
            WindowInsets left = layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            assertTrue(left.isConsumed());
            // Row 5 lies in the top band, row 90 lies in the bottom band, and row 50 lies in
            // neither, so it keeps the bitmap's initial transparent 0.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(0, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void scrollingTextViewStaysFocusedSoItsMarqueeRuns() {
        ScrollingTextView view = new ScrollingTextView(activity);
        // Focus loss is delivered directly, and the view must still claim focus afterwards.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the view under the activity's content attaches it to a window, and removing it
        // detaches it, which is the moment the adapter should be dropped.
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        root.removeView(view);
        assertNull(view.getAdapter());
    }
}
