package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * The AppCompat base of the playlist screens. onCreate calls the subclass's setContentView(), then
 * makes the layout's toolbar the action bar. The Up arrow shows only when the screen reports a
 * reachable parent, and onDelayedAdLoad runs once, after the screen is first shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private boolean adLoadPosted;

    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * True when one of the parent screens named by getParentClassNamesArray can be opened.
     */
    protected abstract boolean isParentReachable();

    /**
     * Fully-qualified class names of the screens this one goes Up to. None by default.
     */
    public String[] getParentClassNamesArray() {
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

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the screen's layout. Called from onCreate before the toolbar is looked up, so the
     * layout must be in place when it returns.
     */
    protected void setContentView() {
    }

    /**
     * Called with a colour for the screen's bars and the toolbar's text colour; -1 stands for a
     * colour that is not known. Nothing to do here.
     */
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
    }

    /**
     * Runs once, after the screen is first shown, so that ad slots are filled only then.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screens build their menu themselves and pass false for addOwnItems; the base has no
     * items of its own. Returns true so that the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted on the window's view, so it runs once the screen has been laid out and shown.
        if (!adLoadPosted) {
            adLoadPosted = true;
            getWindow().getDecorView().post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Tells whether any of a screen's parent screens is an activity of this app. The style names
     * the look the asking screen uses; every style looks its parents up the same way.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next name
                }
            }
            return false;
        }
    }
}
