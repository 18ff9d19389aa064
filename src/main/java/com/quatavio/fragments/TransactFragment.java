/*
 * Builds a settings screen: a collapsing toolbar plus a short menu whose rows are a label, an icon
 * and an optional section heading. The labels and icons sit in two parallel arrays, and
 * initializer derives a heading list with repeats blanked before wiring an adapter to the
 * RecyclerView. ContentAdapter reads all three by the same position, and it counts rows by the
 * labels. onCreateView itself only inflates the layout and sets up the toolbar.
 */
package com.quatavio.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.R;
import com.quatavio.utils.ItemAnimation;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;

public class TransactFragment extends Fragment {

    private final boolean on_attach = true;
    View root;
    /**
     * Display headings after blanking repeats; the raw headings go into title.
     */
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> title = new ArrayList<>();
    SharedPreferences prefs;
    /**
     * Parallel to img: index 0 pairs with the first icon, index 1 with the second.
     */
    String[] txt = {"CHANGE PIN","LOG OUT"};
    Integer[] img = {
      R.drawable.ic_change_pin,
      R.drawable.ic_logout,
    };
    RecyclerView recyclerView;
    Intent mIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_transact, container, false);
        initToolbar();
        return root;
    }

    private void initToolbar() {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
        CollapsingToolbarLayout collapsingToolbarLayout = root.findViewById(R.id.collapsing_toolbar);
        AppBarLayout appBarLayout = root.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {


            }
        });
    }

    public void initializer(){
        // Tracing the two "SETTINGS" entries: the first is new and kept, the second is already
        // present and becomes "", giving titles = ["SETTINGS", ""].
        title.add("SETTINGS");
        title.add("SETTINGS");

        // Repeated section titles are blanked so each heading shows only once
        for (String str : title) {
            if (titles.contains(str)) {
                titles.add("");
            } else {
                titles.add(str);
            }
        }
        recyclerView = root.findViewById(R.id.recycler_view);
        ContentAdapter adapter = new ContentAdapter(titles, img, txt);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {


        String[] txt;
        ArrayList<String> title = new ArrayList<>();
        Integer[] img;

        /**
         * Stores the given list and arrays themselves, so later changes to them show up on the
         * next bind.
         */
        ContentAdapter(ArrayList<String> title, Integer[] img, String[] txt) {
            this.title = title;
            this.img = img;
            this.txt = txt;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            View v = li.inflate(R.layout.account_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int pos) {

            // Each row has its own view type (see getItemViewType), so a holder is rebound only at
            // its own position and a heading hidden here never carries over to another row.
            if (title.get(pos).isEmpty()) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setText(title.get(pos));
            }


            holder.txt.setText(txt[pos]);
            holder.img.setImageResource(img[pos]);
            setAnimation(holder.itemView, pos);
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row a distinct view type and its own holder pool.
            return position;
        }

        @Override
        public int getItemCount() {
            // The row count comes from txt, so title and img, read at the same position, must be
            // at least as long.
            return txt.length;
        }

    }


    /**
     * Caches the heading, label and icon views of one account_item row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title, txt;

        public ImageView img;

        private ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            img = v.findViewById(R.id.img);
            txt = v.findViewById(R.id.txt);
        }

    }

    /**
     * Starts at -1 so the row at position 0 also animates.
     */
    private int lastPosition = -1;

    /**
     * Animates only rows beyond the highest position animated so far; with rows 0 and 1 done,
     * rebinding row 0 after a scroll does not animate it again.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            ItemAnimation.animate(viewToAnimate, position, 1);
            lastPosition = position;
        }
    }
}
