/*
 * Exercises MainActivity's Account tab for subscriber 1, whom setUp marks paid on a fresh
 * ApiServer and logs in by storing what the PIN login leaves plus a token. Tests switch tabs
 * through the bottom navigation and tap RecyclerView rows with TestServer.tapRow. They fill the
 * change PIN dialog found as the latest alert dialog. Worker results are awaited through the
 * activity finishing or a toast, and started screens are read from the started-activity queue.
 */
package com.quatavio.fragments;

import static com.quatavio.TestServer.DEMO_PIN;
import static com.quatavio.TestServer.DEMO_SUBID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.AboutAppActivity;
import com.quatavio.LoginActivity;
import com.quatavio.MainActivity;
import com.quatavio.R;
import com.quatavio.TestServer;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.stubserver.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The Account tab's renewal line, change PIN, About and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    private ApiServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        TestServer.paid(server, 1);
        Context c = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // as the PIN login leaves them
        JSONObject s = new JSONObject(new RestApiRequests(c).Login(1, DEMO_SUBID, DEMO_PIN, "0712345678", "S1"));
        // The reply field is Subscriptionexpiry but it is stored as SubscriptionExpiry, the key
        // the tab reads; the two spellings differ in case.
        prefs.edit().putInt("SubscriberID", 1).putString("SubID", DEMO_SUBID).putInt("SubIndex", 1).putInt("PINStatus", 1)
                .putString("SessionId", s.getString("SessionId")).putString("SubscriptionExpiry", s.getString("Subscriptionexpiry")).commit();
        TestServer.token(c, DEMO_SUBID, DEMO_PIN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RecyclerView accountTab(MainActivity main) {
        main.findViewById(R.id.navigation_account).performClick();
        // Idling the main looper lets the navigation swap in the account fragment before its list
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.recycler_view);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Fills the change PIN dialog and submits it. */
    private static void changePin(String old, String pin, String confirm) {
        // Looks the fields up in the latest alert dialog each time, so it must be called while the
        // change PIN dialog is still the newest one.
        View d = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.edtOldPin)).setText(old);
        ((EditText) d.findViewById(R.id.edtNewPin)).setText(pin);
        ((EditText) d.findViewById(R.id.edtConfirmPin)).setText(confirm);
        d.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void renewalChangePinAboutLogOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = accountTab(main);
        // After payment the expiry lies 30 days ahead, so the line shows that date in EE, dd MMM
        // yyyy form and the days-left line stays hidden.
        assertEquals("Renew your subscription on " + new SimpleDateFormat("EE, dd MMM yyyy").format(new Date(System.currentTimeMillis() + 30 * 86400000L)) + ".",
                text(main, R.id.tvSubDate));
        assertEquals(View.GONE, main.findViewById(R.id.tvSubDesc).getVisibility());

        // Row 1 opens About, and its intent is fed to a new AboutAppActivity to read the version
        // line.
        TestServer.tapRow(rows, 1);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals("Version 1.0.15 (16)", text(Robolectric.buildActivity(AboutAppActivity.class, about).setup().get(), R.id.tvVersion));

        // PINs with a leading 0 travel as numbers: the old one still matches, the new one logs in
        server.subscriber(1).put("PIN", "0864");
        // Row 0 opens the change PIN dialog. On success the screen finishes and queues
        // LoginActivity.
        TestServer.tapRow(rows, 0);
        changePin("0864", "0246", "0246");
        TestServer.await(main::isFinishing);
        assertEquals("Success: PIN changed. Please log in again.", ShadowToast.getTextOfLatestToast());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View pad = login.findViewById(R.id.pin_lock_view);
        // Presses each digit by finding the PIN pad touchable whose text equals it.
        for (char key : "0246".toCharArray())
            for (View b : pad.getTouchables()) if (((Button) b).getText().toString().equals("" + key)) b.performClick();
        TestServer.await(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // A fresh MainActivity is needed because the first one finished. Row 2 logs out and
        // records 200 under logoutresponse.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.tapRow(accountTab(main), 2);
        TestServer.await(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(200, prefs.getInt("logoutresponse", 0));
    }

    @Test
    public void renewalLineFollowsDaysLeft() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        accountTab(main);
        // The account fragment is the first child of the navigation host, reached here so
        // SubscriptionInfo can be called directly after each expiry change.
        AccountFragment f = (AccountFragment) main.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments().get(0);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long hour = 3600000L;
        // The extra hour keeps each case clear of a day boundary while the test runs: 25 hours
        // reads as 1 day and 73 hours as 3 days. An expiry one hour in the past hides the
        // days-left line.
        long[] ahead = {25 * hour, 73 * hour, -hour};
        String[] line = {"you have 1 day to renewal date.", "you have 3 days to renewal date.", null};
        for (int i = 0; i < 3; i++) {
            prefs.edit().putString("SubscriptionExpiry", iso.format(new Date(System.currentTimeMillis() + ahead[i]))).commit();
            f.SubscriptionInfo();
            assertEquals(line[i] == null ? View.GONE : View.VISIBLE, main.findViewById(R.id.tvSubDesc).getVisibility());
            if (line[i] != null) assertEquals(line[i], text(main, R.id.tvSubDesc));
        }
        // Only the last, past expiry is checked here, and it replaces the date with the payment
        // prompt.
        assertEquals("Pay your Subscription.", text(main, R.id.tvSubDate));
    }

    @Test
    public void changePinChecksLengthMatchAndOldPin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.tapRow(accountTab(main), 0);
        // The dialog view is captured once; each invalid entry leaves that same dialog open with a
        // field error set.
        View d = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        changePin("12", "5678", "5678");
        assertEquals("Invalid Old Pin Length", ((EditText) d.findViewById(R.id.edtOldPin)).getError().toString());
        changePin("1234", "5678", "5679");
        assertEquals("Confirm Pin Does Not Match", ((EditText) d.findViewById(R.id.edtConfirmPin)).getError().toString());
        // A well-formed entry with the wrong old PIN (subscriber 1's is 1234) gets the server's
        // error toast and leaves the screen open.
        changePin("4321", "5678", "5678");
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Change Failed! Old PIN does not match.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
