/*
 * Robolectric tests for the activation form against a stub ApiServer. The first test presses
 * Complete after filling each field in turn, and checks that each press reports the next missing
 * or invalid field, as a field error or as an "Error: " toast. A full, valid submission then signs
 * up, stores the new subscriber in preferences and starts LoginActivity. The second test removes a
 * field from the server's new subscriber record after sign-up, and checks that the form reports an
 * error and stays put.
 */
package com.quatavio.signup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.quatavio.LoginActivity;
import com.quatavio.R;
import com.quatavio.TestServer;
import com.quatavio.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The activation form checks its fields in order, signs up and goes on to the PIN login. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivationTest {
    private ApiServer server;
    /**
     * Each test builds its own activity and assigns it here, and the type, error and toast helpers
     * read it.
     */
    private AccountActivation a;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void error(int id, String text) {
        a.btnComplete.performClick();
        // String.valueOf turns a missing error into the text "null", so an absent error fails as a
        // plain mismatch and does not throw.
        assertEquals(text, String.valueOf(((EditText) a.findViewById(id)).getError()));
    }

    /**
     * Checks that are not tied to one field are reported as a toast prefixed with "Error: ".
     */
    private void toast(String text) {
        a.btnComplete.performClick();
        assertEquals("Error: " + text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksInOrderThenSignsUpToPinLogin() throws Exception {
        a = Robolectric.buildActivity(AccountActivation.class).setup().get();
        Spinner company = a.findViewById(R.id.spCompany);
        TestServer.await(() -> company.getAdapter() != null);
        // The company list arrives asynchronously, and once in it holds three entries.
        assertEquals(3, company.getCount());
        a.link_to_terms.performClick();
        // The terms link loads the terms URL into the form's own WebView.
        assertEquals(a.getString(R.string._URL_TERMS), shadowOf(a.mWebview).getLastLoadedUrl());
        shadowOf(a.mWebview).performSuccessfulPageLoadClientCallbacks();
        a.mWebview.loadUrl(a.getString(R.string._URL_TERMS));
        shadowOf(getMainLooper()).idle();
        a.mWebview.loadUrl(a.getString(R.string._URL_TERMS) + "#fees"); // a link inside the terms
        shadowOf(getMainLooper()).idle();
        // Loading the terms page again and then an anchor inside it keeps the WebView shown.
        assertTrue(a.mWebview.isShown());

        // From here each step fixes one field and expects the next complaint, which proves the
        // order: company, member number, gender, birth date, ID, phone, PIN lengths, PIN match,
        // terms.
        toast("Please Select Company");
        company.setSelection(1, false);
        shadowOf(getMainLooper()).idle();
        error(R.id.edtMemberNo, "Please Enter Member Number");
        type(R.id.edtMemberNo, "1004");
        toast("Please Select Gender");
        a.findViewById(R.id.radioFemaleButton).performClick();
        error(R.id.et_dob, "Please Enter Date of Birth");
        a.btnDob.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Accepting the date dialog without changing it fills in its preset date.
        assertEquals("1980-01-01", a.et_dob.getText().toString());
        error(R.id.edtNationalID, "Please Enter National ID");
        type(R.id.edtNationalID, "34567890");
        error(R.id.et_phoneno, "Please Enter Phone Number");
        type(R.id.et_phoneno, "0733000222");
        type(R.id.edtNewPin, "246");
        // A three-digit PIN is rejected and a four-digit one is accepted.
        error(R.id.edtNewPin, "Invalid New Pin Length");
        type(R.id.edtNewPin, "2468");
        error(R.id.edtConfirmPin, "Invalid Confirm Pin Length");
        type(R.id.edtConfirmPin, "2469");
        error(R.id.edtConfirmPin, "Confirm Pin Does Not Match");
        type(R.id.edtConfirmPin, "2468");
        toast("Please Agree to Terms and Conditions.");

        a.checkAgree.setChecked(true);
        a.btnComplete.performClick();
        // Sign-up runs asynchronously, so the test peeks until an activity is started.
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(2, prefs.getInt("AccountActive", 0));
        assertEquals(3, prefs.getInt("SubscriberID", 0));
        assertEquals(server.subscriber(3).getString("psubGUID"), prefs.getString("SubID", ""));
        // AccountActive becomes 2 and the new member is subscriber 3 on the server, whose GUID and
        // PIN match what the form stored and sent.
        assertEquals("2468", server.subscriber(3).getString("PIN"));
    }

    @Test
    public void unreadableSubscriberDetailsShowErrorAndStay() throws Exception {
        a = Robolectric.buildActivity(AccountActivation.class).setup().get();
        Spinner company = a.findViewById(R.id.spCompany);
        TestServer.await(() -> company.getAdapter() != null);
        company.setSelection(1, false);
        shadowOf(getMainLooper()).idle();
        type(R.id.edtMemberNo, "1004");
        a.findViewById(R.id.radioFemaleButton).performClick();
        // The birth date is typed directly here and not picked from the dialog.
        type(R.id.et_dob, "1980-01-01");
        type(R.id.edtNationalID, "34567890");
        type(R.id.et_phoneno, "0733000222");
        type(R.id.edtNewPin, "2468");
        type(R.id.edtConfirmPin, "2468");
        a.checkAgree.setChecked(true);
        a.btnComplete.performClick();
        // Signed up; the token and subscriber steps wait for the main looper.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Polls for at most 200 × 50 ms, about 10 seconds, without idling the looper, so the later
        // steps cannot run before the record is changed.
        for (int i = 0; i < 200 && prefs.getInt("Signupresponse", 0) != 200; i++) Thread.sleep(50);
        // Removing the phone number makes the subscriber details that the next step reads
        // unreadable.
        server.subscriber(3).remove("psubPhoneNumber");
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(a).getNextStartedActivity());
        // AccountActive stays at its default of 0, so the account is not marked active.
        assertEquals(0, prefs.getInt("AccountActive", 0));
    }
}
