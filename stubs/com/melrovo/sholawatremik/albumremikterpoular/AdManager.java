package com.melrovo.sholawatremik.albumremikterpoular;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the album screens place a content ad through (into their
 * contentAdLayout) and refresh on restart. No ad service is part of this app, so these calls do
 * nothing visible: the ad layout stays as the screen's layout has it.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
