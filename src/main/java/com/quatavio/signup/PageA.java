/*
 * Runs the first registration step: the user picks a company and a factory from lists loaded from
 * the server and enters a member number. The activity then checks that no subscriber record exists
 * for that member, fetches the farmer's details and moves on to PageB. Every request runs on one
 * single-thread executor, so requests run one at a time in the order they were queued, and each
 * posts its result back to the main thread through handler. Parsed data passes between the worker
 * and the main thread in shared fields, and chosen IDs and fetched records are written to the
 * default shared preferences. A request counts as successful only when the int read from its
 * preference key after the call equals 200.
 */
package com.quatavio.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quatavio.R;
import com.quatavio.StartActivity;
import com.quatavio.adapters.CompanyAdapter;
import com.quatavio.adapters.FactoryAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.CompanyList;
import com.quatavio.models.FactoryList;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each loader follows one pattern: show a progress dialog, run the request and parse on the
 * executor, then on the main thread re-read the status and either fill the spinner or show an
 * error. The dialog is dismissed on every branch.
 */
public class PageA extends AppCompatActivity {

    /**
     * Read and written only on the main thread, by the click listener and by the delayed reset it
     * posts.
     */
    private boolean clicked = false;
    Toolbar toolbar;
    /**
     * One worker thread, so a factory load queued after a company load, or getFarmer queued from
     * getSubscriber's result, waits until the earlier task ends.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries parsed results to the main thread, where views and dialogs may be touched.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Intent mIntent;

    SharedPreferences prefs;
    ProgressDialog progressDialog;
    Button btnNext;
    /**
     * restApiResponse holds the body of whichever request ran last and is written only on the
     * worker. MemberNo is set on the main thread at each valid tap and read by the worker.
     */
    String restApiResponse, MemberNo;
    String ptnCode, ptnName, ptnCoID, ptnHostUrl, ptnPublicKey;
    String FryPrefix, FryTitle, FryCompany, FryID, FptnCode, FptnName;
    /**
     * Written on the worker and written again on the main thread, because each result callback
     * re-reads its own preference key into it before testing.
     */
    int response;
    /**
     * RecordIndex, CRecordIndex and FRecordIndex, like Index below, act as success markers. Each
     * is reset to "0" before parsing, then holds the value from the last record read, and the
     * main-thread callback tests it.
     */
    String RecordIndex, CRecordIndex, FRecordIndex, psubGUID, psubFirstName, psubLastName, psubMiddleName,
            psubName, psubDoB, psubRegistrationDate, psubGender, psubOwnerID,
            psubPhoneNumber, psubActivated, psubApproved, psubBlocked, Message;
    String Index, Number, Name, FirstName, OtherNames, NationalID, PhoneNumber, Gender, DateofBirth, Status;
    /**
     * 0 means the placeholder row is chosen or nothing is chosen yet, and Next refuses to proceed
     * while either is 0.
     */
    int CompanyID = 0, FactoryID = 0;
    int validateSub = 0;
    EditText edtMemberNo;
    Spinner spCompany, spFactory;
    CompanyAdapter companyAdapter;
    FactoryAdapter factoryAdapter;
    /**
     * Each list built here starts with a placeholder whose id is "0", so choosing it sets
     * CompanyID or FactoryID back to 0.
     */
    ArrayList<CompanyList> listCompanies = new ArrayList<>();
    ArrayList<FactoryList> listFactories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_page_a);
        initToolbar();
        initializer();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the bar for the toolbar that was just passed to
        // setSupportActionBar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("REGISTER");
        // The navigation arrow goes through onBackPressed, so it leads to StartActivity just as
        // the back key does.
        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Closes this page and starts a new StartActivity instead of returning to the previous
        // screen.
        finish();
        mIntent = new Intent(getApplicationContext(), StartActivity.class);
        startActivity(mIntent);
    }


    /**
     * Wires up the page only when online. When offline it shows a warning and finishes, leaving
     * prefs, the views and the listeners unset.
     */
    public void initializer() {
        RestApiRequests mRequests = new RestApiRequests(getApplicationContext());
        if (!mRequests.isOnline()) {
            Toasty.warning(this, "You are not online!!!!", Toast.LENGTH_LONG).show();
            finish();
        } else {

            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            edtMemberNo = findViewById(R.id.edtMemberNo);
            btnNext = findViewById(R.id.btnNext);
            spCompany = findViewById(R.id.spCompany);
            // The company load is queued before the listeners are attached, but its result is
            // posted to the main thread and runs only after initializer returns. By then spFactory
            // is assigned, so the first selection callback can use it.
            getCompanyList();
            spCompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    // The chosen row's text views carry the company's values; tvRowId must hold an
                    // integer or parseInt throws.
                    TextView tvRowId = view.findViewById(R.id.tvRowId);
                    TextView tvPtCode = view.findViewById(R.id.tvPtCode);
                    TextView tvPtnHostUrl = view.findViewById(R.id.tvPtnHostUrl);
                    CompanyID = Integer.parseInt(tvRowId.getText().toString());
                    // The partner code and host URL are saved on every selection, placeholder
                    // included, so the last choice wins.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ptnCode", tvPtCode.getText().toString());
                    editor.putString("ptnHostUrl", tvPtnHostUrl.getText().toString());
                    editor.apply();
                    // With the placeholder (id 0) chosen the factory spinner is disabled, yet
                    // getFactoryList still runs with CompanyID 0.
                    if (CompanyID == 0) {
                        spFactory.setEnabled(false);
                    } else {
                        spFactory.setEnabled(true);
                    }
                    getFactoryList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            spFactory = findViewById(R.id.spFactory);
            spFactory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    TextView tvRowId = view.findViewById(R.id.tvRowId);
                    TextView tvFryPref= view.findViewById(R.id.tvFryPref);
                    TextView tvSpinnerName = view.findViewById(R.id.tvSpinnerName);
                    // As with companies, FactoryID 0 means the placeholder row.
                    FactoryID = Integer.parseInt(tvRowId.getText().toString());
                    SharedPreferences.Editor editor = prefs.edit();
                    // The factory prefix and the factory's display name are stored, the name under
                    // the key tvFactory.
                    editor.putString("FryPrefix", tvFryPref.getText().toString());
                    editor.putString("tvFactory", tvSpinnerName.getText().toString());
                    editor.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // clicked blocks repeat taps. It is cleared at once on each validation failure, or
            // 1000 ms after getSubscriber() is queued, whether or not the request has finished by
            // then.
            btnNext.setOnClickListener(view -> {
                if (!clicked) {
                    clicked = true;
                    // Checks run in the order company, factory, member number. The first failure
                    // reports and clears clicked, so one tap shows at most one message.
                    MemberNo = edtMemberNo.getText().toString();
                    if (CompanyID == 0) {
                        Toasty.error(getApplicationContext(), "Please Select Company", Toast.LENGTH_SHORT).show();
                        clicked = false;
                    } else if (FactoryID == 0) {
                        Toasty.error(getApplicationContext(), "Please Select Factory", Toast.LENGTH_SHORT).show();
                        clicked = false;
                    } else if (MemberNo.length() == 0) {
                        edtMemberNo.setError("Please Enter Member Number");
                        clicked = false;
                    } else {
                        hideKeyboard(this, view);
                        hideKeyboard(this, getCurrentFocus());
                        hideKeyboard(this, getWindow().getDecorView());
                        hideKeyboard(this, findViewById(android.R.id.content));
                        // getSubscriber shows no progress dialog of its own; getFarmer, queued
                        // from its result, does.
                        getSubscriber();
                        int delay = 1000;
                        // new Handler() binds to the main looper here because the listener runs on
                        // the main thread.
                        new Handler().postDelayed(() -> clicked = false, delay);
                    }
                }
            });


        }
    }

    /**
     * Fills spCompany. listCompanies is cleared and refilled on the worker, with the placeholder
     * first and then one entry per array element in the order the server sent them.
     */
    public void getCompanyList() {
        progressDialog = ProgressDialog.show(this, "Loading Companies", "Please Wait.. ");
        executor.execute(() -> {

            try {
                restApiResponse = new RestApiRequests(getApplicationContext()).Companies();
                // The body is parsed only when the stored company status is 200. Otherwise
                // CRecordIndex and listCompanies stay as they were.
                response = prefs.getInt("companyresponse", 0);
                if (response == 200) {
                    // Reset so that an empty array still reaches the adapter: [] leaves
                    // CRecordIndex at "0", and 0 >= 0 shows a spinner holding only the
                    // placeholder.
                    CRecordIndex = "0";
                    JSONArray dataJsonArr = new JSONArray(restApiResponse);
                    listCompanies.clear();
                    listCompanies.add(new CompanyList("0", "0", "-- Select Company --", "0", "0", "0"));
                    for (int i = 0, size = dataJsonArr.length(); i < size; i++) {
                        JSONObject objectInArray = dataJsonArr.getJSONObject(i);
                        // Every key read here must be present in each element. A missing key
                        // throws JSONException and ends the loop, keeping the companies read so
                        // far.
                        CRecordIndex = objectInArray.getString("RecordIndex");
                        ptnCode = objectInArray.getString("ptnCode");
                        ptnName = objectInArray.getString("ptnName");
                        ptnCoID = objectInArray.getString("ptnCoID");
                        ptnHostUrl = objectInArray.getString("ptnHostUrl");
                        ptnPublicKey = objectInArray.getString("ptnPublicKey");
                        listCompanies.add(new CompanyList(CRecordIndex, ptnCode, ptnName, ptnCoID, ptnHostUrl, ptnPublicKey));
                        Log.i("INFO", "RecordIndex: " + CRecordIndex + " ptnCode "+ ptnCode);

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs on the main thread once the try block is done, whether parsing succeeded or
            // failed.
            handler.post(() -> {
                response = prefs.getInt("companyresponse", 0);
                if (response == 200) {

                    // Only the last RecordIndex read is tested. For example, companies with
                    // indexes 4 and -1 leave "-1" and take the error branch even though the first
                    // company parsed.
                    if (Integer.parseInt(CRecordIndex) >= 0) {
                        progressDialog.dismiss();
                        // A new adapter is built over the same list object on each load.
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
    }


    /**
     * Loads the factories of the current CompanyID. It runs on every company selection, the
     * placeholder included, so a request with CompanyID 0 is also sent.
     */
    public void getFactoryList() {
        progressDialog = ProgressDialog.show(this, "Loading Factories", "Please Wait.. ");
        executor.execute(() -> {

            try {
                restApiResponse = new RestApiRequests(getApplicationContext()).Factories(CompanyID);
                response = prefs.getInt("factoryresponse", 0);
                if (response == 200) {
                    // Reset before parsing so that an empty array or a body that is not an array
                    // still passes the check below. Otherwise the value comes from the last
                    // factory returned.
                    FRecordIndex = "0";
                    JSONArray dataJsonArr = new JSONArray(restApiResponse);
                    // A new list, so the worker never changes the one the spinner shows.
                    listFactories = new ArrayList<>();
                    listFactories.add(new FactoryList("0", "0", "-- Select Factory --", "0", "0", "0", "0"));
                    for (int i = 0, size = dataJsonArr.length(); i < size; i++) {
                        JSONObject objectInArray = dataJsonArr.getJSONObject(i);
                        // Two factories with RecordIndex 3 and 7 leave "7" in FRecordIndex, which
                        // passes the check on the main thread.
                        FRecordIndex = objectInArray.getString("RecordIndex");
                        FryPrefix = objectInArray.getString("FryPrefix");
                        FryTitle = objectInArray.getString("FryTitle");
                        FryCompany = objectInArray.getString("FryCompany");
                        FryID = objectInArray.getString("FryID");
                        FptnCode = objectInArray.getString("ptnCode");
                        FptnName = objectInArray.getString("ptnName");
                        listFactories.add(new FactoryList(FRecordIndex, FryPrefix, FryTitle, FryCompany, FryID, FptnCode, FptnName));
                        Log.i("INFO", "FRecordIndex: " + FRecordIndex + " FryTitle" + FryTitle);

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("factoryresponse", 0);
                if (response == 200) {

                    // FRecordIndex must parse as an integer. A JSON error leaves it at "0" or at the
                    // last factory read before the error.
                    if (Integer.parseInt(FRecordIndex) >= 0) {
                        progressDialog.dismiss();
                        factoryAdapter = new FactoryAdapter(getApplicationContext(), listFactories);
                        factoryAdapter.notifyDataSetChanged();
                        spFactory.setAdapter(factoryAdapter);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(this, "Could not Load List", Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Could not Load List", Toast.LENGTH_LONG).show();
                }
            });

        });
    }

    /**
     * Fetches the farmer record for the chosen company, factory and member number. When the farmer
     * is found with a national ID, it closes this page and opens PageB. In this class it is called
     * only from getSubscriber's result when no subscriber exists.
     */
    public void getFarmer() {
        progressDialog = ProgressDialog.show(this, "Loading..", "Please Wait.. ");
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getApplicationContext()).getFarmer(CompanyID, FactoryID, MemberNo);
                response = prefs.getInt("getfarmerresponse", 0);
                if (response == 200) {
                    Index = "0";
                    JSONObject farmerdetails = new JSONObject(restApiResponse);
                    Index = farmerdetails.getString("Index");
                    Number = farmerdetails.getString("Number");
                    Name = farmerdetails.getString("Name");
                    FirstName = farmerdetails.getString("FirstName");
                    OtherNames = farmerdetails.getString("OtherNames");
                    NationalID = farmerdetails.getString("NationalID");
                    PhoneNumber = farmerdetails.getString("PhoneNumber");
                    Gender = farmerdetails.getString("Gender");
                    DateofBirth = farmerdetails.getString("DateofBirth");
                    Status = farmerdetails.getString("Status");
                    // These keys are written only after all ten fields were read; a missing field
                    // throws first, and then nothing is stored.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("CompanyID", CompanyID);
                    editor.putInt("FactoryID", FactoryID);
                    // Index must parse as an int here, and the first name is stored under the key
                    // FName.
                    editor.putInt("FarmerIndex", Integer.parseInt(Index));
                    editor.putString("Number", Number);
                    editor.putString("Name", Name);
                    editor.putString("FName", FirstName);
                    editor.putString("OtherNames", OtherNames);
                    editor.putString("NationalID", NationalID);
                    editor.putString("PhoneNumber", PhoneNumber);
                    editor.putString("Gender", Gender);
                    editor.putString("DateofBirth", DateofBirth);
                    editor.putString("Status", Status);
                    editor.apply();
                    Log.i("INFO", "FarmerIndex: " + Index + " Name " + Name);

                }

            } catch (JSONException e) {
                // A reply lacking a field counts as no farmer, even when its Index was read.
                Index = "0";
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("getfarmerresponse", 0);
                if (response == 200) {

                    // Only a positive Index counts as found. A 0, whether from the reset, from the
                    // server or from the catch, takes the error branch.
                    if (Integer.parseInt(Index) > 0) {
                        // An empty NationalID keeps the user on this page with a dialog instead of
                        // advancing.
                        if (NationalID.equals("")) {
                            progressDialog.dismiss();
                            Message = "Farmer Registration with this factory is incomplete. National ID not Submitted.";
                            dialogInfo();
                        } else {
                            progressDialog.dismiss();
                            // This page is finished before PageB starts, so going back from PageB
                            // does not return to it.
                            finish();
                            mIntent = new Intent(getApplicationContext(), PageB.class);
                            startActivity(mIntent);
                        }

                    } else {
                        progressDialog.dismiss();
                        Toasty.error(this, "Could not Get Farmer", Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toasty.error(this, "Could not Get Farmer", Toast.LENGTH_LONG).show();
                }
            });

        });
    }

    /**
     * Checks whether the member already has a subscriber record. A positive RecordIndex shows the
     * already-registered dialog, an empty array or a non-positive index moves on to getFarmer, and
     * any status other than 200 shows an error dialog.
     */
    public void getSubscriber() {
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getApplicationContext()).getSubscriber(CompanyID, FactoryID, MemberNo);
                response = prefs.getInt("getsubresponse", 0);
                if (response == 200) {
                    RecordIndex = "0";
                    JSONArray dataJsonArr = new JSONArray(restApiResponse);
                    // Each element is saved to preferences in turn, so with several records the
                    // last one's values remain, and RecordIndex ends as the last element's value.
                    for (int i = 0, size = dataJsonArr.length(); i < size; i++) {
                        JSONObject objectInArray = dataJsonArr.getJSONObject(i);
                        RecordIndex = objectInArray.getString("RecordIndex");
                        psubGUID = objectInArray.getString("psubGUID");
                        psubFirstName = objectInArray.getString("psubFirstName");
                        psubMiddleName = objectInArray.getString("psubMiddleName");
                        psubLastName = objectInArray.getString("psubLastName");
                        psubName = objectInArray.getString("psubName");
                        psubDoB = objectInArray.getString("psubDoB");
                        psubRegistrationDate = objectInArray.getString("psubRegistrationDate");
                        psubGender = objectInArray.getString("psubGender");
                        psubOwnerID = objectInArray.getString("psubOwnerID");
                        psubPhoneNumber = objectInArray.getString("psubPhoneNumber");
                        psubActivated = objectInArray.getString("psubActivated");
                        psubApproved = objectInArray.getString("psubApproved");
                        psubBlocked = objectInArray.getString("psubBlocked");

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("CompanyID", CompanyID);
                        editor.putInt("FactoryID", FactoryID);
                        editor.putInt("RecordIndex", Integer.parseInt(RecordIndex));
                        editor.putString("psubGUID", psubGUID);
                        editor.putString("psubFirstName", psubFirstName);
                        editor.putString("psubMiddleName", psubMiddleName);
                        editor.putString("psubLastName", psubLastName);
                        editor.putString("psubName", psubName);
                        editor.putString("psubDoB", psubDoB);
                        editor.putString("psubRegistrationDate", psubRegistrationDate);
                        editor.putString("psubGender", psubGender);
                        editor.putString("psubOwnerID", psubOwnerID);
                        editor.putString("psubPhoneNumber", psubPhoneNumber);
                        editor.putString("psubActivated", psubActivated);
                        editor.putString("psubApproved", psubApproved);
                        editor.putString("psubBlocked", psubBlocked);
                        editor.apply();
                        Log.i("INFO", "RecordIndex: " + RecordIndex + " Name " + psubName);

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("getsubresponse", 0);
                if (response == 200) {
                    // For example, [] leaves "0", so getFarmer runs. One record with RecordIndex
                    // 12 leaves "12", and the user is told the farmer is already registered.
                    if (Integer.parseInt(RecordIndex) > 0) {
                        Message = "Farmer already Registered!";
                        dialogInfo();
                    } else {
                        // Called on the main thread, so getFarmer can show its progress dialog
                        // before queuing its request behind any earlier task.
                        getFarmer();
                    }
                } else {
                    Message = "Could not Get Farmer.";
                    dialogInfo();
                }
            });


        });
    }


    /**
     * Shows whatever Message was set just before the call. OK only closes the dialog, and the user
     * stays on this page.
     */
    protected void dialogInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Message);
        builder.setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * view must not be null, because its window token is what the input method is asked to hide
     * the keyboard from.
     */
    public void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
