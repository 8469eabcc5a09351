package com.mivorio.dev241078.app227891;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate sets the screen's content through its no-argument
 * setContentView() before it returns, so a screen can look up its views right after
 * super.onCreate. It sets up the toolbar (the action bar of the theme) with an up arrow when a
 * parent screen is reachable, reports the toolbar colours once the screen is created (-1 when no
 * swatch is known) and calls onDelayedAdLoad a little after creation. The analytics hooks only
 * give names; no analytics service exists, so nothing is sent.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** How long after creation onDelayedAdLoad runs. */
    static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when this base should colour the window after a user-selected theme. No such choice
     * exists here, so the window keeps the colours of its theme either way.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** The class names of the screens that up navigation may lead to, first reachable wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is created with the toolbar colour and the accent colour taken from
     * the toolbar's swatch; -1 means no swatch is known, and the screen uses its theme colours.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }

        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from a toolbar image, so there is no swatch.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Runs a little after creation; a screen puts its banner in here. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * The end of every screen's onCreateOptionsMenu(Menu): the base adds no items of its own.
     * Handled is true when the screen has already decided that the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return handled || super.onCreateOptionsMenu(menu);
    }

    /** The up arrow leads to the first reachable parent, brought back to the top of its task. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = getParentComponent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /** The first of the screen's parent class names that this app declares as an activity. */
    static ComponentName getParentComponent(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                ComponentName component = new ComponentName(activity, name);
                try {
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next name.
                }
            }
        }

        return null;
    }

    /**
     * Answers isParentReachable for the screens: a parent is reachable when one of the screen's
     * parent class names is an activity of this app and the app has the dashboard of the given
     * style (layout "<style>_dashboard_vertical_main") that such a parent shows.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            return getParentComponent(activity) != null
                    && activity.getResources().getIdentifier(style + "_dashboard_vertical_main",
                            "layout", activity.getPackageName()) != 0;
        }
    }
}
