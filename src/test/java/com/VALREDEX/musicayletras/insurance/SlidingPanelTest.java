/*
 * Two Robolectric tests of SlidingPanel: one checks that a panel built from attributes starts
 * visible and is gone once its animation listener reports the end, the other that SavedState keeps
 * its int through a parcel read, a write and a second read.
 */
package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    @Test
    public void panelFromAttributesHidesWhenItsAnimationEnds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        panel.addView(new View(activity));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The listener is called directly with null, since no animation is started here.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void savedStateReadsBackWhatItWrites() {
        Parcel in = Parcel.obtain();
        // The parcel is built as the parent state followed by one int, which is the order CREATOR
        // reads it in.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(42);
        in.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(in);
        assertEquals(42, state.savedValue);

        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(out).savedValue);
    }
}
