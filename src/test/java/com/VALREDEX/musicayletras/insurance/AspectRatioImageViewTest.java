/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each view is built from an
 * attribute set and given a 200×100 drawable, so its ratio is 2:1, and is then measured under
 * AT_MOST specs. The tests check that the adjust flags choose which side follows the other, and
 * that a reference ancestor's size, scaled by the ratios, caps the space.
 */
package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * A null argument leaves its attribute out, so the view's default for it applies.
     */
    private AspectRatioImageView inflate(String adjust, String referenceView, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (adjust != null) builder.addAttribute(R.attr.adjust, adjust);
        if (referenceView != null) builder.addAttribute(R.attr.referenceView, referenceView);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) builder.addAttribute(R.attr.heightRatio, heightRatio);
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST on both sides lets the view pick any size up to the space offered.
     */
    private static int[] measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheSpace() {
        AspectRatioImageView view = inflate("height|width", null, null, null);
        int[] size = measure(view, 300, 300);
        // In 300×300 the 2:1 drawable at full width is 300×150, which fits, so the height shrinks
        // and the width stays.
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);

        // in a vertically scrolling container the height is UNSPECIFIED (size 0): the width decides
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void oneFlagAdjustsOnlyItsSide() {
        // height follows the width: 300 wide gives 150 high
        int[] height = measure(inflate("height", null, null, null), 300, 300);
        // Only the height is asserted, since the width takes the whole 300.
        assertEquals(150, height[1]);
        // width follows the height: 50 high gives 100 wide
        int[] width = measure(inflate("width", null, null, null), 300, 50);
        assertEquals(100, width[0]);
        assertEquals(50, width[1]);
    }

    @Test
    public void referenceAncestorCapsTheSpace() {
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(android.R.id.content);
        outer.setLayoutParams(new LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner);
        // The reference is the outer 400×400 frame two levels up; ratios of 0.5 cap the space at
        // 200×200, and the 2:1 drawable then fits as 200×100 although the spec offers 1000×1000.
        AspectRatioImageView view = inflate("height|width", "@android:id/content", "0.5", "0.5");
        inner.addView(view);
        int[] size = measure(view, 1000, 1000);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        // with both ratios at 1 the reference is not looked up
        AspectRatioImageView uncapped = inflate("height|width", "@android:id/content", null, null);
        inner.removeAllViews();
        inner.addView(uncapped);
        // With no cap, only the spec bounds the width, so all 1000 is used.
        assertEquals(1000, measure(uncapped, 1000, 1000)[0]);
    }
}
