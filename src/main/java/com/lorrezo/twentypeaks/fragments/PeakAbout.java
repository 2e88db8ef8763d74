/*
 * Shows one peak's description and a swipeable pager of its photos, with one ImageFragment built
 * per photo URL. When a page is selected, the listener updates the dot indicator and slides a bar
 * across the background to that page's equal-width slot.
 */
package com.lorrezo.twentypeaks.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.model.PeakModel;
import com.lorrezo.twentypeaks.views.Indicator;

import java.util.ArrayList;

public class PeakAbout extends Fragment {

    ViewPager vp_images;
    TextView tv_description;
    PeakModel peakModel;
    ArrayList<Fragment> fragments = new ArrayList<>();
    View indicator, back_indicator;
    Indicator v_indicator;

    /**
     * The 1-based index of the selected page, so the first page is 1 and calculateInicator
     * subtracts 1.
     */
    int pos = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_peak_about, container, false);
        vp_images = (ViewPager) view.findViewById(R.id.vp_images);
        tv_description = (TextView) view.findViewById(R.id.tv_description);

        indicator = view.findViewById(R.id.indicator);
        v_indicator = (Indicator) view.findViewById(R.id.v_indicator);
        back_indicator = view.findViewById(R.id.bac_indicator);

        // The arguments must hold a PeakModel under "peak" and its photos list must be non-null;
        // otherwise this throws.
        peakModel = (PeakModel) getArguments().getSerializable("peak");

        tv_description.setText(peakModel.description_heb);

        ArrayList<String> urls = peakModel.photos;

        // Keeps up to three pages on each side of the current one alive, so nearby photos stay
        // loaded while swiping.
        vp_images.setOffscreenPageLimit(3);
        vp_images.addOnPageChangeListener(onPageChangeListener);

        // The fragments list is a field that outlives the view, so it is cleared to avoid
        // duplicate pages when the view is created again.
        fragments.clear();
        for (String url : urls) {
            Bundle bundle = new Bundle();
            bundle.putString("img_url", url);
            ImageFragment fragment = new ImageFragment();
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

        v_indicator.setCount(fragments.size());

        // The child fragment manager is used because the image pages live inside this fragment.
        PicturesAdapter adapter = new PicturesAdapter(getChildFragmentManager());
        vp_images.setAdapter(adapter);
        return view;
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Converts the pager's 0-based position to the 1-based pos before moving both
            // indicators.
            pos = position + 1;
            v_indicator.setIndicatorPosition(position);
            calculateInicator();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Called only from onPageSelected, so at least one page exists and the division by
     * fragments.size() has a non-zero divisor.
     */
    void calculateInicator() {
        // Each photo gets an equal slot of the background width. The division is done on ints
        // first: with a width of 310 and 3 photos, width is 103, and pos 2 places the bar at x =
        // 103.
        float width = back_indicator.getWidth() / fragments.size();
        ViewGroup.LayoutParams indicatorParams = indicator.getLayoutParams();
        indicator.setLayoutParams(indicatorParams);
        indicator.setX((pos - 1) * width);
    }

    /**
     * Returns the prebuilt ImageFragment instances; FragmentPagerAdapter keeps each one in the
     * child manager once it has been created.
     */
    class PicturesAdapter extends FragmentPagerAdapter {

        public PicturesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
