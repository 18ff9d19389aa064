/*
 * Signs an existing subscriber back in on this device through a chain of background requests:
 * restore the account from national ID, phone number, PIN and device identifier, fetch an access
 * token, load the subscriber details, and for one fixed ID and phone pair, log in directly. Each
 * step runs on the single-thread executor and then posts its outcome to the main thread through
 * the handler. The next step starts there only when this one succeeded, so the steps run strictly
 * one after another. They share state through many instance fields (Id, Title, Message, SubID,
 * Pin, response) and through default shared preferences, from which each step's HTTP status is
 * read back. Any failure ends the chain with an error toast.
 */
package com.quatavio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quatavio.apis.RestApiRequests;

import es.dmoral.toasty.Toasty;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {
    Toolbar toolbar;
    Intent mIntent;
    Button btnLogin;
    SharedPreferences prefs;
    TextView txtSerialNo,txtImeiNo,txtImeiName;
    EditText edtNationalID, et_phoneno,et_pin;
    /**
     * Hold the form input and the values parsed from server replies; they are written on the
     * executor thread and read later in the callbacks posted to the main thread.
     */
    String IMEI,SessionId,SubscriberID,SubID,Id,Title,Message,NationalID,SerialNumber,PhoneNumber,DeviceID,Subscriber,SessionType,expires_in,FirstName,MiddleName,LastName,FullName,Pin,SubscriptionExpiry,StartTime,Date,OTPexpiryTime,MonthlyFee,AnnualFee;
    int PINStatus;
    ProgressDialog progressDialog;
    String access_token="",userName,token_type,issued,expires;
    String restApiResponse,error="",error_desc;
    /**
     * HTTP status of the latest request, read from shared preferences rather than returned by the
     * request call.
     */
    int response;

    /**
     * Boxed; a 200 details reply sets it to false before parsing, so it holds a value by the time
     * the activation check reads it.
     */
    Boolean psubActivated;
    /**
     * A single worker thread, so requests queued by the chained steps run one at a time in
     * submission order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so the posted result handlers can touch views and show dialogs and
     * toasts.
     */
    Handler handler         = new Handler(Looper.getMainLooper());
    SimpleDateFormat dateTimeFormat;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_account);
        initToolbar();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle("LOGIN");

        // The navigation arrow reuses onBackPressed, so both ways out lead to StartActivity.
        toolbar.setNavigationOnClickListener((v) -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    @Override
    public void onBackPressed() {
        // Finishes and opens StartActivity explicitly instead of returning to the back stack;
        // StartActivity finishes itself before opening this screen, so nothing lies beneath it.
        finish();
        mIntent = new Intent(getApplicationContext(), StartActivity.class);
        startActivity(mIntent);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Only warns; the form stays usable and the check is repeated when Login is tapped.
        if (!new RestApiRequests(getApplicationContext()).isOnline()) {
            Toasty.error(this,"You are not online!!!!",Toast.LENGTH_LONG).show();
        }
        // Every request step reads prefs, so none may start before onStart has run; the Login
        // click that starts the chain is only wired up below.
        prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        txtSerialNo =  findViewById(R.id.txtSerialNo);
        // Both the serial and IMEI fields show the same identifier, computed by two separate
        // calls.
        txtSerialNo.setText(getIMEIDeviceId());
        txtImeiName =  findViewById(R.id.txtImeiName);
        txtImeiNo =  findViewById(R.id.txtImeiNo);
        txtImeiNo.setText(getIMEIDeviceId());
        edtNationalID        = findViewById(R.id.edtNationalID);
        et_phoneno        = findViewById(R.id.et_phoneno);
        et_pin        = findViewById(R.id.et_pin);
        btnLogin     = findViewById(R.id.btnLogin);
        // Fields are checked in order, and the first empty one gets an inline error that stops the
        // click.
        btnLogin.setOnClickListener(view -> {
            final Calendar date = Calendar.getInstance();
            NationalID=edtNationalID.getText().toString();
            if (NationalID.length() == 0) {
                edtNationalID.setError("Please Enter National ID");
                return;
            }
            PhoneNumber=et_phoneno.getText().toString();
            if (PhoneNumber.length() == 0) {
                et_phoneno.setError("Please Enter Phone Number");
                return;
            }
            Pin=et_pin.getText().toString();
            if (Pin.length() == 0) {
                et_pin.setError("Please Enter Pin");
                return;
            }
            // The device values are taken from the text views as displayed, not computed again.
            SerialNumber=txtSerialNo.getText().toString();
            IMEI=txtImeiNo.getText().toString();
            if (new RestApiRequests(getApplicationContext()).isOnline()) {
                RestoreAccount();
            }else{
                Toasty.error(getApplicationContext(),"You are not online!!!!",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On API 27 and above returns the ANDROID_ID setting. Below that it returns "" when
     * READ_PHONE_STATE is not granted (checked from API 23). Otherwise it uses getImei on API 26
     * or getDeviceId earlier, and falls back to ANDROID_ID when getDeviceId returns null.
     */
    public String getIMEIDeviceId() {
        String deviceId;

        // API 27 and above: use the Android ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
           deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        else {
            final TelephonyManager mTelephony =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
                    // The empty string is shown in both device fields and sent as the serial
                    // number.
                    return "";}
            }

            // below API 27: use the IMEI when available
            if (mTelephony.getDeviceId() != null) {
                // API 26
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     deviceId = mTelephony.getImei();
                }
                else {
                     deviceId =  mTelephony.getDeviceId();
                }
            }
            else {
                deviceId = Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        Log.d("deviceId", deviceId);
        return deviceId;
    }
    public void RestoreAccount() {
        // Shown before the request is queued; each result branch below dismisses it.
        this.progressDialog= ProgressDialog.show(this, "Loading..", "Please Wait.. ");
        executor.execute( () -> {
            try {
                // Blocks the worker thread until the restore call returns.
                restApiResponse = new RestApiRequests(getApplicationContext()).RestoreAccount(NationalID, PhoneNumber,Pin,SerialNumber );
                // The status is read from the "restoreresponse" preference key after the call,
                // both here and again on the main thread.
                response = prefs.getInt("restoreresponse", 0);
                if(response==HttpURLConnection.HTTP_OK){
                    // Preset so that a reply failing to parse leaves Id at 0, and the main-thread
                    // check then shows an error instead of going on.
                    Id="0";
                    JSONObject json = new JSONObject(restApiResponse);
                    Id = json.getString("Id");
                    Title = json.getString("Title");
                    Message = json.getString("Message");
                    SharedPreferences.Editor editor =prefs.edit();
                    editor.putString("PhoneNumber",PhoneNumber);
                    editor.putString("SerialNumber",SerialNumber);
                    // The reply's Id is stored as the int SubIndex and its Title under SubID.
                    editor.putInt("SubIndex",Integer.parseInt(Id));
                    editor.putString("SubID",Title);
                    // This stored Message is read back on the main thread as the SubID for the
                    // token request.
                    editor.putString("Message",Message);
                    editor.apply();
                    Log.i("INFO","SubIndex: " + Id + " SubID " + Title);
                }else{
                    // A failed restore is still parsed for Id, Title and Message so the toast can
                    // show the server's text.
                    JSONObject json = new JSONObject(restApiResponse);
                    Id = json.getString("Id");
                    Title = json.getString("Title");
                    Message = json.getString("Message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("restoreresponse", 0);
                if(response==HttpURLConnection.HTTP_OK){
                    // A positive Id continues the chain. For example, Id "7" dismisses the dialog
                    // and calls getToken with the stored Message as SubID. Zero or a negative Id
                    // shows Title and Message.
                    if (Integer.parseInt(Id) > 0) {
                        progressDialog.dismiss();
                        SubID = prefs.getString("Message","");
                        getToken();
                    }else if(Integer.parseInt(Id) ==0){
                        progressDialog.dismiss();
                        Toasty.error(this, Title + "!" + Message, Toast.LENGTH_LONG).show();
                    } else {
                        progressDialog.dismiss();
                        Toasty.error(this, Title + "!" + Message, Toast.LENGTH_LONG).show();
                    }
                }else{
                    progressDialog.dismiss();
                    Toasty.error(this, Title + "! " + Message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
    /**
     * Requests a token for SubID and Pin. A reply carrying a non-null access_token has the token
     * and its issue and expiry values stored, then subscriber details are loaded. Any other reply
     * shows error_description.
     */
    public void getToken(){

        executor.execute( () -> {
            try {
                // Cleared so that only this attempt's reply decides the result.
                access_token="";
                error="";
                restApiResponse =  new RestApiRequests(getApplicationContext()).getTokenMain( SubID,  Pin);
                Log.i("_URL", getResources().getString(R.string._URL_TOKEN));
                JSONObject jsonObject = new JSONObject(restApiResponse);
                // Both checks are needed: a key present with a JSON null value would otherwise be
                // read as a token.
                if(jsonObject.has("access_token")&& !jsonObject.isNull("access_token") ){
                    access_token=jsonObject.getString("access_token");
                    token_type=jsonObject.getString("token_type");
                    expires_in=jsonObject.getString("expires_in");
                    userName=jsonObject.getString("userName");
                    issued=jsonObject.getString(".issued");
                    expires=jsonObject.getString(".expires");

                    Log.i("TOKEN_INFO", token_type + expires_in);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token",access_token);
                    editor.putString(".issued",issued);
                    editor.putString("expires_in",expires_in);
                    editor.putString("expires",expires);
                    editor.apply();
                }else{
                    // A missing error or error_description key throws; the broad catch then leaves
                    // access_token empty, so the failure branch runs.
                    error=jsonObject.getString("error");
                    error_desc=jsonObject.getString("error_description");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                // access_token and error are cleared before each attempt, so only this reply counts.
                if ( !access_token.equals("") && !error.equals("Not Authorized")){
                    SubscriberDetails();
                }else {
                    progressDialog.dismiss();
                    // A reply of exactly "-8080" replaces the description with a message naming
                    // the token URL from resources.
                    if(restApiResponse.equals("-8080")){
                        error_desc="Failed to Connect to " + getResources().getString(R.string._URL_TOKEN);
                    }
                    Toasty.error(this, error_desc, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
    /**
     * Shows its own dialog and fetches the subscriber record array for SubID. On status 200 it
     * copies the fields into instance fields and preferences. An activated account is marked with
     * AccountActive 2 and sent to LoginActivity, or to demoAccountLogin for the fixed pair;
     * otherwise the toast uses Title and Message.
     */
    public void SubscriberDetails(){
        progressDialog= ProgressDialog.show(this, "Logging In..", "Please Wait.. ");
        executor.execute( () -> {
            try {
                restApiResponse= new RestApiRequests(getApplicationContext()).subscriberDetails(SubID);
                response= this.prefs.getInt("subresponse", 0);
                if(response== HttpURLConnection.HTTP_OK) {
                    // Preset so that an empty or unreadable reply counts as not activated.
                    psubActivated = false;
                    JSONArray subData = new JSONArray(restApiResponse);
                    // Each element overwrites the same fields and preference keys, so with several
                    // records the last one decides; an empty array leaves psubActivated false.
                    for (int i = 0, count = subData.length(); i < count; i++) {
                        JSONObject jsonObject = subData.getJSONObject(i);
                        SubscriberID = jsonObject.getString("RecordIndex");
                        SubID = jsonObject.getString("psubGUID");
                        NationalID = jsonObject.getString("psubOwnerID");
                        PhoneNumber = jsonObject.getString("psubPhoneNumber");
                        FirstName = jsonObject.getString("psubFirstName");
                        MiddleName = jsonObject.getString("psubMiddleName");
                        LastName = jsonObject.getString("psubLastName");
                        FullName = jsonObject.getString("psubName");
                        psubActivated = jsonObject.getBoolean("psubActivated");
                        SharedPreferences.Editor editor =this.prefs.edit();
                        // RecordIndex must be an integer string; it is later passed to the login
                        // call.
                        editor.putInt("SubscriberID",Integer.parseInt(SubscriberID));
                        editor.putString("SubID",SubID);
                        editor.putString("PhoneNumber",PhoneNumber);
                        editor.putString("NationalID",NationalID);
                        editor.putString("FirstName",FirstName);
                        editor.putString("MiddleName",MiddleName);
                        editor.putString("LastName",LastName);
                        editor.putBoolean("psubActivated",psubActivated);
                        editor.apply();
                        Log.i("INFO","SubscriberID: " + SubscriberID + " psubActivated" + psubActivated);
                    }
                }else{
                    // A non-200 details reply is read as an object carrying Id, Title and Message
                    // for the toast.
                    JSONObject json = new JSONObject(restApiResponse);
                    Id = json.getString("Id");
                    Title = json.getString("Title");
                    Message = json.getString("Message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                // The status is read back from "subresponse"; only 200 leads on, any other status
                // shows the server's Title and Message.
                response= this.prefs.getInt("subresponse", 0);
                if(response== HttpURLConnection.HTTP_OK){
                    if (psubActivated) {
                        SharedPreferences.Editor editor = this.prefs.edit();
                        // StartActivity reads this key on launch and goes straight to
                        // LoginActivity when it equals 2.
                        editor.putInt("AccountActive", 2);
                        editor.apply();
                        progressDialog.dismiss();
                        // NationalID and PhoneNumber here hold the values from the details reply,
                        // which replaced the typed ones in the loop above.
                        if(NationalID.equals("12345") && PhoneNumber.equals("0712345678")){
                            demoAccountLogin();
                        }else{
                            finish();
                            mIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(mIntent);
                        }
                    }else{
                        progressDialog.dismiss();
                        // A 200 details reply sets neither Title nor Message, so this toast shows
                        // the text kept from the restore step.
                        Toasty.error(this, Title + "!" + Message, Toast.LENGTH_LONG).show();
                    }
                }else{
                    progressDialog.dismiss();
                    Toasty.error(this, Title + "! " + Message, Toast.LENGTH_LONG).show();
                }
            });
        });

    }

    /**
     * Logs in with the SubscriberID, SubID, Pin, PhoneNumber and SerialNumber from the earlier
     * steps; its status comes from the "loginresponse" preference key. Status 200 with a positive
     * Id, or 412 with a SessionId, opens MainActivity. Every other outcome shows Message.
     */
    public void demoAccountLogin(){
        this.progressDialog= ProgressDialog.show(this, "Logging In ...", "Please Wait ... ");

        executor.execute( () -> {
            try {
                // SubscriberID was set by the details step; parsing it here throws if it is not an
                // integer.
                restApiResponse= new RestApiRequests(getApplicationContext()).Login(Integer.parseInt(SubscriberID),SubID,Pin,PhoneNumber,SerialNumber);
                response= this.prefs.getInt("loginresponse", 0);
                // A reply that is not valid JSON is turned into Id -1 with a fixed error text, so
                // the main thread shows "Could Not Log In".
                if (new RestApiRequests(getApplicationContext()).isJSONValid(restApiResponse)) {
                    if(response==HttpURLConnection.HTTP_OK){
                        // Set before parsing, so a 200 reply that is valid JSON counts as logged
                        // in even when the session block below is skipped.
                        Id="1";
                        JSONObject json = new JSONObject(restApiResponse);
                        // Any key missing from the reply throws JSONException, which skips the
                        // preference writes below.
                        if(!json.isNull("SessionId") || json.has("SessionId")){
                            Subscriber= json.getString("Subscriber");
                            DeviceID= json.getString("DeviceID");
                            NationalID=json.getString("NationalID");
                            PhoneNumber=json.getString("PhoneNumber");
                            userName=json.getString("UserName");
                            PINStatus=json.getInt("PINStatus");
                            SessionId=json.getString("SessionId");
                            SessionType=json.getString("SessionType");
                            StartTime=json.getString("StartTime");
                            Date=json.getString("Date");
                            OTPexpiryTime=json.getString("OTPexpiryTime");
                            MonthlyFee=json.getString("MonthlyFee");
                            AnnualFee=json.getString("AnnualFee");
                            SubscriptionExpiry=json.getString("Subscriptionexpiry");
                            // The session, fee and expiry values are saved under these keys before
                            // MainActivity is opened.
                            SharedPreferences.Editor editor =prefs.edit();
                            editor.putInt("PINStatus",PINStatus);
                            editor.putString("MonthlyFee",MonthlyFee);
                            editor.putString("AnnualFee",AnnualFee);
                            editor.putString("SubscriptionExpiry",SubscriptionExpiry);
                            editor.putString("PhoneNumber",PhoneNumber);
                            editor.putString("NationalID",NationalID);
                            editor.putString("SessionId",SessionId);
                            editor.apply();
                            Log.i("LOGIN_STATUS","PINStatus: " + PINStatus + " SessionId " + SessionId );
                            // Delays the result by one second on the worker thread only; the
                            // dialog stays visible meanwhile.
                            Thread.sleep( 1000);
                        }
                    }else if(response==HttpURLConnection.HTTP_PRECON_FAILED){
                        // Preset so that a reply with neither Id nor SessionId, or one that fails
                        // to parse, does not keep the restore step's Id and count as logged in.
                        Id="0";
                        // A 412 reply is read two ways: with an Id it is a server message, and
                        // with a SessionId it is a completed login, marked by Id 1.
                        JSONObject json = new JSONObject(restApiResponse);
                        if(!json.isNull("Id") || json.has("Id")){
                            Id = json.getString("Id");
                            Title = json.getString("Title");
                            Message = json.getString("Message");
                            Thread.sleep( 1000);
                        }else if(!json.isNull("SessionId") || json.has("SessionId")){
                            Id="1";
                            Subscriber= json.getString("Subscriber");
                            DeviceID= json.getString("DeviceID");
                            NationalID=json.getString("NationalID");
                            PhoneNumber=json.getString("PhoneNumber");
                            userName=json.getString("UserName");
                            PINStatus=json.getInt("PINStatus");
                            SessionId=json.getString("SessionId");
                            SessionType=json.getString("SessionType");
                            StartTime=json.getString("StartTime");
                            Date=json.getString("Date");
                            OTPexpiryTime=json.getString("OTPexpiryTime");
                            MonthlyFee=json.getString("MonthlyFee");
                            AnnualFee=json.getString("AnnualFee");
                            SubscriptionExpiry=json.getString("Subscriptionexpiry");
                            SharedPreferences.Editor editor =prefs.edit();
                            editor.putInt("PINStatus",PINStatus);
                            editor.putString("MonthlyFee",MonthlyFee);
                            editor.putString("AnnualFee",AnnualFee);
                            editor.putString("SubscriptionExpiry",SubscriptionExpiry);
                            editor.putString("PhoneNumber",PhoneNumber);
                            editor.putString("NationalID",NationalID);
                            editor.putString("SessionId",SessionId);
                            editor.apply();
                            Log.i("ExpINFO","PINStatus: " + PINStatus + " SessionId " + SessionId);
                            Thread.sleep( 1000);}
                    } else{
                        // For any other status, Id, Title and Message are replaced only when the
                        // reply has an Id; otherwise they keep earlier values.
                        JSONObject json = new JSONObject(restApiResponse);
                        if(!json.isNull("Id") || json.has("Id")){
                            Id = json.getString("Id");
                            Title = json.getString("Title");
                            Message = json.getString("Message");
                            Thread.sleep( 1000);
                        }
                    }
                }else{
                    Id = "-1";
                    Title = "Error";
                    Message = "Could Not Log In";
                }
            } catch (JSONException | InterruptedException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                // The status is read again, so the branch taken here follows the same preference
                // key as the worker thread.
                response= this.prefs.getInt("loginresponse", 0);
                // On 200 a positive Id opens MainActivity; the return ends the handler after the
                // activity is finished.
                if(response==HttpURLConnection.HTTP_OK){
                    if (Integer.parseInt(Id) > 0) {
                        Toasty.success(this, "Successfully Logged In", Toast.LENGTH_LONG).show();

                        this.progressDialog.dismiss();
                        finish();
                        mIntent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(mIntent);
                        return;
                    }else{
                        this.progressDialog.dismiss();
                        Toasty.error(this, Message, Toast.LENGTH_SHORT).show();
                    }
                }else if(response==HttpURLConnection.HTTP_PRECON_FAILED){
                    // A 412 that carried a session (Id 1) counts as success, just like a 200.
                    if (Integer.parseInt(Id) > 0) {
                        Toasty.success(this, "Successfully Logged In", Toast.LENGTH_LONG).show();
                    }else {
                        this.progressDialog.dismiss();
                        Toasty.error(this, Message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    this.progressDialog.dismiss();
                    finish();
                    mIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mIntent);
                } else{
                    this.progressDialog.dismiss();
                    Toasty.error(this, Message, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
