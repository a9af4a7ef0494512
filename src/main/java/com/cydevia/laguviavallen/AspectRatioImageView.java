/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the follow flags, ancestor id and
 * two ratios once from styled attributes into final fields. onMeasure first shrinks the available
 * width and height to the ancestor limit, then picks a branch by the follow flags and passes exact
 * measure specs to ImageView.onMeasure. With no drawable, a drawable without intrinsic size, or no
 * follow flag, measuring is left to ImageView.
 */
package com.cydevia.laguviavallen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightFollowsWidth;
    private final boolean widthFollowsHeight;
    /**
     * Holds -1 when no ancestor attribute is given, which turns off the ancestor limit in
     * onMeasure.
     */
    private final int  ancestorId;
    /**
     * Fraction of the ancestor's width used as a cap; 1.0 by default, and the cap is only looked
     * for when one of the two ratios differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);

        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);

        // The follow flags: bit 1 = height follows width, bit 2 = width follows height.
        this.heightFollowsWidth =
            (arr.getInt(R.styleable.AspectRatioImageView_follow, 0) & 1) == 1;
        this.widthFollowsHeight =
            (arr.getInt(R.styleable.AspectRatioImageView_follow, 0) & 2) == 2;
        this.ancestorId = arr.getResourceId(R.styleable.AspectRatioImageView_ancestor, -1);
        this.widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // All attribute values are copied into fields above, so the array can go back to the pool
        // here.
        arr.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        // Space left for the drawable once padding is taken off; it can be zero or negative when
        // the spec size is zero or smaller than the padding.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        if (ancestorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk ends at the root, whose parent is not a view.
            ViewParent next = getParent();
            while (next instanceof View) {
                final View parent = (View) next;
                // The walk stops at the nearest ancestor with this id; if none matches, the
                // available space stays as the measure specs gave it.
                if (parent.getId() == ancestorId) {
                    final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    double parentWidth = 0.0;
                    double parentHeight = 0.0;
                    if (layoutParams != null) {
                        // A positive fixed layout width wins; MATCH_PARENT, WRAP_CONTENT or zero
                        // fall back to the ancestor's last measured width.
                        parentWidth = layoutParams.width > 0
                            ? layoutParams.width
                            : parent.getMeasuredWidth();
                        // For example, an ancestor 400 wide with widthRatio 0.5 and padding 10 on
                        // each side gives a cap of 400 * 0.5 - 20 = 180.
                        parentWidth = parentWidth * widthRatio - paddingX;
                        parentHeight = layoutParams.height > 0
                            ? layoutParams.height * heightRatio - paddingY
                            : parent.getMeasuredHeight() * heightRatio - paddingY;
                        // The cap can only shrink the available space, and a cap of zero or less
                        // is ignored.
                        if (parentWidth > 0 && availableWidth > parentWidth) availableWidth = parentWidth;
                        if (parentHeight > 0 && availableHeight > parentHeight) availableHeight = parentHeight;
                    }
                    break;
                }
                next = parent.getParent();
            }
        }

        // Scale the drawable into the available space, keeping its aspect ratio.
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (heightFollowsWidth && widthFollowsHeight) {
            final double drawableWidth = drawable.getIntrinsicWidth();
            final double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // The smaller scale fits the drawable inside both limits: available 300 by 200
                // with a 100 by 100 drawable gives scales 3 and 2, so the view measures 200 by 200
                // plus padding.
                final double calculatedRatio = Math.min(
                    Math.abs(availableWidth / drawableWidth),
                    Math.abs(availableHeight / drawableHeight));
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(
                        (int)(drawableWidth * calculatedRatio + 0.5) + paddingX, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                        (int)(drawableHeight * calculatedRatio + 0.5) + paddingY, MeasureSpec.EXACTLY));
            }
        } else if(heightFollowsWidth) {
            final double drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth > 0) {
                final double drawableHeight = drawable.getIntrinsicHeight();
                // The width spec is kept and the height is derived: a 200 by 100 drawable with 400
                // of available width gives a height of 200 plus vertical padding.
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(
                        (int) (drawableHeight * availableWidth / drawableWidth + 0.5) + paddingY, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if(widthFollowsHeight) {
            final double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight > 0) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                // The mirror of the branch above: the height spec is kept and the width is derived
                // from the available height and the drawable's proportions.
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(
                        (int)(drawableWidth * availableHeight / drawableHeight + 0.5) + paddingX, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
