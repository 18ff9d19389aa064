// Stand-in for PinLockView's IndicatorDots (library not served by any registry): a text view
// showing one filled dot per digit entered and a hollow dot for each digit still to come.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class IndicatorDots extends TextView {
    public enum IndicatorType { FIXED }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /** Only FIXED exists here: every dot of the PIN length is always shown. */
    public void setIndicatorType(IndicatorType type) {
    }

    void update(int entered, int length) {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < length; i++) dots.append(i < entered ? '\u25CF' : '\u25CB');
        setText(dots);
    }
}
