/*
 * Checks the preferences fragment and three custom views inside a plain AppCompatActivity. JUnit
 * creates a new instance for each test, so each test gets its own activity. measure() nests an
 * AspectRatioImageView under a 400x300 FrameLayout carrying R.id.recycler, the id the view's
 * parentId attribute names. It then measures the view against a 1000 AT_MOST spec, and the ratio
 * test checks the measured sizes. The last test exercises DetachingRecyclerView and
 * AnimationStarter directly.
 */
package com.mivorio.dev794332.app960094;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Issue 9, jobs 5 and 6: the preferences fragment and the standalone views. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /** Job 5: the fragment builds its list under the app's theme. */
    @Test
    public void preferencesFragmentShows() {
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction synchronously, so visibility and the list can be checked
        // at once.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isVisible());
        assertNotNull(fragment.getListView());
    }

    /** Measures a 600x400 image with the given flags in 1000x1000, under a 400x300 ancestor. */
    private View measure(String adjust) {
        FrameLayout ancestor = new FrameLayout(activity);
        // This is the id the parentId attribute names, so the view's walk up its parents stops
        // here.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view;
    }

    /** Job 6: the aspect ratio is kept by the adjust flags within half the ancestor's size. */
    @Test
    public void aspectRatioImageViewKeepsRatio() {
        View both = measure("width|height");
        // The image is 600x400 and half the ancestor is 200x150. A width of 200 gives 200*400/600
        // = 133 in integer math, which is under the 150 limit.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(133, both.getMeasuredHeight());
        View width = measure("width");
        assertEquals(133, width.getMeasuredHeight());
        View height = measure("height");
        // This matches a height of 150 scaled by 600/400: 150*600/400 = 225.
        assertEquals(225, height.getMeasuredWidth());
        // In a window with no ancestor of that id, the walk ends at the root without a limit
        View alone = measure("width|height");
        ((ViewGroup) alone.getParent()).removeView(alone);
        // The view now sits under the window's content with no R.id.recycler ancestor.
        activity.setContentView(alone);
        alone.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
        // This matches the full 900 spec width scaled by 400/600: 900*400/600 = 600.
        assertEquals(600, alone.getMeasuredHeight());
    }

    /** Job 6: the list drops its adapter when detached; the animation starts only on a shown view. */
    @Test
    public void recyclerDetachesAndAnimationStartsOnShownView() {
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item is enough for the list to have an adapter to drop.
                return 1;
            }
        });
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it from the window, so the adapter is
        // expected to be gone.
        assertNull(list.getAdapter());

        View shown = new View(activity);
        View gone = new View(activity);
        gone.setVisibility(View.GONE);
        Animation animation = new AlphaAnimation(0f, 1f);
        // Neither view has a parent, so the two views differ only in their own visibility.
        new AnimationStarter(shown, animation).run();
        new AnimationStarter(gone, animation).run();
        // assertSame requires the very animation object passed in, not a copy.
        assertSame(animation, shown.getAnimation());
        assertNull(gone.getAnimation());
    }
}
