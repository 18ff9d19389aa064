/*
 * Robolectric tests for ActivatePin against a stub ApiServer, with SubIndex written to preferences
 * before the activity is created. The submit helper fills the three PIN fields, presses Submit
 * and, when given a field, checks its error. Invalid lengths and a mismatch are reported on the
 * fields; a wrong old PIN comes back from the server as a toast; the right one activates the
 * account, stores it and starts LoginActivity. A server record with a field removed ends in an
 * error toast with nothing started.
 */
package com.quatavio.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.quatavio.LoginActivity;
import com.quatavio.TestServer;
import com.quatavio.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ActivatePin checks the PINs, activates with the old one, then goes on to the PIN login. */
@RunWith(RobolectricTestRunner.class)
public class ActivatePinTest {
    private ApiServer server;
    private ActivatePin a;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void submit(String old, String pin, String confirm, EditText field, String error) {
        a.edtOldPin.setText(old);
        a.edtNewPin.setText(pin);
        a.edtConfirmPin.setText(confirm);
        a.btnSubmit.performClick();
        // A null field marks a submission that gets past the local checks and goes to the server,
        // so no field error is read.
        if (field != null) assertEquals(error, field.getError().toString());
    }

    @Test
    public void checksPinsThenActivatesToPinLogin() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Written with commit before the activity is built, so the activity finds SubIndex when it
        // starts.
        prefs.edit().putInt("SubIndex", 3).commit();
        a = Robolectric.buildActivity(ActivatePin.class).setup().get();
        // The four local checks run in order: old PIN length, new PIN length, confirm PIN length,
        // then whether the two new PINs match.
        submit("432", "5555", "5555", a.edtOldPin, "Invalid Old Pin Length");
        submit("4321", "555", "5555", a.edtNewPin, "Invalid New Pin Length");
        submit("4321", "5555", "", a.edtConfirmPin, "Invalid Confirm Pin Length");
        submit("4321", "5555", "5556", a.edtConfirmPin, "Confirm Pin Does Not Match");
        // A well-formed but wrong old PIN passes the local checks, and the server's rejection
        // comes back as a toast.
        submit("9999", "5555", "5555", null, null);
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Activation Failed! Old PIN does not match.", ShadowToast.getTextOfLatestToast());

        submit("4321", "5555", "5555", null, null);
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, prefs.getInt("AccountActive", 0));
        assertEquals(2, prefs.getInt("SubscriberID", 0));
        // Success marks the account active, stores subscriber 2, and saves the new PIN in the
        // server's record for that subscriber.
        assertEquals("5555", server.subscriber(2).getString("PIN"));
    }

    @Test
    public void unreadableSubscriberDetailsShowErrorAndStay() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("SubIndex", 3).commit();
        // The field is removed before the activity is built, so the subscriber details read after
        // activation cannot be parsed.
        server.subscriber(2).remove("psubPhoneNumber");
        a = Robolectric.buildActivity(ActivatePin.class).setup().get();
        submit("4321", "5555", "5555", null, null);
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(a).getNextStartedActivity());
        // No activity is started and AccountActive stays at its default of 0.
        assertEquals(0, prefs.getInt("AccountActive", 0));
    }
}
