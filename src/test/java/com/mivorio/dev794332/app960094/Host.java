package com.mivorio.dev794332.app960094;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: makes bindService hand out the real services' own binders, as the system would. */
final class Host {
    private Host() {
    }

    /** Creates each service and registers the binder its onBind returns; returns the last one. */
    @SafeVarargs
    static <T extends Service> T bindReal(Class<? extends T>... classes) {
        Application app = RuntimeEnvironment.getApplication();
        T service = null;
        for (Class<? extends T> serviceClass : classes) {
            Intent intent = new Intent(app, serviceClass);
            service = Robolectric.buildService(serviceClass, intent).create().get();
            // A plain intent for the class gets that class's binder; any other intent gets the
            // last class's.
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), binder);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
        }
        return service;
    }
}
