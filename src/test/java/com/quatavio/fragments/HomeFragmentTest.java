/*
 * Tests HomeFragment inside MainActivity against a fresh ApiServer, for the demo subscriber and
 * for a subscriber holding two subscriptions. Static helpers log in and wait for the dashboard,
 * tap menu items, read dialogs and press their buttons. Expected figures are fetched from the
 * server through RestApiRequests and formatted the way the screen formats them, so the tests do
 * not hard-code the server's numbers. Dialogs are found as the latest alert dialog, which is why a
 * finished dialog is dismissed before the next lookup.
 */
package com.quatavio.fragments;

import static com.quatavio.TestServer.DEMO_PIN;
import static com.quatavio.TestServer.DEMO_SUBID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.MainActivity;
import com.quatavio.R;
import com.quatavio.TestServer;
import com.quatavio.adapters.ReceiptDetailsAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.ReceiptDetailsList;
import com.quatavio.stubserver.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;

/** Home: accounts, pay form, dashboard, bag details, and the advance from the loans button. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /** Mary: subscription 2 (member 1002, Gatura) and 3 (member 2001, Othaya). */
    static final String MARY = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    private ApiServer server;
    /**
     * Application context, used to call RestApiRequests for expected values and to build adapters.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Marks the subscriber paid, logs in, opens the main screen and waits for its Home dashboard. */
    public static MainActivity dashboard(ApiServer server, int subscriber, String subId, String pin) throws Exception {
        TestServer.paid(server, subscriber);
        TestServer.login(RuntimeEnvironment.getApplication(), subscriber, subId, pin);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView receipts = main.findViewById(R.id.lvReceipts);
        TextView loan = main.findViewById(R.id.tvLoan);
        // The dashboard counts as loaded only once the receipts adapter is set and the loan line
        // has text.
        TestServer.await(() -> receipts.getAdapter() != null && loan.getText().length() > 0);
        return main;
    }

    /** Taps a Home button that opens a menu, then the menu's item. */
    public static void menu(MainActivity main, int button, int item) {
        main.findViewById(button).performClick();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        // Runs the item through performIdentifierAction on the popup's menu instead of tapping the
        // popup, then idles so its handler runs.
        home.dropDownMenu.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity a screen starts, once its worker has started it. */
    public static Intent next(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // Assigning inside the condition keeps the intent that getNextStartedActivity consumes; a
        // second call would return the next one instead.
        TestServer.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Clicks an AlertDialog button given as a DialogInterface.BUTTON_ constant, then idles the
     * main looper so the listener's work runs.
     */
    public static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Title of the newest alert dialog; String.valueOf turns a missing title into the text null
     * instead of throwing.
     */
    public static String title() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Root view of the newest alert dialog, searched by id to reach that dialog's contents.
     */
    static View latest() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private void dashboardShows(MainActivity main, int subIndex, String receipt, int bags) throws Exception {
        View v = main.getWindow().getDecorView();
        // Expected weights come from the server for today's date and are formatted with #0.0#, so
        // 12.5 shows as 12.5, 12 as 12.0 and 12.347 as 12.35.
        JSONObject kg = new JSONObject(new RestApiRequests(c).getMTDYTD(subIndex, LocalDate.now().toString()));
        DecimalFormat f = new DecimalFormat("#0.0#");
        assertEquals(f.format(kg.getDouble("MTD")) + " Kg", text(v, R.id.tvMTD));
        assertEquals(f.format(kg.getDouble("YTD")) + " Kg", text(v, R.id.tvYTD));
        assertEquals("Ksh. 0.00", text(v, R.id.tvLoan));
        RecyclerView receipts = main.findViewById(R.id.lvReceipts);
        // Counts the progress dialogs shown so far, so the tap below can be checked to add exactly
        // one.
        long loads = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
        TestServer.tapRow(receipts, 0);
        // One tap loads the receipt once, however often the account was switched
        assertEquals(loads + 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        TestServer.await(() -> latest().findViewById(R.id.listbags) != null);
        assertEquals(receipt, text(latest(), R.id.textReciept));
        assertEquals(bags, ((ListView) latest().findViewById(R.id.listbags)).getAdapter().getCount());
        // Dismissing the receipt dialog keeps later lookups from taking it as the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void paidDashboardThenSwitchAccount() throws Exception {
        MainActivity main = dashboard(server, 2, MARY, "4321");
        Spinner accounts = main.findViewById(R.id.spSubDetails);
        assertEquals("Mary Wanjiku Njeri - 1002", text(accounts.getSelectedView(), R.id.tvAccount));
        RecyclerView receipts = main.findViewById(R.id.lvReceipts);
        // The first subscription has two receipts, and the first receipt, R1027, holds one bag.
        assertEquals(2, receipts.getAdapter().getItemCount());
        dashboardShows(main, 2, "R1027", 1);

        main.findViewById(R.id.btnSubscriptions).performClick();
        // The subscriptions dialog lists both accounts. Clicking row 1 selects the second account
        // in the spinner and reloads the receipts.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listAccounts);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        // Waits until the selection has moved and the list holds the second subscription's single
        // receipt.
        TestServer.await(() -> accounts.getSelectedItemPosition() == 1 && receipts.getAdapter().getItemCount() == 1);
        assertEquals("Othaya Factory", text(accounts.getSelectedView(), R.id.tvFactoryName));
        // The figures for the switched account are fetched under index 3.
        dashboardShows(main, 3, "R1037", 2);
    }

    @Test
    public void bagWithCaptureTimeInAnotherFormShowsIt() {
        ArrayList<ReceiptDetailsList> bags = new ArrayList<>();
        bags.add(new ReceiptDetailsList("1002", "2024-05-02T00:00:00", 1, "07:10", "12.5"));
        // Builds one row straight from the adapter, with no server or activity, to check that the
        // capture time is shown as given.
        View row = new ReceiptDetailsAdapter(c, bags).getView(0, null, new ListView(c));
        assertEquals("07:10", text(row, R.id.txtTime));
    }

    @Test
    public void unpaidSeesPayFormAndBillingAnswersUnpaid() throws Exception {
        // Logs in without marking the subscriber paid, so PINStatus is 2 and Home shows the pay
        // form in place of the account section.
        TestServer.login(c, 1, DEMO_SUBID, DEMO_PIN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pay = main.findViewById(R.id.lt_pay);
        TestServer.await(() -> pay.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.lt_account).getVisibility());
        assertEquals("Month (Ksh.100)", text(pay, R.id.radioMonth));
        assertEquals("Year (Ksh.1000)", text(pay, R.id.radioAnnual));
        // The phone field is prefilled with the number stored at login.
        assertEquals("0712345678", text(pay, R.id.et_phoneno));
        pay.findViewById(R.id.radioMonth).performClick();
        pay.findViewById(R.id.btnPay).performClick();
        // The monthly payment is checked with billing, which answers that nothing was received.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Not Paid! Payment not received.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payWithNoReplyIsNoSuccess() throws Exception {
        TestServer.login(c, 1, DEMO_SUBID, DEMO_PIN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pay = main.findViewById(R.id.lt_pay);
        TestServer.await(() -> pay.getVisibility() == View.VISIBLE);
        // Stopping the server after the form appears leaves the pay request with no reply.
        server.stop();
        pay.findViewById(R.id.btnPay).performClick();
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The processing dialog is still the newest dialog when the error toast appears.
        assertEquals("Processing ...", title());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }

    @Test
    public void advanceForTheSelectedFactory() throws Exception {
        MainActivity main = dashboard(server, 2, MARY, "4321");
        main.findViewById(R.id.floatLoans).performClick();
        TestServer.await(() -> latest().findViewById(R.id.spLoans) != null);
        View d = latest();
        Spinner loans = d.findViewById(R.id.spLoans);
        // The loans spinner has three entries. Selecting index 1 without animation fills the limit
        // line that getCreditLimit(2, 1) describes.
        assertEquals(3, loans.getAdapter().getCount());
        loans.setSelection(1, false);
        TextView limit = d.findViewById(R.id.tvALimit);
        TestServer.await(() -> limit.getText().length() > 0);
        JSONObject l = new JSONArray(new RestApiRequests(c).getCreditLimit(2, 1)).getJSONObject(0);
        DecimalFormat f = new DecimalFormat("#0.0#");
        assertEquals("For " + f.format(l.getDouble("fpKgTD")) + " Kg delivered to date. Advance payable is Ksh."
                + f.format(l.getDouble("fpAdvanceLimit")), limit.getText().toString());

        // Submit reveals the apply section. An amount of 99 is refused with a field error on the
        // amount.
        d.findViewById(R.id.btnSubmit).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.ltApply).getVisibility());
        EditText amount = d.findViewById(R.id.edtAmount);
        amount.setText("99");
        d.findViewById(R.id.btnApply).performClick();
        assertEquals("Enter Valid Amount", amount.getError().toString());

        // One above the limit's whole part: a limit of 1500.75 gives 1501, which is declined.
        amount.setText(String.valueOf((long) l.getDouble("fpAdvanceLimit") + 1));
        d.findViewById(R.id.btnApply).performClick();
        TestServer.await(() -> "Advance Declined".equals(title()));
        assertEquals("Advance Declined", title());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // An amount of 100 is approved, and after the approval dialog is closed the loan line
        // shows the new balance.
        amount.setText("100");
        d.findViewById(R.id.btnApply).performClick();
        TestServer.await(() -> "Advance Approved".equals(title()));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TextView loan = main.findViewById(R.id.tvLoan);
        // Polled because the loan line updates only after the approval dialog closes.
        TestServer.await(() -> loan.getText().toString().equals("Ksh. 100.00"));
        assertEquals("Ksh. 100.00", loan.getText().toString());
    }
}
