// Stand-in for the PinLockView library (not served by any registry): a keypad of borderless
// Buttons "1".."9", "Del", "0" that collects the PIN and reports it to a PinLockListener.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.GridLayout;

/**
 * Unlike the library's PinLockView, which extends RecyclerView, this stub is a GridLayout of plain
 * Buttons with 11 keys and no key for a fingerprint or custom images.
 */
public class PinLockView extends GridLayout {
    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private PinLockListener listener;
    private IndicatorDots dots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        for (String key : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "Del", "0"}) {
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(key);
            button.setOnClickListener(v -> press(key));
            addView(button, new LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f)));
        }
    }

    private void press(String key) {
        if (key.equals("Del")) {
            if (pin.length() == 0) return;
            pin.setLength(pin.length() - 1);
        } else if (pin.length() < pinLength) {
            pin.append(key);
        } else {
            return;
        }
        showDots();
        if (listener == null) return;
        listener.onPinChange(pin.length(), pin.toString());
        if (pin.length() == 0) listener.onEmpty();
        if (pin.length() == pinLength) listener.onComplete(pin.toString());
    }

    private void showDots() {
        if (dots != null) dots.update(pin.length(), pinLength);
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        this.dots = dots;
        showDots();
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        showDots();
    }

    public void setTextColor(int color) {
        for (int i = 0; i < getChildCount(); i++) ((Button) getChildAt(i)).setTextColor(color);
    }

    public void resetPinLockView() {
        pin.setLength(0);
        showDots();
        if (listener != null) listener.onEmpty();
    }
}
