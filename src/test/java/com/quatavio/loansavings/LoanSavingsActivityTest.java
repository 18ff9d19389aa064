/*
 * Robolectric test for the loans screen against a stub ApiServer, with a token for the demo member
 * and the chosen subscription and factory stored in preferences before the activity starts. It
 * taps each of the three rows in turn and checks the dialog each row opens. These are a loan
 * agreements dialog whose limit text loads after a loan is picked, a request form whose reason
 * field appears only for one reason entry, and a Coming Soon message. It then takes the activity
 * through a stop and restart and checks that one tap still opens exactly one dialog.
 */
package com.quatavio.loansavings;

import static com.quatavio.TestServer.DEMO_PIN;
import static com.quatavio.TestServer.DEMO_SUBID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.R;
import com.quatavio.TestServer;
import com.quatavio.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The loans screen's three rows: loan limit, request loan, loan balance. */
@RunWith(RobolectricTestRunner.class)
public class LoanSavingsActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        Context c = RuntimeEnvironment.getApplication();
        // the home screen stores the chosen account's subscription and factory
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("SubIndex", 1).putString("FryID", "101").commit();
        // Signs the demo member in before the activity is built, so the loan requests carry a
        // token.
        TestServer.token(c, DEMO_SUBID, DEMO_PIN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View dialog() {
        // Looks up views through the decor view, so the search covers the dialog's whole window,
        // including any custom layout.
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /**
     * Unlike the subscriptions helper, this one does not wait; it is used only where the spinner's
     * entries are already present.
     */
    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap a second after the last, so it is no double tap. */
    private static void tap(RecyclerView rows, int position) {
        // Moves the looper clock on by one second, so the row's double-tap check does not swallow
        // this tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestServer.tapRow(rows, position);
    }

    @Test
    public void loanLimitRequestLoanAndBalance() throws Exception {
        // The controller is kept so the test can later drive pause, stop, restart and resume.
        ActivityController<LoanSavingsActivity> screen = Robolectric.buildActivity(LoanSavingsActivity.class).setup();
        LoanSavingsActivity a = screen.get();
        RecyclerView rows = a.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lays out the recycler, so all three rows exist as child views.
        assertEquals(3, rows.getChildCount());

        // This is the first tap on the screen, so there is no earlier tap to space it from.
        TestServer.tapRow(rows, 0);
        // The agreements dialog fills in its loan spinner only after a server reply, so the test
        // waits for that spinner.
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spLoans) != null);
        View agreements = dialog();
        Spinner loans = agreements.findViewById(R.id.spLoans);
        assertEquals(3, loans.getCount());
        // Picking a loan fills the limit text, while the apply section stays hidden.
        assertEquals(View.GONE, agreements.findViewById(R.id.ltApply).getVisibility());
        pick(loans, 1);
        TextView limit = agreements.findViewById(R.id.tvALimit);
        TestServer.await(() -> limit.length() > 0);
        // The regex accepts a weight with an optional decimal part and an amount with thousands
        // commas; for example, "For 1200.5 Kg delivered to date. Your advance limit is Ksh.3,000"
        // matches.
        assertTrue(limit.getText().toString(), limit.getText().toString().matches("For [0-9.]+ Kg delivered to date. Your advance limit is Ksh.[0-9,]+"));

        tap(rows, 1);
        View request = dialog();
        // Reason entry 11 shows the free-text reason field, and switching to entry 10 hides it
        // again.
        pick(request.findViewById(R.id.spReason), 11);
        assertEquals(View.VISIBLE, request.findViewById(R.id.edtReason).getVisibility());
        pick(request.findViewById(R.id.spReason), 10);
        assertEquals(View.GONE, request.findViewById(R.id.edtReason).getVisibility());

        tap(rows, 2);
        assertEquals("Coming Soon.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // after leaving and returning, one tap still opens one dialog
        screen.pause().stop().restart().resume();
        // The count of shown dialogs is taken before the tap, so a tap that opened two dialogs
        // would fail the check.
        int shown = ShadowDialog.getShownDialogs().size();
        tap(rows, 2);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
