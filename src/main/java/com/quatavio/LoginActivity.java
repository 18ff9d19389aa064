/*
 * Lets a returning subscriber unlock the app with a four-digit PIN, and offers a PIN reset from a
 * dialog. When the PIN pad is complete, accountLogin sends the stored subscriber details and the
 * PIN to the login service on a background thread. It reads the response code kept in shared
 * preferences under "loginresponse" and copies session fields from the JSON reply into
 * preferences. Back on the main thread, getToken fetches an access token and opens MainActivity on
 * success. The forgot-PIN dialog checks the phone number and national ID against stored values
 * before passReset sends a reset request and opens ActivatePin. Worker jobs and the main-thread
 * blocks posted through handler share the activity's fields, such as Id, Message and
 * restApiResponse.
 */
package com.quatavio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quatavio.apis.RestApiRequests;
import com.quatavio.signup.ActivatePin;
import com.quatavio.utils.ViewAnimation;
import com.quatavio.widget.ViewLoadingDotsGrow;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Log tag used only by the PIN listener callbacks.
     */
    public static final String TAG = "PinLockView";
    private PinLockView mPinLockView;
    private IndicatorDots mIndicatorDots;

    Intent mIntent;

    TextView tvFactoryName, tvFarmerName;

    /**
     * Request inputs (Index, SubID, Pin, PhoneNumber, SerialNumber) are loaded from preferences
     * just before each login or reset call, and read later on the executor thread.
     */
    int Index;
    String SubID;
    String Pin;
    String PhoneNumber;
    String SerialNumber;
    ProgressDialog progressDialog;
    TextView tvForgotPin;
    Button btnReset;
    EditText edtPhoneNo, edtNationalID;
    String NationalID;

    String Subscriber;
    String DeviceID;
    String userName;
    int PINStatus;
    String SessionId;
    String SessionType;
    String StartTime;
    String Date;
    String OTPexpiryTime;
    String MonthlyFee;
    String AnnualFee;
    String SubscriptionExpiry;
    /**
     * Raw body of the latest login, token or reset reply. It is written on the worker thread and
     * read again in the posted main-thread blocks.
     */
    String restApiResponse;
    /**
     * Outcome code kept as a string. The posted blocks parse it and treat any value above zero as
     * success, so "1" means success and "0" or "-1" mean failure.
     */
    String Id;
    String Title;
    String Message;
    String access_token, token_type, expires_in, issued, expires;
    String error, error_desc;

    /**
     * Default shared preferences. They hold the stored subscriber identity, the session data
     * written after login, and the response codes the posted blocks read back.
     */
    SharedPreferences prefs;

    LinearLayout lyt_progress;
    ProgressBar progress_indeterminate;
    ViewLoadingDotsGrow dotsFade;

    AlertDialog dResetPin;
    /**
     * Last response code read from preferences. Only 200 and 412 get their own handling here.
     */
    int response;
    /**
     * A single worker thread runs the login, token and reset jobs one at a time, in the order they
     * are submitted. A getToken job queued from a posted block therefore starts only after the
     * login job has returned.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main looper, because views, toasts and activity navigation must be
     * used from the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only onComplete starts any work; the other two callbacks just log.
     */
    private final PinLockListener mPinLockListener = new PinLockListener() {

        @Override
        public void onComplete(String pin) {
            Log.d(TAG, "Pin complete");
            // Identity values are re-read from preferences on every completed PIN, so values saved
            // after the screen opened are picked up. Missing keys default to 0 or the empty
            // string.
            Index = prefs.getInt("SubscriberID", 0);
            SubID = prefs.getString("SubID", "");
            Pin = pin;
            PhoneNumber = prefs.getString("PhoneNumber", "");
            SerialNumber = prefs.getString("SerialNumber", "");

            RestApiRequests api = new RestApiRequests(getApplicationContext());
            // Connectivity is checked before the network call. When offline, the pad is cleared so
            // the user can enter the PIN again once online.
            if (api.isOnline()) {
                accountLogin();
            } else {
                mPinLockView.resetPinLockView();
                Toasty.warning(getApplicationContext(), "You are not online!!!!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onEmpty() {
            Log.d(TAG, "Pin empty");
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            Log.d(TAG, "Pin changed, new length " + pinLength);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Only warns when offline; the screen still loads and the check is repeated on each PIN
        // entry.
        RestApiRequests api = new RestApiRequests(getApplicationContext());
        if (!api.isOnline()) {
            Toasty.error(this, "You are not online!!!!", Toast.LENGTH_LONG).show();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        tvFactoryName = findViewById(R.id.tvFactoryName);
        // The factory name is filled in from preferences but the view is then hidden, so only the
        // farmer name is shown.
        tvFactoryName.setText(prefs.getString("tvFactory", ""));
        tvFactoryName.setAllCaps(true);
        tvFactoryName.setVisibility(View.GONE);
        tvFarmerName = findViewById(R.id.tvFarmerName);
        tvFarmerName.setText(prefs.getString("FirstName", "") + " " + prefs.getString("LastName", ""));

        // initializing default pinLockView from xml
        mPinLockView = findViewById(R.id.pin_lock_view);
        mIndicatorDots = findViewById(R.id.indicator_dots);
        progress_indeterminate = findViewById(R.id.progress_indeterminate);
        lyt_progress = findViewById(R.id.lyt_progress);
        dotsFade = findViewById(R.id.dotsFade);

        // setting custom pinLockView configurations
        mPinLockView.attachIndicatorDots(mIndicatorDots);

        mPinLockView.setPinLockListener(mPinLockListener);
        // With a length of 4, onComplete fires as soon as the fourth digit is entered.
        mPinLockView.setPinLength(4);

        mPinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
        mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FIXED);

        tvForgotPin = findViewById(R.id.tvForgotPin);
        tvForgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogForgotPin();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the indicator dots again, since accountLogin hides them while a request runs.
        mIndicatorDots.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the PIN dots for a progress indicator, then runs the login call on the executor. For
     * codes 200 and 412, a reply carrying a SessionId sets Id to "1" and saves the session fields.
     * Otherwise Id, Title and Message come from the reply. The UI is updated afterwards in a block
     * posted to the main thread.
     */
    public void accountLogin() {
        mIndicatorDots.setVisibility(View.GONE);
        progress_indeterminate.setVisibility(View.VISIBLE);
        lyt_progress.setVisibility(View.VISIBLE);
        lyt_progress.setAlpha(1.0f);
        executor.execute(() -> {
            try {
                RestApiRequests restApiReq = new RestApiRequests(getApplicationContext());
                restApiResponse = restApiReq.Login(Index, SubID, Pin, PhoneNumber, SerialNumber);
                response = prefs.getInt("loginresponse", 0);
                if (new RestApiRequests(getApplicationContext()).isJSONValid(restApiResponse)) {
                    if (response == 200) {
                        Id = "1";
                        JSONObject obj = new JSONObject(restApiResponse);
                        // This test is true whenever the SessionId key exists, even with a null
                        // value. Each getString throws JSONException if its key is missing; the
                        // catch then skips the rest of the fields and the editor commit.
                        if (!obj.isNull("SessionId") || obj.has("SessionId")) {
                            //JSON Data Capture
                            Subscriber = obj.getString("Subscriber");
                            DeviceID = obj.getString("DeviceID");
                            NationalID = obj.getString("NationalID");
                            PhoneNumber = obj.getString("PhoneNumber");
                            userName = obj.getString("UserName");
                            PINStatus = obj.getInt("PINStatus");
                            SessionId = obj.getString("SessionId");
                            SessionType = obj.getString("SessionType");
                            StartTime = obj.getString("StartTime");
                            Date = obj.getString("Date");
                            OTPexpiryTime = obj.getString("OTPexpiryTime");
                            MonthlyFee = obj.getString("MonthlyFee");
                            AnnualFee = obj.getString("AnnualFee");
                            SubscriptionExpiry = obj.getString("Subscriptionexpiry");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("PINStatus", PINStatus);
                            editor.putString("MonthlyFee", MonthlyFee);
                            editor.putString("AnnualFee", AnnualFee);
                            editor.putString("SubscriptionExpiry", SubscriptionExpiry);
                            editor.putString("PhoneNumber", PhoneNumber);
                            editor.putString("NationalID", NationalID);
                            editor.putString("SessionId", SessionId);
                            editor.apply();

                            Log.i("LOGIN_STATUS", "PINStatus: " + PINStatus + " SessionId " + SessionId);
                            // Holds the worker thread for one second before the result is posted,
                            // so the progress indicator stays up at least that long.
                            Thread.sleep(1000);
                        }
                    } else if (response == 412) {
                        // Preset so that a reply with neither Id nor SessionId, or one that fails
                        // to parse, leaves Id at 0, which the posted block reports as an error.
                        Id = "0";
                        JSONObject obj = new JSONObject(restApiResponse);
                        // True only when the reply has no Id key at all. A reply that has an Id
                        // goes to the else branch and reports that Id, Title and Message instead.
                        if (obj.isNull("Id") && !obj.has("Id")) {
                            if (!obj.isNull("SessionId") || obj.has("SessionId")) {
                                Id = "1";

                                //JSON Data Capture
                                Subscriber = obj.getString("Subscriber");
                                DeviceID = obj.getString("DeviceID");
                                NationalID = obj.getString("NationalID");
                                PhoneNumber = obj.getString("PhoneNumber");
                                userName = obj.getString("UserName");
                                PINStatus = obj.getInt("PINStatus");
                                SessionId = obj.getString("SessionId");
                                SessionType = obj.getString("SessionType");
                                StartTime = obj.getString("StartTime");
                                Date = obj.getString("Date");
                                OTPexpiryTime = obj.getString("OTPexpiryTime");
                                MonthlyFee = obj.getString("MonthlyFee");
                                AnnualFee = obj.getString("AnnualFee");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("PINStatus", PINStatus);
                                editor.putString("MonthlyFee", MonthlyFee);
                                editor.putString("AnnualFee", AnnualFee);
                                editor.putString("PhoneNumber", PhoneNumber);
                                editor.putString("NationalID", NationalID);
                                editor.putString("SessionId", SessionId);
                                editor.apply();
                                Log.i("INFO", "PINStatus: " + PINStatus + " SessionId " + SessionId);
                                Thread.sleep(1000);
                            }

                        } else {
                            //JSON Data Capture
                            Id = obj.getString("Id");
                            Title = obj.getString("Title");
                            Message = obj.getString("Message");
                            Thread.sleep(1000);
                        }
                    } else {
                        // For any other code, Id, Title and Message are read only if an Id key
                        // exists. Otherwise they keep the values from an earlier attempt, or stay
                        // null.
                        JSONObject obj = new JSONObject(restApiResponse);
                        if (!obj.isNull("Id") || obj.has("Id")) {
                            //JSON Data Capture
                            Id = obj.getString("Id");
                            Title = obj.getString("Title");
                            Message = obj.getString("Message");
                            Thread.sleep(1000);
                        }
                    }
                } else {
                    // A reply that is not valid JSON sets Id to -1, so a 200 or 412 code is still
                    // reported as a failure with this message.
                    Id = "-1";
                    Title = "Error";
                    Message = "Could Not Log In";
                }
            } catch (JSONException | InterruptedException e) {
                e.printStackTrace();
            }
            // The response code is read again on the main thread. For 200 and 412, any Id above
            // zero goes on to getToken; for example, a 200 reply with a SessionId sets Id to "1"
            // and then asks for a token. Every other outcome restores the pad and shows Message.
            handler.post(() -> {
                response = prefs.getInt("loginresponse", 0);
                if (response == 200) {
                    if (Integer.parseInt(Id) > 0) {
                        getToken();
                    } else {
                        mIndicatorDots.setVisibility(View.VISIBLE);
                        progress_indeterminate.setVisibility(View.GONE);
                        lyt_progress.setVisibility(View.GONE);
                        mPinLockView.resetPinLockView();
                        Toasty.error(this, Message, Toast.LENGTH_SHORT).show();
                    }
                } else if (response == 412) {
                    if (Integer.parseInt(Id) > 0) {
                        getToken();
                    } else {
                        mIndicatorDots.setVisibility(View.VISIBLE);
                        progress_indeterminate.setVisibility(View.GONE);
                        lyt_progress.setVisibility(View.GONE);
                        mPinLockView.resetPinLockView();
                        Toasty.error(this, Message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mPinLockView.resetPinLockView();
                    mIndicatorDots.setVisibility(View.VISIBLE);
                    progress_indeterminate.setVisibility(View.GONE);
                    lyt_progress.setVisibility(View.GONE);
                    Toasty.error(this, Message, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Requests an access token with SubID and Pin. A reply with a non-null access_token stores the
     * token and its timestamps in preferences. Any other reply is read for error and
     * error_description to show to the user.
     */
    public void getToken() {
        executor.execute(() -> {
            try {
                RestApiRequests restApiReq = new RestApiRequests(getApplicationContext());
                restApiResponse = restApiReq.getTokenMain(SubID, Pin);
                Log.i("_URL", getResources().getString(R.string._URL_TOKEN));
                JSONObject obj = new JSONObject(restApiResponse);
                if (obj.has("access_token") && !obj.isNull("access_token")) {
                    //JSON Data Capture
                    access_token = obj.getString("access_token");
                    token_type = obj.getString("token_type");
                    expires_in = obj.getString("expires_in");
                    userName = obj.getString("userName");
                    issued = obj.getString(".issued");
                    expires = obj.getString(".expires");

                    Log.i("TOKEN_INFO", token_type + expires_in);
                    //SHARED PREFERENCIES
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token", access_token);
                    editor.putString(".issued", issued);
                    editor.putString("expires_in", expires_in);
                    editor.putString("expires", expires);
                    editor.apply();
                } else {
                    //ERROR
                    error = obj.getString("error");
                    error_desc = obj.getString("error_description");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                // Success is judged by the access_token field. That field keeps any token already
                // assigned during this activity, even if this request's reply carried none.
                if (access_token != null && !access_token.equals("")) {
                    ViewAnimation.fadeOut(lyt_progress);
                    progress_indeterminate.setVisibility(View.GONE);
                    mPinLockView.resetPinLockView();
                    // Finishing before starting MainActivity takes the login screen off the back
                    // stack. startActivity still works from an activity that is finishing.
                    finish();
                    mIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mIntent);
                } else {
                    ///Dismiss The Dialog
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    mIndicatorDots.setVisibility(View.VISIBLE);
                    progress_indeterminate.setVisibility(View.GONE);
                    lyt_progress.setVisibility(View.GONE);
                    mPinLockView.resetPinLockView();
                    // A body of "-8080" from getTokenMain replaces the error text with a
                    // connection-failure message that names the token URL.
                    if (restApiResponse.equals("-8080")) {
                        error_desc = "Failed to Connect to " + getResources().getString(R.string._URL_TOKEN);
                    }
                    Toasty.error(this, error_desc, Toast.LENGTH_SHORT).show();
                }

            });
        });
    }

    /**
     * Builds the forgot-PIN dialog from its own layout. The reset button runs its checks without
     * closing the dialog, so field errors stay visible.
     */
    public void dialogForgotPin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_forgot_pin, null);
        builder.setView(dialogView);

        TextView app_bar = dialogView.findViewById(R.id.app_bar);
        app_bar.setText("FORGOT PIN?");

        edtPhoneNo = dialogView.findViewById(R.id.edtPhoneNo);
        edtPhoneNo.requestFocus();

        edtNationalID = dialogView.findViewById(R.id.edtNationalID);

        btnReset = dialogView.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(v -> {
            // Any input shorter than 10 characters is rejected here, the empty string included,
            // before it is compared with the stored values.
            if (edtPhoneNo.getText().length() == 0 || edtPhoneNo.getText().length() < 10) {
                edtPhoneNo.setError("Invalid Phone No. Length");
            } else {
                // The phone number must match the stored PhoneNumber exactly, and then the
                // national ID must match the stored NationalID. Both values are overwritten by the
                // most recent successful login reply.
                if (!edtPhoneNo.getText().toString().equals(prefs.getString("PhoneNumber", ""))) {
                    edtPhoneNo.setError("Invalid Phone No.");
                } else if (!edtNationalID.getText().toString().equals(prefs.getString("NationalID", ""))) {
                    edtNationalID.setError("Invalid National ID.");
                } else {
                    // Pin is not set here. The reset request sends whatever PIN was last completed
                    // on the pad, or null if none was.
                    Index = prefs.getInt("SubscriberID", 0);
                    SubID = prefs.getString("SubID", "");
                    PhoneNumber = edtPhoneNo.getText().toString();
                    SerialNumber = prefs.getString("SerialNumber", "");

                    RestApiRequests api = new RestApiRequests(getApplicationContext());
                    // The reset request starts only when online; otherwise the dialog stays open
                    // with an error toast.
                    if (api.isOnline()) {
                        passReset();
                    } else Toasty.error(getApplicationContext(), "You are not online!!!!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // back button
        builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
            // The Back button only dismisses the dialog; no reset request is sent.
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // The dialog is kept in a field so passReset can close it after a successful reset.
        dResetPin = builder.create();
        dResetPin.show();
    }

    /**
     * Shows a blocking progress dialog, then sends the reset request on the executor. The outcome
     * is decided by the code stored under "resetresponse" and by the Id in the reply.
     */
    public void passReset() {
        progressDialog = ProgressDialog.show(this, "Resetting Pin ...", "Please Wait ... ");
        executor.execute(() -> {
            try {
                RestApiRequests restApiReq = new RestApiRequests(getApplicationContext());
                restApiResponse = restApiReq.ResetPin(Index, SubID, Pin, PhoneNumber, SerialNumber);
                response = prefs.getInt("resetresponse", 0);
                if (new RestApiRequests(getApplicationContext()).isJSONValid(restApiResponse)) {
                    if (response == 200) {
                        // Preset so that a reply without an Id is reported as an error.
                        Id = "0";
                        JSONObject obj = new JSONObject(restApiResponse);
                        // Overwrites the preset Id. If the reply has no Id key, the JSONException
                        // leaves Id at "0", and the posted block reports an error.
                        Id = obj.getString("Id");
                        Title = obj.getString("Title");
                        Message = obj.getString("Message");
                    } else {
                        JSONObject obj = new JSONObject(restApiResponse);
                        Id = obj.getString("Id");
                        Title = obj.getString("Title");
                        Message = obj.getString("Message");
                    }
                } else {
                    Id = "-1";
                    Title = "Error";
                    Message = "Could Not Log In";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs on the main thread. A 200 code with an Id above zero marks the account active,
            // closes both dialogs, finishes this screen and opens ActivatePin. Every other case
            // shows Title and Message joined by "!", for example "Error!Could Not Log In".
            handler.post(() -> {
                response = prefs.getInt("resetresponse", 0);
                if (response == 200) {
                    if (Integer.parseInt(Id) > 0) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("AccountActive", 1);
                        editor.apply();
                        progressDialog.dismiss();
                        dResetPin.dismiss();
                        finish();
                        mIntent = new Intent(getApplicationContext(), ActivatePin.class);
                        startActivity(mIntent);

                    } else {
                        progressDialog.dismiss();
                        Toasty.error(this, Title + "!" + Message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toasty.error(this, Title + "!" + Message, Toast.LENGTH_LONG).show();
                }
            });
        });

    }
}
