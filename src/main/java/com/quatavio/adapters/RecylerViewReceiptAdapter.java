/*
 * Shows delivery receipts in a RecyclerView, one receipt_item row per entry, and turns each
 * receipt's timestamp into a readable date. onCreateViewHolder inflates a row, and MyViewHolder
 * caches its four text views. onBindViewHolder reads the record at the position from the caller's
 * own list and fills those views. Binding errors are printed and dropped, leaving that row's
 * remaining views as they were.
 */
package com.quatavio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.R;
import com.quatavio.models.ReceiptList;
import com.quatavio.utils.ItemAnimation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecylerViewReceiptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context mContext;
    ArrayList<ReceiptList> listings;
    private final boolean on_attach = true;
    private ArrayList<ReceiptList> arraylist = null;

    public RecylerViewReceiptAdapter(Context mContext, ArrayList<ReceiptList> listings) {
        this.mContext = mContext;
        this.listings = listings;
    }

    private int lastPosition = -1;

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            ItemAnimation.animate(viewToAnimate, position, 1);
            lastPosition = position;
        }
    }

    //called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent an item
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.receipt_item, parent, false);
        return new MyViewHolder(view);
    }

    //called by RecyclerView to display the data at the specified position.
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            ((MyViewHolder) holder).bindView(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // The count comes from the live list, so it changes as soon as the caller's list does.
        return listings.size();
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvReceiptDate, tvReceiptNo, tvTotalKgs, tvBags;

        public MyViewHolder(View v) {
            super(v);
            tvReceiptDate = v.findViewById(R.id.tvReceiptDate);
            tvReceiptNo = v.findViewById(R.id.tvReceiptNo);
            tvTotalKgs = v.findViewById(R.id.tvTotalKgs);
            tvBags = v.findViewById(R.id.tvBags);
        }

        public void bindView(int position) {

            ReceiptList row = listings.get(position);

            arraylist = new ArrayList<>();
            arraylist.addAll(listings);

            // Only non-null entries are bound; a null one leaves a recycled row showing its
            // previous receipt.
            if(row!=null){
                // Both formatters use the default locale and time zone and are built anew on every
                // bind. The input pattern carries no zone. parse reads from the start and ignores
                // trailing text such as fractional seconds. It is lenient, so out-of-range fields
                // roll over instead of failing. The display pattern gives the weekday and month
                // abbreviations, then the day and the four-digit year.
                SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                SimpleDateFormat SDFDisplay = new SimpleDateFormat("EE, MMM dd, yyyy");

                Date receiptDate = null;
                try {
                    // A null date string throws NullPointerException, not ParseException.
                    receiptDate = SDF.parse(row.getReceiptDate());
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                }
                // A date that does not parse is shown as received
                if (receiptDate != null) {
                    tvReceiptDate.setText(SDFDisplay.format(receiptDate));
                } else {
                    tvReceiptDate.setText(row.getReceiptDate());
                }
                tvReceiptNo.setText(row.getReceiptNo());
                tvBags.setText(row.getBags());
                // The total weight gets a space before the unit, so 120 becomes 120 Kg.
                tvTotalKgs.setText(row.getTotalKgs() + " Kg");
            }
        }
    }
}
