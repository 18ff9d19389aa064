/*
 * Shows a three-row loans menu and runs the advance-limit and loan-request dialogs opened from it.
 * onStart builds the rows and a touch listener that sends row 0 to getPartnershipAgreements, row 1
 * to requestLoan and row 2 to the coming-soon alert. getPartnershipAgreements fetches agreement
 * rows on a single background thread and then, on the main thread, opens loanLimitDialog. Choosing
 * a loan type in that dialog runs getCreditLimit, which fills in the advance-limit text. Network
 * results come back through fields and through HTTP status codes read from shared preferences, so
 * each background step writes state that its posted main-thread step reads.
 */
package com.quatavio.loansavings;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.R;
import com.quatavio.adapters.PAgreementAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.PAgreementList;
import com.quatavio.utils.ClickListener;
import com.quatavio.utils.ItemAnimation;
import com.quatavio.utils.RecyclerTouchListener;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanSavingsActivity extends AppCompatActivity {

    private final boolean on_attach = true;
    String FryID, RecordIndex,PartnerId,FactoryId,LoanType,LnRef,Description;
    /**
     * Row labels. ContentAdapter reads txt, img and the titles list by the same position, and
     * txt.length fixes the row count, so all three must stay equal in length and in this order,
     * which the position switch in onStart also follows.
     */
    String[] txt = new String[]{"Loan Limit", "Request Loan", "Loan Balance"};
    Integer[] img = new Integer[]{R.drawable.ic_loan_limit, R.drawable.ic_request_loan, R.drawable.ic_wallet_balance};
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> title = new ArrayList<>();
    String restApiResponse;
    /**
     * One worker thread runs both network fetches in the order they are submitted, and handler
     * posts their results back to the main looper.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * HTTP status of the latest fetch, taken from shared preferences rather than from the request
     * call, and read again on the main thread before acting.
     */
    int response;
    SharedPreferences prefs;
    Spinner spLoans,spPeriod,spReason;
    TextView tvCLimit,tvALimit;
    /**
     * Preference key for the launch counter; changing the string starts the count again from zero.
     */
    private static final String KEY_LAUNCH_COUNT = "key_laugh_count";
    int launchCount;
    /**
     * Shared by the menu rows and the advance dialog's submit button, so while any one of them
     * holds it the others are refused.
     */
    private final UtilsSemaphore buttonSemaphore = new UtilsSemaphore();
    boolean isAllowed;
    ProgressDialog progressDialog;
    Toolbar toolbar;
    EditText edtAmount,edtReason;
    AlertDialog loanDialog,loanLimitDiag;
    Button btnSubmit;
    PAgreementAdapter pagreementAdapter;
    /**
     * Values from the last credit-limit row parsed. They persist between fetches and start at 0.0,
     * so a fetch that yields no new row leaves the previous values in place.
     */
    double fpAvgKg,fpNetPayAvg,fpCreditLimit,fpKgTD,fpAdvanceLimit;
    String NoofPayments,Status,Remark,ALimit,CLimit;
    int Lntype,SubIndex;
    /**
     * Backing list for the loan-type spinner. Index 0 is always the placeholder, added before the
     * parsed rows each time getPartnershipAgreements refills the list.
     */
    ArrayList<PAgreementList> listPAgreements = new ArrayList<>();
    Format formatter;
    Intent mIntent;
    ListView lvMenus;
    Format kgFormat;
    /**
     * Highest adapter position animated so far; the start value of -1 lets position 0 animate on
     * its first bind.
     */
    private int lastPosition = -1;
    RecyclerTouchListener rowTouchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loans_savings);

        initToolbar();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        formatter = new DecimalFormat("#,###,###");
        kgFormat = new DecimalFormat("#0.0#");
        // SubIndex and FryID are read once here and later sent with the credit-limit and agreement
        // requests; their defaults are 0 and "0".
        SubIndex = prefs.getInt("SubIndex", 0);
        FryID = prefs.getString("FryID", "0");
        // Each creation adds one to the stored launch count, read and written through the two
        // helpers below.
        launchCount = getLaunchCount();
        launchCount++;
        setLaunchCount(launchCount);

    }

    /**
     * Returns 0 until a count has been stored; prefs must already be assigned, as onCreate does
     * before calling this.
     */
    public int getLaunchCount() {
        return prefs.getInt(KEY_LAUNCH_COUNT, 0);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after sees the new count.
     */
    public void setLaunchCount(int launchCount) {
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putInt(KEY_LAUNCH_COUNT, launchCount);
        editor.apply();
    }


    /**
     * Makes the layout toolbar the action bar, with an up arrow that acts like the back key. The
     * loan dialogs below later pass their own toolbars to setSupportActionBar, replacing this one
     * as the action bar.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("LOANS");
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onBackPressed();
                    }
                }
        );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Shows a progress dialog, then on the worker thread requests agreements for FryID. On status
     * 200 it rebuilds listPAgreements as the placeholder followed by one entry per JSON object.
     * The main-thread step dismisses the progress dialog on every path and opens loanLimitDialog
     * only for status 200.
     */
    public void getPartnershipAgreements() {
        progressDialog = ProgressDialog.show(this, "Loading Loan Types ..", "Please Wait.. ");
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getApplicationContext()).getPAgreements(FryID);
                response = prefs.getInt("getpagreement", 0);

                if (response == 200) {
                        JSONArray array = new JSONArray(restApiResponse);

                        listPAgreements.clear();
                        // Reset so that an empty array still leaves a parsable "0"; with rows
                        // present it ends as the last row's RecordIndex. Example: an empty array
                        // gives a list holding only the placeholder and RecordIndex 0, which
                        // passes the >= 0 test and opens the dialog.
                        RecordIndex = "0";
                        listPAgreements.add(new PAgreementList("0","0","0","0","0","-- Select --"));
                        for (int i = 0,j = array.length(); i<j; i++){
                            JSONObject jsonObject = array.getJSONObject(i);

                            RecordIndex = jsonObject.getString("RecordIndex");
                            PartnerId = jsonObject.getString("PartnerId");
                            FactoryId = jsonObject.getString("FactoryId");
                            LoanType = jsonObject.getString("LoanType");
                            LnRef = jsonObject.getString("LnRef");
                            Description = jsonObject.getString("Description");
                            listPAgreements.add(new PAgreementList(RecordIndex,PartnerId, FactoryId ,LoanType , LnRef , Description));
                            Log.i("INFO", "LoanType: " + LoanType + " Description"+Description);
                        }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.post(() -> {
                // The status is read again on the main thread, so the decision uses the value
                // stored once the request has finished.
                response = prefs.getInt("getpagreement", 0);

                if (response == 200) {
                    if (Integer.parseInt(RecordIndex) >= 0) {
                        progressDialog.dismiss();
                        loanLimitDialog();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(LoanSavingsActivity.this,
                                "Could not Load List", Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(LoanSavingsActivity.this,
                            "Could not Load List", Toast.LENGTH_LONG).show();
                }
            });
        });
    }


    /**
     * Builds the advance-limit dialog over listPAgreements. The credit-limit text stays hidden.
     * The submit button appears only when getCreditLimit reports a nonzero advance limit, and it
     * then only shows the coming-soon alert.
     */
    public void loanLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View mdiag = getLayoutInflater().inflate(R.layout.dialog_loan_limit, null);
        builder.setView(mdiag);
        builder.setCancelable(true);
        //Toolbar
        Toolbar toolbar = mdiag.findViewById(R.id.app_bar);
        // The dialog's own toolbar becomes the activity's action bar so that its title can be set
        // through getSupportActionBar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Advance Payable");

        tvCLimit = mdiag.findViewById(R.id.tvCLimit);
        tvCLimit.setVisibility(View.GONE);

        tvALimit = mdiag.findViewById(R.id.tvALimit);

        btnSubmit = mdiag.findViewById(R.id.btnSubmit);
        btnSubmit.setVisibility(View.GONE);
        btnSubmit.setOnClickListener(v -> {
            // A second tap while the lock is held gets false and leaves the counter unchanged; the
            // holder releases the lock right after the alert is shown.
            isAllowed = buttonSemaphore.lock();
            if (!isAllowed) return;
            v.setEnabled(false);
            diagComingSoon();
            buttonSemaphore.unlock();
            v.setEnabled(true);
        });

        spLoans =  mdiag.findViewById(R.id.spLoans);
        // The adapter holds the same list object that the worker thread fills, so the spinner
        // shows the entries parsed by getPartnershipAgreements.
        pagreementAdapter  = new PAgreementAdapter(getApplicationContext(), listPAgreements);
        pagreementAdapter.notifyDataSetChanged();
        spLoans.setAdapter(pagreementAdapter);
        spLoans.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The selection is read from the row's own text views rather than from the list;
                // the loan-type text must parse as an integer or parseInt throws.
                TextView tvRowId = view.findViewById(R.id.tvRowId);
                TextView tvLoanType = view.findViewById(R.id.tvLoanType);
                TextView tvSpinnerName = view.findViewById(R.id.tvSpinnerName);

                // getCreditLimit sends this value with its request.
                Lntype = Integer.parseInt(tvLoanType.getText().toString());


                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Lntype", tvLoanType.getText().toString());
                editor.putString("LnName", tvSpinnerName.getText().toString());
                editor.apply();

                // Position 0 is the placeholder with loan type 0, so it is stored but never
                // fetched. The spinner also reports its initial selection, which lands here with
                // position 0.
                if(position > 0) {
                    getCreditLimit();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Although it sits in the positive slot, this button only closes the dialog.
        builder.setPositiveButton("Cancel", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        loanLimitDiag = builder.create();
        loanLimitDiag.show();
    }

    /**
     * Fetches the limits for SubIndex and the selected Lntype on the worker thread. On status 200
     * it copies every field of each JSON row into the activity fields, so the last row wins. The
     * posted step formats the advance limit and kilograms into tvALimit. Example: fpKgTD 1234.567
     * and fpAdvanceLimit 12345.6 give "For 1234.57 Kg delivered to date. Your advance limit is
     * Ksh.12,346".
     */
    public void getCreditLimit() {
        progressDialog = ProgressDialog.show(this, "Processing Advance Payable...", "Please Wait... ");
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getApplicationContext()).getCreditLimit(SubIndex,Lntype);
                response = prefs.getInt("getcreditlimitr", 0);

                if (response == 200) {
                    // Reset so that the main-thread parseInt has a number even when the array
                    // holds no rows.
                    Status = "0";
                    JSONArray array = new JSONArray(restApiResponse);
                    // An empty array ends the task here. Only the progress dialog is closed and
                    // the post below is skipped, so tvALimit and the submit button keep their
                    // previous state.
                    if(array.length() == 0) {
                        runOnUiThread(() -> { progressDialog.dismiss();});
                        return;
                    }
                    for (int i = 0,j = array.length(); i<j; i++){
                        JSONObject jsonObject = array.getJSONObject(i);

                        NoofPayments = jsonObject.getString("NoofPayments");
                        fpAvgKg = jsonObject.getDouble("fpAvgKg");
                        fpNetPayAvg = jsonObject.getDouble("fpNetPayAvg");
                        fpCreditLimit = jsonObject.getDouble("fpCreditLimit");
                        fpKgTD = jsonObject.getDouble("fpKgTD");
                        fpAdvanceLimit = jsonObject.getDouble("fpAdvanceLimit");
                        Status = jsonObject.getString("Status");
                        Remark = jsonObject.getString("Remark");

                        Log.i("INFO", "Status: " + Status);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // All three branches do the same work: dismiss, format, then show or hide the button.
            // A non-200 status therefore displays whatever values the previous fetch left in the
            // fields.
            handler.post(() -> {
                response = prefs.getInt("getcreditlimitr", 0);
                if (response == 200) {
                    if (Integer.parseInt(Status) > 0) {
                        progressDialog.dismiss();
                        CLimit = formatter.format(fpCreditLimit);
                        ALimit = formatter.format(fpAdvanceLimit);
                        tvALimit.setText("For "+kgFormat.format(fpKgTD)+" Kg delivered to date. Your advance limit is Ksh."+ALimit);
                        // Exact comparison with 0.0, so any positive advance, however small, shows
                        // the button.
                        if(fpAdvanceLimit == 0.0) {
                            btnSubmit.setVisibility(View.GONE);
                        }else {
                            btnSubmit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        progressDialog.dismiss();
                        CLimit = formatter.format(fpCreditLimit);
                        ALimit = formatter.format(fpAdvanceLimit);
                        tvALimit.setText("For "+kgFormat.format(fpKgTD)+" Kg delivered to date. Your advance limit is Ksh."+ALimit);
                        if(fpAdvanceLimit == 0.0) {
                            btnSubmit.setVisibility(View.GONE);
                        }else {
                            btnSubmit.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    progressDialog.dismiss();
                    CLimit = formatter.format(fpCreditLimit);
                    ALimit = formatter.format(fpAdvanceLimit);
                    tvALimit.setText("For "+kgFormat.format(fpKgTD)+" Kg delivered to date. Your advance limit is Ksh."+ALimit);
                    if(fpAdvanceLimit == 0.0) {
                        btnSubmit.setVisibility(View.GONE);
                    }else {
                        btnSubmit.setVisibility(View.VISIBLE);
                    }
                }
            });
        });
    }

    /**
     * Builds the loan-request dialog. Its submit button only shows the coming-soon alert, so the
     * amount, period and reason entered are not read here.
     */
    public void requestLoan() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View mdiag = getLayoutInflater().inflate(R.layout.dialog_request_loan, null);
        builder.setView(mdiag);
        builder.setCancelable(true);
        //Toolbar
        Toolbar toolbar = mdiag.findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Request Loan");

        edtAmount = mdiag.findViewById(R.id.edtAmount);
        edtReason  = mdiag.findViewById(R.id.edtReason);
        edtReason.setVisibility(View.GONE);
        spPeriod = mdiag.findViewById(R.id.spPeriod);
        spReason = mdiag.findViewById(R.id.spReason);
        spReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 11 of spReason reveals the free-text reason field, and every other
                // position hides it again.
                if(position == 11) {
                    edtReason.setVisibility(View.VISIBLE);
                }else {
                    edtReason.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ProgressDialog csprogress = new ProgressDialog(this);
        btnSubmit = mdiag.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diagComingSoon();
            }
        });

        // Cancel closes both csprogress and the dialog.
        builder.setPositiveButton("Cancel", (dialogInterface, i) -> {
            csprogress.dismiss();
            dialogInterface.dismiss();
        });
        loanDialog = builder.create();
        loanDialog.show();
    }

    /**
     * Shows a one-button alert whose message is bold black text parsed from HTML; OK only
     * dismisses it.
     */
    public void diagComingSoon() {
        final AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
        alertdialog.setTitle("Page");
        alertdialog.setIcon(R.drawable.ic_error);
        alertdialog.setMessage(Html.fromHtml("<font color='#000000'><b>Coming Soon.</b></font>"));
        alertdialog.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
        });
        final AlertDialog alert = alertdialog.create();
        alert.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // onStart runs again each time the user returns, so the lists are built afresh
        title.clear();
        titles.clear();
        // The loop below turns three equal titles into "Loans", "", "", so only the first row
        // shows a header.
        title.add("Loans");
        title.add("Loans");
        title.add("Loans");

        // Only the first occurrence of a title is shown; repeats get an empty header
        for (String str : title) {
            if (titles.contains(str)) {
                titles.add("");
            } else {
                titles.add(str);
            }
        }
        //recycler view layout
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // A new adapter is built on every start and bound to the freshly rebuilt titles list.
        ContentAdapter mAdapter = new ContentAdapter(titles, img, txt);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);



        //on item list clicked; the listener of an earlier start is removed, so one tap runs once
        if (rowTouchListener != null) {
            recyclerView.removeOnItemTouchListener(rowTouchListener);
        }
        rowTouchListener = new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {


                // Positions follow the order of txt: 0 opens the advance-limit flow, 1 the request
                // dialog and 2 the coming-soon alert.
                switch (position) {
                    case 0:
                        // The shared lock is taken for the length of the call and released once
                        // the call returns.
                        isAllowed = buttonSemaphore.lock();
                        if (!isAllowed) return;
                        view.setEnabled(false);
                        getPartnershipAgreements();
                        buttonSemaphore.unlock();
                        view.setEnabled(true);
                        break;
                    case 1:
                        isAllowed = buttonSemaphore.lock();
                        if (!isAllowed) return;
                        view.setEnabled(false);
                        requestLoan();
                        buttonSemaphore.unlock();
                        view.setEnabled(true);
                        break;
                    case 2:
                        diagComingSoon();
                        break;
                }
            }
            @Override
            public void onLongClick(View view, int position) {

            }
        });
        recyclerView.addOnItemTouchListener(rowTouchListener);
    }

    @Override
    protected void onDestroy() {
        // shutdown refuses new tasks but lets a fetch already queued finish, and that task still
        // posts its result to the main looper.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Counter-based guard in which lock succeeds only when nothing holds it. Example: from counter
     * 0, lock makes it 1 and returns true; a second lock makes it 2, sees >= 2, unlocks back to 1
     * and returns false. Each true must be matched by exactly one unlock.
     */
    public class UtilsSemaphore
    {
        public int counter = 0;
        public boolean lock()
        {
            counter++;
            boolean isUnlock =true;
            if(counter>=2)
            {
                isUnlock =false;
            }
            if(!isUnlock)
            {
                unlock();
            }
            return isUnlock;

        }
        public void unlock()
        {
            counter--;
        }
    }

    /**
     * Animates a row only the first time its position is reached. lastPosition only grows, so rows
     * scrolled back to bind without animation.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            ItemAnimation.animate(viewToAnimate, position, 1);
            lastPosition = position;
        }
    }

    /**
     * Holds the three views of an inflated loan_savings_item row, looked up once per inflation.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView img;
        public TextView txt;

        private ViewHolder(View v) {
            super(v);

            title = v.findViewById(R.id.title);
            img = v.findViewById(R.id.img);
            txt = v.findViewById(R.id.txt);
        }
    }

    // Create a content_base_adapter class extending adapter
    public class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Title for each row; an empty string hides that row's header.
         */
        ArrayList<String> title = new ArrayList<>();
        String[] txt;
        Integer[] img;

        /**
         * Keeps the references as given, so the titles list that onStart clears and refills is the
         * one bound here.
         */
        ContentAdapter(ArrayList<String> title, Integer[] img, String[] txt) {
            this.title = title;
            this.img = img;
            this.txt = txt;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
            // create a new view
            final View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loan_savings_item, parent, false);

            // create ViewHolder
            final ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // An empty title hides the header, so consecutive rows of one section show it only
            // once.
            if (title.get(position).isEmpty()) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(title.get(position));
            }

            // txt and img are indexed by the same position as title, so each needs at least
            // getItemCount entries.
            holder.txt.setText(txt[position]);
            holder.img.setImageResource(img[position]);

            setAnimation(holder.itemView, position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The row count comes from txt alone; with three labels the menu has three rows.
            return txt.length;
        }
    }
}
