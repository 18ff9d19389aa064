/*
 * Shows a list of final payment records as payment slips in a RecyclerView, one fpayments_slip row
 * per entry. onCreateViewHolder inflates a slip, and MyViewHolder looks up its fifteen text views
 * once. onBindViewHolder then fills them from the record at that position, formatting amounts and
 * rates with one shared DecimalFormat. The adapter holds the caller's list itself, not a copy, so
 * the caller must notify the adapter after changing it. An exception during binding is printed and
 * dropped, so the rest of that row keeps whatever text its views already had.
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
import com.quatavio.models.FinalPaymentList;
import com.quatavio.utils.ItemAnimation;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RecylerViewFinalPaymentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context mContext;
    ArrayList<FinalPaymentList> listings;
    DecimalFormat formatter;
    private final boolean on_attach = true;
    private ArrayList<FinalPaymentList> arraylist = null;

    public RecylerViewFinalPaymentsAdapter(Context mContext, ArrayList<FinalPaymentList> listings) {
        this.mContext = mContext;
        this.listings = listings;
        // Pattern #0.0# prints at least one integer digit, no grouping, and one or two decimals
        // with half-even rounding: 7 gives 7.0, 1234.5 gives 1234.5 and 0.125 gives 0.12. The
        // decimal separator follows the default locale.
        formatter = new DecimalFormat("#0.0#");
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
        // Passing parent with attachToRoot false keeps the slip's XML layout params and leaves
        // adding the view to RecyclerView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.fpayments_slip, parent, false);
        return new MyViewHolder(view);
    }

    //called by RecyclerView to display the data at the specified position.
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The catch also covers a ClassCastException from the cast and an index error from a list
        // that changed without a notify call, so one bad row does not stop the list from drawing.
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
        // The count is read from the live list on every call, so it follows the caller's list as
        // soon as that list changes.
        return listings.size();
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textRecordIndex, textMonth, textFactoryKgs, textOFactoryKgs, textTotalKgs, textMTDKgs, textMTKgs,
                textPaidAt, textLeafPay, textIncome, textTotalIncome, textTotalDeductions,
                textNetPay, textBank, textBankCharges;

        public MyViewHolder(View view) {
            super(view);
            textRecordIndex = view.findViewById(R.id.textRecordIndex);
            textMonth = view.findViewById(R.id.textMonth);
            textFactoryKgs = view.findViewById(R.id.textFactoryKgs);
            textOFactoryKgs = view.findViewById(R.id.textOFactoryKgs);
            textTotalKgs = view.findViewById(R.id.textTotalKgs);
            textMTDKgs = view.findViewById(R.id.textMTDKgs);
            textMTKgs = view.findViewById(R.id.textMTKgs);
            textPaidAt = view.findViewById(R.id.textPaidAt);
            textLeafPay = view.findViewById(R.id.textLeafPay);
            textIncome = view.findViewById(R.id.textIncome);
            textTotalIncome = view.findViewById(R.id.textTotalIncome);
            textTotalDeductions = view.findViewById(R.id.textTotalDeductions);
            textNetPay = view.findViewById(R.id.textNetPay);
            textBank = view.findViewById(R.id.textBank);
            textBankCharges = view.findViewById(R.id.textBankCharges);
        }

        public void bindView(int position) {

            FinalPaymentList row = listings.get(position);

            arraylist = new ArrayList<>();
            arraylist.addAll(listings);

            // A null entry leaves every view untouched, so a recycled holder goes on showing the
            // previous record's values.
            if (row != null) {
                textRecordIndex.setText(row.RecordIndex());
                textMonth.setText(row.fppMonth() + " " + row.fppYear());
                textTotalKgs.setText(row.fpProduceQuantity());
                textPaidAt.setText(formatter.format(row.fpProducePayRate()));
                // The quantity goes in as it is and the rate goes through the formatter. For
                // example, quantity 120 and rate 18.5 give Leaf Pay 120Kg @18.5.
                textLeafPay.setText("Leaf Pay " + row.fpProduceQuantity() + "Kg" + " @" + formatter.format(row.fpProducePayRate()));
                textIncome.setText(formatter.format(row.fpTotalIncome()));
                textTotalIncome.setText(formatter.format(row.fpTotalIncome()));
                // Remittance charges are added into the deductions total. Deductions of 300 and
                // charges of 50 show 350.0 here, and the 50 also appears on its own in the bank
                // charges view.
                textTotalDeductions.setText(formatter.format(row.fpDeductions() + row.pdRemittanceCharges()));
                textBankCharges.setText(formatter.format(row.pdRemittanceCharges()));
                textNetPay.setText(formatter.format(row.fpNetPay()));
                // The newline puts the bank name and the account number on separate lines.
                textBank.setText(row.ddiName() + "\nA/C No : " + row.FeppAccountNo());
            }
        }
    }
}
