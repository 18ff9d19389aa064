/*
 * Runs the home screen of a member account: it loads the member's subscriptions, shows the chosen
 * account's delivered kilograms, advance balance and recent receipts, and opens dialogs and popup
 * menus for receipt details, supplies statements, payments, advance requests and the profile
 * photo. Every request runs on one single-thread executor and hands its result to the main thread
 * through a Handler. Each request's HTTP status is read back from a SharedPreferences key, and
 * parsed values pass through shared fields such as Id, Title and Message. Start-up goes
 * onCreateView, getSubscriptionList, SubDetails, then pay or getdata, which starts the three
 * summary loads.
 */
package com.quatavio.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.LoginActivity;
import com.quatavio.MainActivity;
import com.quatavio.R;
import com.quatavio.adapters.PAgreementAdapter;
import com.quatavio.adapters.ReceiptDetailsAdapter;
import com.quatavio.adapters.RecylerViewReceiptAdapter;
import com.quatavio.adapters.SubscriptionAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.PAgreementList;
import com.quatavio.models.ReceiptDetailsList;
import com.quatavio.models.ReceiptList;
import com.quatavio.models.SubscriptionList;
import com.quatavio.payments.BonusesActivity;
import com.quatavio.payments.FinalPaymentsActivity;
import com.quatavio.payments.PaymentsActivity;
import com.quatavio.payments.PayslipsActivity;
import com.quatavio.supplies.AnnualStatement;
import com.quatavio.supplies.MonthStatement;
import com.quatavio.supplies.PeriodStatement;
import com.quatavio.supplies.SuppliesActivity;
import com.quatavio.utils.ClickListener;
import com.quatavio.utils.RecyclerTouchListener;
import com.quatavio.utils.Tools;
import com.quatavio.utils.Utility;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the home screen's state in instance fields that both executor tasks and main-thread
 * callbacks read and write. Account details picked by the user go into the default
 * SharedPreferences, so later loads, other screens and later runs read them from there.
 */
public class HomeFragment extends Fragment {
    ListView listAccounts;
    ListView receiptDetailList;
    SharedPreferences prefs;
    LinearLayout lt_account,lt_pay;
    RelativeLayout rt_noaccount;
    ImageView profile_img,bgprofile_img;
    View root;
    /**
     * Scratch strings filled while replies are parsed on the executor thread. A parsing loop
     * leaves the last array element's values here, and the posted UI blocks and later dialogs read
     * them from these fields.
     */
    String RecordIndex, SubscriberID, MemberIndex,SubID, MemberNo, FirstName, MiddleName, LastName,FullName, NationalID, PhoneNumber,ptnCoID,CoID,ptnCode,ptnName,ptnHostUrl,FryPrefix,FryTitle,FryID,Index,CaptureTime,TBags,ReceiptNumber,Id,TotalKgs;
    /**
     * StoredPath holds the profile image file path and starts empty, so getdata draws nothing
     * until a photo is saved. SDate and Edate bound the date range for receipts, statements and
     * payslips; getdata, showSearchSupplies and the month pickers reset them.
     */
    String StoredPath = "",ReceiptNo,Bags,Quantity,FarmerNo,NoofPayments,Edate,SDate,LoanType,LnRef,ReceiptDate,Title,SessionId,Message,SubType,MTD, YTD,CollDate,EffectiveDate;
    String PartnerId,FactoryId,Description,Month,Year,CLimit,ALimit,Status,Remark;
    int CollectionNumber;
    int Lntype;
    private final boolean on_attach = true;
    Bitmap thumbnail;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, to tell a
     * camera capture from a gallery pick.
     */
    private final int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    private String userChoosenTask;
    String encodedImage = "";
    /**
     * Last HTTP status read back from preferences after a request. Every task writes it, so each
     * posted UI block reads it again from its own preference key before it branches.
     */
    int response;
    String restApiResponse;
    ProgressDialog progressDialog;
    /**
     * SubIndex is the selected account's record index; getdata reads it from preferences and most
     * requests send it. subStatus holds the PIN status that chooses between the payment panel and
     * the account panel.
     */
    int SubIndex,SubscId = 0,subStatus;
    Spinner month_spinner,year_spinner;
    /**
     * Filled on the executor thread and bound by both SubDetails and Subscriptions; each
     * successful load replaces its whole contents.
     */
    ArrayList<SubscriptionList> listSubscriptions = new ArrayList<>();
    SubscriptionAdapter subscriptionAdapter;
    /**
     * Receipt rows for the current date range, held in reverse reply order once getReceiptList has
     * bound them.
     */
    ArrayList<ReceiptList> listReceipts = new ArrayList<>();
    RecylerViewReceiptAdapter receiptAdapter;
    RecyclerView receiptList;
    RecyclerTouchListener receiptTouchListener;
    ArrayList<ReceiptDetailsList> listReceiptDetail = new ArrayList<>();
    ReceiptDetailsAdapter receiptDetailsAdapter;
    Intent mIntent;
    TextView tvMTD,tvYTD,tvLoan,textCompanyName,textReciept,textTransDate,textBags,textTotalKgs;
    ImageButton btnSubscriptions;
    Button btnPay,btnSubmit,btnApply;
    EditText edtPhoneNo,edtAmount,edtReason;
    /**
     * Static so the static date picker fragments, which hold no reference to this fragment, can
     * write the picked date into the supplies dialog's fields.
     */
    static EditText etFrom, etTo;
    ImageView pickFrom, pickTo;
    RadioButton radioMonth, radioAnnual;
    LinearLayout ltApply;
    SimpleDateFormat dateTimeFormat;
    /**
     * One worker thread for all requests, so the background parts never overlap and run in the
     * order they were queued.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts results to the main thread, the only thread where views and dialogs are touched.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Kept as fields so later callbacks can close them, e.g. loanLimitDiag after a successful
     * advance and dMonth after an empty payslip reply.
     */
    AlertDialog loanDialog,loanLimitDiag,dAccounts,dPicker,dReceipts,dMonth;
    FloatingActionButton floatPayments, floatLoans, floatSupplies;
    /**
     * Rebuilt on every tap of a supplies or payments button, just before SuppliesMenu or
     * PaymentsMenu fills and shows it.
     */
    PopupMenu dropDownMenu;
    LinearLayout ltSupplies,ltPayments,ltLoans;
    /**
     * Once loaded, index 0 is the "-- Select --" placeholder and real agreements follow it.
     */
    ArrayList<PAgreementList> listPAgreements = new ArrayList<>();
    PAgreementAdapter pagreementAdapter;
    Spinner spLoans,spSubDetails;
    TextView tvCLimit,tvALimit;
    /**
     * Values from the last element of the credit-limit reply. When a reply has no rows, or the
     * request fails, they keep whatever the previous call left, starting at 0.
     */
    double fpCreditLimit,fpAdvanceLimit,fpKgTD,fpNetPayAvg,fpAvgKg;
    /**
     * Both formats give at least one integer digit and one or two decimals, e.g. 7 becomes "7.0"
     * and 3.456 becomes "3.46". getdata creates them, so they stay null until it has run.
     */
    DecimalFormat formatter;
    Format kgFormat;
    RelativeLayout RtProfile;
    private Boolean dialogShownOnce = false;



    /**
     * Inflates the layout and queues the subscription load before the views are looked up. This
     * order works because getSubscriptionList only queues work, and its reply is handled on the
     * main thread after this method has returned. The shimmer serves as the loading placeholder
     * until getReceiptList finishes.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        getSubscriptionList();
        lt_account = root.findViewById(R.id.lt_account);
        rt_noaccount = root.findViewById(R.id.rt_noaccount);
        lt_pay = root.findViewById(R.id.lt_pay);
        mShimmerViewContainer = root.findViewById(R.id.shimmer_view_container);
        mShimmerViewContainer.startShimmer();
        return root;
    }

    /**
     * Sets up the account panel for the account now stored in preferences and queues its three
     * loads on the single executor, in order: MTD/YTD, advance balance, then receipts. SubDetails
     * calls it on every spinner selection, so it rebinds listeners and re-reads SubIndex each
     * time. It must run after the preference writes that pick the account.
     */
    public void getdata(){
        MainActivity.disableBtn();
        formatter = new DecimalFormat("#0.0#");
        kgFormat = new DecimalFormat("#0.0#");
        StoredPath = prefs.getString("imagePath","");
        profile_img = root.findViewById(R.id.profile_img);
        bgprofile_img = root.findViewById(R.id.bgprofile_img);
        // An empty path means no profile photo was saved yet, so the layout's default image stays.
        if(!StoredPath.equals("")){
            Tools.displayImageRound(getActivity(),profile_img,StoredPath);
        }

        RtProfile = root.findViewById(R.id.RtProfile);
        RtProfile.setOnClickListener(view -> {
        });
        btnSubscriptions = root.findViewById(R.id.btnSubscriptions);
        btnSubscriptions.setOnClickListener(view -> {
            Subscriptions();
        });
        // Read before the loads below, since each of them sends SubIndex.
        SubIndex = prefs.getInt("SubIndex",0);
        CoID = prefs.getString("ptnCoID","0");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final Calendar c = Calendar.getInstance();
        // Today as yyyy-MM-dd, sent with the MTD/YTD request; the reply may replace it.
        EffectiveDate = dateTimeFormat.format(c.getTime());
        Calendar cal = Calendar.getInstance();
        // The receipt range runs from one month back to today. Calendar clamps the day when the
        // earlier month is shorter, e.g. from the 31st it lands on the previous month's last day.
        cal.add(Calendar.MONTH, -1);
        SDate = dateTimeFormat.format(cal.getTime());
        Edate = dateTimeFormat.format(c.getTime());
        Log.i("StartDate", SDate);
        Log.i("EndDate", Edate);

        tvMTD = root.findViewById(R.id.tvMTD);
        tvYTD = root.findViewById(R.id.tvYTD);
        // getMTDYTD also decides whether the account panel or the no-account panel is shown.
        getMTDYTD();
        tvLoan = root.findViewById(R.id.tvLoan);
        getAdvanceBal();

        ltSupplies = root.findViewById(R.id.ltSupplies);
        // Each tap builds a new PopupMenu anchored to the tapped view, and SuppliesMenu fills and
        // shows it. The floating supplies button below does the same.
        ltSupplies.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SuppliesActivity.class);
            dropDownMenu = new PopupMenu(getActivity(), ltSupplies);
            SuppliesMenu();
        });
        floatSupplies = root.findViewById(R.id.floatSupplies);
        floatSupplies.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SuppliesActivity.class);
            dropDownMenu = new PopupMenu(getActivity(), floatSupplies);
            SuppliesMenu();
        });

        ltPayments = root.findViewById(R.id.ltPayments);
        // Both payment buttons anchor a fresh PopupMenu on themselves and hand it to PaymentsMenu.
        ltPayments.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), PaymentsActivity.class);
            dropDownMenu = new PopupMenu(getActivity(), ltPayments);
            PaymentsMenu();
        });

        floatPayments = root.findViewById(R.id.floatPayments);
        floatPayments.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), PaymentsActivity.class);
            dropDownMenu = new PopupMenu(getActivity(), floatPayments);
            PaymentsMenu();
        });

        floatLoans = root.findViewById(R.id.floatLoans);
        // The loans button loads the agreement types first; the advance dialog opens only once
        // they arrive.
        floatLoans.setOnClickListener(view -> {
            getPartnershipAgreements();
        });

        receiptList = root.findViewById(R.id.lvReceipts);
        // Queued after the two summary loads, so the receipts are fetched last.
        getReceiptList();

        // getdata runs again on each account switch, so the listener it added before is removed.
        receiptList.removeOnItemTouchListener(receiptTouchListener);
        // The tap handler reads the receipt number, date, bag count and kilograms from the tapped
        // row's text views, not from listReceipts. It then loads that receipt's details.
        receiptList.addOnItemTouchListener(receiptTouchListener = new RecyclerTouchListener(getActivity(), receiptList, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                TextView tvRecNo,tvRecDate,tvBags,tvTKgs;
                tvRecNo = view.findViewById(R.id.tvReceiptNo); tvRecDate = view.findViewById(R.id.tvReceiptDate);
                tvBags = view.findViewById(R.id.tvBags); tvTKgs = view.findViewById(R.id.tvTotalKgs);

                ReceiptNumber = tvRecNo.getText().toString(); ReceiptDate = tvRecDate.getText().toString();
                TBags = tvBags.getText().toString(); TotalKgs = tvTKgs.getText().toString();
                Log.i("ReceiptNumber",ReceiptNumber);
                // The lock refuses a second tap only while the first is still inside this block.
                // getReceiptDetails just queues the request, so the lock is released before the
                // reply arrives.
                isAllowed = buttonSemaphore.lock();
                if (!isAllowed) {
                    return;
                }

                view.setEnabled(false);
                getReceiptDetails();
                buttonSemaphore.unlock();
                view.setEnabled(true);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Opens the system settings page for all-files access for this package when the app does not
     * yet hold it; when it does, nothing happens. Environment.isExternalStorageManager exists from
     * API 30.
     */
    private void requestPermission() {
        if (!Environment.isExternalStorageManager()) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // The package URI tells the settings page which app to show.
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Loads the loan agreement types for the factory stored under FryID, then opens the advance
     * dialog. The list is rebuilt from scratch and starts with a placeholder row of zeros, so
     * spinner position 0 is never a real agreement.
     */
    public void getPartnershipAgreements() {
        progressDialog = ProgressDialog.show(getActivity(), "Loading Types ..", "Please Wait.. ");
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getActivity()).getPAgreements(prefs.getString("FryID", "0"));
                // The status is read from preferences under this key; the call's return value is
                // the body that gets parsed.
                response = prefs.getInt("getpagreement",0);
                if(response==200){
                    JSONArray jsonarray = new JSONArray(restApiResponse);
                    listPAgreements.clear();
                    // Reset to "0" before the loop, so an empty array still passes the check on
                    // the main thread and opens the dialog with only the placeholder.
                    RecordIndex="0";
                    listPAgreements.add(new PAgreementList("0","0","0","0","0","-- Select --"));
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        RecordIndex = jsonobject.getString("RecordIndex");
                        PartnerId = jsonobject.getString("PartnerId");
                        FactoryId = jsonobject.getString("FactoryId");
                        LoanType = jsonobject.getString("LoanType");
                        LnRef = jsonobject.getString("LnRef");
                        Description = jsonobject.getString("Description");
                        listPAgreements.add(new PAgreementList(RecordIndex,PartnerId, FactoryId, LoanType, LnRef, Description));
                        Log.i("INFO", "LoanType: " + LoanType + " Description" + Description);
                    }
                }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            // Update UI on the main thread
            handler.post(() -> {
                // Reading the status again from its own key gives this block the value stored for
                // this request, whatever other tasks have put in the shared response field since.
                response = prefs.getInt("getpagreement", 0);

                if (response == 200) {
                    // RecordIndex holds the last row's index, or "0" from the reset, so a parsed
                    // reply with non-negative indices opens the dialog.
                    if(Integer.parseInt(RecordIndex) >= 0){
                        progressDialog.dismiss();
                        loanLimitDialog();
                    }else {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "Could not Load List", Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Could not Load List", Toast.LENGTH_LONG).show();
                }
            });
            });
    }

    /**
     * Shared by the receipt tap handler and the advance dialog's submit button, so a hold in one
     * blocks the other.
     */
    private final UtilsSemaphore buttonSemaphore = new UtilsSemaphore();
    boolean isAllowed;

    /**
     * Admits one holder at a time. lock increments the counter and succeeds only when it was 0: 0
     * to 1 is allowed, while a second caller takes it to 2, is refused and is put back to 1. Each
     * successful lock needs exactly one unlock, or every later lock fails.
     */
    public class UtilsSemaphore {
        public int counter = 0;
        public boolean lock() {
            boolean allowed = ++counter < 2;
            // A caller arriving while another holds the lock is rejected and its count undone
            if (!allowed) {
                unlock();
            }
            return allowed;
        }
        public void unlock() {
            counter -= 1;
        }
    }

    /**
     * Builds the advance dialog around listPAgreements, which getPartnershipAgreements must
     * already have filled. The limit text and the submit button stay hidden until an agreement is
     * picked and getCreditLimit returns. Submit then shows the amount field, and Apply sends the
     * request.
     */
    public void loanLimitDialog(){
        AlertDialog.Builder dLoansBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View Rview = inflater.inflate(R.layout.dialog_loan_limit, null);
        dLoansBuilder.setView(Rview);
        dLoansBuilder.setCancelable(true);

        // The dialog's toolbar becomes the hosting activity's support action bar, and the title is
        // set through that action bar.
        Toolbar toolbar = Rview.findViewById(R.id.app_bar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Advance Payable");

        // Only the advance line is shown; the credit limit line stays hidden.
        tvCLimit = Rview.findViewById(R.id.tvCLimit); tvCLimit.setVisibility(View.GONE);
        tvALimit = Rview.findViewById(R.id.tvALimit);
        ltApply = Rview.findViewById(R.id.ltApply);
        edtAmount = Rview.findViewById(R.id.edtAmount);
        ltApply.setVisibility(View.GONE);
        btnSubmit = Rview.findViewById(R.id.btnSubmit);
        btnSubmit.setVisibility(View.GONE);
        // Submit shows the amount entry and hides itself. The lock only stops a repeat tap while
        // this short block runs.
        btnSubmit.setOnClickListener(v -> {
            isAllowed = buttonSemaphore.lock();
            if (!isAllowed) {
                return;
            }

            v.setEnabled(false);
            ltApply.setVisibility(View.VISIBLE); btnSubmit.setVisibility(View.GONE);
            buttonSemaphore.unlock();
            v.setEnabled(true);
        });
        btnApply = Rview.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(v -> {
            // Amounts shorter than three characters are refused, e.g. "99" is rejected and "100"
            // is accepted. The empty case is already covered by the length check.
            if(edtAmount.getText().length() == 0 || edtAmount.getText().length() < 3){
                edtAmount.setError("Enter Valid Amount");
            } else {
                // Connectivity is checked first, so an offline tap shows an error and queues no
                // request.
                if (new RestApiRequests(getActivity()).isOnline()) {
                    applyAdvance();
                } else {
                    Toasty.error(getActivity(), "You are not online!!!!", Toast.LENGTH_LONG).show();
                }
            }
        });
        spLoans = Rview.findViewById(R.id.spLoans);
        pagreementAdapter = new PAgreementAdapter(getActivity(),listPAgreements);

        pagreementAdapter.notifyDataSetChanged();
        spLoans.setAdapter(pagreementAdapter);
        // Every selection stores its loan type and name in preferences and sets Lntype, which
        // applyAdvance later sends. Only a real agreement (position above 0) starts the limit
        // lookup; the placeholder at position 0 does not.
        spLoans.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                TextView tvRecId = view.findViewById(R.id.tvRowId);
                TextView tvLnType = view.findViewById(R.id.tvLoanType);
                TextView tvSPName = view.findViewById(R.id.tvSpinnerName);

                // parseInt needs the row's loan type text to be a whole number.
                Lntype = Integer.parseInt(tvLnType.getText().toString());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("Lntype",tvLnType.getText().toString());
                edit.putString("LnName",tvSPName.getText().toString());
                edit.apply();
                if(position>0){
                    getCreditLimit();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // The only button just closes the dialog; it is the positive button even though it reads
        // Cancel.
        dLoansBuilder.setPositiveButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        loanLimitDiag = dLoansBuilder.create();
        loanLimitDiag.show();
    }


    /**
     * Sends the advance request for the selected account, loan type and entered amount, then shows
     * the outcome dialog. The defaults set first stay in place when the reply cannot be parsed,
     * and an Id of "0" makes diagAdvance show the error form with the TimeOut title.
     */
    public void applyAdvance(){
        progressDialog = ProgressDialog.show(getActivity(), "Requesting ...", "Please Wait ... ");
        executor.execute(() -> {
            try {
                Id = "0";
                Title = "TimeOut"; Message = "Please try Again Later!";
                restApiResponse = new RestApiRequests(getActivity()).applyAdvance(SubIndex, Lntype ,edtAmount.getText().toString());
                response = prefs.getInt("advanceresponse", 0);
                if(response ==200){
                    JSONObject jObj = new JSONObject(restApiResponse);
                    Id = jObj.getString("Id");
                    Title = jObj.getString("Title");
                    Message = jObj.getString("Message");
                    Log.i("INFO", "Id: " + Id + " Title " + Title + " Message " + Message);
                }else {
                    JSONObject jObj = new JSONObject(restApiResponse);
                    Id = jObj.getString("Id");
                    Title = jObj.getString("Title");
                    Message = jObj.getString("Message");
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("advanceresponse", 0);
                if (response == 200) {
                    // Only a 200 status with a positive Id also closes the advance dialog; every
                    // other outcome leaves it open for another try.
                    if(Integer.parseInt(Id)>0){
                        progressDialog.dismiss();
                        loanLimitDiag.dismiss();
                        diagAdvance();
                    }else {
                        progressDialog.dismiss();
                        diagAdvance();
                    }
                }else {
                    progressDialog.dismiss();
                    diagAdvance();
                }
            });

        });
    }

    /**
     * Chooses the dialog form from Id. A positive Id shows the success title with the loan icon,
     * and its OK reloads the advance balance so the home screen shows the new figure. Zero or less
     * shows the error form with the error icon. parseInt needs Id to be numeric.
     */
    public void diagAdvance(){
        if (Integer.parseInt(Id) > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(Html.fromHtml("<font color='#81C784'><b>" + Title + "</b></font>"));
            builder.setIcon(R.drawable.ic_loan);
            builder.setMessage(Html.fromHtml("<font color='#37474F'><b>" + Message + "</b></font>"));
            builder.setPositiveButton("OK", (dialog, which) -> {
                getAdvanceBal();
                dialog.dismiss();
            });
            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(Title);
            builder.setIcon(R.drawable.ic_error);
            builder.setMessage(Html.fromHtml("<font color='#B71C1C'><b>" + Message + "</b></font>"));
            builder.setPositiveButton("OK", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.create().show();
        }
    }

    /**
     * Loads the credit figures for the selected account and loan type and writes the advance line
     * into the open advance dialog. Status is reset to "0"; with several rows the loop keeps the
     * last one. An empty array only dismisses the progress dialog and returns, so nothing is
     * posted and the dialog keeps its earlier text.
     */
    public void getCreditLimit(){
        progressDialog = ProgressDialog.show(getActivity(), "Processing Advance Payable...", "Please Wait... ");
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getActivity()).getCreditLimit(SubIndex, Lntype);
                response = prefs.getInt("getcreditlimitr", 0);
                if (response == 200) {
                    Status = "0";
                    JSONArray jsonarray = new JSONArray(restApiResponse);
                    if (jsonarray.length() == 0) {
                        // runOnUiThread is needed here because the method returns before reaching
                        // the handler.post below.
                        getActivity().runOnUiThread(() -> {
                            progressDialog.dismiss();
                        });
                        return;
                    } else {
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonObject = jsonarray.getJSONObject(i);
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
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("getcreditlimitr", 0);

                if (response == 200) {
                    // With a 200 status the advance line is written and submit is made visible in
                    // every case, whatever Status or the advance limit is.
                    if(Integer.parseInt(Status) > 0){
                        progressDialog.dismiss();
                        CLimit = formatter.format(fpCreditLimit); ALimit = formatter.format(fpAdvanceLimit);
                        // E.g. fpKgTD 1234.5 and fpAdvanceLimit 2500 give "For 1234.5 Kg delivered
                        // to date. Advance payable is Ksh.2500.0".
                        tvALimit.setText("For "+ kgFormat.format(fpKgTD)+" Kg delivered to date. Advance payable is Ksh."+ ALimit);
                        if(fpAdvanceLimit == 0){
                            btnSubmit.setVisibility(View.VISIBLE);
                        } else {
                            btnSubmit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        progressDialog.dismiss();
                        CLimit = formatter.format(fpCreditLimit); ALimit = formatter.format(fpAdvanceLimit);
                        tvALimit.setText("For "+ kgFormat.format(fpKgTD)+" Kg delivered to date. Advance payable is Ksh."+ ALimit);
                        if(fpAdvanceLimit == 0){
                            btnSubmit.setVisibility(View.VISIBLE);
                        } else {
                            btnSubmit.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Without a 200 status the previous figures are shown again, and submit is
                    // hidden only when the advance limit is exactly 0.
                    progressDialog.dismiss();
                    CLimit = formatter.format(fpCreditLimit); ALimit = formatter.format(fpAdvanceLimit);
                    tvALimit.setText("For "+ kgFormat.format(fpKgTD)+" Kg delivered to date. Advance payable is Ksh."+ ALimit);
                    if(fpAdvanceLimit == 0){
                        btnSubmit.setVisibility(View.GONE);
                    } else {
                        btnSubmit.setVisibility(View.VISIBLE);
                    }
                }
            });
        });
    }

    /**
     * Loads every subscription of the subscriber stored under SubscriberID into listSubscriptions,
     * replacing the old rows. Id ends as the last row's RecordIndex, so SubDetails runs only when
     * that index is positive. A non-200 reply is parsed as an error object, but nothing is shown
     * on screen for it.
     */
    public void getSubscriptionList(){
       executor.execute(() -> {
            try {
                Log.i("INFO", "SubIndex: " +SubIndex);
                restApiResponse = new RestApiRequests(getActivity()).subscriptions(prefs.getInt("SubscriberID",0));
                response = prefs.getInt("subcresponse",0);
                if(response == 200){
                    // Set before parsing, so an empty array leaves "0" and skips SubDetails.
                    Id = "0";
                    JSONArray jsonarray = new JSONArray(restApiResponse);
                    listSubscriptions.clear();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        Id = jsonobject.getString("RecordIndex");
                        SubscriberID = jsonobject.getString("SubscriberID");
                        MemberIndex = jsonobject.getString("MemberIndex");
                        MemberNo = jsonobject.getString("MemberNo");
                        SubID = jsonobject.getString("psubGUID");
                        NationalID = jsonobject.getString("psubOwnerID");
                        PhoneNumber = jsonobject.getString("psubPhoneNumber");
                        FirstName = jsonobject.getString("psubFirstName");
                        MiddleName = jsonobject.getString("psubMiddleName");
                        LastName = jsonobject.getString("psubLastName");
                        FullName = jsonobject.getString("psubName");
                        ptnCoID = jsonobject.getString("PartnerBusiness");
                        ptnCode = jsonobject.getString("ptnCode");
                        ptnName = jsonobject.getString("ptnName");
                        ptnHostUrl = jsonobject.getString("ptnHostUrl");
                        FryPrefix = jsonobject.getString("FryPrefix");
                        FryTitle = jsonobject.getString("FryTitle");
                        FryID = jsonobject.getString("FarmerFactory");
                        listSubscriptions.add(new SubscriptionList(Id,SubscriberID,MemberIndex,SubID, MemberNo, FirstName,MiddleName,LastName,FullName,NationalID, PhoneNumber,ptnCode,ptnName,ptnCoID,ptnHostUrl, FryPrefix, FryTitle, FryID));
                        Log.i("INFO", "SubIndex: " + Id + " FarmerIndex " + MemberIndex);
                    }
                } else {
                    JSONObject jObj = new JSONObject(restApiResponse);
                    Id = jObj.getString("Id");
                    Title = jObj.getString("Title");
                    Message = jObj.getString("Message");
                    Log.i("INFO", "Id: " + Id);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            // Update UI on the main thread
            handler.post(() -> {
                response = prefs.getInt("subcresponse", 0);

                if (response == 200) {
                    if(Integer.parseInt(Id) > 0)
                    {
                        SubDetails();
                    }
                }
            });
        });
    }


    /**
     * Binds listSubscriptions to the header spinner and selects the account saved as AccountNo.
     * The spinner is disabled, so the selection changes only through Subscriptions, which saves a
     * new AccountNo and calls this again. Each selection copies the account's fields into
     * preferences before choosing a panel, since getdata and the requests read them from there.
     */
    public void SubDetails(){

        spSubDetails = root.findViewById(R.id.spSubDetails);
        spSubDetails.setEnabled(false);
        subscriptionAdapter = new SubscriptionAdapter(getActivity(),listSubscriptions);

        subscriptionAdapter.notifyDataSetChanged();
        spSubDetails.setAdapter(subscriptionAdapter);
        // AccountNo defaults to position 0, the first account.
        spSubDetails.setSelection(prefs.getInt("AccountNo",0));
        spSubDetails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                SubscriptionList subSelect = listSubscriptions.get(position);
                SharedPreferences.Editor edit = prefs.edit();
                // FarmerIndex, SubscriberID and SubIndex are stored as ints, so these account
                // fields must parse as whole numbers.
                edit.putInt("FarmerIndex",Integer.parseInt(subSelect.MemberIndex())); edit.putInt("SubscriberID",Integer.parseInt(subSelect.SubscriberID()));edit.putInt("SubIndex",Integer.parseInt(subSelect.RecordIndex()));
                edit.putString("PhoneNumber", subSelect.PhoneNumber()); edit.putString("NationalID",subSelect.NationalID());
                edit.putString("Number",subSelect.MemberNo());edit.putString("SubID",subSelect.SubID());
                edit.putString("FirstName",subSelect.FirstName());edit.putString("MiddleName",subSelect.MiddleName());
                edit.putString("LastName",subSelect.LastName()); edit.putString("ptnCoID",subSelect.ptnCoID()); edit.putString("ptnCode",subSelect.ptnCode()); edit.putString("ptnName",subSelect.ptnName());
                // tvFactory keeps the factory title, which ReceiptDetails later shows as the
                // company name.
                edit.putString("ptnHostUrl",subSelect.ptnHostUrl()); edit.putString("FryPrefix",subSelect.FryPrefix()); edit.putString("tvFactory",subSelect.FryTitle());
                edit.putString("FryID",subSelect.FryID());
                edit.apply();
                subStatus = prefs.getInt("PINStatus", 0);
                // A PIN status of 2 sends the user to the subscription payment panel; any other
                // value loads the account panel.
                if(subStatus == 2){
                    pay();
                } else {
                    getdata();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Swaps the account panel for the payment panel and fills the fee labels and phone number from
     * preferences. Only Pay starts a request; the chosen plan is sent as SubType "1" for month,
     * "2" for year and "0" when neither radio is checked.
     */
    public void pay(){
        lt_account.setVisibility(View.GONE);
        lt_pay.setVisibility(View.VISIBLE);
        radioMonth = root.findViewById(R.id.radioMonth);
        // Fees are shown as stored strings, e.g. a MonthlyFee of "100" reads "Month (Ksh.100)"; a
        // missing key leaves the amount empty.
        radioMonth.setText("Month (Ksh."+prefs.getString("MonthlyFee","")+")");
        radioAnnual = root.findViewById(R.id.radioAnnual);
        radioAnnual.setText("Year (Ksh."+prefs.getString("AnnualFee","")+")");
        edtPhoneNo = root.findViewById(R.id.et_phoneno);
        edtPhoneNo.setText(prefs.getString("PhoneNumber",""));
        btnPay = root.findViewById(R.id.btnPay);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubscId = prefs.getInt("SubscriberID",0);
                if(radioMonth.isChecked()==true){
                    SubType = "1";
                } else if(radioAnnual.isChecked()==true){
                    SubType = "2";
                } else {
                    SubType = "0";
                }
                // The edited phone number replaces the PhoneNumber field just before the request
                // reads it.
                PhoneNumber = edtPhoneNo.getText().toString();
                PaySub();
            }
        });
    }

    /**
     * Sends the subscription payment. A positive Id shows the server's message and then runs
     * logOut. Any exception, a network or parse failure included, is caught here and leaves Id at
     * "0", which shows Title and Message in the error toast.
     */
    public void PaySub(){
        progressDialog = ProgressDialog.show(getActivity(), "Processing ...", "Please Wait.. ");
        executor.execute(() -> {
            try {
                // Id starts at "0", so a reply without a non-null "Id", or a failed request, shows
                // the error and not a success.
                Id = "0";
                restApiResponse = new RestApiRequests(getActivity()).PaySubscription(SubscriberID, SubType, PhoneNumber);
                response = prefs.getInt("subresponse",0);

                JSONObject jObj = new JSONObject(restApiResponse);
                // The reply fields are read only when Id is present and not JSON null.
                if (jObj.has("Id") && !jObj.isNull("Id")) {
                    Id = jObj.getString("Id");
                    Title = jObj.getString("Title");
                    Message = jObj.getString("Message");
                    Log.i("PAY_INFO", Id + " Title " + Title + " Message " + Message);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            handler.post(() -> {
                if(Integer.parseInt(Id) > 0){
                    Toasty.success(getActivity(),Message,Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    logOut();
                } else {
                    progressDialog.dismiss();
                    Toasty.error(getActivity(),Title+"! "+Message,Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Ends the session stored under SessionId. On success it sets AccountActive to 2, finishes the
     * hosting activity and opens LoginActivity; any other outcome shows Title and Message in an
     * error toast.
     */
    public void logOut(){
        progressDialog = ProgressDialog.show(getActivity(), "Logging Out ...", "Please Wait ... ");
        executor.execute(() -> {
            try {
                SessionId = prefs.getString("SessionId", "0");
                restApiResponse = new RestApiRequests(getActivity()).LogOut(SessionId);
                response = prefs.getInt("logoutresponse", 0);
                if(response == 200){
                    Id = "0";
                    JSONObject jObj = new JSONObject(restApiResponse);
                    Id = jObj.getString("Id");
                    Title = jObj.getString("Title");
                    Message = jObj.getString("Message");
                    Log.i("INFO", "Id: " + Id + " Title " + Title);
                } else {
                    JSONObject jObj = new JSONObject(restApiResponse);
                    Message = jObj.getString("Message");
                    // A non-200 reply whose message equals the authorization string resource gets
                    // Id "-1" and the title UnAuthorised; any other error takes Id and Title from
                    // the body.
                    if(Message.equals(getResources().getString(R.string.authorization))){
                        Id = "-1"; Title = "UnAuthorised";
                    } else {
                        Id = jObj.getString("Id");
                        Title = jObj.getString("Title");
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("logoutresponse", 0);
                if (response == 200) {
                    if(Integer.parseInt(Id) > 0){
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("AccountActive",2);
                        edit.apply();
                        progressDialog.dismiss();
                        getActivity().finish();
                        mIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(mIntent);
                    }else {
                        progressDialog.dismiss();
                        Toasty.error(getActivity(), Title+"! "+Message, Toast.LENGTH_LONG).show();
                    }
                }else {
                    progressDialog.dismiss();
                    Toasty.error(getActivity(), Title+"! "+Message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Lists every loaded account in a dialog. Picking one saves its position as AccountNo along
     * with the account fields, then calls SubDetails, whose spinner selects that position, writes
     * the fields again and loads the chosen panel.
     */
    public void Subscriptions(){
        AlertDialog.Builder dSubsBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_subscriptions, null);
        dSubsBuilder.setView(view);
        listAccounts = view.findViewById(R.id.listAccounts);
        subscriptionAdapter = new SubscriptionAdapter(getActivity(),listSubscriptions);

        subscriptionAdapter.notifyDataSetChanged();
        listAccounts.setAdapter(subscriptionAdapter);
        listAccounts.setOnItemClickListener((parent, view1, position, id) -> {
            SubscriptionList subSelect = listSubscriptions.get(position);
            SharedPreferences.Editor edit = prefs.edit();
            // SubDetails selects this position, so it has to be written before that call; apply
            // updates the in-memory preferences at once.
            edit.putInt("AccountNo",position);
            edit.putInt("FarmerIndex",Integer.parseInt(subSelect.MemberIndex())); edit.putInt("SubscriberID",Integer.parseInt(subSelect.SubscriberID()));edit.putInt("SubIndex",Integer.parseInt(subSelect.RecordIndex()));
            edit.putString("PhoneNumber", subSelect.PhoneNumber());
            edit.putString("Number",subSelect.MemberNo());edit.putString("SubID",subSelect.SubID());
            edit.putString("FirstName",subSelect.FirstName());edit.putString("MiddleName",subSelect.MiddleName());
            edit.putString("LastName",subSelect.LastName());
            edit.putString("ptnCode",subSelect.ptnCode()); edit.putString("ptnName",subSelect.ptnName());
            edit.putString("ptnHostUrl",subSelect.ptnHostUrl()); edit.putString("FryPrefix",subSelect.FryPrefix()); edit.putString("tvFactory",subSelect.FryTitle());
            edit.putString("FryID",subSelect.FryID());
            edit.apply();
            SubDetails();
            dAccounts.dismiss();
        });

        dSubsBuilder.setPositiveButton("BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dAccounts = dSubsBuilder.create();
        dAccounts.show();

    }

    /**
     * Loads month-to-date and year-to-date kilograms for SubIndex as of EffectiveDate and decides
     * which panel the home screen shows. A reply that is not valid JSON sets Index to "0", which
     * shows the no-account panel; a non-200 status does the same.
     */
    public void getMTDYTD(){
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getActivity()).getMTDYTD(SubIndex, EffectiveDate);
                if(new RestApiRequests(getActivity()).isJSONValid(restApiResponse)){
                    response = prefs.getInt("mtdytdresponse", 0);
                    if(response == 200){
                        JSONObject jObj = new JSONObject(restApiResponse);
                        // org.json's isNull is also true for a missing key, so with !has this
                        // branch is taken only when Index is absent.
                        if (jObj.isNull("Index") && !jObj.has("Index")) {
                            Index = "0";
                        } else {
                            Index = jObj.getString("Index");
                            // EffectiveDate is replaced by the server's value, so the next call
                            // sends that date.
                            EffectiveDate = jObj.getString("EffectiveDate");
                            Double dMTD = jObj.getDouble("MTD");
                            Double dYTD = jObj.getDouble("YTD");
                            // E.g. an MTD of 12.5 shows as "12.5 Kg" and 40 as "40.0 Kg".
                            MTD = formatter.format(dMTD); YTD = formatter.format(dYTD);
                            SharedPreferences.Editor edit = prefs.edit();
                            // The formatted totals are also kept in preferences under MTD and YTD.
                            edit.putString("MTD", MTD); edit.apply();
                            edit.putString("YTD", YTD); edit.apply();
                            Log.i("INFO", "SubIndex: " + SubIndex + " MTD " + MTD);
                        }
                    }
                }else{
                    Index = "0";
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("mtdytdresponse", 0);

                if (response == 200) {
                    if(Integer.parseInt(Index) > 0){
                        tvMTD.setText(MTD+" Kg");
                        tvYTD.setText(YTD+" Kg");
                        lt_account.setVisibility(View.VISIBLE);
                        rt_noaccount.setVisibility(View.GONE);
                    } else {
                        lt_account.setVisibility(View.GONE);
                        rt_noaccount.setVisibility(View.VISIBLE);
                    }
                }else {
                    lt_account.setVisibility(View.GONE);
                    rt_noaccount.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * Loads the advance balance for SubIndex and shows the server's Message after "Ksh. ". A reply
     * that is not JSON, lacks Id, has an Id of 0 or less, or comes with a non-200 status shows
     * "Ksh. 0". Id and Message are also stored in preferences.
     */
    public void getAdvanceBal(){
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getActivity()).getAdvanceBalance(SubIndex);
                if(new RestApiRequests(getActivity()).isJSONValid(restApiResponse)){
                    response = prefs.getInt("abalanceresponse", 0);
                    if(response == 200){
                        JSONObject jObj = new JSONObject(restApiResponse);
                        if (jObj.isNull("Id") && !jObj.has("Id")) {
                            Id = "0";
                        } else {
                            Id = jObj.getString("Id");
                            Title = jObj.getString("Title");
                            Message = jObj.getString("Message");

                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("Id", Id);  edit.apply();
                            edit.putString("Message", Message); edit.apply();
                            Log.i("INFO", "SubIndex: " + SubIndex + " Message " + Message);
                        }
                    }
                }else{
                    Id = "0";
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("abalanceresponse", 0);

                if (response == 200) {
                    if(Integer.parseInt(Id) > 0){
                        tvLoan.setText("Ksh. "+Message);
                    } else {
                        tvLoan.setText("Ksh. 0");
                    }
                }else {
                    tvLoan.setText("Ksh. 0");
                }
            });
        });
    }

    /**
     * Loads the receipts for SubIndex between SDate and Edate into listReceipts, replacing the old
     * rows, and binds them to the receipt list. The shimmer placeholder is hidden only when rows
     * arrived with a positive FarmerNo; in every other case it stops animating but stays in place.
     */
    public void getReceiptList(){
        mShimmerViewContainer.startShimmer();
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getActivity()).getReceipt(SubIndex, SDate, Edate);
                response = prefs.getInt("getreceiptresponse", 0);
                if (response == 200) {
                    FarmerNo = "0";
                    JSONArray jsonarray = new JSONArray(restApiResponse);
                    listReceipts.clear();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                            FarmerNo = jsonobject.getString("FarmerNo");
                            CollDate = jsonobject.getString("CollDate");
                            ReceiptNo = jsonobject.getString("ReceiptNo");
                            Bags = jsonobject.getString("Bags");
                            Quantity = jsonobject.getString("Quantity");
                            listReceipts.add(new ReceiptList(FarmerNo,CollDate,ReceiptNo,Bags,Quantity));
                            Log.i("INFO", "FarmerNo: " + FarmerNo + " CollDate " + CollDate);
                        }
                     }
            }catch(JSONException e){
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("getreceiptresponse", 0);

                if (response == 200) {
                    // FarmerNo is the last row's value, or "0" when the array is empty.
                    if(Integer.parseInt(FarmerNo) > 0){
                            mShimmerViewContainer.stopShimmer();
                            mShimmerViewContainer.setVisibility(View.GONE);
                            // Reversed before display, so the last row of the reply is shown
                            // first.
                            Collections.reverse(listReceipts);
                            // A new adapter and layout manager are set on each load, since getdata
                            // calls this again on every account switch.
                            receiptAdapter = new RecylerViewReceiptAdapter(getActivity(), listReceipts);
                            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                            receiptList.setLayoutManager(mLayoutManager);
                            receiptList.setItemAnimator(new DefaultItemAnimator());
                            receiptAdapter.notifyDataSetChanged();
                            receiptList.setAdapter(receiptAdapter);

                        }else {
                            mShimmerViewContainer.stopShimmer();
                        }
                    }else {
                        mShimmerViewContainer.stopShimmer();
                    }
            });
        });
    }

    /**
     * Loads the collections of the receipt in ReceiptNumber, which the tap handler sets just
     * before, into listReceiptDetail, and opens ReceiptDetails when rows arrived. The user can
     * cancel the progress dialog, but the request still finishes and may still open the details
     * dialog.
     */
    public void getReceiptDetails(){

        progressDialog = ProgressDialog.show(getActivity(), "Loading Receipt ..", "Please Wait .. ");
       progressDialog.setCancelable(true);
        executor.execute(() -> {
            try {
                restApiResponse = new RestApiRequests(getActivity()).getReceiptDetails(SubIndex,ReceiptNumber);
                response = prefs.getInt("getrdetailresponse", 0);
                if (response == 200) {
                    FarmerNo = "0";
                    JSONArray jsonarray = new JSONArray(restApiResponse);
                    listReceiptDetail.clear();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        FarmerNo = jsonobject.getString("FarmerNo");
                        CollDate = jsonobject.getString("CollDate");
                        CollectionNumber = jsonobject.getInt("CollectionNumber");
                        CaptureTime = jsonobject.getString("CaptureTime");
                        Quantity = jsonobject.getString("Quantity");
                        listReceiptDetail.add(new ReceiptDetailsList(FarmerNo,CollDate,CollectionNumber,CaptureTime,Quantity));
                        Log.i("INFO", "FarmerNo: " + FarmerNo + " CollDate " + CollDate);
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            handler.post(() -> {
                response = prefs.getInt("getrdetailresponse", 0);

                if (response == 200) {
                    if(Integer.parseInt(FarmerNo) > 0){
                        progressDialog.dismiss();
                        ReceiptDetails();
                    }else {
                        progressDialog.dismiss();
                    }
                }else {
                    progressDialog.dismiss();
                }
            });
        });
    }

    /**
     * Shows the tapped receipt's header from the fields the tap handler filled, with the factory
     * title saved as tvFactory as the company name, above the list of its collections.
     */
    public void ReceiptDetails(){
        AlertDialog.Builder dReceiptsBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_receipt_details, null);
        dReceiptsBuilder.setView(view);
        TextView dateRange = view.findViewById(R.id.app_bar); dateRange.setText("RECEIPT DETAILS");

        textCompanyName = view.findViewById(R.id.textCompanyName); textCompanyName.setText(prefs.getString("tvFactory",""));
        textCompanyName.setAllCaps(true);
        textReciept = view.findViewById(R.id.textReciept); textReciept.setText(ReceiptNumber);
        textTransDate = view.findViewById(R.id.textTransDate); textTransDate.setText(ReceiptDate);
        textBags = view.findViewById(R.id.textBags); textBags.setText(TBags);
        textTotalKgs = view.findViewById(R.id.textTotalKgs); textTotalKgs.setText(TotalKgs);

        receiptDetailList = view.findViewById(R.id.listbags);
        receiptDetailList.setOnTouchListener((v, event) -> {
            // Disallow the parent to intercept touch events.
            v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the ListView handle the touch itself, so it still scrolls.
                return false;
        });

        receiptDetailsAdapter = new ReceiptDetailsAdapter(getActivity(),listReceiptDetail);

        receiptDetailsAdapter.notifyDataSetChanged();
        receiptDetailList.setAdapter(receiptDetailsAdapter);

        dReceiptsBuilder.setPositiveButton("BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dReceipts = dReceiptsBuilder.create();
        dReceipts.show();

    }

    /**
     * Fills the popup that the click handler created with the supplies menu and routes its three
     * items to the period search, month statement and annual statement dialogs. Every click,
     * matched or not, is reported as handled. Call it once per new PopupMenu, since inflating into
     * the same menu again adds the items a second time.
     */
    public void SuppliesMenu(){
        dropDownMenu.getMenuInflater().inflate(R.menu.menu_supplies, dropDownMenu.getMenu());

        dropDownMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.dropdown_menu1:
                    showSearchSupplies();
                    return true;
                case R.id.dropdown_menu2:
                    getMonthStatement();
                    return true;

                case R.id.dropdown_menu3:
                    getAnnualStatement();
                    return true;
            }
            return true;
        });
        dropDownMenu.show();
    }

    /**
     * Opens a from/to date dialog for a supplies statement. From defaults to the first day of this
     * month and To to today. OK saves both dates and a readable period label to preferences and
     * opens PeriodStatement.
     */
    public void showSearchSupplies(){
        AlertDialog.Builder dSuppliesBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View Rview = inflater.inflate(R.layout.dialog_date_rangepicker, null);
        dSuppliesBuilder.setView(Rview);
        TextView dateRange = Rview.findViewById(R.id.app_bar); dateRange.setText("SUPPLIES");

        etFrom = Rview.findViewById(R.id.edtFromDate); etTo = Rview.findViewById(R.id.edtToDate);

        Calendar calendar = Calendar.getInstance();
        // Moves to the first of the current month. E.g. in a 30-day month, adding arDays - 1 = 29
        // days below lands on the 30th.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
        int arDays =  calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        System.out.println("Number of Days: " + arDays);
        System.out.println("First Day of month: " + calendar.getTime());
        etFrom.setText(dateTimeFormat.format(calendar.getTime()));

        calendar.add(Calendar.DATE, arDays - 1);
        System.out.println("Last Day of month: " + calendar.getTime());
        // Edate is set to the month's last day here, but OK replaces it with the To field's text.
        Edate =  dateTimeFormat.format(calendar.getTime());

        // getDate formats today in the default locale's medium date style, and Date(String) parses
        // that text back before it is shown as yyyy-MM-dd.
        Date c = new Date(getDate());
        etTo.setText(dateTimeFormat.format(c));

        pickFrom = Rview.findViewById(R.id.btnFrom);
        // Both pickers write straight into the static etFrom and etTo fields.
        pickFrom.setOnClickListener(v -> {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(requireActivity().getFragmentManager(), "datePicker");
        });

        pickTo = Rview.findViewById(R.id.btnTo);
        pickTo.setOnClickListener(v -> {
            DialogFragment newFragment = new DatePickerFragment2();
            newFragment.show(requireActivity().getFragmentManager(), "datePicker");
        });

        // Consuming the back key keeps the dialog open, so it closes only through OK or BACK.
        dSuppliesBuilder.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });

        dSuppliesBuilder.setPositiveButton("OK", (dialog, id) -> {
            SDate = etFrom.getText().toString();
            Edate = etTo.getText().toString();

            Date dsFrom = null;
            Date dsTo = null;
            try {
                // parse reads only as much text as the yyyy-MM-dd pattern needs, so the time
                // suffix is ignored. Text that does not start with such a date raises
                // ParseException, which shows the toast and saves nothing.
                dsFrom = dateTimeFormat.parse(SDate + " 00:00:00");
                dsTo = dateTimeFormat.parse(Edate + " 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
                Toasty.error(getActivity(), "Enter Valid Dates", Toast.LENGTH_LONG).show();
                return;
            }

            SimpleDateFormat fmt = new SimpleDateFormat("dd, MMM yyyy", Locale.UK);
            SharedPreferences.Editor editor = prefs.edit();
            // The label joins both dates in the form dd, MMM yyyy with UK month names.
            editor.putString("Period", fmt.format(dsFrom)+" - "+fmt.format(dsTo));
            editor.apply();

            editor.putString("SDate", SDate); editor.apply();editor.putString("Edate", Edate); editor.apply();
            dialogShownOnce = false;
            mIntent = new Intent(getActivity(), PeriodStatement.class);
            startActivity(mIntent);
        });

        dSuppliesBuilder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dPicker = dSuppliesBuilder.create();
        dPicker.show();

    }

    /**
     * Framework date picker that opens on today and writes the picked day into etFrom as
     * yyyy-MM-dd. It is a static nested class because the system may recreate a DialogFragment on
     * its own, and it reaches the field through the static etFrom.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR);
            int minute = c.get(Calendar.MINUTE);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            final Calendar c=Calendar.getInstance();
            // Clearing to epoch zero before set also zeroes the milliseconds, which set does not
            // touch, so the Date is exactly midnight of the picked day.
            c.setTimeInMillis(0);

            // DatePicker and Calendar both count months from zero, so month passes through
            // unchanged.
            c.set(year, month, day, 0, 0, 0);
            Date myDate=c.getTime();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeFmt = new SimpleDateFormat("hh:mm aa");
            etFrom.setText(fmt.format(myDate));
        }
    }
    /**
     * Same picker as DatePickerFragment, but it writes the picked day into etTo.
     */
    public static class DatePickerFragment2 extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c=Calendar.getInstance();
            int year=c.get(Calendar.YEAR),month=c.get(Calendar.MONTH),day=c.get(Calendar.DAY_OF_MONTH),hour = c.get(Calendar.HOUR),minute = c.get(Calendar.MINUTE);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(0);
            calendar.set(year, month, day, 0, 0, 0);
            Date returnedDate=calendar.getTime();

            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeFmt = new SimpleDateFormat("hh:mm aa");
            etTo.setText(fmt.format(returnedDate));
        }
    }

    /**
     * Asks for a month and year and opens MonthStatement with them stored in preferences. The
     * month spinner starts at the current Calendar.MONTH, zero-based, as its position; the year
     * spinner lists every year from 1900 to this year, newest first, so it starts on the current
     * year.
     */
    public void getMonthStatement(){

        AlertDialog.Builder dYearBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_month_picker, null);
        dYearBuilder.setView(view);
        TextView dateRange = view.findViewById(R.id.app_bar); dateRange.setText("MONTH STATEMENT");

        int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
        month_spinner = view.findViewById(R.id.month_spinner); month_spinner.setSelection(thisMonth);
        year_spinner = view.findViewById(R.id.year_spinner);
        // E.g. a current year Y gives Y - 1900 + 1 entries, and reversing puts Y at position 0.
        List<String> years = new ArrayList<String>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 1900; i <= thisYear; i++) {
            years.add(Integer.toString(i));
        }
        Collections.reverse(years);
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spinner, years);
        year_spinner.setAdapter(yearAdapter);

        dYearBuilder.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });

        dYearBuilder.setPositiveButton("OK", (dialog, which) -> {

            Month = month_spinner.getSelectedItem().toString();
            Year = year_spinner.getSelectedItem().toString();
            int selectedYear = Integer.parseInt(Year);
            // Position 0 becomes 1, so "StatementMonth" is stored as 1 to 12.
            int selectedMonth = month_spinner.getSelectedItemPosition()+1;


            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("StatementMonth", selectedMonth); editor.putInt("StatementYear", selectedYear);
            // SMonth stores the month spinner's text followed by a hyphen, and SYear the chosen
            // year.
            editor.putString("SMonth",Month+"-"); editor.putString("SYear",Year); editor.apply();
            mIntent = new Intent(getActivity(), MonthStatement.class);
            startActivity(mIntent);
        });

        dYearBuilder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dMonth = dYearBuilder.create();
        dMonth.show();
    }

    /**
     * Same month and year dialog as getMonthStatement, but it opens AnnualStatement and stores
     * SMonth as an empty string; StatementMonth is still saved from the spinner.
     */
    public void getAnnualStatement(){

        AlertDialog.Builder dYearBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_month_picker, null);
        dYearBuilder.setView(view);
        TextView dateRange = view.findViewById(R.id.app_bar); dateRange.setText("ANNUAL STATEMENT");

        int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
        month_spinner = view.findViewById(R.id.month_spinner); month_spinner.setSelection(thisMonth);
        year_spinner = view.findViewById(R.id.year_spinner);
        List<String> years = new ArrayList<String>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 1900; i <= thisYear; i++) {
            years.add(Integer.toString(i));
        }
        Collections.reverse(years);
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spinner, years);
        year_spinner.setAdapter(yearAdapter);

        dYearBuilder.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });

        dYearBuilder.setPositiveButton("OK", (dialog, which) -> {

            Month = month_spinner.getSelectedItem().toString();
            Year = year_spinner.getSelectedItem().toString();
            int selectedYear = Integer.parseInt(Year);
            int selectedMonth = month_spinner.getSelectedItemPosition()+1;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("StatementMonth", selectedMonth); editor.putInt("StatementYear", selectedYear);
            editor.putString("SMonth",""); editor.putString("SYear",Year); editor.apply();
            mIntent = new Intent(getActivity(), AnnualStatement.class);
            startActivity(mIntent);
        });

        dYearBuilder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dMonth = dYearBuilder.create();
        dMonth.show();


    }


    /**
     * Fills the popup with the payments menu. The first item opens the payslip month picker. The
     * second and third fetch bonus or final payments for SubIndex and open their screen when the
     * array has rows, or diagNoPayment when it is empty. A non-200 status or a parse failure only
     * dismisses the progress dialog.
     */
    public void PaymentsMenu(){
        dropDownMenu.getMenuInflater().inflate(R.menu.menu_payments, dropDownMenu.getMenu());

        dropDownMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.dropdown_menu1:
                    showMonthPicker();
                    return true;
                case R.id.dropdown_menu2:
                    progressDialog = ProgressDialog.show(getActivity(), "Loading Bonus Payments", "Please Wait.. ");
                    executor.execute(() -> {
                        restApiResponse = new RestApiRequests(getActivity()).getBonus(SubIndex, 0);
                        if ((response = prefs.getInt("getbonusresponse", 0)) == 200) {
                            try {
                                JSONArray jsonarray = new JSONArray(restApiResponse);

                                // An empty array shows diagNoPayment on the main thread; the
                                // handler.post below then dismisses the progress dialog again, as
                                // it does in every case.
                                if (jsonarray.length() == 0) {
                                    getActivity().runOnUiThread(() -> {
                                        progressDialog.dismiss();
                                        diagNoPayment();
                                    });
                                } else {
                                    mIntent = new Intent(getActivity(), BonusesActivity.class);
                                    startActivity(mIntent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        handler.post(() -> progressDialog.dismiss());
                    });

                    return true;

                case R.id.dropdown_menu3:
                    progressDialog = ProgressDialog.show(getActivity(), "Loading Final Payments", "Please Wait.. ");
                    executor.execute(() -> {
                        restApiResponse = new RestApiRequests(getActivity()).getFinalPayments(SubIndex, 0);
                        if ((response = prefs.getInt("getfpaymentsresponse", 0)) == 200) {
                            try {
                                JSONArray jsonarray = new JSONArray(restApiResponse);

                                if (jsonarray.length() == 0) {
                                    getActivity().runOnUiThread(() -> {
                                        progressDialog.dismiss();
                                        diagNoPayment();
                                    });
                                } else {
                                    mIntent = new Intent(getActivity(), FinalPaymentsActivity.class);
                                    startActivity(mIntent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        handler.post(() -> {
                            progressDialog.dismiss();
                        });
                    });

                    return true;

            }
            return true;
        });
        dropDownMenu.show();
    }

    /**
     * Popup menu that shows item icons. Each constructor calls setForceShowIcon, which reaches the
     * private mPopup field of the androidx PopupMenu by reflection and turns on forced icons. Any
     * failure is rethrown unchecked, so construction fails instead of showing a menu without
     * icons.
     */
    public class PopupMenu extends androidx.appcompat.widget.PopupMenu {
        public PopupMenu(Context context, View anchor) {
            super(context, anchor);
            setForceShowIcon();
        }

        public PopupMenu(Context context, View anchor, int gravity) {
            super(context, anchor, gravity);
            setForceShowIcon();
        }

        public PopupMenu(Context context, View anchor, int gravity, int popupStyleAttr, int popupStyleRes) {
            super(context, anchor, gravity, popupStyleAttr, popupStyleRes);
            setForceShowIcon();
        }

        /**
         * MenuPopupHelper is restricted to the library's own group, which is why the lint check is
         * suppressed.
         */
        @SuppressLint("RestrictedApi")
        private void setForceShowIcon() {
            try {
                Field mPopup = androidx.appcompat.widget.PopupMenu.class.getDeclaredField("mPopup");
                mPopup.setAccessible(true);
                MenuPopupHelper menuPopupHelper = (MenuPopupHelper) mPopup.get(this);
                menuPopupHelper.setForceShowIcon(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Asks for a month and year, turns them into a first-to-last-day range in SDate and Edate,
     * stores month, year and range in preferences, and fetches the payslip for that range. A
     * non-empty reply opens PayslipsActivity; an empty one closes the picker and shows
     * diagNoPayslip.
     */
    public void showMonthPicker(){

        AlertDialog.Builder dYearBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_month_picker, null);
        dYearBuilder.setView(view);
        TextView dateRange = view.findViewById(R.id.app_bar); dateRange.setText("MONTHLY PAYMENT");

        int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
        month_spinner = view.findViewById(R.id.month_spinner); month_spinner.setSelection(thisMonth);
        year_spinner = view.findViewById(R.id.year_spinner);
        List<String> years = new ArrayList<String>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 1900; i <= thisYear; i++) {
            years.add(Integer.toString(i));
        }
        Collections.reverse(years);
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spinner, years);
        year_spinner.setAdapter(yearAdapter);

        dYearBuilder.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });

        dYearBuilder.setPositiveButton("OK", (dialog, which) -> {

            Month = month_spinner.getSelectedItem().toString();
            Year = year_spinner.getSelectedItem().toString();
            final SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd");
            Calendar c=Calendar.getInstance();
            // Calendar.set takes the spinner's zero-based position as the month and day 1. E.g.
            // February of a non-leap year has 28 days, so adding 27 below gives the 28th.
            c.set(Integer.parseInt(Year), month_spinner.getSelectedItemPosition(), 1 );
            int arDays =  c.getActualMaximum(Calendar.DAY_OF_MONTH);
            System.out.println("Number of Days: " + arDays);
            System.out.println("First Day of month: " + c.getTime());
            SDate =  df.format(c.getTime());
            c.add( Calendar.DATE, arDays-1 );
            System.out.println( "Last Day of month: " + c.getTime() );
            Edate =  df.format( c.getTime() );

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("Month",Month); edit.apply();
            edit.putString("Year",Year); edit.apply();
            edit.putString("StartDate", SDate); edit.apply();
            edit.putString("EndDate", Edate); edit.apply();

            progressDialog = ProgressDialog.show(getActivity(), "Loading Payslip", "Please Wait.. ");
            executor.execute(() -> {
                restApiResponse = new RestApiRequests(getActivity()).getPaySlip(SubIndex, SDate, Edate);
                response = prefs.getInt("getpayslipresponse", 0);

                if (response == 200) {
                    try {
                        JSONArray jsonarray = new JSONArray(restApiResponse);
                        if (jsonarray.length() == 0) {
                            getActivity().runOnUiThread(() -> {
                                progressDialog.dismiss();
                                // dMonth is the picker created below; this runs after it has been
                                // assigned.
                                dMonth.dismiss();
                                diagNoPayslip();
                            });
                        } else {
                            mIntent = new Intent(getActivity(), PayslipsActivity.class);
                            startActivity(mIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(() -> {
                    progressDialog.dismiss();
                });
            });
        });

        dYearBuilder.setNegativeButton("BACK", (dialog, which) -> {
            dialog.dismiss();
        });
        dMonth = dYearBuilder.create();
        dMonth.show();

    }

    /**
     * Same dialog and payslip flow as showMonthPicker under a bonus payment title. It stores the
     * chosen month's range and opens PayslipsActivity when rows arrive.
     */
    public void showYearPicker(){

        AlertDialog.Builder dYearBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_month_picker, null);
        dYearBuilder.setView(view);
        TextView dateRange = view.findViewById(R.id.app_bar); dateRange.setText("BONUS PAYMENT");

        int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
        month_spinner = view.findViewById(R.id.month_spinner); month_spinner.setSelection(thisMonth);
        year_spinner = view.findViewById(R.id.year_spinner);
        List<String> years = new ArrayList<String>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 1900; i <= thisYear; i++) {
            years.add(Integer.toString(i));
        }
        Collections.reverse(years);
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spinner, years);
        year_spinner.setAdapter(yearAdapter);

        dYearBuilder.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });

        dYearBuilder.setPositiveButton("OK", (dialog, which) -> {

            Month = month_spinner.getSelectedItem().toString();
            Year = year_spinner.getSelectedItem().toString();
            final SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd");
            Calendar c=Calendar.getInstance();
            c.set(Integer.parseInt(Year), month_spinner.getSelectedItemPosition(), 1 );
            int arDays =  c.getActualMaximum(Calendar.DAY_OF_MONTH);
            System.out.println("Number of Days: " + arDays);
            System.out.println("First Day of month: " + c.getTime());
            SDate =  df.format(c.getTime());
            c.add( Calendar.DATE, arDays-1 );
            System.out.println( "Last Day of month: " + c.getTime() );
            Edate =  df.format( c.getTime() );

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("Month",Month); edit.apply();
            edit.putString("Year",Year); edit.apply();
            edit.putString("StartDate", SDate); edit.apply();
            edit.putString("EndDate", Edate); edit.apply();

            progressDialog = ProgressDialog.show(getActivity(), "Loading Payslip", "Please Wait.. ");
            executor.execute(() -> {
                restApiResponse = new RestApiRequests(getActivity()).getPaySlip(SubIndex, SDate, Edate);
                response = prefs.getInt("getpayslipresponse", 0);

                if (response == 200) {
                    try {
                        JSONArray jsonarray = new JSONArray(restApiResponse);
                        if (jsonarray.length() == 0) {
                            getActivity().runOnUiThread(() -> {
                                progressDialog.dismiss();
                                dMonth.dismiss();
                                diagNoPayslip();
                            });
                        } else {
                            mIntent = new Intent(getActivity(), PayslipsActivity.class);
                            startActivity(mIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(() -> {
                    progressDialog.dismiss();
                });
            });
        });

        dYearBuilder.setNegativeButton("BACK", (dialog, which) -> {
            dialog.dismiss();
        });
        dMonth = dYearBuilder.create();
        dMonth.show();
    }

    /**
     * Plain OK dialog with the no_payment string in bold, shown when a bonus or final payment list
     * comes back empty.
     */
    public void diagNoPayment(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Payment");
        builder.setIcon(R.drawable.ic_payments);
        builder.setMessage(Html.fromHtml("<font color='#000000'><b>" + getResources().getString(R.string.no_payment)+ "</b></font>"));

        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Same as diagNoPayment but with the payment_unavailable string, shown when the payslip list
     * for the chosen month is empty.
     */
    public void diagNoPayslip(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Payment");
        builder.setIcon(R.drawable.ic_payments);
        builder.setMessage(Html.fromHtml("<font color='#000000'><b>" + getResources().getString(R.string.payment_unavailable)+ "</b></font>"));

        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Fixed dialog telling the user that loans are coming soon.
     */
    public void diagLoans(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Loans");
        builder.setIcon(R.drawable.ic_loan);
        builder.setMessage(Html.fromHtml("<font color='#000000'><b>Coming Soon."+ "</b></font>"));
        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Today's date as text in the default locale's medium date style; showSearchSupplies parses it
     * back into a Date.
     */
    private String getDate() {
        return DateFormat.getDateInstance().format(new Date());
    }


    /**
     * Offers camera, gallery or cancel for the profile photo. The permission check from Utility is
     * what gates the camera and gallery intents.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library","Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                boolean result= Utility.checkPermission(getActivity());
                if (items[item].equals("Take Photo"))
                {
                    userChoosenTask ="Take Photo";
                    if(result)
                        cameraIntent();
                    // This call sits outside the if, so it runs whether or not the permission
                    // check passed.
                    openFrontFacingCamera();

                }
                else if (items[item].equals("Choose from Library"))
                {
                    userChoosenTask ="Choose from Library";
                    if(result)
                        galleryIntent();
                }
                else if (items[item].equals("Cancel"))
                {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void galleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // SELECT_FILE brings the picked image back to onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"),SELECT_FILE);

    }

    /**
     * With no output URI in the intent, the camera app returns a small bitmap in the "data" extra,
     * which onCaptureImageResult reads.
     */
    private void cameraIntent()
    {      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Walks every camera the legacy Camera API reports and opens each one that faces the front. A
     * failed open is logged and the loop moves on; the opened handle stays in a local variable.
     */
    private void openFrontFacingCamera() {
        int cameraCount = 0;
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT  ) {
                try {
                    cam = Camera.open( camIdx );
                } catch (RuntimeException e) {
                    Log.e("Your_TAG", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Routes only RESULT_OK results to the gallery or camera handler, by request code; a cancelled
     * pick changes nothing.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    /**
     * Saves the captured thumbnail as a full-quality JPEG at the root of external storage, named
     * after the current time in milliseconds. It stores the Base64 text under image and the path
     * under imagePath, then shows the photo round in the profile view; getdata reads imagePath to
     * redraw it later. A failed write is only logged, and the path and Base64 are stored anyway.
     */
    @SuppressLint("SetTextI18n")
    private void onCaptureImageResult(Intent data) {
        thumbnail = (Bitmap) data.getExtras().get("data");
        if(thumbnail != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            File destination = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");

            FileOutputStream fo;
            try {
                destination.createNewFile();
                fo = new FileOutputStream(destination);
                fo.write(bytes.toByteArray());
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Base64.DEFAULT wraps lines, so the stored text contains newlines.
            encodedImage = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
            StoredPath = destination.getPath();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("image", encodedImage);
            edit.putString("imagePath", StoredPath);
            edit.apply();
            profile_img.setImageBitmap(thumbnail);
            Tools.displayImageRound(getActivity(),profile_img,StoredPath);
        }
    }

    /**
     * Loads the picked image from its content URI and saves it the same way as a camera capture.
     * The round image is drawn from StoredPath even when no data came back, which shows the
     * previous photo.
     */
    @SuppressLint("SetTextI18n")
    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm=null;
        if (data != null) {
            try { bm = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), data.getData());
            } catch (IOException e) { e.printStackTrace(); }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            File destination = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
            FileOutputStream fo;
            try { destination.createNewFile();
                fo = new FileOutputStream(destination);
                fo.write(bytes.toByteArray());
                fo.close();
            } catch (IOException e) { e.printStackTrace(); }

            encodedImage = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);

            StoredPath = destination.getPath();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("image", encodedImage);
            edit.putString("imagePath", StoredPath);
            edit.apply();
        }
        Tools.displayImageRound(getActivity(),profile_img,StoredPath);
    }
}
