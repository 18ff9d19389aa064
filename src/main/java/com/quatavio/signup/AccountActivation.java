/*
 * Runs a one-screen account activation. It loads a list of companies into a spinner and checks the
 * member's details and PIN. It then chains three network calls (sign-up, token request and
 * subscriber lookup) before opening the login screen. Each call runs on one single-thread executor
 * and posts back to the main thread through a handler, so calls queue in order and results reach
 * the UI only through the activity's fields. After each request the status code is read back from
 * default shared preferences, and the results of each step are stored there as well.
 */
package com.quatavio.signup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quatavio.LoginActivity;
import com.quatavio.R;
import com.quatavio.StartActivity;
import com.quatavio.adapters.CompanyAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.CompanyList;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the date picker callback so that showDate can pass this activity as the listener that
 * fills the birth date field.
 */
public class AccountActivation extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    String ptnCode;
    String ptnName;
    String ptnCoID;
    String ptnHostUrl;
    String ptnPublicKey;
    TextView txtImeiName;
    TextView txtImeiNo;
    TextView txtSerialNo;
    Spinner spCompany;
    EditText edtMemberNo;
    EditText edtNationalID;
    EditText et_dob;
    private RadioGroup radioGenderGroup;
    private RadioButton radioMaleButton;
    private RadioButton radioFemaleButton;
    EditText et_phoneno;
    EditText edtNewPin;
    EditText edtConfirmPin;
    CheckBox checkAgree;
    Button btnComplete;
    CompanyAdapter companyAdapter;
    TextView link_to_terms;
    ImageView btnDob;
    /**
     * Row index of the chosen company. A value of 0 means nothing usable is selected, and the
     * Complete button then refuses to continue.
     */
    int CompanyID = 0;
    WebView mWebview ;
    ProgressDialog progressDialog;
    String IMEI;
    String SerialNumber;
    String Gender;
    SimpleDateFormat dateTimeFormat;
    String RegistrationDate;
    String DateofBirth;
    String NationalID;
    String PhoneNumber;
    String nPin;
    String cPin;
    Intent mIntent;
    /**
     * Each successful company load replaces this with a new list whose first entry is the
     * placeholder row.
     */
    ArrayList<CompanyList> listCompanies = new ArrayList<CompanyList>();
    String CRecordIndex;
    String restApiResponse;
    /**
     * Status code read back from preferences after each request. All three requests share it, so
     * it holds the value from whichever request ran last.
     */
    int response;
    String Title;
    /**
     * Starts empty. getToken moves on to the subscriber lookup only when this holds a non-empty
     * token.
     */
    String access_token = "";
    String expires_in;
    String token_type;
    String userName;
    String issued;
    String expires;
    String error = "";
    String error_desc;
    SharedPreferences prefs;
    Toolbar toolbar;
    String Id;
    String Message;
    String SubID;
    String SubscriberID;
    String MemberNo;
    String FirstName;
    String MiddleName;
    String LastName;
    String FullName;
    /**
     * Set by SubscriberDetails on the worker thread and read on the main thread once the lookup
     * returns status 200.
     */
    Boolean psubActivated;
    /**
     * Has one worker thread, so the company load, sign-up, token and subscriber requests never
     * overlap and run in the order they were queued.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries worker results back to the main thread, where views and dialogs may be touched.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_account);
        initToolbar();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws if the activity's theme provides no action bar; the calls below rely on this
        // check having passed.
        Objects.requireNonNull(getSupportActionBar()).setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("ACTIVATE");
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Goes to the start screen instead of the previous entry in the back stack. Calling finish
        // keeps this screen from staying behind it.
        finish();
        mIntent = new Intent(getApplicationContext(), StartActivity.class);
        startActivity(mIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each return to this screen rechecks connectivity, rebinds the
        // views and reloads the company list. Being offline only shows a warning here; the
        // Complete button checks again before sending.
        RestApiRequests restApiRequests = new RestApiRequests(getApplicationContext());
        boolean isOnline = restApiRequests.isOnline();
        if (!isOnline) {
            Toasty.error(this, "You are not online!!!!", Toast.LENGTH_LONG).show();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        txtSerialNo = findViewById(R.id.txtSerialNo);
        // Both labels show the same device identifier, so the serial number and the IMEI sent at
        // sign-up are always equal.
        txtSerialNo.setText(this.getIMEIDeviceId());
        txtImeiName = findViewById(R.id.txtImeiName);
        txtImeiNo = findViewById(R.id.txtImeiNo);
        txtImeiNo.setText(this.getIMEIDeviceId());
        spCompany = findViewById(R.id.spCompany);
        // Started before the listener is attached. The spinner gets its adapter only later, on the
        // main thread, once the load finishes.
        getCompanyList();
        spCompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                // The company data is read from the selected row's own views, so the adapter's row
                // layout must contain these three IDs. parseInt throws if the index text is not a
                // number.
                TextView tvRowID = container.findViewById(R.id.tvRowId);
                TextView tvPtCode = container.findViewById(R.id.tvPtCode);
                TextView tvPtnUrl = container.findViewById(R.id.tvPtnHostUrl);
                CompanyID = Integer.parseInt(tvRowID.getText().toString());
                // The ptnCode saved here is read back by the Complete button just before sign-up.
                // ptnHostUrl is only stored.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ptnCode", tvPtCode.getText().toString());
                editor.putString("ptnHostUrl", tvPtnUrl.getText().toString());
                editor.apply();
            }

            public void onNothingSelected(AdapterView<?> spinner) {

            }
        });
        edtMemberNo = findViewById(R.id.edtMemberNo);
        radioGenderGroup = findViewById(R.id.radioGenderGroup);
        radioMaleButton = findViewById(R.id.radioMaleButton);
        radioFemaleButton = findViewById(R.id.radioFemaleButton);
        et_dob = findViewById(R.id.et_dob);
        edtNationalID = findViewById(R.id.edtNationalID);
        et_phoneno = findViewById(R.id.et_phoneno);
        btnDob = findViewById(R.id.btnDob);
        // The icon and the text field both open the picker at 1 January 1980. Month 0 is January,
        // as in Calendar.
        btnDob.setOnClickListener(view -> {
            showDate(1980, 0, 1, R.style.NumberPickerStyle);
        });
        et_dob.setOnClickListener(view -> {
            showDate(1980, 0, 1, R.style.NumberPickerStyle);
        });
        edtNewPin = findViewById(R.id.edtNewPin);
        edtConfirmPin = findViewById(R.id.edtConfirmPin);
        link_to_terms = findViewById(R.id.link_to_terms);
        link_to_terms.setOnClickListener(view -> {
            TermsAgreements();
        });
        checkAgree = findViewById(R.id.checkAgree);
        btnComplete = findViewById(R.id.btnComplete);
        // The checks run in a fixed order and stop at the first failure, which appears as a field
        // error or a toast. The sign-up is sent only when every check passes.
        btnComplete.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            // Stamped on each press, before any check runs.
            RegistrationDate = dateTimeFormat.format(c.getTime());
            if (CompanyID == 0) {
                Toasty.error(getApplicationContext(), "Please Select Company",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            //read preference for value for ptnCode
            ptnCode = prefs.getString("ptnCode", "");
            MemberNo = edtMemberNo.getText().toString();
            if (MemberNo.length() == 0) {
                edtMemberNo.setError("Please Enter Member Number");
                return;
            }
            // Gender is sent as a code: 1 for male, 2 for female. When no button is checked the
            // group returns -1, which matches neither, so the press is rejected.
            int checkedId = radioGenderGroup.getCheckedRadioButtonId();
            if (checkedId == radioMaleButton.getId()) {
                Gender = "1";
            } else if (checkedId == radioFemaleButton.getId()) {
                Gender = "2";
            } else {
                Toasty.error(this, "Please Select Gender", Toast.LENGTH_SHORT).show();
                return;
            }
            // Normally filled by onDateSet in yyyy-MM-dd form.
            DateofBirth = et_dob.getText().toString();
            if (DateofBirth.length() == 0) {
                et_dob.setError("Please Enter Date of Birth");
                return;
            }
            NationalID = edtNationalID.getText().toString();
            if (NationalID.length() == 0) {
                edtNationalID.setError("Please Enter National ID");
                return;
            }
            PhoneNumber = et_phoneno.getText().toString();
            if (PhoneNumber.length() == 0) {
                et_phoneno.setError("Please Enter Phone Number");
                return;
            }
            // Read from the labels that onStart filled. They are empty when the phone-state
            // permission was refused on Android 6 to 9.
            SerialNumber = txtSerialNo.getText().toString();
            IMEI = txtImeiNo.getText().toString();
            // A PIN needs at least four characters, so "123" is rejected and "1234" passes. No
            // upper limit or digit check is made here.
            if (edtNewPin.getText().length() == 0 || edtNewPin.getText().length() < 4) {
                edtNewPin.setError("Invalid New Pin Length");
                return;
            }
            if (edtConfirmPin.getText().length() == 0 || edtConfirmPin.getText().length() < 4) {
                edtConfirmPin.setError("Invalid Confirm Pin Length");
                return;
            }
            nPin = edtNewPin.getText().toString();
            cPin = edtConfirmPin.getText().toString();
            // The two PINs are compared as strings, so "1234" and "01234" do not match.
            if (!Objects.equals(nPin, cPin)) {

                edtConfirmPin.setError("Confirm Pin Does Not Match");
                return;

            }
            if (!checkAgree.isChecked()) {
                Toasty.error(this, "Please Agree to Terms and Conditions.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Connectivity is checked again here because it may have changed since onStart.
            if (new RestApiRequests(getApplicationContext()).isOnline()) {
                SignUPFarmer();
            } else {
                Toasty.error(getApplicationContext(), "You are not online!!!!", Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Shows a blocking progress dialog and fetches the companies on the worker thread, parsing
     * them into a new list. The spinner gets that list on the main thread, and every branch of the
     * posted block dismisses the dialog.
     */
    public void getCompanyList() {
        progressDialog = ProgressDialog.show(this,"Loading Companies", "Please Wait.. ");
        //GETEXECUTOR START
        executor.execute(() -> {
            try {
                RestApiRequests apiRequest = new RestApiRequests(getApplicationContext());
                restApiResponse = apiRequest.Companies();
                // The status comes from preferences, not from the response text. Any value other
                // than 200 skips parsing and leads to the error toast.
                response = prefs.getInt("companyresponse", 0);
                if (response == 200) {
                    // Stays "0" when the array is empty, so the check below still passes and the
                    // spinner shows only the placeholder. Otherwise it ends as the last row's
                    // index.
                    CRecordIndex = "0";
                    JSONArray dataJsonArr = new JSONArray(restApiResponse);
                    // A new list, so the worker never changes the one the spinner shows.
                    listCompanies = new ArrayList<CompanyList>();
                    listCompanies.add(new CompanyList("0", "0", "-- Select Company --", "0", "0", "0"));
                    // Each row also overwrites the activity's ptn fields, so after the loop they
                    // hold the last company's values.
                    for (int n = 0; n < dataJsonArr.length(); n++) {
                        JSONObject dataJsonObj = dataJsonArr.getJSONObject(n);
                        CRecordIndex = dataJsonObj.getString("RecordIndex");
                        ptnCode = dataJsonObj.getString("ptnCode");
                        ptnName = dataJsonObj.getString("ptnName");
                        ptnCoID = dataJsonObj.getString("ptnCoID");
                        ptnHostUrl = dataJsonObj.getString("ptnHostUrl");
                        ptnPublicKey = dataJsonObj.getString("ptnPublicKey");
                        listCompanies.add(new CompanyList(CRecordIndex, ptnCode, ptnName, ptnCoID, ptnHostUrl, ptnPublicKey));
                        Log.i("INFO", "RecordIndex: " + CRecordIndex + " ptnCode " + ptnCode);
                    }

                }
            } catch (JSONException e) {
                // A parse error is only logged and the posted block still runs. With status 200
                // the spinner then gets the list as far as it was built, or the previous list if
                // the array itself failed to parse.
                e.printStackTrace();
            }

            handler.post(() -> {
                response = prefs.getInt("companyresponse", 0);
                if (response == 200) {
                    // Example: rows ending with RecordIndex "12" give 12, which passes. The else
                    // branch is taken only for a negative index.
                    if (Integer.parseInt(CRecordIndex) >= 0) {
                        progressDialog.dismiss();
                        // A new adapter is built on each load, bound to the list the worker just
                        // finished.
                        companyAdapter = new CompanyAdapter(getApplicationContext(), listCompanies);
                        companyAdapter.notifyDataSetChanged();
                        spCompany.setAdapter(companyAdapter);
                    } else {
                        progressDialog.dismiss();
                        Toasty.error(this, "Could not Load List", Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Could not Load List", Toast.LENGTH_LONG).show();
                }
            });
        });
        //GETEXECUTOR END
    }
    /**
     * Loads the terms page into a new WebView behind a progress dialog and shows it in an alert
     * dialog once loading ends. Each tap on the link builds a new WebView.
     */
    private void TermsAgreements(){
        // The dialog button only closes the dialog; this listener does nothing.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {};
        mWebview = new WebView(this);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        // Mixed content mode exists only from Lollipop on. Compatibility mode lets a secure page
        // load some insecure sub-resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Stored in the shared progress field, so it replaces whichever dialog an earlier step
        // left there.
        progressDialog = ProgressDialog.show(this, "Terms & Conditions.", "Loading ...Please wait ...", true);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a short toast with the error text is shown here.
                Toast.makeText(AccountActivation.this, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown again on every page start, including links followed inside the terms.
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The terms dialog is built only after the page has loaded, so the user never sees
                // a blank WebView. A later page, such as a link inside the terms, loads in the
                // dialog already shown.
                progressDialog.dismiss();
                if (mWebview.getParent() == null) {
                    new AlertDialog.Builder(AccountActivation.this)
                            .setTitle("Terms & Conditions.")
                            .setView(mWebview)
                            .setPositiveButton("CANCEL", dialogClickListener)
                            .show();
                }
            }

        });


        // The address comes from a string resource rather than from code.
        mWebview.loadUrl(getApplicationContext().getResources().getString(R.string._URL_TERMS));
    }

    /**
     * monthOfYear is zero-based, as in Calendar, so picking the default 1980, 0, 1 writes
     * "1980-01-01". The digits are formatted in the default locale.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(0);
        c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c1 = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        et_dob.setText(simpleDateFormat.format(c1.getTime()));
    }


    /**
     * Picks an identifier by platform level. From Android 10 it uses the secure Android ID. Below
     * that it uses the IMEI or telephony device ID when the phone-state permission is held, and
     * falls back to the Android ID when the telephony ID is null. It returns an empty string when
     * the permission is missing on Android 6 to 9.
     */
    public String getIMEIDeviceId() {
        String deviceId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
            }
            // getDeviceId serves here only as a presence test; on Android 8 and later the value
            // itself comes from getImei.
            if (telephonyManager.getDeviceId() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getImei();
                } else {
                    deviceId = telephonyManager.getDeviceId();
                }
            } else {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        Log.d("deviceId", deviceId);
        return deviceId;
    }

    /**
     * Opens the spinner-style picker with this activity as the callback, so onDateSet receives the
     * chosen date.
     */
    public void showDate(int year, int month, int day, int spinnerTheme) {
        new SpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(this)
                .spinnerTheme(spinnerTheme)
                .defaultDate(year, month, day)
                .build()
                .show();
    }

    /**
     * Sends the checked form fields to the sign-up request on the worker thread. The Complete
     * button sets these fields just before calling. With status 200 and a positive Id it moves on
     * to getToken; otherwise it shows the server's Title and Message.
     */
    public void SignUPFarmer() {
        progressDialog = ProgressDialog.show(this, "Loading..", "Please Wait.. ");
        //POSTEXECUTOR START
        executor.execute(() -> {
            try {
                RestApiRequests apiRequest = new RestApiRequests(getApplicationContext());
                restApiResponse = apiRequest.Signup(NationalID, Gender, DateofBirth, PhoneNumber, SerialNumber, IMEI, ptnCode, MemberNo, nPin);
                response = prefs.getInt("Signupresponse", 0);
                if (response == 200) {
                    // Preset so that a body that fails to parse leaves Id at 0, and the main
                    // thread then shows an error instead of requesting a token.
                    Id = "0";
                    JSONObject dataJsonObj = new JSONObject(restApiResponse);
                    Id = dataJsonObj.getString("Id");
                    Title = dataJsonObj.getString("Title");
                    // The Message text is kept as SubID, which getToken and SubscriberDetails use
                    // as the subscriber key. Example: Id "57" is stored as SubIndex 57.
                    SubID = Message = dataJsonObj.getString("Message");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("SubIndex", Integer.parseInt(Id));
                    editor.putString("SubID", Message);
                    editor.apply();
                    Log.i("INFO", "FarmerIndex: " + Id + " Title " + Title + " Message " + Message);
                } else {
                    // Failure bodies carry the same Id, Title and Message keys, which are used
                    // only for the error toast.
                    JSONObject dataJsonObj = new JSONObject(restApiResponse);
                    Id = dataJsonObj.getString("Id");
                    Title = dataJsonObj.getString("Title");
                    Message = dataJsonObj.getString("Message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("Signupresponse", 0);
                if (response == 200) {
                    if (Integer.parseInt(Id) > 0) {
                        // Dismissed before getToken, which shows no dialog of its own while the
                        // token request runs.
                        progressDialog.dismiss();
                        getToken();
                    } else {
                        progressDialog.dismiss();
                        Toasty.error(this, Title + "!" + Message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toasty.error(this, Title + "! " + Message, Toast.LENGTH_LONG).show();
                }
            });
        });
        //POSTEXECUTOR END
    }
    /**
     * ****************************************************************
     * generate token
     */
    public void getToken() {
        //GETEXECUTOR START
        executor.execute(() -> {
            try {
                // An error from an earlier attempt must not count against this one.
                error = "";
                RestApiRequests apiRequest = new RestApiRequests(getApplicationContext());
                // Uses the SubID saved by SignUPFarmer and the new PIN as credentials.
                restApiResponse = apiRequest.getTokenMain(SubID, nPin);
                Log.i("_URL", getResources().getString(R.string._URL_TOKEN));
                JSONObject dataJsonObj = new JSONObject(restApiResponse);
                // Success depends only on a present, non-null access_token. Otherwise the body is
                // read as an error with error and error_description keys.
                if (dataJsonObj.has("access_token") && !dataJsonObj.isNull("access_token")) {
                    access_token = dataJsonObj.getString("access_token");
                    token_type = dataJsonObj.getString("token_type");
                    expires_in = dataJsonObj.getString("expires_in");
                    userName = dataJsonObj.getString("userName");
                    issued = dataJsonObj.getString(".issued");
                    expires = dataJsonObj.getString(".expires");
                    Log.i("TOKEN_INFO", token_type + expires_in);
                    // The token and its timing values are stored under these preference keys. The
                    // token also stays in the field that the main-thread check reads.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token", access_token);
                    editor.putString(".issued", issued);
                    editor.putString("expires_in", expires_in);
                    editor.putString("expires", expires);
                    editor.apply();
                } else {
                    error = dataJsonObj.getString("error");
                    error_desc = dataJsonObj.getString("error_description");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.post(() -> {
                // Example: a token of "abc" with no error moves on to the lookup. An empty token,
                // or an error of exactly "Not Authorized", shows the error instead.
                if (!access_token.equals("") && !error.equals("Not Authorized")) {
                    SubscriberDetails();
                } else {
                    progressDialog.dismiss();
                    // "-8080" is compared as response text. When it matches, the error description
                    // is replaced by a connection-failure message naming the token address.
                    if (restApiResponse.equals("-8080")) {
                        error_desc = "Failed to Connect to " + getResources().getString(R.string._URL_TOKEN);
                    }
                    Toasty.error(this, error_desc, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Fetches the subscriber record for SubID and copies its fields into preferences. On the main
     * thread it then either marks the account active and opens the login screen, or shows the
     * server message.
     */
    public void SubscriberDetails() {
        progressDialog = ProgressDialog.show(this, "Logging In..", "Please Wait.. ");
        //GETEXECUTOR START
        executor.execute(() -> {
            try {
                RestApiRequests apiRequest = new RestApiRequests(getApplicationContext());
                restApiResponse = apiRequest.subscriberDetails(SubID);
                response = prefs.getInt("subresponse", 0);
                if (response == 200) {
                    // Preset so that an empty array or a row that fails to parse counts as not
                    // activated.
                    psubActivated = false;
                    JSONArray dataJsonArr = new JSONArray(restApiResponse);
                    // Every row overwrites the same fields and preference keys, so when there are
                    // several rows the last one wins.
                    for (int n = 0; n < dataJsonArr.length(); n++) {
                        JSONObject dataJsonObj = dataJsonArr.getJSONObject(n);
                        SubscriberID = dataJsonObj.getString("RecordIndex");
                        // SubID is replaced by the record's GUID, and that GUID is the value saved
                        // under SubID.
                        SubID = dataJsonObj.getString("psubGUID");
                        NationalID = dataJsonObj.getString("psubOwnerID");
                        PhoneNumber = dataJsonObj.getString("psubPhoneNumber");
                        FirstName = dataJsonObj.getString("psubFirstName");
                        MiddleName = dataJsonObj.getString("psubMiddleName");
                        LastName = dataJsonObj.getString("psubLastName");
                        FullName = dataJsonObj.getString("psubName");
                        psubActivated = dataJsonObj.getBoolean("psubActivated");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("SubscriberID", Integer.parseInt(SubscriberID));
                        editor.putString("SubID", SubID);
                        editor.putString("PhoneNumber", PhoneNumber);
                        editor.putString("NationalID", NationalID);
                        editor.putString("FirstName", FirstName);
                        editor.putString("MiddleName", MiddleName);
                        editor.putString("LastName", LastName);
                        editor.putBoolean("psubActivated", psubActivated);
                        editor.apply();

                        Log.i("INFO", "SubscriberID: " + SubscriberID + " psubActivated" + psubActivated);
                    }
                } else {
                    JSONObject dataJsonObj = new JSONObject(restApiResponse);
                    Id = dataJsonObj.getString("Id");
                    Title = dataJsonObj.getString("Title");
                    Message = dataJsonObj.getString("Message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("subresponse", 0);
                if (response == 200) {
                    if (psubActivated) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // AccountActive is set to 2 only once the lookup confirms activation.
                        editor.putInt("AccountActive", 2);
                        editor.apply();
                        progressDialog.dismiss();
                        // Calling finish first keeps this screen out of the back stack behind the
                        // login screen.
                        finish();
                        mIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(mIntent);
                    } else {
                        // Shows Title and Message, which still hold the sign-up step's values,
                        // because a lookup with status 200 does not set them.
                        progressDialog.dismiss();
                        Toasty.error(this, Title + "!" + Message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toasty.error(this, Title + "! " + Message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

}
