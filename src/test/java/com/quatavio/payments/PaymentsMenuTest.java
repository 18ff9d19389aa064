/*
 * Robolectric tests for the Payments menu, run against a stub ApiServer. setUp opens the demo
 * member's dashboard through HomeFragmentTest's helpers, which also open menus, press dialog
 * buttons and read the started intents. The slip helper checks any payslip-style screen: it waits
 * for the net pay, then checks the month heading, total deductions, bank line, first deduction and
 * that the deduction rows stay unchanged when redrawn. The tests cover a month without a payment
 * and a month with one, bonus and final payment details, and the progress dialog closing when the
 * server is down.
 */
package com.quatavio.payments;

import static com.quatavio.TestServer.DEMO_PIN;
import static com.quatavio.TestServer.DEMO_SUBID;
import static com.quatavio.fragments.HomeFragmentTest.dashboard;
import static com.quatavio.fragments.HomeFragmentTest.menu;
import static com.quatavio.fragments.HomeFragmentTest.next;
import static com.quatavio.fragments.HomeFragmentTest.press;
import static com.quatavio.fragments.HomeFragmentTest.text;
import static com.quatavio.fragments.HomeFragmentTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.MainActivity;
import com.quatavio.R;
import com.quatavio.TestServer;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.stubserver.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The Payments menu's monthly payslip, bonuses and final payments with their details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // tall enough for a payslip's deduction rows to be drawn
public class PaymentsMenuTest {
    private ApiServer server;
    /**
     * Rebuilt by setUp for each test, so every test starts from a fresh dashboard for subscriber
     * 1.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        main = dashboard(server, 1, DEMO_SUBID, DEMO_PIN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Checks a payslip screen's figures for a payment of the demo member a number of months ago. */
    private static void slip(Activity a, int monthsAgo, String deduction, String deductions) throws Exception {
        View v = a.getWindow().getDecorView();
        // The expected month is counted back from today; the heading is the full UK English month
        // name, a space and the four-digit year.
        LocalDate month = LocalDate.now().minusMonths(monthsAgo);
        TestServer.await(() -> text(v, R.id.textNetPay).length() > 0);
        assertEquals(month.getMonth().getDisplayName(TextStyle.FULL, Locale.UK) + " " + month.getYear(), text(v, R.id.textMonth));
        assertEquals(deductions, text(v, R.id.textTotalDeductions));
        assertEquals("Equity Bank\nA/C No : 0110123456789", text(v, R.id.textBank));
        ListView lines = a.findViewById(R.id.lvDeductions);
        assertEquals(deduction, text(lines.getAdapter().getView(0, null, lines), R.id.textDeductionName));
        // A count of zero from changesOnRedraw means redrawing the deductions list leaves its rows
        // unchanged.
        assertEquals(0, TestServer.changesOnRedraw(lines));
    }

    @Test
    public void monthlyPayslipOrTheNoticeForAMonthWithout() throws Exception {
        menu(main, R.id.ltPayments, R.id.dropdown_menu1);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TestServer.await(() -> "Payment".equals(title()));
        // Confirming the dialog's default month gives the "Payment" title and the unavailable
        // notice, and no payslip screen is started.
        assertEquals(main.getString(R.string.payment_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        menu(main, R.id.floatPayments, R.id.dropdown_menu1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Month spinner index is the month value minus 1, and year index is years back from now;
        // in January, last month is December, so index 11 and year index 1.
        LocalDate last = LocalDate.now().minusMonths(1);
        ((Spinner) d.findViewById(R.id.month_spinner)).setSelection(last.getMonthValue() - 1, false);
        ((Spinner) d.findViewById(R.id.year_spinner)).setSelection(LocalDate.now().getYear() - last.getYear(), false);
        press(d, DialogInterface.BUTTON_POSITIVE);
        PayslipsActivity p = Robolectric.buildActivity(PayslipsActivity.class, next(main)).setup().get();
        // Last month's payslip has "Advance recovery" as its first deduction and a total of 850.0.
        slip(p, 1, "Advance recovery", "850.0");
        // Fetches the same payslip straight from the API, from the month's first day to its last,
        // to get the net pay the screen should show.
        JSONObject s = new JSONArray(new RestApiRequests(p).getPaySlip(1, last.withDayOfMonth(1).toString(),
                last.withDayOfMonth(last.lengthOfMonth()).toString())).getJSONObject(0);
        // The "#0.0#" pattern shows one or two decimals, so 1234 shows as "1234.0" and 1234.567 as
        // "1234.57".
        assertEquals(new DecimalFormat("#0.0#").format(s.getDouble("fpNetPay")), text(p.getWindow().getDecorView(), R.id.textNetPay));
        assertEquals(2, ((ListView) p.findViewById(R.id.lvDeductions)).getAdapter().getCount());
    }

    @Test
    public void bonusesAndFinalPaymentsOpenTheirDetails() throws Exception {
        // A month statement opened first leaves its month under the key the detail screens read.
        menu(main, R.id.floatSupplies, R.id.dropdown_menu2);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The statement's intent is taken and dropped without building that screen, so the later
        // next(main) returns the bonuses intent.
        shadowOf(main).getNextStartedActivity();

        menu(main, R.id.ltPayments, R.id.dropdown_menu2);
        Activity list = Robolectric.buildActivity(BonusesActivity.class, next(main)).setup().get();
        RecyclerView rows = list.findViewById(R.id.lvBonuses);
        TestServer.await(() -> rows.getAdapter() != null);
        assertEquals("3", text(rows.getChildAt(0), R.id.textRecordIndex));
        TestServer.tapRow(rows, 0);
        // The first bonus row opens details for a payment 12 months back, whose first deduction is
        // "Loan repayment".
        slip(Robolectric.buildActivity(BonusDetailsActivity.class, next(list)).setup().get(), 12, "Loan repayment", "650.0");

        menu(main, R.id.ltPayments, R.id.dropdown_menu3);
        list = Robolectric.buildActivity(FinalPaymentsActivity.class, next(main)).setup().get();
        RecyclerView fp = list.findViewById(R.id.lvFpayments);
        TestServer.await(() -> fp.getAdapter() != null);
        // Scrolling and idling bind row 1, so findViewByPosition returns a view instead of null.
        fp.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6", text(fp.getLayoutManager().findViewByPosition(1), R.id.textRecordIndex));
        TestServer.tapRow(fp, 1);
        // The second final payment row opens details for a payment 25 months back.
        slip(Robolectric.buildActivity(FinalPaymentDetailsActivity.class, next(list)).setup().get(), 25, "Share capital", "350.0");
    }

    @Test
    public void paymentsWithNoReplyCloseTheirProgress() throws Exception {
        // With the server stopped, every payments request gets no reply.
        server.stop();
        List<Boolean> showing = new ArrayList<>();
        for (int item : new int[] {R.id.dropdown_menu1, R.id.dropdown_menu2, R.id.dropdown_menu3}) {
            menu(main, R.id.ltPayments, item);
            // Only the monthly payslip asks for a month first, so only that item needs its dialog
            // confirmed before the request starts.
            if (item == R.id.dropdown_menu1) press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            Dialog loading = ShadowDialog.getLatestDialog();
            TestServer.await(() -> !loading.isShowing());
            // Each state is collected, and one assertion checks all three items together.
            showing.add(loading.isShowing());
        }
        assertEquals(Arrays.asList(false, false, false), showing);
    }
}
