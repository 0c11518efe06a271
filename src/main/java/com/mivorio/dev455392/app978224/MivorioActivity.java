package com.mivorio.dev455392.app978224;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the subclass supplies its layout through {@link #setContentView()},
 * the toolbar (R.id.toolbar) becomes the action bar with the screen's title, the toolbar's colour
 * swatch is handed to {@link #onToolbarSwatchReady} once the screen is built, and the ad banner is
 * loaded a moment after the screen first shows ({@link #onDelayedAdLoad}).
 */
public abstract class MivorioActivity extends AppCompatActivity {
    static final long AD_LOAD_DELAY_MS = 2000;

    /**
     * Tells whether any of a screen's parent screens (getParentClassNamesArray) is an activity of
     * this app; the answer is worked out once per key and kept.
     */
    public static class ReachabilityChecker {
        /**
         * One answer per key, worked out from the first activity asked. A later activity with the
         * same key gets that answer even if its parents differ.
         */
        private final Map<String, Boolean> answers = new HashMap<>();

        /**
         * Synchronized because the map is shared by every caller.
         */
        public synchronized boolean isReachable(MivorioActivity activity, String key) {
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = false;
                for (String className : activity.getParentClassNamesArray()) {
                    Intent intent = new Intent().setClassName(activity, className);
                    // A parent counts only when the package manager resolves it as an activity.
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        reachable = true;
                        break;
                    }
                }
                answers.put(key, reachable);
            }
            return reachable;
        }
    }

    private Toolbar toolbar;
    private int toolbarForegroundColor = Color.WHITE;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Class names of the screens this one is opened from. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the status bar takes the toolbar's swatch colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** True for a screen that goes Up to its parent screen. */
    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // Up is shown only on detail screens whose parent screen can be opened.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
                int theme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
                // When the theme lookup gives 0 the foreground stays white.
                if (theme != 0) {
                    toolbarForegroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatch = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(swatch);
        }
        // Color.WHITE as the foreground asks the screen to take it from the toolbar theme.
        onToolbarSwatchReady(swatch, Color.WHITE);
        // Posted on the decor view so that the ad loads after the first layout. onDestroy removes
        // it, so it never runs on a destroyed screen.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The toolbar's background colour (-1 for none) and the colour to draw over it (Color.WHITE:
     * the toolbar theme's) are known; screens colour their own controls to match.
     */
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int toolbarForegroundColor) {
    }

    /** Called once, AD_LOAD_DELAY_MS after the screen is built, to load the ad banner. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes building the options menu that the screen inflated; with tintIcons the items'
     * icons take the toolbar's foreground colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() keeps the tint from reaching other users of the same icon resource.
                    icon.mutate().setColorFilter(toolbarForegroundColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen, so the user goes back to whatever opened it rather than to a
        // new parent instance.
        finish();
        return true;
    }
}
