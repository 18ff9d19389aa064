/*
 * Lists the bags of one receipt, one row per entry, using the receipt_bag_list layout. Each
 * getView call first sorts the shared list by collection number, then reads the entry at the
 * requested position. So rows appear in ascending collection order whatever order the caller
 * supplied. Each row shows the receipt date as stored, the collection number, the weight and the
 * capture time. The capture time is cut down to hour and minute, or shown raw if it does not
 * parse.
 */
package com.quatavio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatavio.R;
import com.quatavio.models.ReceiptDetailsList;
import com.quatavio.utils.ItemAnimation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ReceiptDetailsAdapter extends BaseAdapter {
    Context mContext;
    /**
     * This is the caller's own list object. The sort in getView reorders it, so the caller sees
     * the new order too.
     */
    ArrayList<ReceiptDetailsList> listings;
    private final boolean on_attach = true;
    private ArrayList<ReceiptDetailsList> arraylist = null;
    private int lastPosition = -1;

    public ReceiptDetailsAdapter(Context context, ArrayList<ReceiptDetailsList> listings)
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
        // The list is sorted in place on every call, before the position lookup, so a position
        // always refers to the sorted order. Numbers 3, 1, 2 put the bag numbered 1 at position 0.
        // Integer.compare cannot overflow the way subtracting two ints can. Collections.sort is
        // stable, so entries with equal numbers keep their order relative to each other.
        Collections.sort(listings,
                (o1, o2) -> Integer.compare(o1.getCollectionNumber(), o2.getCollectionNumber()));
        ReceiptDetailsList list = listings.get(position);

        arraylist = new ArrayList<>();
        arraylist.addAll(listings);

        ViewHolder viewHolder;

        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.receipt_bag_list, null);

            TextView tvReceiptDate = view.findViewById(R.id.tvReceiptDate);
            TextView txtBagNo = view.findViewById(R.id.txtBagNo);
            TextView txtBagW = view.findViewById(R.id.txtBagW);
            TextView txtTime = view.findViewById(R.id.txtTime);

            // The constructor order is date, bag number, weight, then time. All four are
            // TextViews, so a swap would compile without complaint.
            viewHolder = new ViewHolder(tvReceiptDate, txtBagNo, txtBagW, txtTime);
            view.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) view.getTag();
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The 12-hour form uses the default locale's AM/PM marker: a captured 14:30:00 shows as
        // 02:30 PM.
        SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm aa");
        Date captureTime = null;

        // A null capture time throws NullPointerException and a malformed one throws
        // ParseException. Both are printed, and captureTime stays null.
        try {
            captureTime = sdf.parse(list.getCaptureTime());
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }

        viewHolder.tvReceiptDate.setText(list.getReceiptDate());
        // The number is wrapped in String.valueOf because setText(int) would treat an int as a
        // string resource id.
        viewHolder.txtBagNo.setText(String.valueOf(list.getCollectionNumber()));
        viewHolder.txtBagW.setText(list.getTotalKgs());
        // A capture time that does not parse is shown as received.
        viewHolder.txtTime.setText(captureTime != null ? sdf2.format(captureTime) : list.getCaptureTime());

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
        TextView txtBagNo;
        TextView txtTime;
        TextView txtBagW;

        public ViewHolder(TextView tvReceiptDate, TextView txtBagNo, TextView txtBagW,TextView txtTime)
        {
            this.tvReceiptDate = tvReceiptDate;
            this.txtBagNo = txtBagNo;
            this.txtTime = txtTime;
            this.txtBagW = txtBagW;
        }
    }
}
