/*
 * Checks how the application starts. The Robolectric application must be MivorioApplication and
 * its static context. A cache save must be requested only when the last of two screens stops.
 * Glide must take the module named in the manifest. nextCacheSave takes intents off the shadow
 * application's started-service queue, skipping any other action. Each call therefore consumes
 * every intent up to and including the save it returns.
 */
package com.mivorio.dev794332.app960094;

import android.app.Application;
import android.content.Intent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, jobs 1 and 4: the application's start and the Glide module it declares. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Compared as a plain string against the action of each intent the app started.
     */
    private static final String SAVE_CACHE = "com.mivorio.dev794332.app960094.AudioCache.action.SAVE_CACHE";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The next cache save the app asked AudioCacheService for, or null. */
    private Intent nextCacheSave() {
        // getNextStartedService removes each intent it returns, so non-save intents skipped here
        // are gone for later calls too.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (SAVE_CACHE.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** Job 1: only the first started and the last stopped screen change the app's visibility. */
    @Test
    public void firstStartShowsAndLastStopHidesTheApp() {
        assertTrue(app instanceof MivorioApplication);
        assertSame(app, MivorioApplication.getContext());
        Host.bindReal(AudioCacheService.class, AudioService.class);
        ActivityController<Audio614177> first = Robolectric.buildActivity(Audio614177.class).setup();
        ActivityController<Audio614178> second = Robolectric.buildActivity(Audio614178.class).setup();
        // One of the two screens is still started, so the app stays visible and no save is asked
        // for.
        first.pause().stop();
        assertNull(nextCacheSave());

        // The last started screen stops, which sends the app to the background and asks
        // AudioCacheService for one save.
        second.pause().stop();
        Intent save = nextCacheSave();
        assertEquals(AudioCacheService.class.getName(), save.getComponent().getClassName());
        // The save carries ONLY_IF_CHANGED, so the service can skip it when nothing changed.
        assertTrue(save.getBooleanExtra("com.mivorio.dev794332.app960094.extra.ONLY_IF_CHANGED", false));
        // Exactly one save per move to the background.
        assertNull(nextCacheSave());
    }

    /** Job 4: Glide reads GlideConfiguration from the manifest and decodes to ARGB_8888. */
    @Test
    public void glideTakesTheManifestModule() {
        // Glide keeps one process-wide instance; clearing it makes get() build a new one that
        // reads this application's manifest module.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        Glide glide = Glide.get(app);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
