/*
 * Drives the second registration screen, which collects a farmer's name, gender, date of birth,
 * national ID and phone number and registers them with the server. onStart looks up the views and,
 * on the first start only, pre-fills them from shared preferences, then wires the date picker, the
 * terms dialog and the submit button. Submitting validates the fields in order, reads more saved
 * values and calls RegisterFarmer, which runs the request on a single background thread and posts
 * the outcome back to the main thread through a handler. On success it saves the account details
 * and moves to the PIN activation screen.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quatavio.R;
import com.quatavio.apis.RestApiRequests;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PageB extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener {
    Toolbar toolbar;
    Intent mIntent;
    String Gender;
    String DateofBirth;
    String PhoneNumber;
    String FirstName;
    String MiddleName;
    String LastName;
    String RegistrationDate;
    Button btnComplete;
    EditText et_firstname,et_middlename,et_lastname,et_dob,edtNationalID;
    EditText et_phoneno;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    ImageView btnDob;
    String restApiResponse;
    private RadioGroup radioGenderGroup;
    private RadioButton radioMaleButton;
    private RadioButton radioFemaleButton;
    TextView link_to_terms;
    CheckBox checkAgree;



    /**
     * Tasks run one at a time in submission order, so repeated submits queue rather than overlap;
     * shut down in onDestroy.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so work posted from the executor can touch views and dialogs.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    String IMEI;
    String Id;
    String Title;
    String Message;
    /**
     * Holds the status that RegisterFarmer reads from the regresponse preference; it is not the
     * return value of the request call.
     */
    int response;
    String SerialNumber;

    SimpleDateFormat dateTimeFormat;
    WebView mWebview ;

    String ptnCode;
    String factoryPrefix;
    int MemberIndex;
    String memberNo;
    String NationalID;


    /**
     * txtSerialNo and txtImeiNo are both filled from getIMEIDeviceId, so SerialNumber and IMEI
     * send the same value.
     */
    TextView txtSerialNo,txtImeiName,txtImeiNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_page_b);
        initToolbar();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("REGISTER");
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen and opens PageA explicitly instead of relying on the back stack.
        finish();
        mIntent = new Intent(getApplicationContext(), PageA.class);
        startActivity(mIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The offline check here only warns; the submit button checks again before sending.
        if (!new RestApiRequests(getApplicationContext()).isOnline()){
            Toasty.error(this, "You are not online!!!!", Toast.LENGTH_LONG).show();
        }
        // onStart runs on every return to the screen, so views are looked up and listeners set
        // again each time.
        prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //DATE & TIME
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        txtSerialNo=findViewById(R.id.txtSerialNo);
        txtSerialNo.setText(getIMEIDeviceId());

        txtImeiName=findViewById(R.id.txtImeiName);

        txtImeiNo=findViewById(R.id.txtImeiNo);
        txtImeiNo.setText(getIMEIDeviceId());

        // The fields are filled from the saved farmer only on the first start, so returning to
        // this screen keeps what the user typed.
        boolean firstStart = et_firstname == null;
        et_firstname=findViewById(R.id.et_firstname);
        et_middlename=findViewById(R.id.et_middlename);
        et_lastname = findViewById(R.id.et_lastname);

        String name=prefs.getString("Name","");

        // Splits on runs of whitespace after trimming, so "  Jane  Wanjiru Doe " gives three
        // parts; any fourth word is dropped, and an empty saved name gives one empty part that
        // sets an empty first name.
        String[] parts = firstStart ? name.trim().split("\\s+") : new String[0];
        String firstName="",middleName="",lastName="";

        if (parts.length>0){
            firstName=parts[0];
            if (firstName!=null) {
                et_firstname.setText(firstName);
            }
        }

        if (parts.length>1){
            middleName=parts[1];
            et_middlename.setText(middleName);
        }

        if (parts.length>2){
            lastName=parts[2];
            et_lastname.setText(lastName);
        }

        // get reference to the views
        radioGenderGroup = findViewById(R.id.radioGenderGroup);
        radioMaleButton = findViewById(R.id.radioMaleButton);
        radioFemaleButton = findViewById(R.id.radioFemaleButton);

        // On the first start, only "1" preselects male; any other stored value, including a
        // missing one, preselects female.
        if(firstStart && prefs.getString("Gender","").equals("1")){
            radioMaleButton.setChecked(true);
        }else if (firstStart){
            radioFemaleButton.setChecked(true);
        }


        et_dob = findViewById(R.id.et_dob);
        edtNationalID = findViewById(R.id.edtNationalID);

        if (firstStart) edtNationalID.setText(prefs.getString("NationalID",""));

        et_phoneno = findViewById(R.id.et_phoneno);

        if (firstStart) et_phoneno.setText(prefs.getString("PhoneNumber",""));

        btnDob = findViewById(R.id.btnDob);
        btnDob.setOnClickListener(v-> {
            // Month is zero-based, so the picker opens on 1 January 1980.
            showDate(1980, 0, 1,R.style.NumberPickerStyle);
        });
        et_dob.setOnClickListener(v-> {
            showDate(1980, 0, 1,R.style.NumberPickerStyle);
        });
        link_to_terms = findViewById(R.id.link_to_terms);
        link_to_terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TermsAgreements();
            }
        });
        checkAgree= findViewById(R.id.checkAgree);
        btnComplete = findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(v-> {
            // The registration time is taken at the moment of the tap, before validation.
            Calendar rightNow = Calendar.getInstance();
            RegistrationDate = dateTimeFormat.format(rightNow.getTime());

            FirstName = et_firstname.getText().toString();
            // Each check returns on the first empty field, so only one error shows per tap, in
            // order: first, middle and last name, gender, birth date, national ID, phone.
            if (FirstName.length() == 0) {
                et_firstname.setError("Please Enter First Name");
                return;
            }
            MiddleName = et_middlename.getText().toString();
            if (MiddleName.length() == 0) {
                et_middlename.setError("Please Enter Middle Name");
                return;
            }
            LastName = et_lastname.getText().toString();
            if (LastName.length() == 0) {
                et_lastname.setError("Please Enter Last Name");
                return;
            }
            // Returns -1 when no button is checked, which matches neither id and falls to the
            // toast; male is sent as "1" and female as "2".
            int selectedId = radioGenderGroup.getCheckedRadioButtonId();
            if (String.valueOf(selectedId).equals( String.valueOf(radioMaleButton.getId()))){
                Gender="1";
            }else if(String.valueOf(selectedId).equals( String.valueOf(radioFemaleButton.getId()))){
                Gender="2";
            }
            else{
                Toasty.error(this, "Please Select Gender", Toast.LENGTH_SHORT).show();
                return;
            }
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
            if (!checkAgree.isChecked()) {
                Toasty.error(this, "Please Agree to Terms and Conditions.", Toast.LENGTH_SHORT).show();
                return;
            }
            SerialNumber = txtSerialNo.getText().toString();

            IMEI =txtImeiNo.getText().toString();

            // Read from preferences at submit time; FarmerIndex defaults to 0 and the string
            // values default to empty.
            ptnCode=prefs.getString("ptnCode", "");
            factoryPrefix=prefs.getString("FryPrefix","");
            MemberIndex=prefs.getInt("FarmerIndex",0);
            memberNo=prefs.getString("Number","");

            // RegisterFarmer reads the fields set above, so they must all be assigned before this
            // call.
            if (new RestApiRequests(getApplicationContext()).isOnline()){
                RegisterFarmer();
            }else{
                Toasty.error(getApplicationContext(), "You are not online!!!!", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Each tap builds a new WebView and shows a progress dialog while the URL from the _URL_TERMS
     * string resource loads.
     */
    private void TermsAgreements() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        // Overview mode with a wide viewport fits the page to the dialog width, and zoom controls
        // let the user enlarge it.
        mWebview = new WebView(this);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.getSettings().setBuiltInZoomControls(true);

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an HTTPS page load some HTTP sub-resources on Lollipop and later.
            mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        progressDialog = ProgressDialog.show(PageB.this, "Terms & Conditions.", "Loading ...Please wait ...", true);

        mWebview .setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the WebView's error description; the progress dialog is then left to the
                // page-finished callback.
                Toast.makeText(PageB.this, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Re-shows the progress dialog for each page start, including links followed
                // inside the terms.
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The WebView is shown in an alert dialog only after the first page finishes, so
                // the user never sees a blank dialog.
                progressDialog.dismiss();
                mWebview.getUrl();
                // A later page, such as a link inside the terms, loads in the dialog already shown.
                if (mWebview.getParent() == null) {
                    new AlertDialog.Builder(PageB.this)
                            .setTitle("Terms & Conditions.")
                            .setView(mWebview)
                            .setPositiveButton("CANCEL", dialogClickListener).show();
                }
            }
        });
        String url = this.getApplicationContext().getResources().getString(R.string._URL_TERMS);
        mWebview .loadUrl(url);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0L);
        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm aa");
        Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        et_dob.setText(simpleDateFormat.format(cal.getTime()));
    }


    /**
     * On Android 10 and later always returns the ANDROID_ID setting. Earlier, on Android 6 to 9 it
     * returns an empty string without READ_PHONE_STATE; with it, a non-null telephony device id
     * selects getImei on Android 8 and later or getDeviceId before that, and a null one falls back
     * to ANDROID_ID.
     */
    public String getIMEIDeviceId() {
        String deviceId;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            final TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
            }

            if( mTelephony.getDeviceId()  != null) {
                if( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
                    deviceId = mTelephony.getImei();
                } else {
                    deviceId = mTelephony.getDeviceId();
                }
            } else {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        Log.d("deviceId", deviceId);
        return deviceId;
    }


    public void showDate(int year, int month, int day, int spinnerTheme) {
        // The activity is both context and callback, so the chosen date arrives in onDateSet.
        new SpinnerDatePickerDialogBuilder()
                .context(PageB.this)
                .callback(PageB.this)
                .spinnerTheme(spinnerTheme)
                .defaultDate(year, month, day)
                .build()
                .show();
    }




    /**
     * Shows a progress dialog, sends the collected fields on the executor and then posts the UI
     * outcome to the main thread.
     */
    public void  RegisterFarmer() {
        progressDialog = ProgressDialog.show(this, "Loading..", "Please Wait.. ");
        executor.execute(() -> {
            try {
                // Blocks the background thread until the request returns; the response body is
                // parsed as JSON below.
                restApiResponse = new RestApiRequests(getApplicationContext()).registerFarmer(RegistrationDate, NationalID, FirstName, MiddleName, LastName, Gender, DateofBirth, PhoneNumber, SerialNumber, IMEI, ptnCode, factoryPrefix, MemberIndex, memberNo);

                // The status is read from the regresponse preference after the call, defaulting to
                // 0; only 200 takes the success path.
                response = prefs.getInt("regresponse", 0);
                if (response == 200) {
                    // Preset before parsing so the Id is "0" if the body lacks usable fields.
                    Id = "0";
                    final JSONObject obj = new JSONObject(restApiResponse);
                    Id = obj.getString("Id");
                    Title = obj.getString("Title");
                    Message = obj.getString("Message");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("AccountActive", 1);
                    editor.putString("PhoneNumber", PhoneNumber);
                    editor.putString("SerialNumber", SerialNumber);
                    // The server's Id is stored as an integer SubIndex; Title is saved as SubID.
                    editor.putInt("SubIndex", Integer.parseInt(Id));
                    editor.putString("SubID", Title);
                    editor.putString("Message", Message);
                    editor.putString("FirstName", FirstName);
                    editor.putString("MiddleName",MiddleName);
                    editor.putString("LastName", LastName);
                    editor.apply();

                    Log.i("INFO", "FarmerIndex: " + Id + " Title " + Title);
                } else {
                    final JSONObject obj = new JSONObject(restApiResponse);
                    Id = obj.getString("Id");
                    Title = obj.getString("Title");
                    Message = obj.getString("Message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                // Reads the status again on the main thread before choosing the outcome.
                response = prefs.getInt("regresponse", 0);
                if (response == 200) {
                    int index=Integer.parseInt(Id);
                    // A 200 status with an Id of 0 or below is treated as a refusal and shown as
                    // "Title!Message"; a positive Id finishes this screen and opens ActivatePin.
                    if (index > 0) {
                        progressDialog.dismiss();
                        finish();
                        mIntent = new Intent(getApplicationContext(), ActivatePin.class);
                        startActivity(mIntent);
                        Toasty.success(this, Message + " Successfully", Toast.LENGTH_LONG).show();
                    } else {
                        progressDialog.dismiss();
                        Toasty.error(this, Title + "!" +Message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toasty.error(this, Title + "! " + Message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
