package com.VALREDEX.musicayletras.insurance;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is ever loaded, so the banner
 * space stays hidden.
 */
public class AdHelper {

    static void showBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
