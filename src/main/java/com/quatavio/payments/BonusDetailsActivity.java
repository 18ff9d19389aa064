/*
 * Shows the payslip of one bonus payment, with its header filled from stored preferences and its
 * figures from two server requests. A single worker thread fetches the bonus list and takes the
 * record whose RecordIndex matches the one saved in preferences. It then fetches that record's
 * detail lines into listPayslipDetail. The record's values live in fields that the worker writes
 * and that a block posted to the main looper later reads to fill the views. An empty bonus list
 * skips that block: the worker dismisses the progress dialog and shows a notice instead.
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

import androidx.appcompat.app.ActionBar;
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

public class BonusDetailsActivity extends AppCompatActivity{
    SharedPreferences prefs;
    Toolbar toolbar;
    ProgressDialog progressDialog;
    TextView textCompanyName, textFactory, textMonth, textFarmerNo, textName, textShed, textFactoryKgs, textOFactoryKgs,
            textTotalKgs, textMTDKgs, textMTKgs, textPaidAt, textLeafPay, textIncome, textTotalIncome, textTotalDeductions,
            textNetPay, textBank, textBankCharges;
    ExecutorService executor;
    Handler handler;

    /**
     * Values of the selected bonus record, written on the worker thread and read in the posted
     * block; RecordIndex ends up holding the index of the last record the loop visited.
     */
    String CoID,RecordIndex, prCloseDate,fppYear,fppMonth,fpProduceQuantity,ddiShortName ,ddiName,FeppAccountNo ,fpiCode, fpiTitle;
    double pdRemittanceCharges,fpTotalIncome,fpDeductions,fpNetPay,fpProducePayRate,fpProducePay,feAmount;
    String restApiResponse;
    ListView lvDeductions;
    int SubIndex, fpiType, fpiStatementOrder,response;
    ArrayList<PayslipDetailsList> listPayslipDetail;
    PayslipDetailsAdapter payslipDetailsAdapter;
    DecimalFormat formatter;

    public BonusDetailsActivity() {
        // One worker thread runs the fetch off the main thread, one task at a time.
        this.executor  = Executors.newSingleThreadExecutor();
        // Bound to the main looper so the posted block may touch views.
        this.handler = new Handler(Looper.getMainLooper());
        this.listPayslipDetail = new ArrayList<PayslipDetailsList>();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payslip);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // At least one integer digit and one or two decimals: 1234.5 gives "1234.5", 3 gives
        // "3.0", 2.456 gives "2.46".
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

        // Initializing Toolbar and setting it as the actionbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Getting the ActionBar here to show the BACK button and Title.
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setTitle("PAYMENT");       // Setting the title manually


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

        // SubIndex defaults to 0 when the key is absent and is passed to both server requests
        // below.
        SubIndex = prefs.getInt("SubIndex",0);
        CoID = prefs.getString("ptnCoID", "0");

        textCompanyName = findViewById(R.id.textCompanyName);
        textCompanyName.setText(prefs.getString("ptnName",""));

        textFactory = findViewById(R.id.textFactory);
        textFactory.setText(prefs.getString("tvFactory",""));

        textMonth = findViewById(R.id.textMonth);
        // Shows the stored month first; the posted block overwrites it with the record's fppMonth
        // and fppYear.
        textMonth.setText(prefs.getString("Month","")+ " "+prefs.getString("Year",""));

        textFarmerNo = findViewById(R.id.textFarmerNo);
        textFarmerNo.setText(prefs.getString("Number",""));

        textName = findViewById(R.id.textName);
        textName.setText(prefs.getString("FirstName","")+ " "+prefs.getString("LastName",""));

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

        // Runs last, because the posted block writes into the views looked up above.
        getPayslip();
    }

    public void getPayslip() {
        // The dialog is shown on the main thread before the worker starts, so every later dismiss
        // has a dialog to close.
        progressDialog = ProgressDialog.show(this, "Loading Payslip", "Please Wait.. ");

        executor.execute(() -> {

            try {
                // The status is not taken from this return value; it is read from preferences
                // under getbonusresponse right after the call.
                restApiResponse = new RestApiRequests(getApplicationContext()).getBonus(SubIndex, 0);
                response = prefs.getInt("getbonusresponse", 0);
                if (response == 200) {

                    // Starts at "0" so the result block shows nothing if parsing fails before the
                    // loop assigns a real index.
                    RecordIndex = "0";

                    JSONArray jsonArray = new JSONArray(restApiResponse);

                    // With no records, this path dismisses the dialog and shows the notice on the
                    // UI thread, and the return skips the posted block.
                    if (jsonArray.length() == 0) {
                        runOnUiThread(() ->  {
                            progressDialog.dismiss();
                            diagNoPayslip();
                        });
                        return;
                    }

                    for (int i = 0, size = jsonArray.length();
                         i < size; i++) {
                        JSONObject bonusObject = jsonArray.getJSONObject(i);

                        RecordIndex = bonusObject.getString("RecordIndex");
                        // The saved index is an int and the JSON value a string, so both sides are
                        // compared as text: a saved 17 becomes "17" and matches a record whose
                        // RecordIndex is "17".
                        if (RecordIndex.equals(String.valueOf(prefs.getInt("RecordIndex", 0)))) {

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
                        }

                        Log.i("INFO", "RecordIndex: " + RecordIndex);

                        // Only the selected bonus record's details are listed
                        if (RecordIndex.equals(String.valueOf(prefs.getInt("RecordIndex", 0)))) {
                            // Runs only for the matching record; its index is parsed back to an
                            // int for the detail request.
                            restApiResponse = new RestApiRequests(getApplicationContext()).getPayslipDetails(SubIndex,
                                    Integer.parseInt(RecordIndex));

                            // The detail status comes from its own key, getpdetailresponse, not
                            // from the bonus status.
                            response = prefs.getInt("getpdetailresponse", 0);
                            if (response == 200) {

                                JSONArray detailsArray = new JSONArray(restApiResponse);
                                // Clearing here means a later matching record replaces the detail
                                // lines instead of adding to them.
                                listPayslipDetail.clear();

                                for (int ii = 0, sizei = detailsArray.length(); ii < sizei; ii++) {

                                    JSONObject detailObject = detailsArray.getJSONObject(ii);

                                    fpiCode = detailObject.getString("fpiCode");
                                    fpiTitle = detailObject.getString("fpiTitle");
                                    fpiType = detailObject.getInt("fpiType");
                                    fpiStatementOrder = detailObject.getInt("fpiStatementOrder");
                                    feAmount = detailObject.getDouble("feAmount");

                                    // Only lines whose fpiType is 2 reach the list shown in
                                    // lvDeductions; other lines are only logged.
                                    if (fpiType == 2)
                                        listPayslipDetail.add(new PayslipDetailsList(fpiCode, fpiTitle, fpiType, fpiStatementOrder, feAmount));

                                    Log.i("INFO", "fpiCode: " + fpiCode);

                                }
                            }
                        }

                    }

                }

            } catch (JSONException e) {
                // After a parse error the code still reaches the post below, so the dialog is
                // dismissed there.
                e.printStackTrace();
            }

            handler.post(() -> {

                response = prefs.getInt("getbonusresponse", 0);
                if (response == 200) {

                    // The views are filled only when the index left after the loop is above zero;
                    // a non-numeric index throws NumberFormatException here on the main thread.
                    if (Integer.parseInt(RecordIndex)>0){
                        progressDialog.dismiss();

                        textMonth.setText(fppMonth +" "+fppYear);
                        textTotalKgs.setText(fpProduceQuantity);
                        textPaidAt.setText(formatter.format(fpProducePayRate));
                        textLeafPay.setText("Leaf Pay "+fpProduceQuantity+"Kg @"+formatter.format(fpProducePayRate));
                        textIncome.setText(formatter.format(fpTotalIncome));
                        textTotalIncome.setText(formatter.format(fpTotalIncome));
                        // Total deductions include the remittance charge: 150.0 plus 25.5 shows
                        // "175.5".
                        textTotalDeductions.setText(formatter.format(fpDeductions+pdRemittanceCharges));
                        textBankCharges.setText(formatter.format(pdRemittanceCharges));
                        textNetPay.setText(formatter.format(fpNetPay));
                        // When the stored Number is the literal "XXXX", generic bank text is shown
                        // instead of the record's bank name and account.
                        if (prefs.getString("Number","").equals("XXXX")){
                            textBank.setText("Bank Name"+"\n"+
                                         "A/C No : XXXX");
                        }else{
                            textBank.setText(ddiName+"\n"+
                                "A/C No : "+FeppAccountNo);
                        }



                        // The adapter receives the list the worker filled, and is bound here on
                        // the main thread.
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
