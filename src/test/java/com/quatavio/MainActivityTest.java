package com.quatavio;

import static com.quatavio.TestServer.DEMO_PIN;
import static com.quatavio.TestServer.DEMO_SUBID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.quatavio.fragments.AccountFragment;
import com.quatavio.fragments.HomeFragment;
import com.quatavio.fragments.HomeFragmentTest;
import com.quatavio.fragments.SubscriptionsFragment;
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

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** The main screen's tabs, the Transact notice, the log-outs, the update notice and the review request. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ApiServer server;
    private final Context c = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        TestServer.paid(server, 1);
        TestServer.login(c, 1, DEMO_SUBID, DEMO_PIN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Object tab(MainActivity main, int item) {
        main.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The notice shown, if any, after a launch. */
    private static String notice() {
        Dialog d = ShadowDialog.getLatestDialog();
        String message = d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
        if (d != null) d.dismiss();
        return message;
    }

    @Test
    public void tabsAndTransactNotice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(tab(main, R.id.navigation_subscriptions) instanceof SubscriptionsFragment);
        assertTrue(tab(main, R.id.navigation_account) instanceof AccountFragment);
        assertTrue(tab(main, R.id.navigation_home) instanceof HomeFragment);
        main.findViewById(R.id.navigation_transact).performClick();
        assertEquals("Coming Soon.", notice());
        assertEquals("16", main.app_version);
    }

    private static void loggedOut(MainActivity main) throws Exception {
        assertEquals(LoginActivity.class.getName(), HomeFragmentTest.next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void oldTokenOnResumeOrDoubleBackLogsOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals("Success: Please click BACK again to Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        loggedOut(main);

        TestServer.login(c, 1, DEMO_SUBID, DEMO_PIN);
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        prefs.edit().putString(".issued", f.format(System.currentTimeMillis() - 31 * 60000)).commit();
        loggedOut(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private String launch(int installed, int launches) throws Exception {
        PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        p.versionCode = installed;
        shadowOf(c.getPackageManager()).installPackage(p);
        prefs.edit().putInt("key_laugh_count", launches - 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return notice() + (main.reviewInfo != null ? " review" : "");
    }

    @Test
    public void updateNoticeOnEvenLaunchesWhenRemoteIsNewerAndReviewOnLaunches10To15() throws Exception {
        assertEquals("null", launch(16, 8));
        assertEquals("null review", launch(15, 11));
        assertEquals("A new version of the app is available. review", launch(15, 10));
        assertEquals("A new version of the app is available.", launch(15, 16));
    }
}
