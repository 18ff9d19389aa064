/*
 * Activates a subscriber in three chained network steps: it changes a PIN, fetches an access token
 * with the new PIN, then loads the subscriber's details. The submit button checks the three PIN
 * fields and calls activateFarmer. Success there leads to getToken, and success there leads to
 * SubscriberDetails, which opens the login screen and sets AccountActive to 2 only for an approved
 * subscriber. Each step runs its request on one single-thread executor and posts the outcome to
 * the main thread through a main-looper Handler. Steps share instance fields and shared
 * preferences: each HTTP status is read from a preference key rather than returned by the call,
 * and the SubID stored by the first step is read by the second.
 */
package com.quatavio.signup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quatavio.LoginActivity;
import com.quatavio.R;
import com.quatavio.apis.RestApiRequests;

import es.dmoral.toasty.Toasty;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivatePin extends AppCompatActivity {

    EditText edtNewPin, edtConfirmPin, edtOldPin;
    SharedPreferences prefs;
    Intent mIntent;
    Button btnSubmit;

    /**
     * One worker thread, so queued requests run one at a time in the order they were submitted.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so dialogs, toasts and navigation posted from the worker run on the
     * UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    int response, SubIndex;
    ProgressDialog progressDialog;
    Toolbar toolbar;
    /**
     * access_token starts as "" because getToken treats an empty token as a failed login.
     */
    String oPin,nPin, cPin, userName, access_token = "", expires_in, token_type, issued, expires;

    /**
     * The error fields start empty so the equals checks in getToken have a value to compare on the
     * first attempt.
     */
    String error = "";
    String error_desc = "";
    String Id, Title, Message, FullName, MiddleName, LastName, FirstName, NationalID, PhoneNumber;
    String SubscriberID, SubID;
    Boolean SubApproved;
    String restApiResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_pin);

        initToolbar();
        initializer();
    }
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("ACTIVATE");

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    public void initializer(){
        // Offline at start only warns; the screen still opens, and the submit button checks again
        // before any request.
        if (!new RestApiRequests(getApplicationContext()).isOnline()){
            Toasty.error(ActivatePin.this, "You are not online!!!!", Toast.LENGTH_LONG).show();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edtOldPin = findViewById(R.id.edtOldPin);
        edtOldPin.requestFocus();
        edtNewPin = findViewById(R.id.edtNewPin);
        edtConfirmPin = findViewById(R.id.edtConfirmPin);

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(view -> {

            // The zero-length test is already covered by the minimum of 4 characters. Fields are
            // checked in order and only the first failure is marked: with old PIN "123", the new
            // and confirm fields are not checked at all.
            if ((edtOldPin.getText().length() == 0) || (edtOldPin.getText().length() < 4)) {
                edtOldPin.setError("Invalid Old Pin Length");
            }
            else if ((edtNewPin.getText().length() == 0) || (edtNewPin.getText().length() < 4)) {
                edtNewPin.setError("Invalid New Pin Length");
            }
            else if ((edtConfirmPin.getText().length() == 0) || (edtConfirmPin.getText().length() < 4)) {
                edtConfirmPin.setError("Invalid Confirm Pin Length");
            }
            else {
                // Read at submit time, defaulting to 0 when nothing was stored under SubIndex.
                SubIndex =  prefs.getInt("SubIndex", 0);
                oPin = edtOldPin.getText().toString();
                nPin = edtNewPin.getText().toString();
                cPin = edtConfirmPin.getText().toString();

                // An exact text comparison, so "1234" against "1243" is rejected before any
                // request is sent.
                if (!Objects.equals(nPin, cPin)) {
                    edtConfirmPin.setError("Confirm Pin Does Not Match");
                }
                else {

                    if (new RestApiRequests(getApplicationContext()).isOnline()) {
                        activateFarmer();
                    }
                    else
                    { Toasty.error(getApplicationContext(), "You are not online!!!!", Toast.LENGTH_LONG).show();}

                }
            }
        });
    }
    public void activateFarmer() {
        // Shown before the worker starts; every branch of the posted callback dismisses it.
        progressDialog = ProgressDialog.show(ActivatePin.this, "Activating ...", "Please Wait ... ");
        executor.execute(() -> {
            try {
                RestApiRequests restApiRequests = new RestApiRequests(getApplicationContext());
                restApiResponse = restApiRequests.activateFarmer(SubIndex, oPin, nPin);
                // A missing key reads as 0, which falls into the failure branch.
                response = prefs.getInt("activateresponse", 0);

                if (response == 200) {
                    // Preset so that a body that fails to parse leaves Id at "0", and the
                    // main-thread check then shows the error toast instead of going on.
                    Id = "0";
                    JSONObject jsonobject = new JSONObject(restApiResponse);
                    Id = jsonobject.getString("Id");
                    Title = jsonobject.getString("Title");
                    Message = jsonobject.getString("Message");

                    //SubcriberID Stored for Later Use
                    SharedPreferences.Editor editor = prefs.edit();
                    // The success Message is stored as SubID, and getToken uses it as the login
                    // name for the token request.
                    editor.putString("SubID",  Message);
                    editor.apply();

                    Log.i("INFO", "Id: " + Id + " Title " + Title);
                }
                else {
                    // A non-200 body is read with the same Id, Title and Message shape so the
                    // error toast can show them.
                    JSONObject jsonobject = new JSONObject(restApiResponse);
                    Id = jsonobject.getString("Id");
                    Title = jsonobject.getString("Title");
                    Message = jsonobject.getString("Message");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Posted after the try/catch, so it runs even when parsing failed.
            handler.post(() -> {
                response = prefs.getInt("activateresponse", 0);
                if(response==200)
                {
                    // Success needs both status 200 and a positive Id; a 200 reply with Id "0"
                    // shows "Title! Message" instead.
                    if (Integer.parseInt(Id)>0){
                        progressDialog.dismiss();
                        getToken();
                    }
                    else
                    { progressDialog.dismiss();
                        Toasty.error(ActivatePin.this, Title+"! "+ Message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    progressDialog.dismiss();
                    Toasty.error(ActivatePin.this, Title+"! "+ Message, Toast.LENGTH_LONG).show();

                }

            }); });
    }
    /**
     * Exchanges the stored SubID and the new PIN for an access token, and moves on to
     * SubscriberDetails only when one is returned.
     */
    public void getToken() {

        executor.execute(() -> {
            try {
                // An error from an earlier attempt must not count against this one.
                error = "";
                SubID = prefs.getString("SubID", "");

                // nPin is the new PIN, so the login uses the credential that activateFarmer has
                // just set.
                restApiResponse = new RestApiRequests(getApplicationContext()).getTokenMain(SubID, nPin);
                Log.i("_URL",getResources().getString(R.string._URL_TOKEN));

                JSONObject jsonobject = new JSONObject(restApiResponse);

                // A key that is present but null goes to the error branch like a missing one.
                if (jsonobject.has("access_token") && !jsonobject.isNull("access_token")) {

                    access_token = jsonobject.getString("access_token");
                    token_type = jsonobject.getString("token_type");
                    expires_in = jsonobject.getString("expires_in");
                    userName = jsonobject.getString("userName");
                    // These keys carry a leading dot in the response, and ".issued" is stored
                    // under the same dotted name.
                    issued = jsonobject.getString(".issued");
                    expires= jsonobject.getString(".expires");

                    Log.i("TOKEN_INFO", token_type+ expires_in);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token", access_token);
                    editor.putString(".issued", issued);
                    editor.putString("expires_in", expires_in);
                    editor.putString("expires", expires);
                    editor.apply();
                }
                else{
                    // getString throws when the key is absent; the broad catch below takes it, and
                    // error_desc keeps its earlier value.
                    error = jsonobject.getString("error");
                    error_desc = jsonobject.getString("error_description");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.post(() -> {

                // Any non-empty access_token counts as success unless the error text is exactly
                // "Not Authorized".
                if (access_token.equals("") || error.equals("Not Authorized")) {progressDialog.dismiss();

                    // The response text "-8080" is treated as a connection failure, and the
                    // message names the token URL from resources.
                    if (restApiResponse.equals("-8080")) {error_desc = "Failed to Connect to "+getResources().getString(R.string._URL_TOKEN); }
                    Toasty.error(ActivatePin.this, error_desc, Toast.LENGTH_SHORT).show();
                }
                else {
                    SubscriberDetails();
                }

            });});

    }
    /**
     * Loads the subscriber record for SubID, stores it in preferences and finishes activation if
     * the subscriber is approved.
     */
    public void SubscriberDetails() {
        progressDialog = ProgressDialog.show(ActivatePin.this, "Logging In..", "Please Wait.. ");
        executor.execute(() -> {
            try {
                // SubID is the field set by getToken from preferences.
                restApiResponse = new RestApiRequests(getApplicationContext()).subscriberDetails(SubID);

                response = prefs.getInt("subresponse",0);
                if (response == 200) {
                    // Preset so that an empty array or a row that fails to parse counts as not
                    // approved.
                    SubApproved = false;
                    JSONArray MainArray = new JSONArray(restApiResponse);
                    // Each row overwrites the same fields and preference keys, so with several
                    // rows the last one wins: rows approved true then false leave SubApproved
                    // false.
                    for (int i = 0; i < MainArray.length(); i++) {
                        JSONObject jsonobject = MainArray.getJSONObject(i);
                        SubscriberID = jsonobject.getString("RecordIndex");
                        SubID = jsonobject.getString("psubGUID");
                        NationalID = jsonobject.getString("psubOwnerID");
                        PhoneNumber = jsonobject.getString("psubPhoneNumber");
                        FirstName = jsonobject.getString("psubFirstName");
                        MiddleName = jsonobject.getString("psubMiddleName");
                        LastName = jsonobject.getString("psubLastName");
                        FullName =jsonobject.getString("psubName");
                        SubApproved = jsonobject.getBoolean("psubApproved");

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("SubscriberID", Integer.parseInt(SubscriberID));
                        // Replaces the stored SubID with the record's psubGUID.
                        editor.putString("SubID", SubID);
                        editor.putString("PhoneNumber", PhoneNumber);
                        editor.putString("NationalID", NationalID);
                        editor.putString("FirstName", FirstName);
                        editor.putString("MiddleName", MiddleName);
                        editor.putString("LastName", LastName);
                        editor.putBoolean("SubApproved", SubApproved);
                        editor.apply();

                        Log.i("INFO", "SubscriberID: " + SubscriberID + " SubApproved" + SubApproved);
                    }
                }
                else {
                    // A non-200 body is read as an Id, Title and Message object for the error
                    // toast.
                    JSONObject jsonobject = new JSONObject(restApiResponse);
                    Id = jsonobject.getString("Id");
                    Title = jsonobject.getString("Title");
                    Message = jsonobject.getString("Message");

                }}

            catch (JSONException e) {
                e.printStackTrace();
            }

            handler.post(() -> {
                response = prefs.getInt("subresponse",0);
                if(response==200)
                {

                    // When the status is 200, Title and Message are not set here, so an unapproved
                    // subscriber sees the values left by activateFarmer.
                    if (SubApproved){

                        progressDialog.dismiss();

                        // Update AccountActive to 2
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("AccountActive", 2);
                        editor.apply();

                        Toasty.success(ActivatePin.this, "Activation Successful. Please Login.", Toast.LENGTH_LONG).show();

                        try {
                            // Pauses one second on the main thread before leaving this screen for
                            // the login screen.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Finishing first removes this screen from the back stack, so Back from
                        // the login screen does not return here.
                        finish();
                        mIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(mIntent);

                    }
                    else
                    { progressDialog.dismiss();

                        Toasty.error(ActivatePin.this, Title+"!"+ Message, Toast.LENGTH_LONG).show();}
                }
                else
                { progressDialog.dismiss();
                    Toasty.error(ActivatePin.this, Title+"! "+ Message, Toast.LENGTH_LONG).show();}
            });
        });
    }
}
