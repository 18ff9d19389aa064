/*
 * Lists bonus payments and opens the one the user taps. A single worker thread fetches the bonus
 * list and turns each JSON record into a BonusPaymentList entry. A block posted to the main looper
 * then reverses that list and binds it to the RecyclerView. Tapping a row reads the record index
 * from the row's text view, saves it under RecordIndex and starts BonusDetailsActivity, which
 * reads that key to choose its record. An empty list skips the binding: the worker dismisses the
 * progress dialog and shows a notice instead.
 */
package com.quatavio.payments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.R;
import com.quatavio.adapters.RecylerViewBonusAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.BonusPaymentList;
import com.quatavio.utils.ClickListener;
import com.quatavio.utils.RecyclerTouchListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BonusesActivity extends AppCompatActivity{
    SharedPreferences prefs;
    Toolbar toolbar;
    ProgressDialog progressDialog;
    TextView textCompanyName, textFactory,  textFarmerNo, textName, textShed;
    ExecutorService executor;
    Handler handler;

    /**
     * Scratch fields that are reused for each record in the loop; after the loop they hold the
     * last record's values.
     */
    String CoID,RecordIndex, prCloseDate,fppYear,fppMonth,fpProduceQuantity,ddiShortName ,ddiName,FeppAccountNo ;
    double pdRemittanceCharges,fpTotalIncome,fpDeductions,fpNetPay,fpProducePayRate,fpProducePay;
    String restApiResponse;

    RecyclerView lvBonuses;

    int SubIndex, response;
    ArrayList<BonusPaymentList> listBonuslipDetail;
    RecylerViewBonusAdapter bonusAdapter;
    DecimalFormat formatter;

    public BonusesActivity() {
        this.executor  = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        // Created once with the activity and cleared at the start of each load.
        this.listBonuslipDetail = new ArrayList<BonusPaymentList>();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bonus);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Same "#0.0#" pattern as the detail screen: 3 shows "3.0", 2.456 shows "2.46".
        formatter = new DecimalFormat("#0.0#");

        initToolbar();
        initializer();
    }

    @Override
    protected void onDestroy() {
        // Stops the executor from taking new tasks; a task already running still completes.
        executor.shutdown();
        super.onDestroy();
    }

    private void initToolbar() {

        // Initializing Toolbar and setting it as the actionbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Getting the ActionBar here to show the BACK button and Title.
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setTitle("BONUS PAYMENTS");       // Setting the title manually


        // The toolbar's back arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

    }

    public void initializer() {

        CoID = prefs.getString("ptnCoID", "0");
        // SubIndex defaults to 0 and selects whose bonuses are requested.
        SubIndex = prefs.getInt("SubIndex",0);

        textCompanyName = findViewById(R.id.textCompanyName);
        textCompanyName.setText(prefs.getString("ptnName",""));

        textFactory = findViewById(R.id.textFactory);
        textFactory.setText(prefs.getString("tvFactory",""));

        textFarmerNo = findViewById(R.id.textFarmerNo);
        textFarmerNo.setText(prefs.getString("Number",""));

        textName = findViewById(R.id.textName);
        textName.setText(prefs.getString("FirstName","")+ " "+prefs.getString("LastName",""));

        textShed = findViewById(R.id.textShed);

        lvBonuses = findViewById(R.id.lvBonuses);

        getBonusSlip();
        // The listener reacts to taps on rows, whichever way they were bound.
        lvBonuses.addOnItemTouchListener(new RecyclerTouchListener(getBaseContext(),
                lvBonuses, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Each row must contain textRecordIndex holding a whole number; anything else
                // makes parseInt throw.
                TextView tvi = view.findViewById(R.id.textRecordIndex);

                SharedPreferences.Editor prefsEditor = prefs.edit();
                // BonusDetailsActivity reads this key to pick its record; apply updates the
                // in-memory preferences at once, so the next activity sees the value even before
                // the write to disk finishes.
                prefsEditor.putInt("RecordIndex",Integer.parseInt(tvi.getText().toString()));
                prefsEditor.apply();

                Intent intent = new Intent(getApplicationContext(), BonusDetailsActivity.class);
                startActivity(intent);

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    public void getBonusSlip() {
        progressDialog = ProgressDialog.show(this, "Loading Bonuses", "Please Wait.. ");

        executor.execute(() -> {

            try {
                // The status is read from preferences under getbonusresponse after the call, not
                // from its return value.
                restApiResponse = new RestApiRequests(getApplicationContext()).getBonus(SubIndex, 0);
                response = prefs.getInt("getbonusresponse", 0);
                if (response == 200) {

                    // Stays "0" if parsing fails before the loop, so the posted block only
                    // dismisses the dialog.
                    RecordIndex = "0";

                    JSONArray jsonArray = new JSONArray(restApiResponse);

                    // Clearing before the empty check keeps a repeated load from duplicating rows.
                    listBonuslipDetail.clear();

                    // With no records, this path dismisses the dialog and shows the notice on the
                    // UI thread; the return skips the posted block.
                    if (jsonArray.length() == 0) {
                        runOnUiThread(() ->  {
                            progressDialog.dismiss();
                            diagNoPayslip();
                        });
                        return;
                    }

                    for (int ii = 0, sizei = jsonArray.length();
                         ii < sizei; ii++) {
                        JSONObject bonusObject = jsonArray.getJSONObject(ii);

                        RecordIndex = bonusObject.getString("RecordIndex");
                        prCloseDate = bonusObject.getString("prCloseDate");
                        fppYear = bonusObject.getString("fppYear");
                        fppMonth = bonusObject.getString("fppMonth");
                        fpProduceQuantity = bonusObject.getString("fpProduceQuantity");
                        fpProducePay = bonusObject.getDouble("fpProducePay");
                        fpProducePayRate = bonusObject.getDouble("fpProducePayRate");
                        fpTotalIncome = bonusObject.getDouble("fpTotalIncome");
                        fpDeductions = bonusObject.getDouble("fpDeductions");
                        ddiShortName = bonusObject.getString("ddiShortName");
                        ddiName = bonusObject.getString("ddiName");
                        FeppAccountNo = bonusObject.getString("FeppAccountNo");
                        pdRemittanceCharges = bonusObject.getDouble("pdRemittanceCharges");
                        fpNetPay = bonusObject.getDouble("fpNetPay");

                        // One entry per JSON record, in server order, carrying the record's index
                        // that the row exposes for tapping.
                        listBonuslipDetail.add(new BonusPaymentList(RecordIndex,prCloseDate,fppYear,fppMonth,fpProduceQuantity,ddiShortName,ddiName,
                                FeppAccountNo,fpProducePay,fpProducePayRate,fpTotalIncome,fpDeductions,pdRemittanceCharges,fpNetPay));

                        Log.i("INFO", "RecordIndex: " + RecordIndex);
                    }

                }

            } catch (JSONException e) {
                // A parse error is printed and control still reaches the post below, which closes
                // the dialog.
                e.printStackTrace();
            }

            handler.post(() -> {

                response = prefs.getInt("getbonusresponse", 0);
                if (response == 200) {

                    // The list is bound only when the last record's index is above zero; otherwise
                    // the dialog just closes.
                    if (Integer.parseInt(RecordIndex)>0){
                        progressDialog.dismiss();
                        // Reversed before display: records received as A, B, C appear as C, B, A.
                        Collections.reverse(listBonuslipDetail);

                        // Built after the reversal so rows appear in the reversed order.
                        bonusAdapter = new RecylerViewBonusAdapter(getApplicationContext(), listBonuslipDetail);

                        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                        // Layout manager and animator are set here on each successful load, before
                        // the adapter is attached.
                        lvBonuses.setLayoutManager(layoutManager);
                        lvBonuses.setItemAnimator(new DefaultItemAnimator());
                        bonusAdapter.notifyDataSetChanged();
                        lvBonuses.setAdapter(bonusAdapter);

                    }else{
                        progressDialog.dismiss();
                    }


                }else{
                    progressDialog.dismiss();

                }

            });
        });

    }

    /**
     * Shows an alert with the payment_unavailable text in bold black, marked up with HTML; OK only
     * closes it.
     */
    public void diagNoPayslip(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alert.setTitle("Payment");
        alert.setIcon(R.drawable.ic_payments);
        // Setting Dialog Message
        alert.setMessage(Html.fromHtml("<font color='#000000'><b>" +
                getResources().getString(R.string.payment_unavailable) +
                "</b></font>"));

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        alert.create().show();
    }
}
