/*
 * Binds bonus payment records to a RecyclerView, one bonus_slip card per entry in the list given
 * to the constructor. onCreateViewHolder inflates a card, and MyViewHolder looks up its TextViews
 * once. onBindViewHolder then asks that holder to fill the card from the entry at its position.
 * Amounts go through a single formatter made in the constructor, with one or two decimals, and
 * text lines are built from the record's month, year, quantity, rate, income, deductions, net pay
 * and bank fields.
 */
package com.quatavio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.R;
import com.quatavio.models.BonusPaymentList;
import com.quatavio.utils.ItemAnimation;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RecylerViewBonusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final boolean on_attach = true;
    Context mContext;
    /**
     * Holds the caller's own list object, not a copy. It must not be null, because getItemCount
     * reads its size.
     */
    ArrayList<BonusPaymentList> listings;
    DecimalFormat formatter;
    private ArrayList<BonusPaymentList> arraylist = null;
    private int lastPosition = -1;

    public RecylerViewBonusAdapter(Context context, ArrayList<BonusPaymentList> listings)
    {
        mContext = context;
        this.listings = listings;
        // The formatter is built once and shared by every card. #0.0# gives 25 as 25.0 and 0.125
        // as 0.12 under the default half-even rounding.
        formatter = new DecimalFormat("#0.0#");
    }

    // Animates only items past the last animated position
    private void setAnimation(View view, int i) {
        if (i > lastPosition) {
            ItemAnimation.animate(view, i, 1);
            lastPosition = i;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent supplies the root's layout parameters. Passing false leaves attaching
        // the card to the RecyclerView itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.bonus_slip, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding, such as a failed cast, a bad index or a failed format, is
        // printed and swallowed. The card then keeps whatever its previous binding wrote.
        try {
            MyViewHolder viewHolder = (MyViewHolder) holder;
            viewHolder.bindView(position);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public int getItemViewType(int position) {
        // This returns the default single view type, 0, so every holder comes from
        // onCreateViewHolder as a MyViewHolder and the cast in onBindViewHolder holds.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return listings.size();
    }

    private class MyViewHolder extends RecyclerView.ViewHolder{

        TextView textRecordIndex, textMonth, textFactoryKgs, textOFactoryKgs, textTotalKgs, textMTDKgs, textMTKgs,
                textPaidAt, textLeafPay, textIncome, textTotalIncome, textTotalDeductions, textNetPay, textBank, textBankCharges;

        public MyViewHolder(View view)
        {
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

        public void bindView(int position)
        {
            // Reads the adapter's list and formatter directly, because MyViewHolder is an inner
            // class.
            BonusPaymentList list = listings.get(position);
            arraylist = new ArrayList<>();
            arraylist.addAll(listings);

            // A null entry writes nothing, so a recycled card keeps the values from its earlier
            // binding.
            if(list != null) {
                textRecordIndex.setText(list.RecordIndex());
                textMonth.setText(list.fppMonth() + " " + list.fppYear());
                textTotalKgs.setText(list.fpProduceQuantity());
                textPaidAt.setText(formatter.format(list.fpProducePayRate()));
                // The line combines the quantity and the formatted rate: a quantity of 120 at a
                // rate of 25 reads "Leaf Pay 120Kg @25.0".
                textLeafPay.setText("Leaf Pay " + list.fpProduceQuantity() + "Kg @" + formatter.format(list.fpProducePayRate()));
                textIncome.setText(formatter.format(list.fpTotalIncome()));
                textTotalIncome.setText(formatter.format(list.fpTotalIncome()));
                // The total deductions shown include the bank remittance charges: deductions of
                // 150 plus charges of 30 show as 180.0.
                textTotalDeductions.setText(formatter.format(list.fpDeductions() + list.pdRemittanceCharges()));
                textBankCharges.setText(formatter.format(list.pdRemittanceCharges()));
                textNetPay.setText(formatter.format(list.fpNetPay()));
                // The bank name and account number go on two lines, split by a newline.
                textBank.setText(list.ddiName() + "\nA/C No : " + list.FeppAccountNo());
            }
        }
    }
}
