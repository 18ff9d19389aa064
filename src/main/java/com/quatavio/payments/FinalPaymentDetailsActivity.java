/*
 * Shows one final-payment payslip: the record whose index was stored under the "RecordIndex"
 * preference by the payments list. onCreate sets up the toolbar and then calls initializer, which
 * fills the header views from preferences and then starts getPayslip. getPayslip runs on one
 * worker thread. It fetches every final payment for SubIndex, finds the record whose index matches
 * the stored one, and then fetches that record's detail items. The parsed values are kept in
 * activity fields and in listPayslipDetail. A Runnable posted to the main-thread handler reads
 * those fields back to fill the views, so the fields are the only channel between the two threads.
 */
package com.quatavio.payments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quatavio.R;
import com.quatavio.adapters.PayslipDetailsAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.PayslipDetailsList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinalPaymentDetailsActivity extends AppCompatActivity {

    Toolbar toolbar;
    SharedPreferences prefs;
    TextView textCompanyName, textFactory,  textFarmerNo, textName, textShed, textFactoryKgs, textOFactoryKgs,
            textTotalKgs, textMTDKgs, textMTKgs, textPaidAt, textLeafPay, textIncome, textTotalIncome,
            textTotalDeductions, textNetPay, textBank, textBankCharges, textMonth;
    ListView lvDeductions;
    /**
     * The pattern "#0.0#" prints at least one integer digit and one or two decimals, so 5 shows as
     * "5.0" and 1234.567 as "1234.57".
     */
    DecimalFormat formatter;
    String CoID, SDate, Edate, RecordIndex;
    int SubIndex;
    PayslipDetailsAdapter payslipDetailsAdapter;

    ProgressDialog progressDialog;
    /**
     * A single worker thread does the network calls and the JSON parsing. It is shut down in
     * onDestroy, which refuses new tasks but lets a task already running finish.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the main thread, so the worker hands its results back by
     * posting to this handler.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The response body of the latest request is reused for both the payments call and the details
     * call.
     */
    String restApiResponse;
    int response;

    /**
     * These fields hold the matched payment record and the detail item being parsed. The worker
     * thread writes them and the posted UI Runnable reads them.
     */
    String ddiShortName, ddiName, FeppAccountNo, prCloseDate, fppYear, fppMonth, fpiCode, fpiTitle, fpProduceQuantity;
    double pdRemittanceCharges, fpDeductions, fpProducePay, fpProducePayRate, fpTotalIncome, fpNetPay, feAmount;
    int fpiStatementOrder, fpiType;
    /**
     * Only detail items with fpiType 2 are kept here, for lvDeductions. The list is cleared before
     * each details response is parsed.
     */
    ArrayList<PayslipDetailsList> listPayslipDetail = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payslip);
        // prefs must be set before initializer runs, because every header value and request
        // parameter is read from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Number Formatter
        formatter = new DecimalFormat("#0.0#");

        initToolbar();
        initializer();
    }

    @Override
    protected void onDestroy() {
        // Stops the worker from taking new tasks once the screen is gone.
        executor.shutdown();
        super.onDestroy();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("PAYMENT");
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
        // SubIndex is the value passed to both getFinalPayments and getPayslipDetails. CoID, SDate
        // and Edate fall back to the given defaults when the keys are absent.
        CoID = prefs.getString("ptnCoID", "0");
        SubIndex = prefs.getInt("SubIndex", 0);
        SDate = prefs.getString("StartDate", "2020-06-01");
        Edate = prefs.getString("EndDate", "2020-06-30");

        textCompanyName = findViewById(R.id.textCompanyName);
        textCompanyName.setText(prefs.getString("ptnName", ""));
        textFactory = findViewById(R.id.textFactory);
        textFactory.setText(prefs.getString("tvFactory", ""));
        textMonth = findViewById(R.id.textMonth);
        // This month label comes from preferences and is overwritten with fppMonth and fppYear
        // once a matching record is shown.
        textMonth.setText(prefs.getString("Month", "")+" "+prefs.getString("Year", ""));
        textFarmerNo = findViewById(R.id.textFarmerNo);
        textFarmerNo.setText(prefs.getString("Number", ""));
        textName = findViewById(R.id.textName);
        textName.setText(prefs.getString("FirstName", "") + " " + prefs.getString("LastName", ""));
        textShed = findViewById(R.id.textShed);
        textFactoryKgs = findViewById(R.id.textFactoryKgs);
        textOFactoryKgs = findViewById(R.id.textOFactoryKgs);
        textTotalKgs = findViewById(R.id.textTotalKgs);
        textMTDKgs = findViewById(R.id.textMTDKgs);
        textMTKgs = findViewById(R.id.textMTKgs);
        textPaidAt = findViewById(R.id.textPaidAt);
        textLeafPay = findViewById(R.id.textLeafPay);
        textIncome = findViewById(R.id.textIncome);
        textTotalIncome = findViewById(R.id.textTotalIncome);
        textTotalDeductions = findViewById(R.id.textTotalDeductions);
        textNetPay = findViewById(R.id.textNetPay);
        lvDeductions = findViewById(R.id.lvDeductions);

        textBank = findViewById(R.id.textBank);
        textBankCharges = findViewById(R.id.textBankCharges);

        // getPayslip is called last so that every view is already found before the posted Runnable
        // writes to it.
        getPayslip();
    }

    public void getPayslip() {
        // The dialog is dismissed on every way out: the empty-list path dismisses it before
        // showing the alert, and each branch of the posted Runnable dismisses it.
        progressDialog = ProgressDialog.show(this, "Loading Payslip", "Please Wait.. ");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                //Background work here
                try {

                    RestApiRequests rc = new RestApiRequests(getApplicationContext());

                    // The return value is only the body. The HTTP status is read afterwards from
                    // the "getfpaymentsresponse" preference.
                    restApiResponse = rc.getFinalPayments(SubIndex, 0);
                    response = prefs.getInt("getfpaymentsresponse", 0);
                    if (response == 200) {
                        // If parsing fails before any record is read, RecordIndex stays "0", and
                        // the UI step then only dismisses the dialog.
                        RecordIndex = "0";
                        JSONArray fparr = new JSONArray(restApiResponse);
                        // With an empty array the alert is shown on the UI thread, and the return
                        // skips the handler.post below entirely.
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
                            // The stored index is an int and the JSON field is read as a string,
                            // so they are compared as text. For example, a stored 42 matches "42"
                            // but not "042".
                            if (RecordIndex.equals(String.valueOf(prefs.getInt("RecordIndex", 0)))) {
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
                            Log.i("INFO", "RecordIndex: " + RecordIndex);
                            // Detail items are requested for the selected record only, and their
                            // status comes from the "getpdetailresponse" preference.
                            restApiResponse = new RestApiRequests(getApplicationContext())
                                    .getPayslipDetails(SubIndex, Integer.parseInt(RecordIndex));
                            response = prefs.getInt("getpdetailresponse", 0);
                            if (response == 200) {
                                JSONArray pdarr = new JSONArray(restApiResponse);
                                // Clearing first keeps items from an earlier details response from
                                // carrying over into this one.
                                listPayslipDetail.clear();
                                for (int x = 0, round = pdarr.length(); x < round; x++) {
                                    JSONObject pdobj = pdarr.getJSONObject(x);
                                    fpiCode = pdobj.getString("fpiCode");
                                    fpiTitle = pdobj.getString("fpiTitle");
                                    fpiType = pdobj.getInt("fpiType");
                                    fpiStatementOrder = pdobj.getInt("fpiStatementOrder");
                                    feAmount = pdobj.getDouble("feAmount");
                                    // Items of any other fpiType are parsed and logged but not
                                    // listed.
                                    if (fpiType == 2) {
                                        listPayslipDetail.add(new PayslipDetailsList(fpiCode, fpiTitle, fpiType, fpiStatementOrder, feAmount));
                                    }
                                    Log.i("INFO", "fpiCode: " + fpiCode);
                                }
                            }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error leaves the fields as far as parsing got. The UI step below
                    // still runs, so the dialog is dismissed.
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The status is read again on the main thread, and any value other than
                        // 200 skips all view updates.
                        response = prefs.getInt("getfpaymentsresponse", 0);
                        if (response == 200) {
                            // Only an index above zero fills the views. For example, a "0" left
                            // over from a failed parse just dismisses the dialog.
                            if (Integer.parseInt(RecordIndex) > 0) {
                                progressDialog.dismiss();

                                textMonth.setText(fppMonth+" "+fppYear);
                                textTotalKgs.setText(fpProduceQuantity);
                                textPaidAt.setText(formatter.format(fpProducePayRate));
                                textLeafPay.setText("Leaf Pay "+fpProduceQuantity+"Kg @"+
                                        formatter.format(fpProducePayRate));
                                textIncome.setText(formatter.format(fpTotalIncome));
                                textTotalIncome.setText(formatter.format(fpTotalIncome));
                                // The on-screen total adds the remittance charge to fpDeductions.
                                // For example, 120.5 and 30.0 show here as "150.5", while
                                // textBankCharges shows "30.0".
                                textTotalDeductions.setText(formatter.format(fpDeductions + pdRemittanceCharges));
                                textBankCharges.setText(formatter.format(pdRemittanceCharges));
                                textNetPay.setText(formatter.format(fpNetPay));
                                // When the stored member number is exactly "XXXX", placeholder
                                // text is shown instead of ddiName and FeppAccountNo.
                                if(prefs.getString("Number", "").equals("XXXX")) {
                                    textBank.setText("Bank Name" + "\nA/C No : XXXX");
                                } else {
                                    textBank.setText(ddiName + "\nA/C No : " + FeppAccountNo);
                                }

                                // The adapter is built only after the worker has finished filling
                                // listPayslipDetail, so it sees the complete list.
                                payslipDetailsAdapter = new PayslipDetailsAdapter(getApplicationContext(), listPayslipDetail);
                                payslipDetailsAdapter.notifyDataSetChanged();
                                lvDeductions.setAdapter(payslipDetailsAdapter);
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

    /**
     * This alert is reached from the worker's empty-list path through runOnUiThread, and its OK
     * button only closes it.
     */
    public void diagNoPayslip() {
        AlertDialog.Builder diagPayslip = new AlertDialog.Builder(FinalPaymentDetailsActivity.this);
        diagPayslip.setTitle("Payment");
        diagPayslip.setIcon(R.drawable.ic_payments);
        // The payment_unavailable string is wrapped in bold black HTML and rendered through
        // Html.fromHtml.
        diagPayslip.setMessage(Html.fromHtml("<font color='#000000'><b>" +
                getResources().getString(R.string.payment_unavailable) + "</b></font>"));
        diagPayslip.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        diagPayslip.create().show();
    }
}
