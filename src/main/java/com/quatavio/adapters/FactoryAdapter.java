/*
 * Supplies rows to an Android adapter view, one per factory record in the list given to the
 * constructor. getView fills each row from the factory_spinner layout with the record index, title
 * and prefix. It inflates a row only when there is none to recycle, and keeps the three TextViews
 * in a ViewHolder stored as the row's tag for later reuse.
 */
package com.quatavio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatavio.R;
import com.quatavio.models.FactoryList;

import java.util.ArrayList;

public class FactoryAdapter extends BaseAdapter {
    /**
     * Holds the caller's own list object, not a copy, so the caller's edits appear at the next
     * redraw. It must not be null, because getCount reads its size.
     */
    ArrayList<FactoryList> listings;
    Context mContext;
    private ArrayList<FactoryList> arraylist = null;

    public FactoryAdapter(Context context, ArrayList<FactoryList> listings)
    {
        mContext = context;
        this.listings = listings;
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

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Populate spinner with data
        FactoryList list = listings.get(position);
        this.arraylist = new ArrayList<FactoryList>();
        this.arraylist.addAll(listings);
        ViewHolder viewHolder;

        // A row is inflated and its TextViews looked up only when no recycled view is offered. A
        // recycled view already carries its ViewHolder tag from this branch.
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.factory_spinner, null);

            TextView tv_spinner_id = view.findViewById(R.id.tvRowId);
            TextView tv_spinner_name = view.findViewById(R.id.tvSpinnerName);
            TextView tv_spinner_pref = view.findViewById(R.id.tvFryPref);

            viewHolder = new ViewHolder(tv_spinner_id, tv_spinner_name, tv_spinner_pref);
            view.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) view.getTag();

        viewHolder.tv_spinner_id.setText(list.getRecordIndex());
        viewHolder.tv_spinner_name.setText(list.getFryTitle());
        viewHolder.tv_spinner_pref.setText(list.getFryPrefix());
        return view;
    }

    private class ViewHolder {
        TextView tv_spinner_id;
        TextView tv_spinner_name;
        TextView tv_spinner_pref;

        public ViewHolder(TextView tv_spinner_id, TextView tv_spinner_name, TextView tv_spinner_pref) {
            this.tv_spinner_id = tv_spinner_id;
            this.tv_spinner_name = tv_spinner_name;
            this.tv_spinner_pref = tv_spinner_pref;
        }
    }
}
