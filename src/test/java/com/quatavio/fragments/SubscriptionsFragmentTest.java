/*
 * Robolectric tests for the Subscriptions tab and the AddAccount screen, run against a stub
 * ApiServer that setUp starts and tearDown stops. Before any activity is built, setUp signs in the
 * demo member by writing SubscriberID and SubID to the default shared preferences and fetching a
 * token. The helpers subscriptions and pick block on TestServer.await until the asynchronous loads
 * are in, and only then read rows or select spinner entries. The tests cover listing and adding an
 * account, closing the loading dialog when the user leaves mid-load, an unknown member number, and
 * pressing Add before any list has loaded.
 */
package com.quatavio.fragments;

import static com.quatavio.TestServer.DEMO_PIN;
import static com.quatavio.TestServer.DEMO_SUBID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.MainActivity;
import com.quatavio.R;
import com.quatavio.TestServer;
import com.quatavio.signup.AddAccount;
import com.quatavio.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Subscriptions tab lists the accounts; Add account links another member and goes back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsFragmentTest {
    /**
     * Each test gets its own instance from ApiServer.start(), and tearDown stops it;
     * addWithoutListsAsksForCompany stops it early on purpose.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        Context c = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activities built later in each test read
        // SubscriberID 1 and the demo SubID as soon as they are created.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("SubscriberID", 1).putString("SubID", DEMO_SUBID).commit();
        // Fetches a token for the demo member now, so screens that call the API find the member
        // already signed in.
        TestServer.token(c, DEMO_SUBID, DEMO_PIN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the main screen's Subscriptions tab and waits for its list to show n rows. */
    private static RecyclerView subscriptions(MainActivity main, int n) throws Exception {
        main.findViewById(R.id.navigation_subscriptions).performClick();
        // Idling the main looper runs the tab switch and lets the fragment send its list request.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.lvSubscriptions);
        // The lambda reads the adapter on each poll, because the adapter is set only once the
        // reply arrives; n is 1 before an account is added and 2 after.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n);
        return list;
    }

    /** Picks a row once the list being loaded is in. */
    private static void pick(Spinner spinner, int position) throws Exception {
        // Waits for the latest dialog, the loading one, to close and for the spinner to hold more
        // than position entries; for example, position 2 needs at least 3.
        TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing() && spinner.getCount() > position);
        // Passing false selects without animation, and idling then runs the selection listener on
        // the main looper.
        spinner.setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsAccountsThenAddsOne() throws Exception {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // can be clicked straight away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = subscriptions(main, 1);
        assertEquals("Gatura Factory", ((TextView) list.getChildAt(0).findViewById(R.id.tvFactoryName)).getText().toString());
        assertEquals("John Kamau Mwangi - 1001", ((TextView) list.getChildAt(0).findViewById(R.id.tvAccount)).getText().toString());

        main.findViewById(R.id.LtAddAccount).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Add account both starts AddAccount and finishes the main screen, so the started intent
        // is captured before the activity goes away.
        assertTrue(main.isFinishing());
        // AddAccount is built from the exact intent the main screen started, so it gets whatever
        // extras that intent carries.
        AddAccount add = Robolectric.buildActivity(AddAccount.class, next).setup().get();
        pick(add.findViewById(R.id.spCompany), 2);
        pick(add.findViewById(R.id.spFactory), 2);
        ((EditText) add.findViewById(R.id.edtMemberNo)).setText("2002");
        add.findViewById(R.id.btnAdd).performClick();
        // Adding runs asynchronously; the screen finishes only after a success reply, and it shows
        // the toast checked below.
        TestServer.await(add::isFinishing);
        assertEquals("Success: Account Added Successfully!", ShadowToast.getTextOfLatestToast());
        next = shadowOf(add).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A fresh MainActivity built from AddAccount's intent must now list two accounts, with the
        // new factory in the second row.
        list = subscriptions(Robolectric.buildActivity(MainActivity.class, next).setup().get(), 2);
        assertEquals("Mukurwe Factory", ((TextView) list.getChildAt(1).findViewById(R.id.tvFactoryName)).getText().toString());
    }

    @Test
    public void leavingWhileTheListLoadsClosesItsDialog() throws Exception {
        MainActivity main = HomeFragmentTest.dashboard(server, 1, DEMO_SUBID, DEMO_PIN);
        // Holding the server's monitor keeps its reply pending, so the loading dialog is still up
        // when it is captured and the Home tab is tapped.
        synchronized (server) { // the server answers nothing until the user has left
            main.findViewById(R.id.navigation_subscriptions).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog loading = ShadowDialog.getLatestDialog();
            main.findViewById(R.id.navigation_home).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog captured before leaving has to be closed by the tab switch itself, not by
            // a reply.
            assertFalse(loading.isShowing());
        }
        RecyclerView receipts = main.findViewById(R.id.lvReceipts);
        // Once the monitor is released the Home tab's receipts still load, which shows the
        // activity is still working after the abandoned request.
        TestServer.await(() -> receipts.getAdapter() != null);
    }

    @Test
    public void unknownMemberIsNotAdded() throws Exception {
        // Built without an intent, unlike the AddAccount in the first test.
        AddAccount add = Robolectric.buildActivity(AddAccount.class).setup().get();
        pick(add.findViewById(R.id.spCompany), 1);
        pick(add.findViewById(R.id.spFactory), 1);
        ((EditText) add.findViewById(R.id.edtMemberNo)).setText("9999");
        add.findViewById(R.id.btnAdd).performClick();
        // The rejection arrives asynchronously, so the test waits for any toast before comparing
        // its text.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Could not Get Farmer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addWithoutListsAsksForCompany() throws Exception {
        server.stop(); // no list loads, so no row is ever selected
        AddAccount add = Robolectric.buildActivity(AddAccount.class).setup().get();
        // The failed list loads still close their loading dialog; the test waits for that before
        // typing.
        TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) add.findViewById(R.id.edtMemberNo)).setText("2002");
        add.findViewById(R.id.btnAdd).performClick();
        // Checked right after the click with no wait, because the missing company is reported
        // before any request is sent.
        assertEquals("Error: Please Select Company", ShadowToast.getTextOfLatestToast());
    }
}
