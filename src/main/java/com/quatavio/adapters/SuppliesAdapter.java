/*
 * Shows supply receipts in a ListView-style AdapterView, one supply_item row per entry, with the
 * date, receipt number, bags and total weight. getView inflates a row only when no recycled row is
 * passed in. It caches the four text views in a ViewHolder set as the row's tag, then refills
 * every view on each call. The receipt timestamp is parsed and reformatted for display.
 */
package com.quatavio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatavio.R;
import com.quatavio.models.ReceiptList;
import com.quatavio.utils.ItemAnimation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SuppliesAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<ReceiptList> listings;
    private final boolean on_attach = true;
    private ArrayList<ReceiptList> arraylist = null;

    public SuppliesAdapter(Context context, ArrayList<ReceiptList> listings) {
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

    private int lastPosition = -1;

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            ItemAnimation.animate(viewToAnimate, position, 1);
            lastPosition = position;
        }
    }

    private class ViewHolder {
        TextView tvReceiptDate, tvReceiptNo, tvTotalKgs, tvBags;

        /**
         * The parameters take bags before total weight, the reverse of the field order; the call
         * below passes them in that same order.
         */
        public ViewHolder(TextView tvReceiptDate, TextView tvReceiptNo, TextView tvBags, TextView tvTotalKgs) {
            this.tvReceiptDate = tvReceiptDate;
            this.tvReceiptNo = tvReceiptNo;
            this.tvTotalKgs = tvTotalKgs;
            this.tvBags = tvBags;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // There is no null check here, so a null entry throws a NullPointerException out of
        // getView.
        ReceiptList row = listings.get(position);
        arraylist = new ArrayList<>();
        arraylist.addAll(listings);

        if(view==null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // A null root drops the XML root's layout params in favour of the list's defaults.
            view = inflater.inflate(R.layout.supply_item, null);

            TextView tvReceiptDate = view.findViewById(R.id.tvReceiptDate);
            TextView tvReceiptNo = view.findViewById(R.id.tvReceiptNo);
            TextView tvBags = view.findViewById(R.id.tvBags);
            TextView tvTotalKgs = view.findViewById(R.id.tvTotalKgs);

            ViewHolder viewHolder = new ViewHolder(tvReceiptDate, tvReceiptNo, tvBags, tvTotalKgs);
            view.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // These are the same formats as the receipt list. Parsing is lenient, uses the default
        // zone and ignores any text after the seconds. The result is shown as weekday, month
        // abbreviation, day and year.
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat SDFDisplay = new SimpleDateFormat("EE, MMM dd, yyyy");

        Date receiptDate = null;
        try {
            // A null date string throws NullPointerException, not ParseException.
            receiptDate = SDF.parse(row.getReceiptDate());
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }

        // An unparseable date is shown as the server sent it, not left from a recycled row
        viewHolder.tvReceiptDate.setText(receiptDate != null ? SDFDisplay.format(receiptDate) : row.getReceiptDate());
        viewHolder.tvReceiptNo.setText(row.getReceiptNo());
        viewHolder.tvBags.setText(row.getBags());
        // The weight is shown with a space before the unit, for example 120 Kg.
        viewHolder.tvTotalKgs.setText(row.getTotalKgs() + " Kg");

        return view;
    }
}
