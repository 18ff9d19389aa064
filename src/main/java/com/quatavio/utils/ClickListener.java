package com.quatavio.utils;

import android.view.View;

/**
 * Receives the row view and its adapter position from RecyclerTouchListener.
 */
public interface ClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
