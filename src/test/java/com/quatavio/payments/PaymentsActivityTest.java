/*
 * Robolectric test that builds the payments screen and checks its four rows in order, with the
 * "Payments" header visible on the first row only.
 */
package com.quatavio.payments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The payments screen's four rows under one "Payments" header. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsActivityTest {

    @Test
    public void fourRowsUnderOneHeader() {
        PaymentsActivity a = Robolectric.buildActivity(PaymentsActivity.class).setup().get();
        // Idling lets the recycler lay out, so all four rows exist as child views.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = a.findViewById(R.id.recycler_view);
        String[] txt = {"Monthly", "Bonuses", "Final Payments", "Account Balances"};
        assertEquals(4, rows.getChildCount());
        for (int i = 0; i < 4; i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.title);
            assertEquals(txt[i], ((TextView) rows.getChildAt(i).findViewById(R.id.txt)).getText().toString());
            // The header view is present in every row, but only row 0 shows it; rows 1 to 3 must
            // be GONE.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, title.getVisibility());
        }
        assertEquals("Payments", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
