package com.quatavio.utils;

import android.view.View;

/**
 * Entry animation for list rows: type 1 fades the row in, any other type also slides it up from
 * below. Rows further down start a little later, up to a limit.
 */
public class ItemAnimation {

    private static final long DURATION = 300;

    public static void animate(View view, int position, int type) {
        view.setAlpha(0f);
        if (type != 1) {
            view.setTranslationY(view.getResources().getDisplayMetrics().density * 40);
        }
        view.animate().alpha(1f).translationY(0f).setDuration(DURATION)
                .setStartDelay(Math.min(position, 10) * DURATION / 6).start();
    }
}
