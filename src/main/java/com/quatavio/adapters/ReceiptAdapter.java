/*
 * Lists receipts, one row per entry in the list given to the constructor, using the receipt_item
 * layout. getView reuses a recycled row through its ViewHolder tag, or inflates and tags a new
 * one. It then writes the receipt date, number, bag count and total weight. The date arrives as an
 * ISO-style timestamp and is rewritten as a weekday, month, day and year. If the date does not
 * parse, it is shown unchanged.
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

public class ReceiptAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Holds the caller's own list object, not a copy. It must not be null, because getCount reads
     * its size.
     */
    ArrayList<ReceiptList> listings;
    private final boolean on_attach = true;
    private ArrayList<ReceiptList> arraylist = null;
    private int lastPosition = -1;

    public ReceiptAdapter(Context context, ArrayList<ReceiptList> listings)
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
        ReceiptList list = listings.get(position);

        arraylist = new ArrayList<>();
        arraylist.addAll(listings);

        ViewHolder viewHolder;

        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.receipt_item, null);

            TextView tvReceiptDate = view.findViewById(R.id.tvReceiptDate);
            TextView tvReceiptNo = view.findViewById(R.id.tvReceiptNo);
            TextView tvBags = view.findViewById(R.id.tvBags);
            TextView tvTotalKgs = view.findViewById(R.id.tvTotalKgs);

            // The constructor takes date, number, bags, then kilograms. All four are TextViews, so
            // the compiler would not catch two swapped arguments here.
            viewHolder = new ViewHolder(tvReceiptDate, tvReceiptNo, tvBags, tvTotalKgs);
            view.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) view.getTag();
        // Both formatters use the default time zone and locale, so the parsed instant keeps its
        // wall-clock date. parse reads from the start of the string, and text after the seconds is
        // ignored.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("EE, MMM dd, yyyy");
        Date receiptDate = null;

        // A null date makes parse throw NullPointerException, and a malformed date throws
        // ParseException. Either way the error is printed, receiptDate stays null, and the raw
        // value is shown below.
        try {
            receiptDate = sdf.parse(list.getReceiptDate());
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }

        // A date that does not parse is shown as it came.
        viewHolder.tvReceiptDate.setText(receiptDate != null ? sdf2.format(receiptDate) : list.getReceiptDate());
        viewHolder.tvReceiptNo.setText(list.getReceiptNo());
        viewHolder.tvBags.setText(list.getBags());
        // Adds a space and unit to the stored value, so 25 is shown as "25 Kg".
        viewHolder.tvTotalKgs.setText(list.getTotalKgs()+" Kg");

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
        TextView tvReceiptDate;
        TextView tvReceiptNo;
        TextView tvTotalKgs;
        TextView tvBags;

        public ViewHolder(TextView tvReceiptDate, TextView tvReceiptNo, TextView tvBags, TextView tvTotalKgs)
        {
            this.tvReceiptDate = tvReceiptDate;
            this.tvReceiptNo = tvReceiptNo;
            this.tvTotalKgs = tvTotalKgs;
            this.tvBags = tvBags;
        }
    }
}
