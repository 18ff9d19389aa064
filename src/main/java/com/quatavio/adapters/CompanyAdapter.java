/*
 * Supplies rows to an Android adapter view, one per company record in the list given to the
 * constructor. getCount sizes the view from that list. getView builds or recycles a row from the
 * company_spinner layout and writes four text values into it: record index, name, host URL and
 * code. A ViewHolder, kept as the row's tag, holds the four TextViews, so a recycled row is filled
 * without searching its view tree again.
 */
package com.quatavio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatavio.R;
import com.quatavio.models.CompanyList;

import java.util.ArrayList;

public class CompanyAdapter extends BaseAdapter {
    /**
     * Holds the very list object the caller passed, so changes the caller makes to it appear at
     * the next redraw. It must not be null, because getCount reads its size.
     */
    ArrayList<CompanyList> listings;
    Context mContext;
    private ArrayList<CompanyList> arraylist = null;

    public CompanyAdapter(Context context, ArrayList<CompanyList> listings)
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
        CompanyList list = listings.get(position);
        this.arraylist = new ArrayList<CompanyList>();
        this.arraylist.addAll(listings);
        ViewHolder viewHolder;

        // A null view means there is no row to recycle. In that case a row is inflated, its four
        // TextViews are looked up once and they are stored as the tag. Otherwise the tag stored
        // here earlier is reused, and only the texts change.
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.company_spinner, null);

            TextView tv_spinner_id = view.findViewById(R.id.tvRowId);
            TextView tv_spinner_name = view.findViewById(R.id.tvSpinnerName);
            TextView tv_spinner_ptnHostUrl = view.findViewById(R.id.tvPtnHostUrl);
            TextView tv_spinner_ptcode = view.findViewById(R.id.tvPtCode);

            viewHolder = new ViewHolder(tv_spinner_id, tv_spinner_name, tv_spinner_ptnHostUrl, tv_spinner_ptcode);
            view.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) view.getTag();

        viewHolder.tv_spinner_id.setText(list.getRecordIndex());
        viewHolder.tv_spinner_name.setText(list.getptnName());
        viewHolder.tv_spinner_ptnHostUrl.setText(list.getptnHostUrl());
        viewHolder.tv_spinner_ptcode.setText(list.getptnCode());
        return view;
    }

    private class ViewHolder {
        TextView tv_spinner_id;
        TextView tv_spinner_name;
        TextView tv_spinner_ptnHostUrl;
        TextView tv_spinner_ptcode;

        public ViewHolder(TextView tv_spinner_id, TextView tv_spinner_name, TextView tv_spinner_ptnHostUrl, TextView tv_spinner_ptcode) {
            this.tv_spinner_id = tv_spinner_id;
            this.tv_spinner_name = tv_spinner_name;
            this.tv_spinner_ptnHostUrl = tv_spinner_ptnHostUrl;
            this.tv_spinner_ptcode = tv_spinner_ptcode;
        }
    }
}
