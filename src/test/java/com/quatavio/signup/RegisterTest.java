/*
 * Drives the member sign-up screens against a stub API server that is started before each test and
 * stopped after it. setUp opens PageA, selects company index 1 and waits for three factories, and
 * the next helper submits a factory and a member number, then waits for the lookup to end. The
 * tests check where each member record leads: a prefilled PageB whose registration stores the
 * subscriber in the default preferences and opens ActivatePin, alert messages for incomplete or
 * already registered members, and PageB keeping typed edits across a stop and restart.
 */
package com.quatavio.signup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import com.quatavio.R;
import com.quatavio.TestServer;
import com.quatavio.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** PageA looks the member up, PageB comes prefilled and registers, then ActivatePin. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private ApiServer server;
    private PageA a;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        a = Robolectric.buildActivity(PageA.class).setup().get();
        // Polls until the factory spinner has an adapter, so the company selection below happens
        // after PageA's first load has produced one.
        TestServer.await(() -> a.spFactory.getAdapter() != null);
        a.spCompany.setSelection(1, false);
        // Changing the company refills the factory list; waiting for exactly 3 entries makes sure
        // the factory indexes 1 and 2 that next passes exist.
        TestServer.await(() -> a.spFactory.getCount() == 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * factory is a spinner index into the three loaded factories, and member is the member number
     * typed into edtMemberNo.
     */
    private void next(int factory, String member) throws Exception {
        a.spFactory.setSelection(factory, false);
        shadowOf(a).setCurrentFocus(a.edtMemberNo);
        a.edtMemberNo.setText(member);
        // Runs main-looper work that falls due within the next second, so anything scheduled by
        // the typing has run before the click.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Keeps the dialog that is showing before the click, so the wait below can tell a new
        // dialog from an old one.
        Dialog before = ShadowDialog.getLatestDialog();
        a.btnNext.performClick();
        // The lookup has ended once an activity was started or a new dialog other than a
        // ProgressDialog appeared; a progress dialog alone means the request is still running.
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    @Test
    public void looksUpMemberThenRegisters() throws Exception {
        next(2, "1004");
        assertEquals(PageB.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Built without the intent PageA started, so the prefilled names, ID, phone and gender
        // asserted below can't come from that intent's extras.
        PageB b = Robolectric.buildActivity(PageB.class).setup().get();
        b.link_to_terms.performClick();
        // Robolectric's WebView loads nothing itself; this fires the client callbacks that a
        // successful page load would.
        shadowOf(b.mWebview).performSuccessfulPageLoadClientCallbacks();
        b.mWebview.loadUrl(b.getString(R.string._URL_TERMS));
        shadowOf(getMainLooper()).idle();
        b.mWebview.loadUrl(b.getString(R.string._URL_TERMS) + "#fees"); // a link inside the terms
        shadowOf(getMainLooper()).idle();
        assertTrue(b.mWebview.isShown());
        assertEquals("Grace Akinyi Atieno", b.et_firstname.getText() + " " + b.et_middlename.getText() + " " + b.et_lastname.getText());
        assertEquals("34567890 0733000222", b.edtNationalID.getText() + " " + b.et_phoneno.getText());
        assertTrue(((RadioButton) b.findViewById(R.id.radioFemaleButton)).isChecked());
        // Opens the date-of-birth picker and accepts the date it offers with its positive button.
        b.btnDob.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        b.checkAgree.setChecked(true);
        shadowOf(getMainLooper()).idle();
        b.btnComplete.performClick();
        // Registration goes to the stub server, so the test polls until PageB starts its next
        // activity.
        TestServer.await(() -> shadowOf(b).peekNextStartedActivity() != null);
        assertEquals(ActivatePin.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(b);
        // The stored SubID must equal psubGUID of server.subscriber(3), which ties the saved login
        // to the record the server created.
        assertEquals(4, prefs.getInt("SubIndex", 0));
        assertEquals(server.subscriber(3).getString("psubGUID"), prefs.getString("SubID", ""));
        assertEquals("Success: Registered Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberWithoutIdOrRegisteredGetsNotice() throws Exception {
        // Member 1003 at factory index 2 has no National ID, so the lookup stops with this alert
        // instead of opening PageB.
        next(2, "1003");
        assertEquals("Farmer Registration with this factory is incomplete. National ID not Submitted.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        next(1, "1001");
        assertEquals("Farmer already Registered!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void returningToPageBKeepsTypedEdits() throws Exception {
        next(2, "1004");
        ActivityController<PageB> controller = Robolectric.buildActivity(PageB.class).setup();
        PageB b = controller.get();
        b.et_phoneno.setText("0733999888");
        b.findViewById(R.id.radioMaleButton).performClick();
        // The same PageB instance goes through pause, stop, restart, start and resume without
        // being recreated, so the phone number and the Male choice must still be there.
        controller.pause().stop().restart().start().resume();
        assertEquals("0733999888", b.et_phoneno.getText().toString());
        assertTrue(((RadioButton) b.findViewById(R.id.radioMaleButton)).isChecked());
    }
}
