/*
 * A singleton built through a holder class, whose one instance is created when Holder is first
 * initialized.
 */
package com.mivorio.dev794332.app960094;

public final class Instances {
    static final class Holder {
        public static final Instances INSTANCE = new Instances();
    }

    private Instances() {}
}
