/*
 * Landing screen. When the AccountActive preference equals 2 it forwards to LoginActivity;
 * otherwise it shows a three-page image slider with a title, a brief and position dots, advancing
 * every 3 seconds. Two buttons lead to account activation (only when online) or to SignInActivity,
 * and each way out finishes this activity first. The slider text and images come from three static
 * arrays read with the same index, and the auto-advance callback is removed in onDestroy.
 */
package com.quatavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quatavio.apis.RestApiRequests;
import com.quatavio.models.Image;
import com.quatavio.signup.AccountActivation;
import com.quatavio.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends AppCompatActivity {
    Intent mIntent;
    Button btnActivate;
    SharedPreferences prefs;
    /**
     * Copy of the AccountActive preference; 2 is the value SignInActivity stores for an activated
     * account.
     */
    int AccActive=0;

    private View parent_view;

    /**
     * These three arrays are read with the same index, and the loop length comes from this one, so
     * all three must stay the same length.
     */
    private static final int[] array_image_place = {
            R.drawable.slider_tea_leaf,
            R.drawable.slide_avocado_seed,
            R.drawable.slider_macadamia
    };

    private static final String[] array_title_place = {
            "Enabling farmers view their supplies history.",
            "Use this app to boost your venture.",
            "Your farming business need."
    };
    private static final String[] array_brief_place = {
            "The App your farming business need",
            "Avocado",
            "Macadamia"
    };

    private AdapterImageSlider adapterImageSlider;
    private LinearLayout layout_dots;
    private ViewPager viewPager;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, here the
     * main thread.
     */
    private final Handler handler = new Handler();
    private Runnable runnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AccActive= this.prefs.getInt("AccountActive", 0);
        // The method goes on after this branch, so the slider and buttons are still set up for the
        // finishing activity.
        if(AccActive==2) {
            finish();
            mIntent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(mIntent);
        }
        initComponent();
        parent_view = findViewById(android.R.id.content);
        Tools.setSystemBarColor(this);
        btnActivate        = findViewById(R.id.btnActivate);
        btnActivate.setOnClickListener(view -> {
            // Activation needs a connection; signing in below has no such gate here because
            // SignInActivity checks it itself.
            if (new RestApiRequests(getApplicationContext()).isOnline()) {
                finish();
                mIntent = new Intent(getApplicationContext(), AccountActivation.class);
                startActivity(mIntent);
            } else
                Toasty.error(this, "You are not online!!!!", Toast.LENGTH_LONG).show();
        });

        findViewById(R.id.sign_in).setOnClickListener( view -> {
            finish();
            mIntent = new Intent(getApplicationContext(),SignInActivity.class);
            startActivity(mIntent);
        });
    }

    private void initComponent() {
        layout_dots = findViewById(R.id.layout_dots);
        viewPager = findViewById(R.id.pager);

        // Created with an empty list and filled through setItems, which notifies the pager of the
        // change.
        adapterImageSlider = new AdapterImageSlider(this, new ArrayList<>());

        List<Image> items = new ArrayList<>();
        for (int i = 0; i < array_image_place.length; i++) {
            Image img = new Image();
            img.image = array_image_place[i];
            // The drawable is loaded into imageDrw, but the adapter displays the page from the
            // resource id in img.image.
            img.imageDrw = getResources().getDrawable(img.image);
            img.name = array_title_place[i];
            img.brief = array_brief_place[i];
            items.add(img);
        }

        adapterImageSlider.setItems(items);

        viewPager.setAdapter(adapterImageSlider);

        // displaying the first image
        viewPager.setCurrentItem(0);
        // Draws the dots with page 0 marked, matching the title and brief set next.
        addBottomDots(layout_dots, adapterImageSlider.getCount(), 0);
        ((TextView)findViewById(R.id.title)).setText(items.get(0).name);
        ((TextView)findViewById(R.id.brief)).setText(items.get(0).brief);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((TextView)findViewById(R.id.title)).setText(items.get(position).name);
                ((TextView)findViewById(R.id.brief)).setText(items.get(position).brief);
                addBottomDots(layout_dots, adapterImageSlider.getCount(), position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The page count is fixed here at 3, the number of items.
        startAutoSlider(adapterImageSlider.getCount());
    }

    /**
     * Rebuilds every dot on each call and fills only the one at index current, which must be below
     * size. The 15 and 10 are raw pixels, because LayoutParams and setMargins take pixel values.
     */
    private void addBottomDots(LinearLayout layout_dots, int size, int current) {
        ImageView[] dots = new ImageView[size];

        layout_dots.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            int width_height = 15;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(width_height, width_height));
            params.setMargins(10, 10, 10, 10);
            dots[i].setLayoutParams(params);
            dots[i].setImageResource(R.drawable.shape_circle_outline);
            layout_dots.addView(dots[i]);
        }

        // Guards the empty case, where there is no dot to fill.
        if (dots.length > 0) {
            dots[current].setImageResource(R.drawable.shape_circle);
        }
    }

    /**
     * Static, so it holds the activity only through the field passed in, which it uses for the
     * inflater and for image loading.
     */
    private static class AdapterImageSlider extends PagerAdapter {

        private final Activity act;
        private List<Image> items;

        // constructor
        private AdapterImageSlider(Activity activity, List<Image> items) {
            this.act = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public void setItems(List<Image> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Image o = this.items.get(position);

            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, then added by hand, because instantiateItem itself must
            // add the page to the container.
            View v = inflater.inflate(R.layout.start_slider_image, container, false);

            ImageView image = v.findViewById(R.id.image);
            Tools.displayImageOriginal(act, image, o.image);

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast needs the root view of start_slider_image to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view is used as its own key object, so a page matches only the exact view
            // returned by instantiateItem.
            return view == object;
        }

    }
    /**
     * Moves to the next page every 3000 ms and wraps to the start; with count 3, page 2 goes to 3,
     * which resets to 0. Each run schedules the next one, so it keeps going until its callbacks
     * are removed.
     */
    private void startAutoSlider(final int count) {
        runnable = () -> {
            int pos = viewPager.getCurrentItem();
            pos = pos + 1;
            if (pos >= count) pos = 0;
            viewPager.setCurrentItem(pos);
            handler.postDelayed(runnable, 3000);
        };
        handler.postDelayed(runnable, 3000);
    }

    @Override
    public void onDestroy() {
        // Removing the pending callback stops the slider from touching the pager after the
        // activity is destroyed.
        if (runnable != null) handler.removeCallbacks(runnable);
        super.onDestroy();
    }

}
