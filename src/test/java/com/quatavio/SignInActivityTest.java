/*
 * Drives SignInActivity against an ApiServer that each test starts and stops, so every case begins
 * from the server's initial subscribers. The signIn helper fills the three fields and clicks
 * login. Tests then poll with TestServer.await until the background work shows up as a started
 * activity, a toast or a hidden progress dialog. They also check what sign-in wrote to the default
 * shared preferences.
 */
package com.quatavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quatavio.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in restores the account and goes on to the PIN login; the demo account goes straight in. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds and resumes a new activity on every call, so a test that signs in twice works with
     * two separate screens.
     */
    private SignInActivity signIn(String id, String phone, String pin) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        a.edtNationalID.setText(id);
        a.et_phoneno.setText(phone);
        a.et_pin.setText(pin);
        a.btnLogin.performClick();
        return a;
    }

    @Test
    public void restoresAccountToPinLogin() throws Exception {
        SignInActivity a = signIn("23456789", "0722000111", "4321");
        // peekNextStartedActivity leaves the intent queued and the next line's
        // getNextStartedActivity consumes it, so the later assertNull only sees activities started
        // after this point.
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(2, prefs.getInt("AccountActive", 0));
        assertEquals(2, prefs.getInt("SubscriberID", 0));
        // The stored SubID must equal the psubGUID in the server's own record for subscriber 2.
        assertEquals(server.subscriber(2).getString("psubGUID"), prefs.getString("SubID", ""));
        assertNotNull(prefs.getString("token", null));
        // Reuses the same screen with a wrong PIN: the token refusal ends in the server's error
        // toast and starts nothing.
        a.Pin = "1111";
        a.getToken();
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: The user name or PIN is incorrect.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void demoAccountLogsStraightIn() throws Exception {
        SignInActivity a = signIn("12345", "0712345678", TestServer.DEMO_PIN);
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(a).getInt("PINStatus", 0));
    }

    @Test
    public void unreadableOrFailedSubscriberDetailsStop() throws Exception {
        // Removing psubActivated from the record makes the subscriber details unreadable, so
        // sign-in must toast, hide its progress dialog and stay on this screen.
        server.subscriber(2).remove("psubActivated");
        SignInActivity a = signIn("23456789", "0722000111", "4321");
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(a.progressDialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Calls SubscriberDetails directly with a GUID the server does not know, which reaches the
        // failed-request branch instead of the parse failure.
        a.SubID = "unknown";
        a.SubscriberDetails();
        TestServer.await(() -> !a.progressDialog.isShowing());
        assertEquals("Error: Not Found! No subscribers with psubGUID unknown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldOrWrongPinStops() throws Exception {
        // Empty fields stop at an error on the National ID field; a wrong PIN reaches the server
        // and ends in its restore-failed toast.
        SignInActivity a = signIn("", "", "");
        assertEquals("Please Enter National ID", a.edtNationalID.getError().toString());
        signIn("23456789", "0722000111", "1111");
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Restore Failed! No account matches this ID, phone number and PIN.", ShadowToast.getTextOfLatestToast());
    }
}
