/*
 * Gives every screen of the app a shared lifecycle. onCreate lets the subclass set its layout
 * first. Then, when the toolbar is enabled and the layout has one, it makes that toolbar the
 * support action bar and shows the up arrow if isParentReachable allows it. onPostCreate reads the
 * toolbar's background and foreground colours and hands them to onToolbarSwatchReady. A press on
 * the up arrow goes to onOptionsItemSelected, which asks ReachabilityChecker for the first parent
 * class name the package manager knows, brings that screen forward and finishes this one.
 */
package com.ixlerel.dev5820.app63058;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout, the toolbar as action bar and up navigation to the
 * parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when the toolbar is disabled or the layout has no view with the toolbar id;
     * onPostCreate then skips its colour step.
     */
    private Toolbar toolbar;

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Subclasses return false to keep the layout's toolbar from becoming the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only decides whether the up arrow is shown; onOptionsItemSelected handles a home press
     * whatever this returns.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Parent screens by class name without the package, first match wins.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, so findParent finds nothing and a home press just finishes the screen.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called once the toolbar's colours are known: its background (-1 when it has none) and its
     * foreground.
     */
    protected void onToolbarSwatchReady(final int primary, final int accent) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, or the toolbar lookup finds no view.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                // getSupportActionBar can still return null, so it is checked before enabling up.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it inflated take the colours too.
        if (toolbar != null) {
            final Drawable background = toolbar.getBackground();
            // A background that is not a plain colour, such as a gradient or an image, gives -1.
            // An opaque white background has the same int value, -1.
            final int primary = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(primary, ThemeUtils.getForegroundColor(toolbar.getContext()));
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        // Falls back to the activity title when there is no action bar, for example when the
        // toolbar is disabled.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items; showMenu is what
     * onCreateOptionsMenu returns.
     */
    public boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean showMenu) {
        // The menu is shown when either the base class or the subclass asks for it.
        return super.onCreateOptionsMenu(menu) || showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Looked up on every press rather than cached, so the package manager is asked each
            // time.
            final ComponentName parent = ReachabilityChecker.findParent(this);
            if (parent != null) {
                final Intent intent = new Intent().setComponent(parent);
                // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the parent and
                // drops the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Finishes even when no parent is found, so the up arrow then acts like back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent is an activity of this app.
     */
    public static class ReachabilityChecker {
        /**
         * The navigation style names how the app's theme shows the up arrow; every style reaches
         * the parent the same way.
         */
        public boolean isReachable(final AndromoActivity activity, final String navigationStyle) {
            // The navigation style is not consulted; the result depends only on findParent.
            return findParent(activity) != null;
        }

        static ComponentName findParent(final AndromoActivity activity) {
            for (final String name : activity.getParentClassNamesArray()) {
                // Each name is resolved inside the app's own package; for example "MainActivity"
                // becomes the package name plus ".MainActivity".
                final ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + name);
                try {
                    // getActivityInfo throws NameNotFoundException for a component the manifest
                    // does not declare; flags 0 ask for no extra data.
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (final PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; try the next name.
                }
            }
            return null;
        }
    }
}
