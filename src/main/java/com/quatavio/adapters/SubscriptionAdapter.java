/*
 * Fills a ListView or similar AdapterView with subscriptions, one subscriber_item row per entry,
 * each showing the factory title and the name with the member number. getView reuses a recycled
 * row when one is passed in. It finds the two text views only when a row is first inflated and
 * keeps them in a ViewHolder stored as the row's tag. Text is set on every call, so a reused row
 * shows the current entry rather than an old one.
 */
package com.quatavio.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatavio.R;
import com.quatavio.models.SubscriptionList;
import com.quatavio.utils.ItemAnimation;

import java.util.ArrayList;

public class SubscriptionAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<SubscriptionList> listings;
    SharedPreferences prefs;
    private final boolean on_attach = true;
    private ArrayList<SubscriptionList> arraylist = null;

    public SubscriptionAdapter(Context context, ArrayList<SubscriptionList> listings) {
        mContext = context;
        this.listings = listings;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return listings.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private int lastPosition = -1;

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            ItemAnimation.animate(viewToAnimate, position, 1);
            lastPosition = position;
        }
    }

    private class ViewHolder {
        TextView tvFactoryName, tvAccount;

        public ViewHolder(TextView tvFactoryName, TextView tvAccount) {
            this.tvFactoryName = tvFactoryName;
            this.tvAccount = tvAccount;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // There is no null check or try block here, unlike the RecyclerView adapters, so a null
        // entry or a stale position throws straight out of getView.
        SubscriptionList row = listings.get(position);
        arraylist = new ArrayList<>();
        arraylist.addAll(listings);

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflating with a null root drops the layout params set on the XML root, so the
            // list's defaults apply instead.
            view = inflater.inflate(R.layout.subscriber_item, null);

            TextView tvFactoryName = view.findViewById(R.id.tvFactoryName);
            TextView tvAccount = view.findViewById(R.id.tvAccount);

            ViewHolder viewHolder = new ViewHolder(tvFactoryName, tvAccount);

            view.setTag(viewHolder);
        }

        // Any recycled view handed back must be one this adapter inflated, because its tag is cast
        // to ViewHolder.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.tvFactoryName.setText(row.FryTitle());
        holder.tvFactoryName.setAllCaps(true);
        holder.tvAccount.setText(row.FullName()+" - "+row.MemberNo());
        holder.tvAccount.setAllCaps(true);

        return view;
    }
}
