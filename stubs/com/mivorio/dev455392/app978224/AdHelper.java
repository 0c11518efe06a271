package com.mivorio.dev455392.app978224;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the app's ads are a service that is not rebuilt here. The screens call this where the
 * ad banner was shown and refreshed; it shows no ad and leaves the banner area empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void refresh() {
    }
}
