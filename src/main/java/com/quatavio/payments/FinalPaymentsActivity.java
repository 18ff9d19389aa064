/*
 * Lists every final payment for the SubIndex stored in preferences and opens the details screen
 * for the row tapped. getFinalPayments fetches the payments on one worker thread and turns each
 * JSON record into a FinalPaymentList. It then posts a Runnable to the main thread, which reverses
 * the list and attaches the adapter. Tapping a row stores that row's record index under the
 * "RecordIndex" preference and starts FinalPaymentDetailsActivity, which reads the preference to
 * find the same record again.
 */
package com.quatavio.payments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.R;
import com.quatavio.adapters.RecylerViewFinalPaymentsAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.FinalPaymentList;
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

public class FinalPaymentsActivity extends AppCompatActivity {

    Toolbar toolbar;
    SharedPreferences prefs;
    RecyclerView lvFpayments;
    TextView textCompanyName, textFactory,  textFarmerNo, textName, textShed;
    DecimalFormat formatter;
    String CoID, SDate, Edate, RecordIndex;
    int SubIndex;
    RecylerViewFinalPaymentsAdapter fpaymentsAdapter;
    /**
     * The worker thread fills this list, and the main thread reverses and displays it.
     */
    ArrayList<FinalPaymentList> listFinalPayments = new ArrayList<>();

    ProgressDialog progressDialog;
    /**
     * A single worker thread does the fetch and the parsing, and onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    String restApiResponse;
    /**
     * This status is read from a preference after each call, not taken from the call's return
     * value.
     */
    int response;

    /**
     * These hold one record at a time. Each loop pass overwrites them just before copying them
     * into a new FinalPaymentList.
     */
    String prCloseDate, fppYear, fppMonth, fpProduceQuantity;
    double pdRemittanceCharges, fpDeductions, fpProducePay, fpProducePayRate, fpTotalIncome, fpNetPay;
    String ddiShortName, ddiName, FeppAccountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finalpayments);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Number Formatter
        formatter = new DecimalFormat("#0.0#");

        initToolbar();
        initializer();
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("FINAL PAYMENTS");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void initializer() {
        CoID = prefs.getString("ptnCoID", "0");
        SubIndex = prefs.getInt("SubIndex", 0);
        SDate = prefs.getString("StartDate", "2020-06-01");
        Edate = prefs.getString("EndDate", "2020-06-30");

        textCompanyName = findViewById(R.id.textCompanyName);
        textCompanyName.setText(prefs.getString("ptnName", ""));
        textFactory = findViewById(R.id.textFactory);
        textFactory.setText(prefs.getString("tvFactory", ""));
        textFarmerNo = findViewById(R.id.textFarmerNo);
        textFarmerNo.setText(prefs.getString("Number", ""));
        textName = findViewById(R.id.textName);
        textName.setText(prefs.getString("FirstName", "") + " " + prefs.getString("LastName", ""));
        textShed = findViewById(R.id.textShed);
        lvFpayments = findViewById(R.id.lvFpayments);

        // Loading starts before the touch listener is attached, and rows only exist once the
        // posted Runnable sets the adapter.
        getFinalPayments();

        lvFpayments.addOnItemTouchListener(new RecyclerTouchListener(getBaseContext(), lvFpayments, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Remember the selected record for the details screen
                TextView textRecordIndex = view.findViewById(R.id.textRecordIndex);

                // The record index is read from the tapped row's own textRecordIndex view, so the
                // position argument is not used. That text must parse as an int.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("RecordIndex", Integer.parseInt(textRecordIndex.getText().toString()));
                // apply updates the in-memory preferences at once, so the details activity started
                // next already sees the new RecordIndex.
                editor.apply();

                // The details screen fetches the payments again itself and uses the stored index
                // to pick this record.
                Intent detailsIntent = new Intent(getApplicationContext(), FinalPaymentDetailsActivity.class);
                startActivity(detailsIntent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    public void getFinalPayments() {
        progressDialog = ProgressDialog.show(this, "Loading Final Payments", "Please Wait.. ");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                //Background work here
                try {

                    RestApiRequests rc = new RestApiRequests(getApplicationContext());

                    // The body comes back from the call, and its HTTP status is read from the
                    // "getfpaymentsresponse" preference.
                    restApiResponse = rc.getFinalPayments(SubIndex, 0);
                    response = prefs.getInt("getfpaymentsresponse", 0);
                    if (response == 200) {
                        // RecordIndex stays "0" if parsing fails before the first record, and the
                        // UI step then only dismisses the dialog.
                        RecordIndex = "0";
                        JSONArray fparr = new JSONArray(restApiResponse);
                        // The list is cleared before the empty check, so running the load again
                        // never shows duplicate rows.
                        listFinalPayments.clear();
                        // With no payments the alert is shown on the UI thread, and the return
                        // skips the handler.post below.
                        if (fparr.length() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    diagNoPayslip();
                                }
                            });
                            return;
                        }
                        for (int i = 0, size = fparr.length(); i < size; i++) {
                            JSONObject fpobj = fparr.getJSONObject(i);
                            RecordIndex = fpobj.getString("RecordIndex");
                            prCloseDate = fpobj.getString("prCloseDate");
                            fppYear = fpobj.getString("fppYear");
                            fppMonth = fpobj.getString("fppMonth");
                            fpProduceQuantity = fpobj.getString("fpProduceQuantity");
                            fpProducePay = fpobj.getDouble("fpProducePay");
                            fpProducePayRate = fpobj.getDouble("fpProducePayRate");
                            fpTotalIncome = fpobj.getDouble("fpTotalIncome");
                            fpDeductions = fpobj.getDouble("fpDeductions");
                            ddiShortName = fpobj.getString("ddiShortName");
                            ddiName = fpobj.getString("ddiName");
                            FeppAccountNo = fpobj.getString("FeppAccountNo");
                            pdRemittanceCharges = fpobj.getDouble("pdRemittanceCharges");
                            fpNetPay = fpobj.getDouble("fpNetPay");

                            // Values go into the model in constructor order. RecordIndex is kept
                            // as a string so that the row can display it and a tap can read it
                            // back.
                            listFinalPayments.add(new FinalPaymentList(RecordIndex, prCloseDate, fppYear, fppMonth,
                                    fpProduceQuantity, ddiShortName, ddiName, FeppAccountNo, fpProducePay, fpProducePayRate,
                                    fpTotalIncome, fpDeductions, pdRemittanceCharges, fpNetPay));

                            Log.i("INFO", "RecordIndex: " + RecordIndex);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Unless the empty-list return was taken, this post always runs, and each of its
                // branches dismisses the dialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        response = prefs.getInt("getfpaymentsresponse", 0);
                        if (response == 200) {
                            // RecordIndex here holds the last record parsed. For example, a last
                            // record "17" shows the list, while "0" only dismisses the dialog.
                            if (Integer.parseInt(RecordIndex) > 0) {
                                progressDialog.dismiss();

                                // The list is reversed in place, so rows appear in the opposite of
                                // server order: records arriving as 1, 2, 3 show as 3, 2, 1.
                                Collections.reverse(listFinalPayments);
                                fpaymentsAdapter = new RecylerViewFinalPaymentsAdapter(getApplicationContext(), listFinalPayments);

                                // A fresh layout manager, animator and adapter are set on every
                                // load.
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                                lvFpayments.setLayoutManager(mLayoutManager);
                                lvFpayments.setItemAnimator(new DefaultItemAnimator());
                                fpaymentsAdapter.notifyDataSetChanged();
                                lvFpayments.setAdapter(fpaymentsAdapter);
                            } else {
                                progressDialog.dismiss();
                            }
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    public void diagNoPayslip() {
        AlertDialog.Builder diagPayslip = new AlertDialog.Builder(this );
        diagPayslip.setTitle("Payment");
        diagPayslip.setIcon(R.drawable.ic_payments);
        diagPayslip.setMessage(Html.fromHtml("<font color='#000000'><b>" +
                getResources().getString(R.string.payment_unavailable) + "</b></font>"));
        // The OK button only closes the alert; the activity stays open.
        diagPayslip.setPositiveButton("OK", (dialog, i) -> dialog.dismiss());
        diagPayslip.create().show();
    }
}
