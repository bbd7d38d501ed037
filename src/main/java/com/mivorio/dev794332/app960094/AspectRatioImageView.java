/*
 * Sizes an ImageView so its box follows the drawable's aspect ratio, optionally capping the
 * available space to a fraction of a chosen ancestor's size. The constructor reads the adjust
 * mask, ancestor id and two ratios once from styled attributes into final fields, and onMeasure
 * uses them on every layout pass. onMeasure removes padding from the offered size, optionally
 * shrinks it by walking up to the ancestor, then picks one of three sizing modes. The chosen size
 * goes to ImageView's own measuring as EXACTLY specs, or the original specs pass through
 * unchanged.
 */
package com.mivorio.dev794332.app960094;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Provides the ability to automatically adjust the height or width of an
 * ImageView to retain the aspect ratio of the given image.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Both ratios default to 1, and when both are 1 the ancestor cap is skipped even if parentId
     * is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once read, which is done right after the last attribute
        // is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: 1 adjusts width, 2 adjusts height, and 3 adjusts both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no ancestor limits the size.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed from the available size and added back to each computed dimension, so
        // the ratio applies to the content area only.
        int paddingWidth = getPaddingLeft () + getPaddingRight();
        int paddingHeight = getPaddingTop () + getPaddingBottom();

        // getSize ignores the spec's mode, so an UNSPECIFIED size is treated as a limit too; the
        // result can go negative when padding exceeds the size.
        double calculatedWidth = MeasureSpec.getSize (widthMeasureSpec) - paddingWidth;
        double calculatedHeight = MeasureSpec.getSize (heightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of the size of the ancestor with the given id
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk ends at the root, whose parent is not a View.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId () == parentId) {
                    ViewGroup.LayoutParams pLayoutParams = parent.getLayoutParams();
                    if (pLayoutParams != null) {
                        double calculatedParentWidth = 0.0;
                        // A fixed layout size (> 0) wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the ancestor's last measured size.
                        // Example: width 400, widthRatio 0.5, padding 20 gives a cap of 180.
                        if (pLayoutParams.width > 0)
                            calculatedParentWidth = pLayoutParams.width * widthRatio - paddingWidth;
                        else
                            calculatedParentWidth = parent.getMeasuredWidth () * widthRatio - paddingWidth;
                        double calculatedParentHeight = 0.0;
                        if (pLayoutParams.height > 0)
                            calculatedParentHeight = pLayoutParams.height * heightRatio - paddingHeight;
                        else
                            calculatedParentHeight = parent.getMeasuredHeight () * heightRatio - paddingHeight;
                        // A non-positive cap, such as one from an ancestor not yet measured, is
                        // ignored, and the cap only ever lowers the size.
                        if (calculatedParentWidth > 0.0 && calculatedWidth > calculatedParentWidth)
                            calculatedWidth = calculatedParentWidth;
                        if (calculatedParentHeight > 0.0 && calculatedHeight > calculatedParentHeight)
                            calculatedHeight = calculatedParentHeight;
                    }
                    // The walk stops at the first ancestor with the id, even when it has no layout
                    // params.
                    break;
                }
                parent = parent.getParent () instanceof View ? (View) parent.getParent () : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1 or 0 and fall back to default
                // measuring.
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // abs keeps the scale non-negative when padding pushed the available size
                    // below zero.
                    double widthProp = Math.abs(calculatedWidth / intrinsicWidth);
                    double heightProp = Math.abs(calculatedHeight / intrinsicHeight);
                    // The smaller scale makes the image fit inside both limits. Example: 300x300
                    // available and a 200x100 drawable give 1.5 and 3, so 1.5 is used, giving
                    // 300x150 plus padding; the + 0.5 rounds to the nearest pixel.
                    double proportion = Math.min(widthProp, heightProp);
                    int width = (int) ((intrinsicWidth * proportion) + 0.5) + paddingWidth;
                    int height = (int) ((intrinsicHeight * proportion) + 0.5) + paddingHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0.0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Height that keeps the image's aspect ratio at the available width
                    int height = (int) ( calculatedWidth * intrinsicHeight / intrinsicWidth + 0.5 ) + paddingHeight;

                    // The width spec passes through unchanged and only the height is forced.
                    // Example: 300 available width and a 200x100 drawable give a height of 150
                    // plus padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0.0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Width that keeps the image's aspect ratio at the available height
                    int width = (int) ( calculatedHeight * intrinsicWidth / intrinsicHeight + 0.5 ) + paddingWidth;

                    // The height spec passes through unchanged and only the width is forced,
                    // mirroring the width-adjust case.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
