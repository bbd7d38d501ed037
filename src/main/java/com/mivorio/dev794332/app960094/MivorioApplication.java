/*
 * Installs MultiDex, keeps static Resources and application Context, counts started activities to
 * report app visibility through a static listener, and initializes AppConfig and AdBanner at
 * startup.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    /**
     * Called only when the started-activity count moves between 0 and 1, and only if it has been
     * set.
     */
    public static VisibilityListener visibilityListener;

    public interface VisibilityListener {
        void onVisibilityChanged(boolean isVisible);
    }

    /**
     * Keeps track of the active activities count for the whole application.
     */
    public int activeActivityCount = 0;
	/**
	 * Null until onCreate assigns it, so getContext returns null before then.
	 */
	private static Context context;
	
	public static Context getContext() {
		return context;
	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext so classes in secondary dex files load
        // before onCreate uses them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate () {
        super.onCreate ();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Android starts the next activity before stopping the previous one, so switching
                // screens never drops the count to 0; only the first start reports visible.
                if (++activeActivityCount == 1)
                    if (visibilityListener != null)
                        visibilityListener.onVisibilityChanged(true);
            }
            @Override
            public void onActivityStopped(Activity activity) {
                // Only the last stop, from 1 to 0, reports the app as hidden.
                if (--activeActivityCount == 0)
                    if (visibilityListener != null)
                        visibilityListener.onVisibilityChanged(false);
            }
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

    	resources = getResources ();
    	context = getApplicationContext ();
    	
		AppConfig.init ();

        // Initialize the banner ad
        AdBanner.init (this);
    }

    /**
     * Passes the static context to ForegroundTracker.onBackground, so a call before onCreate hands
     * it null.
     */
    static void dispatchVisibility (boolean isVisible) {
        if (isVisible)
            ForegroundTracker.onForeground ();
        else
            ForegroundTracker.onBackground (context);
    }

}
