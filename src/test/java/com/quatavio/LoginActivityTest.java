package com.quatavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quatavio.signup.ActivatePin;
import com.quatavio.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** The PIN pad logs a stored account in; forgot PIN resets it and goes on to ActivatePin. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ApiServer server;
    private SharedPreferences prefs;
    private LoginActivity a;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("SubscriberID", 2).putString("SubID", server.subscriber(2).getString("psubGUID"))
                .putString("PhoneNumber", "0722000111").putString("NationalID", "23456789").commit();
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(String pin) {
        ViewGroup pad = a.findViewById(R.id.pin_lock_view);
        for (char c : pin.toCharArray())
            for (int i = 0; i < pad.getChildCount(); i++)
                if (((Button) pad.getChildAt(i)).getText().toString().equals(String.valueOf(c))) pad.getChildAt(i).performClick();
    }

    private void logsIn(int pinStatus) throws Exception {
        type("4321");
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(pinStatus, prefs.getInt("PINStatus", 0));
    }

    @Test
    public void pinLogsInPaidOrUnpaid() throws Exception {
        logsIn(2);
        TestServer.paid(server, 2);
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logsIn(1);
        assertTrue(prefs.getString("SubscriptionExpiry", "").startsWith(LocalDate.now().plusDays(30).toString()));
    }

    @Test
    public void wrongPinOrRefusedTokenShowsMessageAndClearsPad() throws Exception {
        type("1111");
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Wrong PIN.", ShadowToast.getTextOfLatestToast());
        assertEquals("\u25CB\u25CB\u25CB\u25CB", ((TextView) a.findViewById(R.id.indicator_dots)).getText().toString());
        server.subscriber(2).put("psubGUID", "3f2504e0-0000-0000-0000-000000000000");
        type("4321");
        TestServer.await(() -> !ShadowToast.getTextOfLatestToast().endsWith("Wrong PIN."));
        assertEquals("Error: The user name or PIN is incorrect.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.lyt_progress.getVisibility());
        assertEquals("\u25CB\u25CB\u25CB\u25CB", ((TextView) a.findViewById(R.id.indicator_dots)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void forgotPinChecksPhoneAndIdThenResets() throws Exception {
        a.tvForgotPin.performClick();
        a.edtPhoneNo.setText("072200011");
        a.btnReset.performClick();
        assertEquals("Invalid Phone No. Length", a.edtPhoneNo.getError().toString());
        a.edtPhoneNo.setText("0722000112");
        a.btnReset.performClick();
        assertEquals("Invalid Phone No.", a.edtPhoneNo.getError().toString());
        a.edtPhoneNo.setText("0722000111");
        a.edtNationalID.setText("12345");
        a.btnReset.performClick();
        assertEquals("Invalid National ID.", a.edtNationalID.getError().toString());
        a.edtNationalID.setText("23456789");
        a.btnReset.performClick();
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ActivatePin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.getInt("AccountActive", 0));
    }
}
