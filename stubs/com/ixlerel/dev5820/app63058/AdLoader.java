package com.ixlerel.dev5820.app63058;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader, which is not part of this project: it shows no ad and
 * leaves the ad area empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(final Activity activity, final LinearLayout adLayout) {
    }
}
