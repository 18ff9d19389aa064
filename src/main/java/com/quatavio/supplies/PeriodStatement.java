/*
 * Lists the receipts recorded for the subscriber index between the start and end dates in shared
 * preferences, with total kilograms and bags, and shows a receipt's collections in a dialog when
 * its row is tapped. Both fetches run on a single-thread executor, parse a JSON array into shared
 * lists and fields, then post to the main looper to dismiss the progress dialog and show results.
 * The HTTP status is read from preference keys after each call rather than from the call's return
 * value. The FarmerNo field doubles as a flag: left at "0", nothing is shown. A row tap copies
 * that row's displayed values into fields that the detail dialog uses for its header.
 */
package com.quatavio.supplies;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quatavio.R;
import com.quatavio.adapters.ReceiptDetailsAdapter;
import com.quatavio.adapters.SuppliesAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.ReceiptDetailsList;
import com.quatavio.models.ReceiptList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeriodStatement extends AppCompatActivity {

    SharedPreferences prefs;
    /**
     * ttBags and ttNet are never reset, so a second getReceiptList call adds to the earlier
     * totals.
     */
    int response, CollectionNumber, SubIndex, ttBags=0;
    double ttNet = 0;
    /**
     * Written on the worker thread and read in the posted main-thread code, so the worker must
     * finish writing before it posts.
     */
    String CoID, FarmerNo, SDate, Edate, restApiResponse, Quantity, CollDate, ReceiptNo, Bags, ReceiptNumber,ReceiptDate,TBags, TotalKgs, CaptureTime;
    TextView textCompanyName, textReciept, textTransDate, textTotalKgs, textBags, tvTotalKgs, tvBags;
    /**
     * Both lists are reused and cleared before each refill.
     */
    ArrayList<ReceiptList> listReceipts = new ArrayList<>();
    ArrayList<ReceiptDetailsList> listReceiptDetail = new ArrayList<>();
    ListView receiptList, receiptDetailList;
    SuppliesAdapter suppliesAdapter;
    ReceiptDetailsAdapter receiptDetailsAdapter;
    ProgressDialog progressDialog;
    DecimalFormat formatter;
    /**
     * One worker thread, so a detail request waits for any list request still running.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_statement);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        initToolbar();
        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Valid after setSupportActionBar; the subtitle is the "Period" preference, or empty when
        // it is missing.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("DELIVERIES");
        getSupportActionBar().setSubtitle(prefs.getString("Period",""));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void initialize() {
        //_______DataBase Values_______///
        CoID = prefs.getString("ptnCoID", "0");		    //CompanyIndex
        SubIndex = prefs.getInt("SubIndex", 0);		 	//Index
        SDate = prefs.getString("SDate", "");  //SDate
        Edate = prefs.getString("Edate", "");  //Edate
        // At least one integer digit and one or two decimals, e.g. 1250 gives "1250.0" and 7.5
        // gives "7.5".
        formatter = new DecimalFormat("#0.0#");

        receiptList = findViewById(R.id.lvReceipts);

        // The results are posted to the main looper and run after onCreate returns, so the total
        // views found below are assigned by then.
        getReceiptList();

        // Takes the values from the tapped row's views, not from the list model; they become the
        // detail dialog's header.
        receiptList.setOnItemClickListener((parent, view, position, id) -> {
            TextView tvReceiptNo = view.findViewById(R.id.tvReceiptNo);
            TextView tvReceiptDate = view.findViewById(R.id.tvReceiptDate);
            TextView tvBags = view.findViewById(R.id.tvBags);
            TextView tvTotalKgs = view.findViewById(R.id.tvTotalKgs);
            ReceiptNumber = tvReceiptNo.getText().toString();
            ReceiptDate = tvReceiptDate.getText().toString();
            TBags = tvBags.getText().toString();
            TotalKgs = tvTotalKgs.getText().toString();
            Log.i("ReceiptNumber", ReceiptNumber);

            // Uses the ReceiptNumber just set, so the fields must be assigned before this call.
            getReceiptDetails();
        });
        tvTotalKgs  = findViewById(R.id.textTotalKgs);
        tvBags = findViewById(R.id.textBags);

    }

    //============Get receipt list===================//
    public void getReceiptList() {
        progressDialog = ProgressDialog.show(PeriodStatement.this, "Loading Receipts", "Please Wait.. ");
        executor.execute(() -> {
            try {
                //Run REST API
                restApiResponse = new RestApiRequests(getApplicationContext()).getReceipt(SubIndex, SDate, Edate);
                //get response from SharedPreferences
                response = prefs.getInt("getreceiptresponse", 0);

                if (response == 200) {
                    // Reset so an empty array leaves "0" and nothing is shown.
                    FarmerNo = "0";
                    JSONArray receiptItems = new JSONArray(restApiResponse);
                    // Cleared so a repeated load does not append to the old rows.
                    listReceipts.clear();

                    for (int i = 0, count = receiptItems.length(); i < count; i++) {
                        JSONObject jsonIObject = receiptItems.getJSONObject(i);

                        //Obtains Data
                        FarmerNo = jsonIObject.getString("FarmerNo");
                        CollDate = jsonIObject.getString("CollDate");
                        ReceiptNo = jsonIObject.getString("ReceiptNo");
                        Bags = jsonIObject.getString("Bags");
                        Quantity = jsonIObject.getString("Quantity");

                        // Totals parse the same fields as numbers; a non-numeric Quantity or Bags
                        // throws JSONException, which ends the loop and shows no list.
                        ttNet += jsonIObject.getDouble("Quantity");	//Net Quantity
                        ttBags += jsonIObject.getInt("Bags"); // Total Bags

                        //Populate Receipt List...
                        listReceipts.add(new ReceiptList(FarmerNo, CollDate, ReceiptNo, Bags, Quantity));
                        Log.i("INFO", "FarmerNo: " + FarmerNo + " CollDate " + CollDate);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                FarmerNo = "0"; // a partial list and totals are not shown as complete
            }
            // Runs after both success and failure, so the dialog is always dismissed.
            handler.post(() -> {
                response = prefs.getInt("getreceiptresponse", 0);
                if(response == 200){
                    // FarmerNo holds the value from the last parsed row; "0" keeps the list and
                    // totals unchanged.
                    if (Integer.parseInt(FarmerNo) > 0) {
                        progressDialog.dismiss(); // Hide Dialog box
                        // Shows the rows in the opposite order to the response.
                        Collections.reverse(listReceipts);
                        suppliesAdapter = new SuppliesAdapter(getApplicationContext(), listReceipts);
                        suppliesAdapter.notifyDataSetChanged();
                        receiptList.setAdapter(suppliesAdapter);

                        // The total uses formatter, e.g. 1250 shows "1250.0 Kg".
                        tvTotalKgs .setText(formatter.format(ttNet) + " Kg");
                        tvBags.setText(ttBags + " Bags");
                    } else {
                        progressDialog.dismiss(); // Hide Dialog box
                    }
                } else {
                    progressDialog.dismiss(); // Hide Dialog box
                }
            });
        });

    }

    //==============Get Receipt Details====================//
    public void getReceiptDetails() {
        // Unlike the list load, this dialog can be cancelled with back.
        progressDialog = ProgressDialog.show(PeriodStatement.this, "Loading Receipts", "Please Wait.. ");
        progressDialog.setCancelable(true);
        executor.execute(() -> {
            try {
                //Run REST API
                restApiResponse = new RestApiRequests(getApplicationContext()).getReceiptDetails(SubIndex, ReceiptNumber);
                //get response from SharedPreferences
                response = prefs.getInt("getrdetailresponse", 0);

                if (response == 200) {
                    // An empty array leaves "0", so no dialog opens.
                    FarmerNo = "0";
                    JSONArray receiptItems = new JSONArray(restApiResponse);
                    listReceiptDetail.clear();

                    for (int i = 0, count = receiptItems.length(); i < count; i++) {
                        JSONObject jsonIObject = receiptItems.getJSONObject(i);

                        //Obtains Data
                        FarmerNo = jsonIObject.getString("FarmerNo");
                        CollDate = jsonIObject.getString("CollDate");
                        CollectionNumber = jsonIObject.getInt("CollectionNumber");
                        CaptureTime = jsonIObject.getString("CaptureTime");
                        Quantity = jsonIObject.getString("Quantity");

                        //Populate Receipt Details List...
                        listReceiptDetail.add(new ReceiptDetailsList(FarmerNo, CollDate, CollectionNumber, CaptureTime,Quantity));
                        Log.i("INFO", "FarmerNo: " + FarmerNo + " CollDate " + CollDate);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                FarmerNo = "0"; // an incomplete collection list is not shown
            }
            handler.post(() -> {
                response = prefs.getInt("getrdetailresponse", 0);
                if (response == 200) {
                    // Opens the detail dialog only when the last row's FarmerNo is above 0.
                    if (Integer.parseInt(FarmerNo) > 0) {
                        progressDialog.dismiss(); // Hide Dialog box
                        ReceiptDetails();
                    } else {
                        progressDialog.dismiss(); // Hide Dialog box
                    }
                } else {
                    progressDialog.dismiss(); // Hide Dialog box
                }
            });
        });
    }

    //======================Show dialogbox with extended listview=========================//
    public void ReceiptDetails(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PeriodStatement.this);
        LayoutInflater inflater = getLayoutInflater();
        View appView = inflater.inflate(R.layout.dialog_receipt_details, null);
        alertDialog.setView(appView);

        TextView appName = appView.findViewById(R.id.app_bar);
        appName.setText("RECEIPT DETAILS");
        textCompanyName = appView.findViewById(R.id.textCompanyName);
        // The company name is the "tvFactory" preference, shown in capitals.
        textCompanyName.setText(prefs.getString("tvFactory", ""));
        textCompanyName.setAllCaps(true);
        textReciept = appView.findViewById(R.id.textReciept);
        textReciept.setText(ReceiptNumber);
        textTransDate = appView.findViewById(R.id.textTransDate);
        textTransDate.setText(ReceiptDate);
        textBags  = appView.findViewById(R.id.textBags);
        textBags.setText(TBags);
        textTotalKgs = appView.findViewById(R.id.textTotalKgs);
        textTotalKgs.setText(TotalKgs);
        receiptDetailList = appView.findViewById(R.id.listbags);
        receiptDetailList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the dialog from taking over the touch so the inner list can scroll;
                // returning false leaves the event to the list.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        receiptDetailsAdapter = new ReceiptDetailsAdapter(getApplicationContext(), listReceiptDetail);
        receiptDetailsAdapter.notifyDataSetChanged();
        receiptDetailList.setAdapter(receiptDetailsAdapter);
        // BACK only closes the dialog; the receipt list stays as it was.
        alertDialog.setPositiveButton("BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
