/*
 * Hosts the bottom-navigation screen and runs the housekeeping around it. On creation it bumps a
 * launch counter kept in default shared preferences, registers a Play in-app update listener and
 * starts an immediate-update check. On each resume it may log out a stale session, may ask for a
 * Play review, and fetches remote config that can offer a store update. Logging out runs a REST
 * call on a single background thread and hands the parsed reply back to the main thread through a
 * Handler. When the reply carries a positive Id, the user is sent to LoginActivity. The launch
 * count that onResume reads is the value onCreate wrote.
 */
package com.quatavio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.quatavio.apis.RestApiRequests;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Read from preferences and incremented once per onCreate, then reread in onResume to gate the
     * review and update prompts.
     */
    int launchCount;
    /**
     * Static so that the static disableBtn and diagComingSoon can reach it; it holds the view
     * assigned by the latest onCreate.
     */
    static BottomNavigationView navView;
    SharedPreferences prefs;
    /**
     * Used as it stands; changing the key makes getLaunchCount fall back to 0 for existing
     * installs.
     */
    private static final String KEY_LAUNCH_COUNT = "key_laugh_count";
    ProgressDialog progressDialog;
    ReviewManager reviewManager;
    private AppUpdateManager appUpdateManager;
    /**
     * Lets onActivityResult tell the result of the immediate update flow apart from other results.
     */
    private static final int IMMEDIATE_APP_UPDATE_REQ_CODE = 124;
    //Background Thread
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that logOut can hand UI work back from the executor thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Intent mIntent;
    /**
     * Written on the executor thread in logOut and read in the posted main-thread block, so
     * together they carry one logout reply across threads.
     */
    String Message, Title, Id;
    String restApiResponse, SessionId;
    int response;
    ReviewInfo reviewInfo = null;
    private final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    FirebaseRemoteConfigSettings configSettings;
    /**
     * Minimum fetch interval in seconds, so fetches within 60 s of the last one may be answered
     * from cached values.
     */
    long cacheExpiration = 60L;
    /**
     * With the default "0", the version check in onResume gives 0 > installed versionCode, which
     * is false, so no prompt appears until a fetch brings a larger value.
     */
    String title = "", app_version = "0", app_info = "";
    private InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Set by the first back press and cleared 2000 ms later by a delayed Runnable.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_subscriptions, R.id.navigation_account)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);

        // Read, increment, write: on a fresh install the stored 0 becomes 1.
        launchCount = getLaunchCount();
        launchCount++;
        setLaunchCount(launchCount);

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

        // DOWNLOADED shows the install dialog and INSTALLED unregisters this listener; every other
        // status is ignored.
        installStateUpdatedListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                CompleteUpdate();
            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                removeInstallStateUpdateListener();
            }
        };

        // Registered before checkUpdate so that states from a flow started there are observed.
        appUpdateManager.registerListener(installStateUpdatedListener);
        checkUpdate();
        // Built here and applied in onResume, which always runs after onCreate, so the field is
        // set before use.
        configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .build();
    }

    // CHECK IF IS AN UPDATE AVAILABLE or WHETHER AN UPDATE IS ALREADY DOWNLOADED
    private void checkUpdate() {
        // Only a success listener is attached, so a failed info request ends silently.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // CHECK FOR IMMEDIATE UPDATES
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                //START THE UPDATE IMMEDIATELY SHOW THE USER A FULL SCREEN UI
                startUpdateFlow(appUpdateInfo);
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // IF AN IMMEDIATE UPDATE WAS INTERRUPTED, RESUME THE IMMEDIATE UPDATE.
                startUpdateFlow(appUpdateInfo);
            }
        });
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        try {
            // The result returns to onActivityResult under request code 124.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, IMMEDIATE_APP_UPDATE_REQ_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or an OK result does nothing; any other result code runs checkUpdate again,
        // which can restart the flow.
        if (requestCode == IMMEDIATE_APP_UPDATE_REQ_CODE) {
            if (resultCode == RESULT_CANCELED) {
                //DO NOTHING
            } else if (resultCode == RESULT_OK) {
                //SUCCESS
            } else {
                //FAILURE
                checkUpdate();
            }
        }
    }

    /**
     * The dialog is not cancelable, so Install is its only way out. title and app_info are the
     * remote-config fields and stay "" if no fetch has completed yet; app_info is shown as plain
     * text here.
     */
    private void CompleteUpdate() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.quatavio_small);
        builder.setMessage(app_info);
        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (appUpdateManager != null) {
                    appUpdateManager.completeUpdate();
                }
            }

        });
        builder.show();
    }

    private void removeInstallStateUpdateListener() {
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener registered in onCreate stays while the screen is in the background, so an
        // update that finishes downloading meanwhile still asks to be installed.
        removeInstallStateUpdateListener();
        executor.shutdown();
    }

    public int getLaunchCount() {
        // Returns 0 when no count has been stored.
        return prefs.getInt(KEY_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LAUNCH_COUNT, count);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate getLaunchCount sees the new value.
        editor.apply();
    }


    /**
     * Replaces the click listener of the transact item so that a tap shows a dialog instead of
     * navigating; needs navView set by onCreate and runs on every resume.
     */
    public static void disableBtn() {
        View view = navView.findViewById(R.id.navigation_transact);
        view.setOnClickListener(v -> diagComingSoon());
    }

    public static void diagComingSoon() {
        // Takes its context from navView, which is the activity context.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(navView.getContext());
        alertBuilder.setTitle("Page");
        alertBuilder.setIcon(R.drawable.ic_error);
        alertBuilder.setMessage(Html.fromHtml("<font color='#000000'><b>Coming Soon.</b></font>"));
        alertBuilder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        disableBtn();
        RestApiRequests requests = new RestApiRequests(getApplicationContext());
        long minutes = requests.token_minutes();
        // A value of 30 or more starts logOut, but onResume does not return and the remaining
        // steps still run.
        if (minutes >= 30) logOut();

        launchCount = getLaunchCount();
        // The review is requested on every resume while the count is between 10 and 15 inclusive,
        // so a count of 12 resumed twice requests it twice.
        if (launchCount >= 10 && launchCount <= 15) getReviewInfo();
        // Settings and defaults are reapplied before each fetch.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        app_version = mFirebaseRemoteConfig.getString("app_version");
                        app_info = mFirebaseRemoteConfig.getString("app_info");
                        title = mFirebaseRemoteConfig.getString("title");
                        // The update dialog appears only when the remote "app_version" parses as
                        // an integer greater than the installed versionCode and the launch count
                        // is even. For example, with remote 12, installed 11 and a count of 4, it
                        // shows; with a count of 5, it does not. A value that is not a plain
                        // integer shows nothing.
                        if (app_version.matches("\\d{1,9}") && Integer.parseInt(app_version) > getAppVersion(getApplicationContext()) && launchCount % 2 == 0)
                            AppInfo();
                    } else {
                        Log.i(TAG, "Fetch failed");
                    }
                    // Logged on both outcomes; after a failed fetch the fields keep their previous
                    // values.
                    Log.i(TAG, "app_version " + app_version + " V:" + getAppVersion(getApplicationContext()));
                    Log.i(TAG, "app_info " + app_info);
                    Log.i(TAG, "app_title " + title);
                });
    }

    /**
     * Returns 0 if the package lookup throws, which makes any positive remote version look newer.
     */
    public static int getAppVersion(Context context) {
        int v = 0;
        try {
            v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }

    /**
     * Unlike the install dialog, this one renders app_info as HTML.
     */
    public void AppInfo() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
        alertBuilder.setTitle(title);
        alertBuilder.setIcon(R.drawable.quatavio_small);
        alertBuilder.setMessage(Html.fromHtml(app_info));
        alertBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String appPackageName = MainActivity.this.getPackageName();
                try {
                    // Tries the Play Store app first; if no activity handles the market URI, the
                    // catch opens the web listing instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        alertBuilder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.cancel();
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void getReviewInfo() {
        // A new manager is created on each call.
        reviewManager = ReviewManagerFactory.create(MainActivity.this);
        com.google.android.play.core.tasks.Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // We can get the ReviewInfo ONLY IF THE TASK SUCCESSFUL
            if (task.isSuccessful()) {
                // Only a successful request replaces reviewInfo, so a failed one leaves the
                // earlier value in place.
                reviewInfo = task.getResult();
                startReviewFlow();
            }
        });
    }

    public void startReviewFlow() {
        // Skips the launch while no review info has been obtained.
        if (reviewInfo != null) {
            com.google.android.play.core.tasks.Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
            flow.addOnCompleteListener(task -> {
                // Irrespective of this result, the app flow should continue
            });
        }
    }


    @Override
    public void onBackPressed() {
        // A second press within the 2000 ms window runs the default back action and then logOut.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            logOut();
            return;
        }
        doubleBackToExitPressedOnce = true;

        Toasty.success(this, "Please click BACK again to Exit", Toast.LENGTH_SHORT).show();
        // A no-argument Handler uses the current thread's looper, here the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    public void logOut() {
        // The executor has one thread, so overlapping logout calls run one after another.
        executor.execute(() -> {
            //Background work
            try {
                // Falls back to "0" when no session id is stored.
                SessionId = prefs.getString("SessionId","0");
                restApiResponse = new RestApiRequests(getApplicationContext()).LogOut(SessionId);
                // The status is read from the "logoutresponse" preference, not from the returned
                // body.
                response = prefs.getInt("logoutresponse", 0);
                if (response == 200) {
                    // Preset so that if parsing throws, Id stays "0" and the main-thread block
                    // shows the error toast instead of opening the login screen.
                    Id = "0";
                    final JSONObject json = new JSONObject(restApiResponse);
                    Id = json.getString("Id");
                    Title = json.getString("Title");
                    Message = json.getString("Message");
                    Log.i("INFO", "Id: " + Id + " Title " + Title);
                } else {
                    final JSONObject json = new JSONObject(restApiResponse);
                    Message = json.getString("Message");
                    // A non-200 reply whose Message equals the authorization string gets Id "-1"
                    // and a fixed title; any other reply takes Id and Title from the JSON.
                    if (Message.equals(getResources().getString(R.string.authorization))) {
                        Id = "-1";
                        Title = "UnAuthorised";
                    } else {
                        Id = json.getString("Id");
                        Title = json.getString("Title");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //UI Thread work here
            handler.post(() -> {
                // Reread on the main thread before choosing the outcome.
                response = prefs.getInt("logoutresponse", 0);
                if (response == 200) {
                    // Only a positive Id counts as a completed logout: AccountActive is set to 2,
                    // this activity finishes and LoginActivity starts.
                    int LoginId = Integer.parseInt(Id);
                    if (LoginId > 0) {
                        //Store Login Status
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("AccountActive", 2);
                        editor.apply();
                        finish();
                        mIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(mIntent);
                    } else {
                        // A 200 reply with an Id of 0 or less, for example after a parse failure,
                        // ends here.
                        Toasty.error(getApplicationContext(), Title + "! " + Message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Title and Message can still hold values from an earlier call if this reply
                    // failed to parse.
                    Toasty.error(getApplicationContext(), Title + "! " + Message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }


}
