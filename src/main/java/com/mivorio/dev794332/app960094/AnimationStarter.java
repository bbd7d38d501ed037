/*
 * A Runnable that starts an animation on a view it holds only through a weak reference, so the
 * pending task does not keep the view reachable.
 */
package com.mivorio.dev794332.app960094;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;

    private final WeakReference<View> viewRef;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        // Nothing happens if the view was already collected, if the animation is null, or if the
        // view is GONE.
        View view = this.viewRef.get();
        if (view != null) {
            if (this.animation == null) {
                return;
            }
            // don't animate views that are not laid out
            if (view.getVisibility() != View.GONE) {
                view.startAnimation(this.animation);
            }
        }
    }
}
