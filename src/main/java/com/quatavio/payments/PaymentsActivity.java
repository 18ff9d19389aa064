/*
 * Shows a payments menu as a RecyclerView of four fixed rows, each with an icon from img and a
 * label from txt, and a section header above the first row only. onStart rebuilds the header list
 * each time the activity becomes visible and attaches a new ContentAdapter. The adapter binds each
 * row and passes it to setAnimation. lastPosition is kept across bindings so that a row animates
 * only when it is bound at a position higher than any animated before.
 */
package com.quatavio.payments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.R;
import com.quatavio.utils.ItemAnimation;

import java.util.ArrayList;

public class PaymentsActivity extends AppCompatActivity {

    Toolbar toolbar;
    SharedPreferences prefs;
    ListView lvMenus;
    // Declare Variables
    private final boolean on_attach = true;
    Intent mIntent;
    ArrayList<String> titles = new ArrayList<>();

    ArrayList<String> title = new ArrayList<>();
    /**
     * The length of txt sets the row count. img must have at least as many entries, or binding a
     * row throws ArrayIndexOutOfBoundsException.
     */
    String[] txt = { "Monthly", "Bonuses", "Final Payments", "Account Balances" };
    Integer[] img = { R.drawable.ic_account_balance,R.drawable.ic_account_balance, R.drawable.ic_account_balance,
            R.drawable.ic_account_balance,};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        initToolbar();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("PAYMENTS");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // onStart runs again each time the user returns, so the lists are built afresh
        title.clear();
        titles.clear();
        // Four identical titles, one per row, so titles below ends up as "Payments" followed by
        // three empty strings.
        title.add("Payments");
        title.add("Payments");
        title.add("Payments");
        title.add("Payments");

        // The first occurrence of each title is kept and later repeats become "", so titles stays
        // index-aligned with the rows.
        for (String str : title) {
            if (titles.contains(str)) {
                titles.add("");
            } else {
                titles.add(str);
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // A new adapter is attached on each onStart, built from the freshly rebuilt titles list.
        ContentAdapter adapter = new ContentAdapter(titles, img, txt);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Row i is bound from title.get(i), txt[i] and img[i], so all three must be index-aligned.
     */
    public class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {
        ArrayList<String> title = new ArrayList<>();
        String[] txt;
        Integer[] img;
        ContentAdapter(ArrayList<String> title, Integer[] img, String[] txt) {
            this.title = title;
            this.img = img;
            this.txt = txt;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.payments_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // GONE hides an empty header without leaving space for it. Because holders are
            // recycled, the else branch must set VISIBLE again.
            if (title.get(position).isEmpty()) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(title.get(position));
            }
            holder.txt.setText(txt[position]);
            holder.img.setImageResource(img[position]);

            setAnimation(holder.itemView, position);
        }

        @Override
        public int getItemCount() {

            // The row count comes from txt, so the title list must hold at least txt.length
            // entries.
            return txt.length;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView img;
        public TextView txt;

        /**
         * The three child views are looked up once here, when the row is inflated, rather than on
         * every bind.
         */
        private ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            img = v.findViewById(R.id.img);
            txt = v.findViewById(R.id.txt);
        }
    }

    /**
     * Starting at -1 lets position 0 animate on its first bind. As an activity field, lastPosition
     * is not reset by onStart.
     */
    private int lastPosition = -1;

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // For example, scrolling down binds rows 0 to 3 and each animates. Binding row 1 again
            // on the way back up is skipped, because 1 is not above 3.
            ItemAnimation.animate(viewToAnimate, position, on_attach ? 1 : 2);
            lastPosition = position;
        }
    }
}
