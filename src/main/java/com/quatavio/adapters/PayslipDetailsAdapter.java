/*
 * Lists deduction lines, one row per entry in the list given to the constructor, using the
 * deduction_item layout. getView reuses a recycled row through its ViewHolder tag, or inflates and
 * tags a new row. It then writes the entry's title and its amount, formatted to one or two decimal
 * places.
 */
package com.quatavio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatavio.R;
import com.quatavio.models.PayslipDetailsList;
import com.quatavio.utils.ItemAnimation;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PayslipDetailsAdapter extends BaseAdapter {
    private final boolean on_attach = true;
    Context mContext;
    /**
     * Holds the caller's own list object, not a copy. It must not be null, because getCount reads
     * its size, and an empty list gives no rows.
     */
    ArrayList<PayslipDetailsList> listings;
    DecimalFormat formatter;
    private ArrayList<PayslipDetailsList> arraylist = null;
    private int lastPosition = -1;

    public PayslipDetailsAdapter(Context context, ArrayList<PayslipDetailsList> listings)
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
        PayslipDetailsList list = listings.get(position);

        arraylist = new ArrayList<>();
        arraylist.addAll(listings);

        ViewHolder viewHolder;

        // A new row is inflated and tagged with its two TextViews only when no recycled view is
        // offered. A recycled view already carries that tag.
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.deduction_item, null);

            TextView textDeductionName = view.findViewById(R.id.textDeductionName);
            TextView textAmount = view.findViewById(R.id.textAmount);

            viewHolder = new ViewHolder(textDeductionName, textAmount);
            view.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) view.getTag();

        // The pattern #0.0# keeps at least one integer digit, shows one or two decimals, adds no
        // grouping separators and uses DecimalFormat's default half-even rounding. For example, 7
        // shows as 7.0, 0.125 as 0.12 and 1234.5 as 1234.5.
        formatter = new DecimalFormat("#0.0#");

        viewHolder.textDeductionName.setText(list.getfpiTitle());
        viewHolder.textAmount.setText(formatter.format(list.getfeAmount()));

        return view;
    }

    // Animates only items past the last animated position
    private void setAnimation(View view, int i) {
        if (i > lastPosition) {
            ItemAnimation.animate(view, i, 1);
            lastPosition = i;
        }
    }

    private class ViewHolder {
        TextView textDeductionName;
        TextView textAmount;

        public ViewHolder(TextView textDeductionName, TextView textAmount)
        {
            this.textDeductionName = textDeductionName;
            this.textAmount = textAmount;
        }
    }
}
