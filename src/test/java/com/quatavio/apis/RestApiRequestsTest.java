/*
 * Calls RestApiRequests directly against an ApiServer started fresh for each test, using the
 * Robolectric application context and its default shared preferences. Besides returning each reply
 * body as a string, the class records HTTP status codes under per-call preference keys, and
 * several tests check both. Authorized calls depend on the token that TestServer.token stores, so
 * tests that need one store it first.
 */
package com.quatavio.apis;

import static com.quatavio.TestServer.DEMO_PIN;
import static com.quatavio.TestServer.DEMO_SUBID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quatavio.R;
import com.quatavio.TestServer;
import com.quatavio.stubserver.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class RestApiRequestsTest {
    private ApiServer server;
    private Context context;
    private SharedPreferences prefs;
    private RestApiRequests api;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        api = new RestApiRequests(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginStoresItsStatusUnderLoginresponseAndReturnsTheBody() throws Exception {
        // The same key is overwritten on every Login call. A wrong PIN stores 400. A right PIN for
        // an unpaid subscriber stores 412 with PINStatus 2. Once the subscriber is paid, it stores
        // 200 with PINStatus 1.
        assertEquals("Wrong PIN.", new JSONObject(api.Login(1, DEMO_SUBID, "9999", "0712345678", "S1")).getString("Message"));
        assertEquals(400, prefs.getInt("loginresponse", 0));
        assertEquals(2, new JSONObject(api.Login(1, DEMO_SUBID, DEMO_PIN, "0712345678", "S1")).getInt("PINStatus"));
        assertEquals(412, prefs.getInt("loginresponse", 0));
        TestServer.paid(server, 1);
        assertEquals(1, new JSONObject(api.Login(1, DEMO_SUBID, DEMO_PIN, "0712345678", "S1")).getInt("PINStatus"));
        assertEquals(200, prefs.getInt("loginresponse", 0));
    }

    @Test
    public void tokenIsRefusedForAWrongPin() throws Exception {
        // A refusal is not an exception: the error body comes back as the returned string and has
        // no access_token.
        JSONObject refused = new JSONObject(api.getTokenMain(DEMO_SUBID, "9999"));
        assertEquals("invalid_grant", refused.getString("error"));
        assertFalse(refused.has("access_token"));
        assertTrue(new JSONObject(api.getTokenMain(DEMO_SUBID, DEMO_PIN)).has("access_token"));
    }

    @Test
    public void callsWithoutTheStoredTokenGetTheAuthorizationMessage() throws Exception {
        // With no token stored yet, the reply carries the app's authorization message and 401 is
        // stored under subcresponse.
        assertEquals(context.getString(R.string.authorization), new JSONObject(api.subscriptions(1)).getString("Message"));
        assertEquals(401, prefs.getInt("subcresponse", 0));
        TestServer.token(context, DEMO_SUBID, DEMO_PIN);
        assertEquals("1001", new JSONArray(api.subscriptions(1)).getJSONObject(0).getString("MemberNo"));
        assertEquals(200, prefs.getInt("subcresponse", 0));
    }

    @Test
    public void statementIsAPdfStreamAndARefusalThrows() throws Exception {
        LocalDate today = LocalDate.now();
        TestServer.token(context, DEMO_SUBID, DEMO_PIN);
        byte[] head = new byte[5];
        // getMonthStatement returns a stream, and its first five bytes are the PDF file signature.
        api.getMonthStatement(1, today.getYear(), today.getMonthValue()).read(head);
        assertEquals("%PDF-", new String(head, "US-ASCII"));
        // Once the stored token is removed, the annual statement request fails as an IOException
        // rather than as a string reply.
        prefs.edit().remove("token").commit();
        assertThrows(IOException.class, () -> api.getAnnualStatement(1, today.getYear(), 1));
    }

    @Test
    public void unreachableServerGivesMinus8080AndNoStatus() {
        server.stop();
        // With the server stopped, both calls return the string -8080 instead of a body.
        assertEquals("-8080", api.getTokenMain(DEMO_SUBID, DEMO_PIN));
        assertEquals("-8080", api.Companies());
        // The default here is -1, so reading 0 shows that Companies writes 0 to companyresponse
        // when no reply arrives.
        assertEquals(0, prefs.getInt("companyresponse", -1));
    }

    @Test
    public void isJSONValidAcceptsOnlyObjectsAndArrays() {
        assertTrue(api.isJSONValid("{\"Id\":1}"));
        assertTrue(api.isJSONValid("[]"));
        assertFalse(api.isJSONValid("-8080"));
        assertFalse(api.isJSONValid("<html></html>"));
    }

    @Test
    public void tokenMinutesCountFromTheStoredIssuedTime() throws Exception {
        TestServer.token(context, DEMO_SUBID, DEMO_PIN);
        assertEquals(0, api.token_minutes());
        // Moving .issued back 31 minutes in RFC 1123 form makes token_minutes return 31, so it
        // counts minutes from that stored time to now.
        prefs.edit().putString(".issued", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(31))).commit();
        assertEquals(31, api.token_minutes());
    }
}
