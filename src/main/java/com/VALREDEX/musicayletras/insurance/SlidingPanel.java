/*
 * A LinearLayout that reads an animation duration from XML and loads a fade animation when it is
 * inflated. The listener hides the panel with GONE once an animation it is attached to finishes.
 * SavedState carries a single int through a Parcel for view state restoration.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * The animation duration comes from the animationDuration attribute of the SlidingPanel styleable, defaulting to
 * 300.
 */
public class SlidingPanel extends LinearLayout {

    /**
     * The constructor overwrites this with the XML attribute, which falls back to the same 300.
     */
    private int animationDuration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    /**
     * When an animation ends the panel switches to GONE, so it no longer takes layout space after
     * animating out.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }

        @Override
        public final void onAnimationStart(Animation animation) {

        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // The TypedArray must be recycled once read, and its values cannot be used after that.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Reads the superclass state first and then the int, mirroring writeToParcel. Changing one
         * order without the other would misread the parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable needs this static CREATOR field to rebuild SavedState instances from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
