/*
 * Base screen that calls the subclass hooks in a fixed order. onCreate lets the subclass build its
 * layout and then sets up the support action bar. onPostCreate reports the toolbar colours and
 * queues the ad hook. The home-button handler repeats the same parent lookup as the up arrow, and
 * that lookup is computed afresh from the hooks on every call.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the app's screens. onCreate calls the setContentView() hook, shows the action bar
 * (the toolbar) when isToolbarEnabled(), offers up navigation to the first screen that
 * getParentClassNamesArray() names when isParentReachable(), and hands the toolbar's colours to
 * onToolbarSwatchReady once the screen is built. Analytics and ads are outside services: their
 * hooks are declared for the screens and nothing of theirs runs here.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a context's theme is of a kind, by the theme's resource name.
     */
    static class ThemeChecker {

        /**
         * The activity's own theme replaces the application's when the package manager finds it;
         * any other context is checked against the application theme only. kind is matched against
         * the lower-cased entry name, so it must be lower case: an entry named DarkToolbar matches
         * "dark" but never "Dark".
         */
        boolean isTheme(Context context, String kind) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // the application's theme stands
                }
            }
            // A zero theme answers false before getResourceEntryName is asked, which could not
            // name resource id 0.
            return (theme != 0) && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(kind);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is fetched; getSupportActionBar gives null when
        // the theme has no action bar, and then nothing is changed.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.show();
                toolbar.setDisplayHomeAsUpEnabled(getParentClass() != null);
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A zero toolbar_theme means none is set, so the text colour is reported as -1 instead of
        // being read from a themed wrapper.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                (toolbarTheme != 0) ? ThemeUtils.getForegroundColor(ThemeUtils.createThemeWrapper(this, toolbarTheme)) : -1);
        // Posting to the decor view runs onDelayedAdLoad on the main thread after onPostCreate
        // returns, not during creation.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The parent screen for up navigation: the first class the screen names, when reachable and
     * not this screen itself.
     */
    private Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        // Only the first name counts: {"a.Home", "a.List"} on the a.Home screen gives null, so a
        // screen never offers up navigation to itself.
        if (!isParentReachable() || (names == null) || (names.length == 0) || names[0].equals(getClass().getName())) {
            return null;
        }
        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        if ((item.getItemId() == android.R.id.home) && (parent != null)) {
            // FLAG_ACTIVITY_CLEAR_TOP brings back a parent already in the task and clears the
            // screens above it; finish also ends this screen when no such parent exists.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int title) {
        setTitle(title);
    }

    /**
     * Finishes a screen's options menu; the base adds no items of its own, whatever
     * withBaseItems asks.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen is shown, when an ad could load.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /**
     * primary is the toolbar's colour, secondary the colour of its text; -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int primary, int secondary);

    protected abstract void setContentView();
}
