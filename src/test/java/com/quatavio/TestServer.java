package com.quatavio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.apis.RestApiRequests;
import com.quatavio.stubserver.ApiServer;

import org.json.JSONObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared test helper for the stand-in API server (start it with ApiServer.start(), stop it with stop()). */
public final class TestServer {
    /** The demo subscriber: index 1, national ID 12345, phone 0712345678, subscription 1 to member 1001. */
    public static final String DEMO_SUBID = "3f2504e0-4f89-11d3-9a0c-0305e82c3301", DEMO_PIN = "1234";

    /** Marks a subscriber's subscription paid, which only test code may do. */
    public static void paid(ApiServer server, int subscriber) throws Exception {
        server.subscriber(subscriber).put("paid", true);
    }

    /** Gets a token and stores it under the keys the app's screens use. */
    public static void token(Context context, String subId, String pin) throws Exception {
        JSONObject token = new JSONObject(new RestApiRequests(context).getTokenMain(subId, pin));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", token.getString("access_token"))
                .putString(".issued", token.getString(".issued")).putString("expires_in", token.getString("expires_in"))
                .putString("expires", token.getString(".expires")).commit();
    }

    /** Logs a subscriber in and stores what sign-in and the PIN login leave (PINStatus 2 while unpaid), then the token. */
    public static void login(Context context, int subscriber, String subId, String pin) throws Exception {
        JSONObject s = new JSONObject(new RestApiRequests(context).Login(subscriber, subId, pin, "", "S1"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("AccountActive", 2).putInt("SubscriberID", subscriber)
                .putString("SubID", subId).putInt("PINStatus", s.getInt("PINStatus")).putString("SessionId", s.getString("SessionId"))
                .putString("MonthlyFee", s.getString("MonthlyFee")).putString("AnnualFee", s.getString("AnnualFee"))
                .putString("PhoneNumber", s.getString("PhoneNumber")).commit();
        token(context, subId, pin);
    }

    /** Lets the screens' worker threads and the main looper run until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list row as a finger would, so RecyclerTouchListener reports it. */
    public static void tapRow(RecyclerView list, int position) {
        View child = list.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + 5, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Redraws a list and counts the data-changed notices that drawing its rows sends (none is right). */
    public static int changesOnRedraw(ListView list) {
        int[] changes = new int[1];
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        list.invalidateViews();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return changes[0];
    }
}
