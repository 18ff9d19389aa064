/*
 * Builds the account screen: a subscription notice computed from a stored expiry timestamp, and a
 * three-row settings list whose taps open a change-PIN dialog, start AboutAppActivity or log out.
 * Each network action shows a progress dialog and runs the RestApiRequests call on a single-thread
 * executor. It then reads a status code from a preference key rather than from the call's result
 * and parses the JSON reply into the shared fields Id, Title and Message. Finally it posts to a
 * main-looper Handler that reads those fields to update the UI. A status of 200 with a positive Id
 * counts as success; for PIN change and logout that sets AccountActive to 2, finishes the host
 * activity and opens LoginActivity.
 */
package com.quatavio.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.AboutAppActivity;
import com.quatavio.LoginActivity;
import com.quatavio.MainActivity;
import com.quatavio.R;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.utils.ClickListener;
import com.quatavio.utils.ItemAnimation;
import com.quatavio.utils.RecyclerTouchListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import es.dmoral.toasty.Toasty;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment {

    View root;
    Toolbar toolbar;
    RecyclerView recyclerView;


    private final boolean on_attach = true;
    /**
     * Per-row section headers built in initializer from title, with repeats blanked so
     * ContentAdapter hides them.
     */
    ArrayList<String> titles = new ArrayList<>();


    ArrayList<String> title = new ArrayList<>();
    /**
     * Row labels and icons are parallel arrays indexed by list position; getItemCount uses
     * txt.length and the click switch in initializer assumes this order, so all three must change
     * together.
     */
    String[] txt = {"CHANGE PIN", "ABOUT", "LOG OUT"};

    Integer[] img = {R.drawable.ic_change_pin, R.drawable.ic_info, R.drawable.ic_logout};

    /**
     * Highest row position animated so far; starting at -1 lets row 0 animate on its first bind.
     */
    private int lastPosition = -1;

    /**
     * The executor runs requests one at a time off the main thread; the handler, tied to the main
     * looper, carries results back to the UI thread.
     */
    Handler handler;
    ExecutorService executor;

    SharedPreferences prefs;
    ProgressDialog progressDialog;
    /**
     * Written by the background task and read by the runnable it posts afterwards; a request whose
     * reply throws JSONException leaves them holding whatever the previous request stored.
     */
    int response;
    int Index;
    String Id, Message, SessionId, Title, restApiResponse;

    TextView tvSubDate, tvSubDesc;
    String dateFormat;
    SimpleDateFormat dateFormatA, dateFormatB;

    Button btnSubmit;

    /**
     * Inputs captured by the dialog submit handlers and read later by changePin on the worker
     * thread; PhoneNo and Index play the same role for changePhoneNo.
     */
    int oPin, nPin, cPin;
    EditText edtNewPin, edtConfirmPin, edtOldPin, edtOldPhoneNo, edtNewPhoneNo, edtConfirmPhoneNo;

    String PhoneNo;
    AlertDialog dChangePin, dChangePhone;
    Intent mIntent;

    public AccountFragment() {
        // Both are created per fragment instance, and the executor is shut down in onDestroy.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_account, container, false);
        initToolbar();

        initializer();


        MainActivity.disableBtn();

        return root;
    }

    @Override
    public void onDestroy() {
        // shutdown lets an already queued or running request finish and post its result, but any
        // later execute call is rejected.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Installs the layout's toolbar as the activity's action bar and clears its title text.
     */
    private void initToolbar() {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);

        CollapsingToolbarLayout collapsingToolbarLayout = root.findViewById(R.id.collapsing_toolbar);
        AppBarLayout appBarLayout = root.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

            }
        });
    }


    public void initializer() {

        // prefs and dateFormat must be set before SubscriptionInfo runs, since it reads both;
        // dateFormatA matches the stored expiry pattern and dateFormatB is the display pattern of
        // short day name, day, short month and year.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
        dateFormatA = new SimpleDateFormat(dateFormat);
        dateFormatB = new SimpleDateFormat("EE, dd MMM yyyy");

        tvSubDate = root.findViewById(R.id.tvSubDate);
        tvSubDesc = root.findViewById(R.id.tvSubDesc);


        SubscriptionInfo();

        // With three identical entries the loop below yields titles of "SETTINGS", "", "", so only
        // row 0 shows the header.
        title.add("SETTINGS");
        title.add("SETTINGS");
        title.add("SETTINGS");

        // only the first item of a group shows the section title
        for (String str : title) {
            if (titles.contains(str)) {
                titles.add("");
            } else {
                titles.add(str);
            }
        }

        recyclerView = root.findViewById(R.id.recycler_view);
        // The adapter receives the blanked titles list, not title.
        ContentAdapter adapter = new ContentAdapter(titles, img, txt);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);


        // Positions follow the txt array order: 0 opens the PIN dialog, 1 starts AboutAppActivity,
        // 2 logs out; long presses do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {

                switch (position) {
                    case 0:
                        dialogChangePin();
                        break;
                    case 1:
                        mIntent = new Intent(getActivity(), AboutAppActivity.class);
                        startActivity(mIntent);
                        break;
                    case 2:
                        logOut();
                        break;
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

    }

    /**
     * If SubscriptionExpiry is absent, the default is the current time formatted with the same
     * pattern, so parsing succeeds. That format drops milliseconds, which makes diff zero or
     * slightly negative, and the screen shows the pay message.
     */
    public void SubscriptionInfo() {

        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        Date subdate = null;

        try {
            subdate = sdf.parse(prefs.getString("SubscriptionExpiry", dateFormatA.format(calendar.getTime())));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.i("SUB_TIME ", subdate + " Current Date " + new Date());

        // difference in milliseconds between the expiry date and now
        long diff = subdate.getTime() - new Date().getTime();
        // Integer division truncates toward zero. A diff of 250,000,000 ms gives 250000000 /
        // 86400000 = 2 days, and anything under one full day, including an expiry passed less than
        // a day ago, gives 0 and falls to the pay message.
        long days = diff / (24 * 60 * 60 * 1000);

        Log.e("======= Days", " :: " + days + " " + DateFormat.getDateInstance(DateFormat.LONG).format(subdate.getTime()));

        String date;

        // With 1 to 3 whole days left the countdown line is shown, singular for exactly 1; beyond
        // 3 only the renewal date is shown.
        if (days > 0) {
            date = dateFormatB.format(subdate.getTime());
            tvSubDate.setText("Renew your subscription on " + date + ".");
            if (days <= 3) {
                tvSubDesc.setVisibility(View.VISIBLE);
                if (days == 1) {
                    tvSubDesc.setText("you have " + days + " day to renewal date.");
                } else {
                    tvSubDesc.setText("you have " + days + " days to renewal date.");
                }
            } else {
                tvSubDesc.setVisibility(View.GONE);
            }

        } else {
            tvSubDate.setText("Pay your Subscription.");
            tvSubDesc.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the change-PIN dialog; Submit never dismisses it, so it stays open on validation
     * errors, and only the Back button closes it.
     */
    public void dialogChangePin() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_pin, null);
        builder.setView(dialogView);

        TextView app_bar = dialogView.findViewById(R.id.app_bar);
        app_bar.setText("CHANGE PIN");

        edtOldPin = dialogView.findViewById(R.id.edtOldPin);
        edtOldPin.requestFocus();
        edtNewPin = dialogView.findViewById(R.id.edtNewPin);
        edtConfirmPin = dialogView.findViewById(R.id.edtConfirmPin);


        btnSubmit = dialogView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> {

            // Each field needs at least 4 characters; the checks run in field order and stop at
            // the first failure, so only one error shows at a time.
            if (edtOldPin.getText().length() == 0 || edtOldPin.getText().length() < 4) {
                edtOldPin.setError("Invalid Old Pin Length");
                return;
            }

            if (edtNewPin.getText().length() == 0 || edtNewPin.getText().length() < 4) {
                edtNewPin.setError("Invalid New Pin Length");
                return;
            }

            if (edtConfirmPin.getText().length() == 0 || edtConfirmPin.getText().length() < 4) {
                edtConfirmPin.setError("Invalid Confirm Pin Length");
                return;
            }

            // SubscriberID defaults to 0 when not stored; changePin sends it as the account index.
            Index = prefs.getInt("SubscriberID", 0);
            oPin = Integer.parseInt(edtOldPin.getText().toString());
            nPin = Integer.parseInt(edtNewPin.getText().toString());
            cPin = Integer.parseInt(edtConfirmPin.getText().toString());

            // Only the new and confirm PINs are compared here; the old PIN is just sent with the
            // request.
            if (nPin != cPin) {
                edtConfirmPin.setError("Confirm Pin Does Not Match");
                return;
            }

            // The online check runs before changePin, so no progress dialog appears when offline.
            boolean online = new RestApiRequests(getActivity()).isOnline();

            if (online) {
                changePin();
            } else {
                Toasty.error(getActivity(), "You are not online!!!!", Toasty.LENGTH_LONG).show();
            }

        });

        builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dChangePin = builder.create();
        dChangePin.show();

    }

    /**
     * Shows a modal progress dialog on the main thread, then runs the request on the executor; the
     * status is read from changePresponse after the call returns.
     */
    public void changePin() {

        progressDialog = ProgressDialog.show(getActivity(), "Processing ...", "Please Wait ... ");

        executor.execute(() -> {

            try {

                restApiResponse = new RestApiRequests(getActivity()).changePin(Index, oPin, nPin);


                response = prefs.getInt("changePresponse", 0);
                if (response == 200) {

                    Id = "0";

                    JSONObject root = new JSONObject(restApiResponse);

                    Id = root.getString("Id");
                    Title = root.getString("Title");
                    Message = root.getString("Message");

                    Log.i("INFO", "Id: " + Id + " Title " + Title);

                } else {
                    // On a non-200 status, a Message equal to the authorization string resource
                    // sets Id to -1 and Title to UnAuthorised without reading those keys; any
                    // other reply must carry Id and Title, or JSONException is thrown and printed.
                    JSONObject root = new JSONObject(restApiResponse);

                    Message = root.getString("Message");
                    if (Message.equals(getResources().getString(R.string.authorization))) {
                        Id = "-1";
                        Title = "UnAuthorised";
                    } else {
                        Id = root.getString("Id");
                        Title = root.getString("Title");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs on the main thread after parsing and re-reads the same status key, so success
            // needs both status 200 and an Id above 0.
            handler.post(() -> {

                response = prefs.getInt("changePresponse", 0);

                if (response == 200) {

                    if (Integer.parseInt(Id) > 0) {


                        SharedPreferences.Editor editor = prefs.edit();
                        // apply writes to disk asynchronously, but the in-memory value changes at
                        // once, so LoginActivity reads 2 through the same preferences.
                        editor.putInt("AccountActive", 2);
                        editor.apply();

                        Toasty.success(getActivity(), Message, Toasty.LENGTH_LONG).show();

                        progressDialog.dismiss();


                        getActivity().finish();
                        mIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(mIntent);

                    } else {
                        progressDialog.dismiss();
                        // Error toasts join Title and Message, so the authorization case shows
                        // "UnAuthorised! " followed by the reply's message.
                        Toasty.error(getActivity(), Title + "! " + Message, Toasty.LENGTH_LONG).show();
                    }

                } else {

                    progressDialog.dismiss();
                    Toasty.error(getActivity(), Title + "! " + Message, Toasty.LENGTH_LONG).show();
                }


            });

        });

    }

    /**
     * Same flow as dialogChangePin for the phone number: the current number comes from the
     * PhoneNumber preference and is shown disabled, and the new and confirm numbers need at least
     * 10 characters and must match exactly.
     */
    public void dialogChangePhoneNo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_phone, null);
        builder.setView(dialogView);


        TextView app_bar = dialogView.findViewById(R.id.app_bar);
        app_bar.setText("CHANGE PHONE NUMBER");

        edtOldPhoneNo = dialogView.findViewById(R.id.edtOldPhoneNo);
        edtOldPhoneNo.setText(prefs.getString("PhoneNumber", ""));
        edtOldPhoneNo.setEnabled(false);

        edtNewPhoneNo = dialogView.findViewById(R.id.edtNewPhoneNo);
        edtNewPhoneNo.requestFocus();
        edtConfirmPhoneNo = dialogView.findViewById(R.id.edtConfirmPhoneNo);


        btnSubmit = dialogView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> {


            if (edtNewPhoneNo.getText().length() == 0 || edtNewPhoneNo.getText().length() < 10) {
                edtNewPhoneNo.setError("Invalid New Phone No. Length");
                return;
            }

            if (edtConfirmPhoneNo.getText().length() == 0 || edtConfirmPhoneNo.getText().length() < 10) {
                edtConfirmPhoneNo.setError("Invalid Phone No. Length");
                return;
            }

            Index = prefs.getInt("SubscriberID", 0);
            PhoneNo = edtNewPhoneNo.getText().toString();

            // Compared as text, not parsed, so leading zeros and any other characters are kept.
            if (!PhoneNo.equals(edtConfirmPhoneNo.getText().toString())) {
                edtConfirmPhoneNo.setError("Confirm Phone No. Does Not Match");
                return;
            }

            boolean online = new RestApiRequests(getActivity()).isOnline();

            if (online) {
                changePhoneNo();
            } else {
                Toasty.error(getActivity(), "You are not online!!!!", Toasty.LENGTH_LONG).show();
            }

        });

        builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dChangePhone = builder.create();
        dChangePhone.show();

    }

    /**
     * Uses the cphoneresponse status key; on success it only shows a toast and dismisses the
     * progress dialog, and the phone dialog stays open.
     */
    public void changePhoneNo() {

        progressDialog = ProgressDialog.show(getActivity(), "Processing ...", "Please Wait ... ");


        executor.execute(() -> {

            try {

                // Index and PhoneNo are the values the submit handler stored just before calling
                // this method.
                restApiResponse = new RestApiRequests(getActivity()).ChangePhoneNo(Index, PhoneNo);


                response = prefs.getInt("cphoneresponse", 0);
                if (response == 200) {

                    Id = "0";

                    JSONObject root = new JSONObject(restApiResponse);

                    Id = root.getString("Id");
                    Title = root.getString("Title");
                    Message = root.getString("Message");

                    Log.i("INFO", "Id: " + Id + " Title " + Title);

                } else {

                    JSONObject root = new JSONObject(restApiResponse);

                    Message = root.getString("Message");
                    if (Message.equals(getResources().getString(R.string.authorization))) {
                        Id = "-1";
                        Title = "UnAuthorised";
                    } else {
                        Id = root.getString("Id");
                        Title = root.getString("Title");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.post(() -> {

                response = prefs.getInt("cphoneresponse", 0);

                if (response == 200) {

                    if (Integer.parseInt(Id) > 0) {


                        Toasty.success(getActivity(), "Phone Number Succesfully Changed.", Toasty.LENGTH_LONG).show();

                        progressDialog.dismiss();

                    } else {
                        progressDialog.dismiss();
                        Toasty.error(getActivity(), Title + "! " + Message, Toasty.LENGTH_LONG).show();
                    }

                } else {
                    progressDialog.dismiss();
                    Toasty.error(getActivity(), Title + "! " + Message, Toasty.LENGTH_LONG).show();
                }


            });

        });

    }

    /**
     * Sends the stored SessionId, or "0" if none is stored, and uses the logoutresponse status
     * key; success ends the same way as a PIN change but without a toast.
     */
    public void logOut() {

        progressDialog = ProgressDialog.show(getActivity(), "Logging Out ...", "Please Wait ... ");


        executor.execute(() -> {

            try {

                SessionId = prefs.getString("SessionId", "0");
                restApiResponse = new RestApiRequests(getActivity()).LogOut(SessionId);


                response = prefs.getInt("logoutresponse", 0);
                if (response == 200) {

                    Id = "0";

                    JSONObject root = new JSONObject(restApiResponse);

                    Id = root.getString("Id");
                    Title = root.getString("Title");
                    Message = root.getString("Message");

                    Log.i("INFO", "Id: " + Id + " Title " + Title);

                } else {

                    JSONObject root = new JSONObject(restApiResponse);

                    Message = root.getString("Message");
                    if (Message.equals(getResources().getString(R.string.authorization))) {
                        Id = "-1";
                        Title = "UnAuthorised";
                    } else {
                        Id = root.getString("Id");
                        Title = root.getString("Title");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.post(() -> {

                response = prefs.getInt("logoutresponse", 0);

                if (response == 200) {

                    if (Integer.parseInt(Id) > 0) {


                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("AccountActive", 2);
                        editor.apply();

                        progressDialog.dismiss();


                        getActivity().finish();
                        mIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(mIntent);

                    } else {
                        progressDialog.dismiss();
                        Toasty.error(getActivity(), Title + "! " + Message, Toasty.LENGTH_LONG).show();
                    }

                } else {
                    progressDialog.dismiss();
                    Toasty.error(getActivity(), Title + "! " + Message, Toasty.LENGTH_LONG).show();
                }


            });

        });

    }

    /**
     * Static holder caching the title, icon and label views of one account_item row.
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

    /**
     * Inner rather than static, so onBindViewHolder can call the fragment's setAnimation and share
     * its lastPosition.
     */
    public class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {
        ArrayList<String> title;
        Integer[] img;
        String[] txt;

        ContentAdapter(ArrayList<String> title, Integer[] img, String[] txt) {
            this.title = title;
            this.img = img;
            this.txt = txt;


        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The hidden title is never set back to visible. That holds because getItemViewType
            // gives each position its own type, so a holder is only rebound to the position it was
            // created for.
            if (title.get(position).isEmpty()) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setText(title.get(position));
            }
            holder.txt.setText(txt[position]);
            holder.img.setImageResource(img[position]);

            setAnimation(holder.itemView, position);
        }

        @Override
        public int getItemViewType(int position) {
            // One view type per position stops RecyclerView from reusing a row's holder at a
            // different position.
            return position;
        }

        @Override
        public int getItemCount() {
            return txt.length;
        }
    }

    /**
     * Animates a row only when a higher position than any before is bound, so scrolling back up
     * does not replay animations.
     */
    private void setAnimation(View view, int position) {
        if (position > lastPosition) {
            ItemAnimation.animate(view, position, 1);
            lastPosition = position;
        }
    }

}
