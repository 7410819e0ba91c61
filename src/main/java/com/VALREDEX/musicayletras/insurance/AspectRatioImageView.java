/*
 * An ImageView that resizes one or both sides to follow its drawable's intrinsic aspect ratio. The
 * constructor reads the adjust flags, an optional ancestor id and two ratios from XML once.
 * onMeasure then works on the content box, which is the spec size minus padding. It first caps
 * that box at a fraction of the referenced ancestor's size. It then replaces one or both measure
 * specs with EXACTLY sizes derived from the drawable before handing them to ImageView's own
 * measuring.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;

    /**
     * -1 when no referenceView attribute is set, which disables the ancestor cap in onMeasure.
     */
    private final int referenceViewId;

    /**
     * Fractions of the referenced ancestor's width and height. When both keep the 1.0 default, the
     * cap is skipped even if an ancestor id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // The adjust attribute is a bit set: bit 1 adjusts height and bit 2 adjusts width, so 3 enables
        // both. A missing attribute reads as 0 and enables neither.
        this.adjustHeight = ((0x1 & typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 1);
        this.adjustWidth = ((0x2 & typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 2);
        this.referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // Recycling hands the TypedArray back to the framework, so every read must come before it.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content-box size. Under an UNSPECIFIED spec the size can be 0, which gives a zero or
        // negative value here once padding is taken off.
        double w = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double h = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if ((this.referenceViewId != -1) && ((this.widthRatio != 1.0F) || (this.heightRatio != 1.0F))) {
            // Limit the available size to a fraction of the referenced ancestor's size
            ViewParent parent = getParent();
            // Walks up until a parent is not a View (the view root) or the id matches. Only the
            // nearest matching ancestor is used, and the walk stops there even if that ancestor
            // has no layout params.
            while ((parent instanceof View)) {
                View ancestor = (View)parent;
                if (ancestor.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width is preferred. MATCH_PARENT and WRAP_CONTENT are
                        // negative constants and, like 0, fall through to the measured width.
                        // Example: a fixed width of 1000, widthRatio 0.5 and padding 20 give w2 =
                        // 480.
                        double w2 = (layoutParams.width > 0 ? layoutParams.width : ancestor.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
                        double h2;
                        if (layoutParams.height > 0)
                            h2 = layoutParams.height * this.heightRatio - verticalPadding;
                        else
                            h2 = ancestor.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        // The cap only shrinks the box, and a zero or negative limit is ignored.
                        if ((w2 > 0.0D) && (w > w2))
                            w = w2;
                        if ((h2 > 0.0D) && (h > h2))
                            h = h2;
                    }
                    break;
                }
                parent = ancestor.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null)
            if ((this.adjustHeight) && (this.adjustWidth)) {
                double dw = drawable.getIntrinsicWidth();
                double dh = drawable.getIntrinsicHeight();
                if ((dw > 0.0D) && (dh > 0.0D)) {
                    // Both flags set: the tighter axis wins so the result fits both ways. Example:
                    // a 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5, so 300x150. An axis whose
                    // spec is UNSPECIFIED (a scrolling container) sets no bound: the other axis decides.
                    double dr = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(w / dw)
                            : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(h / dh)
                            : Math.min(Math.abs(w / dw), Math.abs(h / dh));
                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
                    // Padding is added back, and EXACTLY makes ImageView take the size as given.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (0.5D + dw * dr), MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(verticalPadding + (int) (0.5D + dh * dr), MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // A drawable with no intrinsic size reports -1, so there is no ratio to
                    // follow.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double dw = drawable.getIntrinsicWidth();
                double dh = drawable.getIntrinsicHeight();
                if (dw > 0.0D) {
                    // The width spec stays as the parent gave it, and only the height follows.
                    // Example: a 200x100 drawable with w 300 gives 0.5 + 150, so a height of 150
                    // plus padding.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(verticalPadding + (int) (0.5D + dh * w / dw), MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double dw = drawable.getIntrinsicWidth();
                double dh = drawable.getIntrinsicHeight();
                if (dh > 0.0D) {
                    // Mirror of the height case: a 200x100 drawable with h 300 gives a width of
                    // 600 plus padding, while the height spec is kept.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (0.5D + dw * h / dh), MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
