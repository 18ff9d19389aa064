package com.quatavio.utils;

import android.view.View;

/**
 * Fades a view out and then removes it from the layout (GONE).
 */
public class ViewAnimation {

    public static void fadeOut(final View v) {
        v.animate().alpha(0f).setDuration(200).withEndAction(() -> v.setVisibility(View.GONE)).start();
    }
}
