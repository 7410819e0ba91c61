/*
 * Draws divider drawables between RecyclerView items in one orientation and reserves space around
 * the items. A view holder that implements Selectable decides for its own item whether a divider
 * goes before it, and other holders fall back to a shared flag. getItemOffsets and onDraw both ask
 * shouldDrawDivider, so the reserved gaps and the painted dividers follow the same choice for each
 * item. The divider comes from the theme's listDivider attribute and the spacing from a dimension
 * resource, both read once in the constructor.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that decide themselves whether a divider is drawn before them.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    /**
     * Read from the theme in the constructor. Its intrinsic height (vertical) or width
     * (horizontal) sets both the reserved gap and the painted thickness.
     */
    private Drawable divider;
    private boolean hasHeader;
    private int padding;
    private int edgeOffset;
    /**
     * A value of 1 lays offsets on top and bottom. Any other value puts them on left and right,
     * and the constructor only admits 0 besides 1.
     */
    private int orientation = 0;
    private boolean showDividerByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation_) {
        int[] attrs = new int[]{android.R.attr.listDivider};
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, attrs);
        divider = typedArray.getDrawable(0);
        typedArray.recycle();

        if (orientation_ != 0 && orientation_ != 1) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            orientation = orientation_;
            hasHeader = true;
            // Padding and edge offset start equal, so the first and last items get the same extra
            // space as each divider gap.
            padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
            edgeOffset = padding;
        }
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // Holders that implement Selectable override the default flag, which lets each item opt in
        // or out.
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        } else {
            return showDividerByDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int hpos = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int topOffset = 0;
        int bottomOffset = 0;
        // The first content item (position 1 when a header holds position 0) gets leading space,
        // and the last adapter item gets trailing space. Because of the else, an item that is both
        // first and last gets only the leading space.
        if (hpos == (hasHeader ? 1 : 0)) {
            topOffset = edgeOffset;
        } else if (hpos == parent.getAdapter().getItemCount() - 1) {
            bottomOffset = edgeOffset;
        }


        // Example, vertical, with padding 16 px and a divider 2 px high, for a selectable item at
        // position 1 with a header: topOffset = 16 + 16 + 2 = 34, so outRect becomes (0, 34, 0,
        // 0).
        if (hpos > (hasHeader ? 0 : 0) && shouldDrawDivider(view, parent)) {
            topOffset += padding;
            if (orientation == 1) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                topOffset += divider.getIntrinsicHeight();
                outRect.set(0, topOffset, 0, bottomOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                topOffset += divider.getIntrinsicWidth();
                // In horizontal mode the leading offset goes to the left edge and the trailing
                // offset to the right edge.
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        } else {
            if (orientation == 1) {
                outRect.set(0, topOffset, 0, bottomOffset);
            } else {
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        }

    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // Each divider spans the parent's width inside its padding and is drawn as a strip that
        // starts at the child's top edge, margin included.
        if (orientation == 1) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dheight = this.divider.getIntrinsicHeight();

            // The loop starts at index 1, so the first attached child gets no divider drawn before
            // it even when it is selectable.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int top = child.getTop() - params.topMargin;
                    int bottom = top + dheight;
                    // Translation is added so that animating items carry their divider along. The
                    // +0.5 before truncation rounds it, so a translationY of 2.6 becomes 3.
                    top += (int) (child.getTranslationY() + 0.5F);
                    bottom += (int) (child.getTranslationY() + 0.5F);
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dwidth = this.divider.getIntrinsicWidth();

            // Same scheme as the vertical branch, with the divider spanning the parent's height
            // and placed at each child's left edge, shifted by translationX.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    int left = child.getLeft() - params.leftMargin;
                    int right = left + dwidth;
                    left += (int) (child.getTranslationX() + 0.5F);
                    right += (int) (child.getTranslationX() + 0.5F);
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(c);
                }
            }

        }
    }

}
