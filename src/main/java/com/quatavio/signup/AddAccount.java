/*
 * Links a farmer's membership number to the current subscriber. The user picks a company, then one
 * of that company's factories, and enters a member number. The company list loads when the screen
 * opens. Picking a company stores its code and host URL and reloads the factory list; picking a
 * factory stores its prefix. The add button needs a real company, a real factory and a member
 * number; it then looks up the farmer and, if found, adds the account and returns to MainActivity.
 * Each request runs on one single-thread executor, reads its HTTP status from a preference key,
 * and posts its outcome to the main thread through a main-looper Handler.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quatavio.MainActivity;
import com.quatavio.R;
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

public class AddAccount extends AppCompatActivity {

    EditText edtMemberNo;
    Button btnAdd;
    SharedPreferences prefs;
    Intent mIntent;
    Spinner spCompany, spFactory;

    /**
     * One worker thread, so the company, factory, farmer and add requests run one at a time in
     * submission order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());

    int response;
    ProgressDialog progressDialog;

    Toolbar toolbar;
    String CRecordIndex;
    String ptnCode;
    String ptnName;
    String ptnCoID;
    String ptnHostUrl;
    String ptnPublicKey;
    /**
     * Parsing scratch for the factory rows; each loop pass overwrites them with the current row.
     */
    String FRecordIndex, FryPrefix, FryTitle, FryCompany, FryID, FptnCode, FptnName;

    String NationalID, PhoneNumber,Name,FirstName,OtherNames,Number;
    String Gender,DateofBirth,Status;
    String MemberNo;
    String restApiResponse;

    /**
     * Indexes start at 0, which the add button treats as "nothing selected".
     */
    int SubscriberID=0, MemberIndex=0, CompanyIndex=0, FactoryIndex=0;
    /**
     * Text read from the selected rows, a company code and a factory prefix; AddAccount sends
     * these, not the indexes.
     */
    String FactoryID, CompanyID;

    String Id, Title, Message;

    CompanyAdapter companyAdapter;
    FactoryAdapter factoryAdapter;

    /**
     * Each list holds a placeholder row at position 0 once loaded, so the spinners open on "--
     * Select ... --".
     */
    ArrayList<CompanyList> listCompanies = new ArrayList<>();
    ArrayList<FactoryList> listFactories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addaccount);

        initToolbar();
        initializer();
    }
    private void initToolbar() {

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("ADD ACCOUNT");

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    /**
     * After the default back handling, this always opens MainActivity, so leaving by Back or by
     * the toolbar arrow lands on the main screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        mIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mIntent);
    }
    public void initializer(){
        // When offline the screen closes and returns before prefs, views or listeners are set up.
        if (!new RestApiRequests(getApplicationContext()).isOnline()){
            Toasty.warning(AddAccount.this, "You are not online!!!!", Toast.LENGTH_LONG).show(); finish();
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        edtMemberNo = findViewById(R.id.edtMemberNo);
        btnAdd = findViewById(R.id.btnAdd);

        spCompany = findViewById(R.id.spCompany);
        // The list arrives later through the handler, after this method has found spFactory, so
        // the company listener below has the factory spinner when it first fires.
        getCompanyList();

        spCompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Values come from the selected row's views rather than from listCompanies, so the
                // adapter's row layout must contain these ids.
                TextView tvRowId = view.findViewById(R.id.tvRowId);
                TextView tvPtCode = view.findViewById(R.id.tvPtCode);
                TextView tvPtnHostUrl = view.findViewById(R.id.tvPtnHostUrl);

                CompanyID = tvPtCode.getText().toString();
                // The placeholder row's id text is "0", which sets CompanyIndex back to 0.
                CompanyIndex = Integer.parseInt(tvRowId.getText().toString());

                SharedPreferences.Editor editor= prefs.edit();
                editor.putString("ptnCode", tvPtCode.getText().toString());
                editor.putString("ptnHostUrl", tvPtnHostUrl.getText().toString());
                editor.apply();

                // A spinner reports its first selection once an adapter is set, so this also runs
                // for the placeholder: the factory spinner is disabled, yet factories are still
                // requested with index 0.
                spFactory.setEnabled(CompanyIndex != 0);
                getFactoryList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spFactory = findViewById(R.id.spFactory);
        spFactory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                TextView tvRowId = view.findViewById(R.id.tvRowId);
                TextView tvFryPref = view.findViewById(R.id.tvFryPref);
                TextView tvSpinnerName = view.findViewById(R.id.tvSpinnerName); //tvFactory

                // FactoryID takes the factory prefix text, and the factory's shown name is stored
                // under the key tvFactory.
                FactoryID = tvFryPref.getText().toString();
                FactoryIndex = Integer.parseInt(tvRowId.getText().toString());

                SharedPreferences.Editor editor= prefs.edit();
                editor.putString("FryPrefix", tvFryPref.getText().toString());
                editor.putString("tvFactory", tvSpinnerName.getText().toString());
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnAdd.setOnClickListener(view -> {

            // Taken as typed, so spaces count toward the length check and are sent in the lookup.
            MemberNo = edtMemberNo.getText().toString();

            // A step is blocked while its index is 0: its placeholder row is selected, or its list
            // never loaded, so no row was selected at all.
            if (CompanyIndex ==0){
                Toasty.error(getApplicationContext(), "Please Select Company", Toast.LENGTH_SHORT).show();
            }
            else if (FactoryIndex == 0){
                Toasty.error(getApplicationContext(), "Please Select Factory" , Toast.LENGTH_SHORT).show();
            }
            else if (MemberNo.length() == 0) {
                edtMemberNo.setError("Please Enter Member Number");
                }
            else {
                getFarmer();
            }
        });
    }
    /**
     * Loads all companies into the company spinner behind a placeholder row, and reports a failure
     * when the status is not 200.
     */
    public void getCompanyList(){

        progressDialog = ProgressDialog.show(AddAccount.this, "Loading Companies", "Please Wait.. ");
        executor.execute(() -> {
            try {
                RestApiRequests restApiRequests = new RestApiRequests(getApplicationContext());
                restApiResponse = restApiRequests.Companies();
                // A missing key reads as 0, which skips parsing and shows "Could not Load List".
                response = prefs.getInt("companyresponse", 0);

                if (response == 200) {
                    // Preset so that an empty array passes the >= 0 check below and shows only the
                    // placeholder.
                    CRecordIndex = "0";

                    JSONArray MainArray = new JSONArray(restApiResponse);
                    // Cleared first so that a reload does not add the rows a second time.
                    listCompanies.clear();

                    listCompanies.add(new CompanyList("0", "0", "-- Select Company --", "0", "0", "0"));

                    for (int i = 0; i < MainArray.length(); i++) {
                        JSONObject jsonobject = MainArray.getJSONObject(i);
                        // CompanyIndex is overwritten with each row's index during loading and
                        // keeps the last row's value until the first selection resets it.
                        CompanyIndex = jsonobject.getInt("RecordIndex");
                        CRecordIndex = jsonobject.getString("RecordIndex");
                        ptnCode = jsonobject.getString("ptnCode");
                        ptnName = jsonobject.getString("ptnName");
                        ptnCoID = jsonobject.getString("ptnCoID");
                        ptnHostUrl = jsonobject.getString("ptnHostUrl");
                        ptnPublicKey = jsonobject.getString("ptnPublicKey");

                        listCompanies.add(new CompanyList(CRecordIndex, ptnCode, ptnName, ptnCoID, ptnHostUrl, ptnPublicKey));

                        Log.i("INFO", "RecordIndex: " + CRecordIndex + " ptnCode " + ptnCode);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.post(() -> {

                response = prefs.getInt("companyresponse", 0);

                if (response == 200) {
                    // CRecordIndex holds the last row's index, so only a negative record index
                    // shows an error.
                    if (Integer.parseInt(CRecordIndex) >=0) {
                        {
                            progressDialog.dismiss();
                            companyAdapter = new CompanyAdapter(getApplicationContext(), listCompanies);
                            companyAdapter.notifyDataSetChanged();
                            spCompany.setAdapter(companyAdapter);

                        }
                    }
                    else {
                        progressDialog.dismiss();
                        Toasty.error(AddAccount.this, "Could not Load List", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    progressDialog.dismiss();
                    // The non-200 path uses a plain Toast instead of Toasty.
                    Toast.makeText(AddAccount.this, "Could not Load List", Toast.LENGTH_LONG).show();
                }
            }); });
    }
    /**
     * Loads the factories of the company at CompanyIndex into the factory spinner behind a
     * placeholder row.
     */
    public void getFactoryList(){

        progressDialog = ProgressDialog.show(AddAccount.this, "Loading Factories", "Please Wait.. ");
        executor.execute(() -> {
            try {
                RestApiRequests restApiRequests = new RestApiRequests(getApplicationContext());
                restApiResponse = restApiRequests.Factories(CompanyIndex);
                // Status stored under factoryresponse; 0 when absent.
                response = prefs.getInt("factoryresponse",0);

                if (response == 200) {
                    // As with companies, the placeholder row and the preset "0" keep an empty
                    // result, or a body that is not an array, from being reported as a failure.
                    FRecordIndex = "0";

                    JSONArray MainArray = new JSONArray(restApiResponse);
                    // A new list, so the worker never changes the one the spinner shows.
                    listFactories = new ArrayList<>();
                    listFactories.add(new FactoryList("0", "0", "-- Select Factory --", "0", "0", "0", "0"));

                    for (int i = 0; i < MainArray.length(); i++) {

                        JSONObject jsonobject = MainArray.getJSONObject(i);
                        FRecordIndex=jsonobject.getString("RecordIndex");
                        FryPrefix=jsonobject.getString("FryPrefix");
                        FryTitle=jsonobject.getString("FryTitle");
                        FryCompany=jsonobject.getString("FryCompany");
                        FryID=jsonobject.getString("FryID");
                        FptnCode=jsonobject.getString("ptnCode");
                        FptnName=jsonobject.getString("ptnName");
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

                    // As with companies, this fails only when the last row's record index is
                    // negative.
                    if (Integer.parseInt(FRecordIndex) >=0) {
                    progressDialog.dismiss();
                    factoryAdapter = new FactoryAdapter(getApplicationContext(), listFactories);
                    factoryAdapter.notifyDataSetChanged();
                    spFactory.setAdapter(factoryAdapter);
                }
                else {
                    progressDialog.dismiss();
                    Toast.makeText(AddAccount.this, "Could not Load List", Toast.LENGTH_LONG).show();
                }}
                else{
                    progressDialog.dismiss();
                    Toast.makeText(AddAccount.this, "Could not Load List", Toast.LENGTH_LONG).show();
                }
            });});
    }
    /**
     * Looks up the farmer by company index, factory index and member number, and goes on to
     * AddAccount only when a positive member index comes back.
     */
    public void getFarmer(){

        progressDialog = ProgressDialog.show(AddAccount.this, "Loading..", "Please Wait.. ");
        executor.execute(() -> {
            try {
                RestApiRequests restApiRequests = new RestApiRequests(getApplicationContext());
                restApiResponse = restApiRequests.getFarmer(CompanyIndex, FactoryIndex, MemberNo);

                response = prefs.getInt("getfarmerresponse", 0);
                if (response == 200) {
                    // MemberIndex is preset to 0, so a body that cannot be parsed does not keep an
                    // earlier farmer's index. The check below reports 0 as "Could not Get Farmer".
                    MemberIndex = 0;
                    JSONObject jsonobject = new JSONObject(restApiResponse);
                    MemberIndex = jsonobject.getInt("Index");
                    Number = jsonobject.getString("Number");
                    Name = jsonobject.getString("Name");
                    FirstName = jsonobject.getString("FirstName");
                    OtherNames = jsonobject.getString("OtherNames");
                    NationalID = jsonobject.getString("NationalID");
                    PhoneNumber = jsonobject.getString("PhoneNumber");
                    Gender = jsonobject.getString("Gender");
                    DateofBirth = jsonobject.getString("DateofBirth");
                    Status = jsonobject.getString("Status");

                    Log.i("INFO", "MemberIndex: " + MemberIndex + " Name " + Name);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.post(() -> {
                response = prefs.getInt("getfarmerresponse", 0);

                if (response == 200) {
                    // A 200 reply whose Index is 0 or less is reported as "Could not Get Farmer".
                    if (MemberIndex>0){
                        progressDialog.dismiss();
                        AddAccount();
                    }
                    else {
                        progressDialog.dismiss();
                        Toasty.error(AddAccount.this, "Could not Get Farmer", Toast.LENGTH_LONG).show();
                    }

                }
                else {progressDialog.dismiss();
                    Toasty.error(AddAccount.this, "Could not Get Farmer", Toast.LENGTH_LONG).show();
                }
            });
        });
    }
    /**
     * Adds the account for the subscriber stored in preferences, using the company code, factory
     * prefix and member found by getFarmer.
     */
    public void AddAccount(){

        progressDialog = ProgressDialog.show(AddAccount.this, "Adding Account ...", "Please Wait ... ");
        executor.execute(() -> {

            try {
                // SubscriberID is the int stored by ActivatePin's SubscriberDetails; it reads as 0
                // when nothing was stored.
                SubscriberID = prefs.getInt("SubscriberID",0);

                RestApiRequests restApiRequests = new RestApiRequests(getApplicationContext());
                restApiResponse = restApiRequests.AddAccount(SubscriberID, CompanyID, FactoryID, MemberIndex, MemberNo);
                response = prefs.getInt("addaccount", 0);

                if (response == 200) {
                    // Preset so that a 200 body that fails to parse leaves Id at "0", and the
                    // check below shows the error toast.
                    Id = "0";

                    JSONObject jsonobject = new JSONObject(restApiResponse);

                    Id = jsonobject.getString("Id");
                    Title = jsonobject.getString("Title");
                    Message = jsonobject.getString("Message");

                    Log.i("INFO", "Id: " + Id + " Title " + Title);

                }
                else {
                    // A non-200 body is read in the same shape so its Message can be shown.
                    JSONObject jsonobject = new JSONObject(restApiResponse);
                    Id = jsonobject.getString("Id");
                    Title = jsonobject.getString("Title");
                    Message = jsonobject.getString("Message");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.post(() -> {
                response = prefs.getInt("addaccount", 0);
                if (response == 200) {
                    // Success needs status 200 and a positive Id; otherwise only Message is shown,
                    // without Title.
                    if (Integer.parseInt(Id)>0){
                        Toasty.success(AddAccount.this, "Account Added Successfully!", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        // This screen is finished before MainActivity opens, so Back from there
                        // does not return to the filled-in form.
                        finish();
                        mIntent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(mIntent);
                    }
                    else
                    {
                        progressDialog.dismiss();
                        Toasty.error(AddAccount.this, Message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {progressDialog.dismiss();
                    Toasty.error(AddAccount.this, Message, Toast.LENGTH_LONG).show();
                }
            }); });
    }
}
