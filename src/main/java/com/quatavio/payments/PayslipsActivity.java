/*
 * Shows one month's payslip for the member whose details sit in default shared preferences: the
 * header fields come straight from preferences, then getPayslip fetches the payslip records and
 * each record's line items on a single background thread. The results are kept in activity fields,
 * and a Handler on the main looper then writes them into the views. An empty record list ends the
 * work early with an "unavailable" dialog. onCreate must set prefs before anything else, because
 * the toolbar, the launch counter and initializer all read from it.
 */
package com.quatavio.payments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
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

public class PayslipsActivity extends AppCompatActivity {

    /**
     * Preference key under which the launch counter is stored; the constant's name and its string
     * are used as they stand.
     */
    private static final String KEY_LAUNCH_COUNT = "key_laugh_count";
    SharedPreferences prefs;
    int launchCount;
    DecimalFormat formatter;
    /**
     * One worker thread, so the network calls and JSON parsing stay off the main thread and run
     * one after another.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts the finished results back to the main thread, since views may only be touched there.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    ProgressDialog progressDialog;
    String restApiResponse;
    int response;
    Toolbar toolbar;
    String CoID, SDate, Edate;
    int SubIndex;
    TextView textBank,textBankCharges, textTotalDeductions, textFarmerNo, textName, textCompanyName, textFactory,
            textShed, textFactoryKgs, textOFactoryKgs, textTotalKgs, textMTDKgs, textMTKgs,
            textPaidAt, textLeafPay, textTotalIncome, textIncome, textNetPay, textMonth;
    ArrayList<PayslipDetailsList> listPayslipDetail = new ArrayList<>();
    PayslipDetailsAdapter payslipDetailsAdapter;
    ListView lvDeductions;
    /**
     * These payslip fields and the ones below are written by the worker and read later on the main
     * thread, so they hold whatever the last parsed record left in them.
     */
    String RecordIndex, prCloseDate, fppYear, fppMonth, fpProduceQuantity, ddiShortName,
            ddiName, FeppAccountNo;
    String fpiCode, fpiTitle;
    int fpiType, fpiStatementOrder;
    double fpProducePay, fpProducePayRate, fpTotalIncome, fpDeductions, pdRemittanceCharges, fpNetPay, feAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payslip);

        // This must come first, because getLaunchCount, initToolbar and initializer all
        // dereference prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Keeps at least one integer digit and one or two decimals, so 5 gives "5.0" and 1234.567
        // gives "1234.57".
        formatter = new DecimalFormat("#0.0#");
        launchCount = getLaunchCount();
        // Reads the stored count and writes it back plus one, so a first launch (missing key,
        // default 0) stores 1; apply() saves asynchronously.
        setLaunchCount(launchCount+1);

        initToolbar();
        initializer();
    }

    @Override
    protected void onDestroy() {
        // Stops new tasks from being queued; a payslip task that is already running still
        // finishes.
        executor.shutdown();
        super.onDestroy();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        // The title is built from the stored Month and Year, which gives " PAYMENT" when neither
        // is stored.
        getSupportActionBar().setTitle(prefs.getString("Month", "")+" "+prefs.getString("Year", "")+" PAYMENT");

        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public int getLaunchCount(){
        return prefs.getInt(KEY_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int launchCount){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LAUNCH_COUNT, launchCount);
        editor.apply();
    }

    public void initializer(){
        CoID = prefs.getString("ptnCoID","0");
        SubIndex = prefs.getInt("SubIndex",0);
        // These fallback dates are used only when no range has been stored.
        SDate = prefs.getString("StartDate","2020-06-01");
        Edate = prefs.getString("EndDate","2020-06-30");

        textCompanyName = findViewById(R.id.textCompanyName);
        textCompanyName.setText(prefs.getString("ptnName",""));

        textFactory = findViewById(R.id.textFactory);
        textFactory.setText(prefs.getString("tvFactory",""));

        textMonth = findViewById(R.id.textMonth);
        textMonth.setText(prefs.getString("Month","")+" "+prefs.getString("Year",""));

        textFarmerNo = findViewById(R.id.textFarmerNo);
        textFarmerNo.setText(prefs.getString("Number",""));

        textName = findViewById(R.id.textName);
        textName.setText(prefs.getString("FirstName","")+" "+prefs.getString("LastName",""));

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

        // This is called last, after every view field is bound, because the posted result handler
        // writes into those views.
        getPayslip();
    }

    public void getPayslip(){
        progressDialog = ProgressDialog.show(this,
                "Loading Payslip", "Please Wait.. ");
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getApplicationContext()).getPaySlip(SubIndex, SDate, Edate);
                // The HTTP status is not returned by the request call; it is read from preferences
                // under this key.
                response = prefs.getInt("getpayslipresponse",0);
                if(response == 200){
                    // Preset so that if parsing fails before any record is read, the result
                    // handler sees "0" and only dismisses the progress dialog.
                    RecordIndex = "0";
                    JSONArray jsonArrayPslp = new JSONArray(restApiResponse);
                    if(jsonArrayPslp.length()==0){
                        // Dialogs must be shown on the main thread. Returning here skips the
                        // handler post below, so this branch dismisses the progress dialog itself.
                        runOnUiThread(() -> {
                            progressDialog.dismiss();
                            diagNoPayslip();
                        });
                        return;
                    }else{
                        for(int i=0; i<jsonArrayPslp.length(); i++){
                            JSONObject jsonObject = jsonArrayPslp.getJSONObject(i);
                            // Each record overwrites the same fields. With several records, only
                            // the last one is displayed.
                            RecordIndex = jsonObject.getString("RecordIndex");
                            prCloseDate = jsonObject.getString("prCloseDate");
                            fppYear = jsonObject.getString("fppYear");
                            fppMonth = jsonObject.getString("fppMonth");
                            fpProduceQuantity = jsonObject.getString("fpProduceQuantity");
                            fpProducePay = jsonObject.getDouble("fpProducePay");
                            fpProducePayRate = jsonObject.getDouble("fpProducePayRate");
                            fpTotalIncome = jsonObject.getDouble("fpTotalIncome");
                            fpDeductions = jsonObject.getDouble("fpDeductions");
                            ddiShortName = jsonObject.getString("ddiShortName");
                            ddiName = jsonObject.getString("ddiName");
                            FeppAccountNo = jsonObject.getString("FeppAccountNo");
                            pdRemittanceCharges = jsonObject.getDouble("pdRemittanceCharges");
                            fpNetPay = jsonObject.getDouble("fpNetPay");
                            Log.i("INFO", "RecordIndex: "+RecordIndex);

                            // Makes a second request per record, keyed by that record's
                            // RecordIndex, to get its line items; the detail status comes from
                            // another preference key.
                            restApiResponse = new RestApiRequests(getApplicationContext())
                                    .getPayslipDetails(SubIndex, Integer.parseInt(RecordIndex));
                            response = prefs.getInt("getpdetailresponse",0);
                            if(response == 200){
                                JSONArray jsonArrayDets = new JSONArray(restApiResponse);
                                // Cleared for each record, so the list ends up holding only the
                                // last record's items.
                                listPayslipDetail.clear();
                                for (int k = 0; k < jsonArrayDets.length(); k++) {
                                    JSONObject jsonObjectDets = jsonArrayDets.getJSONObject(k);
                                    fpiCode = jsonObjectDets.getString("fpiCode");
                                    fpiTitle = jsonObjectDets.getString("fpiTitle");
                                    fpiType = jsonObjectDets.getInt("fpiType");
                                    fpiStatementOrder = jsonObjectDets.getInt("fpiStatementOrder");
                                    feAmount = jsonObjectDets.getDouble("feAmount");

                                    // Only items with fpiType 2 go into the list shown under
                                    // deductions; the rest are just logged.
                                    if(fpiType == 2) {
                                        listPayslipDetail.add(new PayslipDetailsList(fpiCode, fpiTitle, fpiType, fpiStatementOrder, feAmount));
                                    }

                                    Log.i("INFO", "fpiCode: "+fpiCode);
                                }
                            }
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This runs after every path except the empty-array return, including after a caught
            // JSONException, so it rechecks the status before touching any view.
            handler.post(() -> {
                response = prefs.getInt("getpayslipresponse",0);
                if(response == 200){
                    // A record index above zero means a real record was parsed; "0" left from the
                    // preset means nothing is shown.
                    if (Integer.parseInt(RecordIndex) > 0){
                        progressDialog.dismiss();

                        // Replaces the month text set from preferences with the month and year
                        // from the record.
                        textMonth.setText(fppMonth +" "+fppYear);
                        textTotalKgs.setText(fpProduceQuantity);
                        textPaidAt.setText(formatter.format(fpProducePayRate));
                        textLeafPay.setText("Leaf Pay "+fpProduceQuantity+"Kg @"+formatter.format(fpProducePayRate));
                        textIncome.setText(formatter.format(fpTotalIncome));
                        textTotalIncome.setText(formatter.format(fpTotalIncome));
                        // Total deductions are the record's deductions plus remittance charges.
                        // For example, 120.5 and 30.0 give 150.5, shown as "150.5".
                        textTotalDeductions.setText(formatter.format(fpDeductions+pdRemittanceCharges));
                        textBankCharges.setText(formatter.format(pdRemittanceCharges));
                        textNetPay.setText(formatter.format(fpNetPay));

                        // When the stored member number equals "XXXX", placeholder bank text is
                        // shown instead of the returned bank name and account.
                        if(prefs.getString("Number","").equals("XXXX")){
                            textBank.setText("Bank Name\n"+"A/C No : XXXX");
                        }else{
                            textBank.setText(ddiName+"\n"+"A/C No : "+FeppAccountNo);
                        }

                        // The adapter is built anew from the list the worker filled. That worker
                        // has finished by the time this posted block runs, so the list is no
                        // longer being changed.
                        payslipDetailsAdapter = new PayslipDetailsAdapter(getApplicationContext(), listPayslipDetail);
                        payslipDetailsAdapter.notifyDataSetChanged();
                        lvDeductions.setAdapter(payslipDetailsAdapter);
                    }else{
                        progressDialog.dismiss();
                    }
                }else{
                    progressDialog.dismiss();
                }

            });
        });
    }

    public void diagNoPayslip(){
        AlertDialog.Builder confirm = new AlertDialog.Builder(PayslipsActivity.this);
        confirm.setTitle("Payment");
        confirm.setIcon(R.drawable.ic_payments);
        // The message string resource is wrapped in HTML so it is shown in bold black text.
        confirm.setMessage(Html.fromHtml("<font color='#000000'><b>"+getResources().getString(R.string.payment_unavailable)+"</b></font>"));
        confirm.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        confirm.create().show();
    }

}
