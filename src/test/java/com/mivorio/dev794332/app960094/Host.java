package com.mivorio.dev794332.app960094;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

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
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                    service.onBind(intent));
        }
        return service;
    }
}
