/*
 * Checks how AspectRatioImageView measures a drawable with an intrinsic size of 600x400. Each test
 * builds the view from an attribute set: follow flags say which side is sized from the other, and
 * ancestor with widthRatio and heightRatio caps the size by an ancestor's size. Every measure spec
 * is EXACTLY, so any result that differs from the spec comes from the view itself. The expected
 * sizes follow from the drawable's 3:2 shape.
 */
package com.cydevia.laguviavallen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void namedAncestorCapsTheSizeByItsRatios() {
        // The README's layout, with the view one frame deeper and padded by 10 on each side.
        final AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.follow, "heightFollowsWidth|widthFollowsHeight")
                .addAttribute(R.attr.ancestor, "@id/track_info_title")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.8"));
        view.setPadding(10, 10, 10, 10);
        final FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.track_info_title);
        ancestor.addView(frame);
        // The ancestor gets 400x300 both as layout params and as exact measure specs; measuring it
        // reaches the view through the inner frame.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        ancestor.measure(spec(400), spec(300));
        // Caps 400 * 0.5 - 20 = 180 and 300 * 0.8 - 20 = 220: the 600x400 drawable scales by 0.3.
        assertSize(200, 140, view);
    }

    @Test
    public void withoutTheNamedAncestorTheWalkStopsAtTheWindowsRoot() {
        final AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.follow, "heightFollowsWidth|widthFollowsHeight")
                .addAttribute(R.attr.ancestor, "@id/track_info_title")
                .addAttribute(R.attr.widthRatio, "0.5"));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // The ancestor id is found nowhere here, and the result, 300x200, is the 600x400 drawable
        // fitted to the 300 width, with no ratio cap applied.
        view.measure(spec(300), spec(300));
        assertSize(300, 200, view);
    }

    @Test
    public void followFlagsSizeOneSideFromTheOther() {
        final AspectRatioImageView both = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.follow, "heightFollowsWidth|widthFollowsHeight"));
        // With both flags and a 300x300 spec, height follows width: 300 * 400 / 600 = 200.
        both.measure(spec(300), spec(300));
        assertSize(300, 200, both);
        final AspectRatioImageView heightFollows = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.follow, "heightFollowsWidth"));
        heightFollows.measure(spec(150), spec(300));
        // Only height follows: the 150 width gives 150 * 400 / 600 = 100.
        assertSize(150, 100, heightFollows);
        final AspectRatioImageView widthFollows = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.follow, "widthFollowsHeight"));
        widthFollows.measure(spec(50), spec(300));
        // Only width follows: the 300 height gives 300 * 600 / 400 = 450, wider than the exact 50
        // the spec offered.
        assertSize(450, 300, widthFollows);
    }

    /**
     * The view built from these attributes, showing a drawable of intrinsic size 600x400.
     */
    private static AspectRatioImageView view(final AttributeSetBuilder attributes) {
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int spec(final int size) {
        // EXACTLY makes the spec a fixed size rather than an upper bound.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static void assertSize(final int width, final int height, final AspectRatioImageView view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }
}
