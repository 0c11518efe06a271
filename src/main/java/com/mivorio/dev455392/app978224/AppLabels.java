package com.mivorio.dev455392.app978224;

import android.content.Context;

import java.util.Random;

/**
 * The names the app goes by in share text ("listening to ..."); a screen picks one per instance.
 */
final class AppLabels {
    /**
     * One generator shared by every call, so picks made in quick succession do not repeat one
     * seed.
     */
    private static final Random random = new Random();

    private AppLabels() {
    }

    /** A random index into the app_labels array. */
    static int getLabelIndex(Context context) {
        // An empty app_labels array makes nextInt throw, since its bound must be positive.
        return random.nextInt(context.getResources().getStringArray(R.array.app_labels).length);
    }

    /** The label at index; the app's name for an index outside the array. */
    static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.app_labels);
        // Any out-of-range index falls back to app_name, including -1 or an index kept after the
        // array shrank.
        return (index >= 0 && index < labels.length) ? labels[index] : context.getString(R.string.app_name);
    }
}
