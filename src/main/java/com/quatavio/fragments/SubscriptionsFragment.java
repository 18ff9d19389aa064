/*
 * Loads the signed-in subscriber's subscriptions and shows them as a list, with a tappable row
 * that leaves for the add-account screen. getSubscriptionList shows a progress dialog, then runs
 * the request and JSON parsing on a single background thread and posts the view update back to the
 * main thread. The background task and the posted block share the fields Id, response and
 * listSubscriptions, so the block reads what the task last wrote. The HTTP status is not taken
 * from the request's return value but from the "subcresponse" preference, read once in each stage.
 */
package com.quatavio.fragments;

import android.app.ProgressDialog;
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
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.MainActivity;
import com.quatavio.R;
import com.quatavio.adapters.RecylerViewSubscriptionAdapter;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.SubscriptionList;
import com.quatavio.signup.AddAccount;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsFragment extends Fragment {

    LinearLayout LtAddAccount;
    RecyclerView subscriptionList;
    RecylerViewSubscriptionAdapter subscriptionAdapter;
    View root;
    SharedPreferences prefs;
    String restApiResponse;
    int response;
    String Id;
    String SubscriberID,MemberIndex,MemberNo,SubID,NationalID,PhoneNumber,FirstName,MiddleName,LastName,FullName,Title,Message;
    String ptnCode,ptnName,ptnCoID,ptnHostUrl,FryPrefix,FryTitle,FryID;
    /**
     * Kept as one list instance: it is cleared and refilled on the executor thread and handed to a
     * new adapter on the main thread after each successful load.
     */
    ArrayList<SubscriptionList> listSubscriptions = new ArrayList<SubscriptionList>();

    ProgressDialog progressDialog;

    /**
     * A single worker runs fetches one at a time in the order they are submitted; onDestroy shuts
     * it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so the posted blocks may touch views.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_subscriptions, container, false);
        prefs  = PreferenceManager.getDefaultSharedPreferences(getActivity());
        initToolbar();
        // Must run after root and prefs are assigned, because the background task reads prefs and
        // the posted block reads root.
        getSubscriptionList();
        LtAddAccount = root.findViewById(R.id.LtAddAccount);
        // finish() only asks the host activity to close, so getActivity() is still usable to build
        // the intent on the next line.
        LtAddAccount.setOnClickListener(v -> {
            getActivity().finish();
            startActivity(new Intent(getActivity(), AddAccount.class));
        });
        MainActivity.disableBtn();
        return root;
    }


    /**
     * Installs the layout's toolbar as the activity's action bar and clears its default title.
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

    /**
     * Shows a blocking progress dialog, fetches and parses on the executor, then updates the view
     * on the main thread. The dialog is dismissed on every path through the posted block, or with
     * the view when that goes first.
     */
    public void getSubscriptionList() {
        final ProgressDialog mDialog = ProgressDialog.show(getActivity(), "Loading Subscriptions", "Please Wait.. ");
        // Kept in a field so onDestroyView can dismiss it if the view goes before the fetch ends.
        progressDialog = mDialog;

        executor.execute(() -> {
            try {
                // Subscriber id defaults to 0 when no id has been stored.
                restApiResponse = new RestApiRequests(getActivity()).subscriptions(prefs.getInt("SubscriberID",0));
                response = prefs.getInt("subcresponse", 0);
                if (response == 200){
                    // Reset to "0" so an empty array leaves it at zero; otherwise it ends as the
                    // last record's RecordIndex.
                    Id = "0";
                    JSONArray jsonArray = new JSONArray(restApiResponse);
                    // Without the clear, a repeat fetch would append every record again.
                    listSubscriptions.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objSubsApiResult = jsonArray.getJSONObject(i);
                        // getString throws JSONException on a missing key; the loop then stops,
                        // earlier records stay in the list, and the posted block still runs.
                        Id = objSubsApiResult.getString("RecordIndex");
                        SubscriberID = objSubsApiResult.getString("SubscriberID");
                        MemberIndex = objSubsApiResult.getString("MemberIndex");
                        MemberNo = objSubsApiResult.getString("MemberNo");
                        SubID = objSubsApiResult.getString("psubGUID");
                        NationalID = objSubsApiResult.getString("psubOwnerID");
                        PhoneNumber = objSubsApiResult.getString("psubPhoneNumber");
                        FirstName = objSubsApiResult.getString("psubFirstName");
                        MiddleName = objSubsApiResult.getString("psubMiddleName");
                        LastName = objSubsApiResult.getString("psubLastName");
                        FullName = objSubsApiResult.getString("psubName");
                        ptnCoID = objSubsApiResult.getString("ptnCoID");
                        ptnCode = objSubsApiResult.getString("ptnCode");
                        ptnName = objSubsApiResult.getString("ptnName");
                        ptnCoID = objSubsApiResult.getString("ptnCoID");
                        ptnHostUrl = objSubsApiResult.getString("ptnHostUrl");
                        FryPrefix = objSubsApiResult.getString("FryPrefix");
                        FryTitle = objSubsApiResult.getString("FryTitle");
                        FryID = objSubsApiResult.getString("FryID");
                        // Arguments follow the constructor's order, not the read order: SubID
                        // precedes MemberNo, and NationalID and PhoneNumber come after FullName.
                        listSubscriptions.add(new SubscriptionList(Id, SubscriberID, MemberIndex, SubID, MemberNo, FirstName, MiddleName, LastName, FullName, NationalID, PhoneNumber, ptnCode, ptnName, ptnCoID, ptnHostUrl, FryPrefix, FryTitle, FryID));
                        Log.i("INFO","FarmerIndex: " + MemberIndex);
                    }
                }else{
                    // Read the REST API Response
                    JSONObject obj = new JSONObject(restApiResponse);
                    // A non-200 body is parsed as a single object; Title and Message are only
                    // stored in fields here.
                    Id = obj.getString("Id");
                    Title =  obj.getString("Title");
                    Message = obj.getString("Message");
                    Log.i("INFO","Id: " + Id);
                }

            }catch (JSONException e){
                // A parse failure is only printed, so control still reaches the post below and the
                // dialog gets dismissed.
                e.printStackTrace();
            }

            // Posting after all writes means the main-thread block sees the values this task
            // stored.
            handler.post(() -> {
                // A fragment gone by now (left or rotated) has nothing to show the list in
                if (!isAdded()) return;
                response = prefs.getInt("subcresponse", 0);
                if (response == 200) {
                    // For example, an empty array keeps Id at "0" and only the dialog is closed,
                    // while a last RecordIndex of "17" builds the list.
                    if (Integer.parseInt(Id) > 0) {
                        mDialog.dismiss();
                        // Each successful load creates a fresh adapter and layout manager on the
                        // same RecyclerView.
                        subscriptionList = root.findViewById(R.id.lvSubscriptions);
                        subscriptionAdapter = new RecylerViewSubscriptionAdapter(getActivity(), listSubscriptions);
                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                        subscriptionList.setLayoutManager(mLayoutManager);
                        subscriptionList.setItemAnimator(new DefaultItemAnimator());
                        subscriptionAdapter.notifyDataSetChanged();
                        subscriptionList.setAdapter(subscriptionAdapter);
                    }else{
                        mDialog.dismiss();
                    }
                }else{
                    mDialog.dismiss();
                }
            });
        });


    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to the activity's window; the next view starts its own fetch
        progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets a running fetch finish; its posted block then
        // returns early through the isAdded check.
        executor.shutdown();
        super.onDestroy();
    }

}
