/*
 * Supplies rows to an Android adapter view, one per agreement record in the list given to the
 * constructor. getView fills each row from the pagreement_spinner layout with the record index,
 * description and loan type. It inflates a row only when none is offered for recycling, and keeps
 * the TextViews in a ViewHolder tag so a reused row is refilled straight away.
 */
package com.quatavio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatavio.R;
import com.quatavio.models.PAgreementList;

import java.util.ArrayList;

public class PAgreementAdapter extends BaseAdapter {
    /**
     * Holds the caller's own list object, not a copy, so the caller's edits appear at the next
     * redraw. It must not be null, because getCount reads its size.
     */
    ArrayList<PAgreementList> listings;
    Context mContext;
    private ArrayList<PAgreementList> arraylist = null;

    public PAgreementAdapter(Context context, ArrayList<PAgreementList> listings)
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
        PAgreementList list = listings.get(position);
        this.arraylist = new ArrayList<PAgreementList>();
        this.arraylist.addAll(listings);
        ViewHolder viewHolder;

        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.pagreement_spinner, null);

            TextView tv_spinner_id = view.findViewById(R.id.tvRowId);
            TextView tv_spinner_name = view.findViewById(R.id.tvSpinnerName);
            TextView tv_spinner_loan_type = view.findViewById(R.id.tvLoanType);

            viewHolder = new ViewHolder(tv_spinner_id, tv_spinner_name, tv_spinner_loan_type);
            view.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) view.getTag();

        viewHolder.tv_spinner_id.setText(list.getRecordIndex());
        viewHolder.tv_spinner_name.setText(list.getDescription());
        viewHolder.tv_spinner_loan_type.setText(list.getLoanType());
        return view;
    }

    /**
     * Caches the row's TextViews.
     */
    private class ViewHolder {
        /**
         * Set once when the row is inflated and reused each time the row is recycled.
         */
        TextView tv_spinner_id;
        TextView tv_spinner_name;
        TextView tv_spinner_loan_type;

        public ViewHolder(TextView tv_spinner_id, TextView tv_spinner_name, TextView tv_spinner_loan_type) {
            this.tv_spinner_id = tv_spinner_id;
            this.tv_spinner_name = tv_spinner_name;
            this.tv_spinner_loan_type = tv_spinner_loan_type;
        }
    }
}
