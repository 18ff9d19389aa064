/*
 * Lists subscriptions in a RecyclerView, one subscriptions_item row per entry, each showing the
 * factory title and the name with the member number. Rows are inflated in onCreateViewHolder, and
 * MyViewHolder caches their two text views. bindView fills those views from the caller's own list,
 * so the caller must notify the adapter after changing that list. Exceptions while binding are
 * printed and swallowed.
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
import com.quatavio.models.SubscriptionList;
import com.quatavio.utils.ItemAnimation;

import java.util.ArrayList;

public class RecylerViewSubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context mContext;
    ArrayList<SubscriptionList> listings;
    private final boolean on_attach = true;
    private ArrayList<SubscriptionList> arraylist = null;

    public RecylerViewSubscriptionAdapter(Context mContext, ArrayList<SubscriptionList> listings) {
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.subscriptions_item, parent, false);
        return new MyViewHolder(view);
    }

    //called by RecyclerView to display the data at the specified position.
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A failed cast or bind is only printed, and the row keeps its earlier text.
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
        return listings.size();
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvFactoryName, tvAccount;

        public MyViewHolder(View view) {
            super(view);
            tvFactoryName = view.findViewById(R.id.tvFactoryName);
            tvAccount = view.findViewById(R.id.tvAccount);
        }

        public void bindView(int position) {

            SubscriptionList row = listings.get(position);

            arraylist = new ArrayList<>();
            arraylist.addAll(listings);

            // A null entry is skipped, so a recycled row keeps the previous subscription's text.
            if(row!=null){
                tvFactoryName.setText(row.FryTitle());
                // setAllCaps changes only how the text is drawn; the stored text keeps its case.
                tvFactoryName.setAllCaps(true);
                // The name and number are joined by a spaced dash and drawn in upper case, so name
                // ab cd and number 42 show as AB CD - 42.
                tvAccount.setText(row.FullName()+" - "+row.MemberNo());
                tvAccount.setAllCaps(true);
            }
        }
    }
}
