package com.mivorio.dev794332.app960094;

import android.app.Application;

/**
 * The plain Application base of MivorioApplication. It adds nothing: no push service is set up.
 */
public class AirBopApplication extends Application {
}
