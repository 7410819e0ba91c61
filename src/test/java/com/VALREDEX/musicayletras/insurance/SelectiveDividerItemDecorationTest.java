/*
 * Checks the pixel offsets SelectiveDividerItemDecoration gives to the rows of a RecyclerView in
 * both orientations. It also checks that an orientation other than 0 or 1 is refused. The list
 * helper builds five fixed-size rows whose holders report selectable from their view type. It
 * measures and lays them out so that child index equals adapter position. offsets then calls
 * getItemOffsets on one child directly. Expected values are built from the material_padding
 * dimension and the theme's listDivider size.
 */
package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity to supply the theme
     * and resources.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The decoration asks each holder through Selectable whether its row takes a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final boolean selectable;

        Holder(View view, boolean selectable) {
            super(view);
            this.selectable = selectable;
        }

        @Override
        public boolean isSelectable() {
            return selectable;
        }
    }

    /** Five rows; rows 1, 3 and 4 ask for a divider. */
    private RecyclerView list(int orientation, SelectiveDividerItemDecoration decoration) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity,
                orientation == 1 ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(activity);
                // Five 50-pixel rows fit inside 1000 pixels, so all are laid out and
                // getChildAt(position) is the row at that adapter position.
                row.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                return new Holder(row, viewType == 1);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                // View type 1 marks positions 1, 3 and 4 as selectable; onCreateViewHolder turns
                // that type into the holder's flag.
                return position == 1 || position >= 3 ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        list.addItemDecoration(decoration);
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    private static Rect offsets(RecyclerView list, SelectiveDividerItemDecoration decoration, int position) {
        Rect rect = new Rect();
        // Passes a fresh State, so the offsets depend only on the child, its holder and the list.
        decoration.getItemOffsets(rect, list.getChildAt(position), list, new RecyclerView.State());
        return rect;
    }

    private Drawable themeDivider() {
        // The expected sizes assume that the decoration, given null, draws this theme divider.
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = a.getDrawable(0);
        a.recycle();
        return divider;
    }

    @Test
    public void verticalListSpacesDividedRowsAndEdges() {
        // Null is passed where a divider would go, and 1 selects a vertical list to match list(1,
        // ...).
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);
        RecyclerView list = list(1, decoration);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = themeDivider().getIntrinsicHeight();

        assertEquals(new Rect(0, 0, 0, 0), offsets(list, decoration, 0));
        // first content row behind the header: edge, padding and divider
        assertEquals(new Rect(0, padding + padding + divider, 0, 0), offsets(list, decoration, 1));
        // a row without a divider
        assertEquals(new Rect(0, 0, 0, 0), offsets(list, decoration, 2));
        // Row 3 follows a row without a divider, so it gets padding plus divider but no extra
        // edge. With a padding of 16 and a divider of 2, row 1 gets a top of 34, rows 3 and 4 a
        // top of 18, and row 4 a bottom of 16.
        assertEquals(new Rect(0, padding + divider, 0, 0), offsets(list, decoration, 3));
        // the last row gets the trailing edge
        assertEquals(new Rect(0, padding + divider, 0, padding), offsets(list, decoration, 4));
    }

    @Test
    public void horizontalListSpacesAlongTheWidth() {
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 0);
        RecyclerView list = list(0, decoration);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Along a horizontal list the divider's width counts, and the spacing moves from top and
        // bottom to left and right.
        int divider = themeDivider().getIntrinsicWidth();

        assertEquals(new Rect(padding + padding + divider, 0, 0, 0), offsets(list, decoration, 1));
        assertEquals(new Rect(0, 0, 0, 0), offsets(list, decoration, 2));
        assertEquals(new Rect(padding + divider, 0, padding, 0), offsets(list, decoration, 4));
    }

    @Test(expected = IllegalArgumentException.class)
    public void orientationOtherThanZeroOrOneIsRefused() {
        new SelectiveDividerItemDecoration(activity, null, 2);
    }
}
