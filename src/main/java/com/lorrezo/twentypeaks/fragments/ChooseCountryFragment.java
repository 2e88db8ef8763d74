/*
 * Country step of sign-up: fetches the country list from the server and shows it as a grid of
 * names and flags. A tap highlights that country and puts its name in the top text and in the bar
 * title. Next adds the chosen country's id under "country" to the incoming arguments and hands the
 * same bundle to ChooseBikeTypeFragment. selectedCountry and the adapter's selected_item both hold
 * the grid position and change together on each tap.
 */
package com.lorrezo.twentypeaks.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.ApiHelper;
import com.lorrezo.twentypeaks.model.CountryModel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCountryFragment extends Fragment {

    GridView gridView;
    CountriesAdapter adapter;
    int[] fakeData = new int[10];
    TextView tv_top;
    ArrayList<CountryModel> countries = new ArrayList<>();
    /**
     * A grid position, not a country id; it starts at 0, so Next without a tap picks the first
     * country.
     */
    int selectedCountry = 0;
    /**
     * The arguments from the previous step, extended in place and passed on.
     */
    Bundle bundle;
    Button bt_next;
    ActionBar bar;

    AdapterView.OnItemClickListener onCountryClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Both indexes are set together so the highlight and the value Next sends agree.
            adapter.selected_item = i;
            selectedCountry = i;
            adapter.notifyDataSetChanged();
            tv_top.setText(countries.get(i).name);
            if (bar != null) {
                ((TextView) bar.getCustomView().findViewById(R.id.tv_title)).setText(countries.get(i).name);
            }
        }
    };

    View.OnClickListener onNextClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing to choose until the countries have come.
            if (countries.isEmpty())
                return;
            // Turns the position into the server id. With countries [{id 7}, {id 3}] and position
            // 1, "country" is 3.
            bundle.putInt("country", countries.get(selectedCountry).id);
            ChooseBikeTypeFragment fragment = new ChooseBikeTypeFragment();
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();


        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_country, container, false);
        gridView = (GridView) view.findViewById(R.id.gw_countries);
        bt_next = (Button) view.findViewById(R.id.bt_next);
        adapter = new CountriesAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(onCountryClick);
        tv_top = (TextView) view.findViewById(R.id.tv_top);
        bar = ((MainActivity) getActivity()).getSupportActionBar();
        bundle = getArguments();
        // The bar is hidden, but its custom view is replaced by a spinner_item layout whose
        // tv_title holds the country name, centred and empty until a tap.
        if (bar != null) {
            bar.hide();
            bar.setHomeButtonEnabled(false);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowCustomEnabled(true);

            View ab = LayoutInflater.from(getActivity())
                    .inflate(R.layout.spinner_item, null, false);

            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setHomeButtonEnabled(false);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setCustomView(ab);
            ((TextView) bar.getCustomView().findViewById(R.id.tv_title)).setGravity(Gravity.CENTER);
            ((TextView) bar.getCustomView().findViewById(R.id.tv_title)).setText("");
        }

        bt_next.setOnClickListener(onNextClick);
        // The grid stays empty until onSuccess fills countries, and until then Next returns early.
        getCountries();
        return view;
    }

    private void getCountries() {
        ApiHelper.getCountries(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // TypeToken keeps the generic element type, so Gson builds CountryModel objects
                // rather than generic maps.
                Type listType = new TypeToken<ArrayList<CountryModel>>() {
                }.getType();
                // The list is replaced, not merged. The adapter reads this field on every call, so
                // notifyDataSetChanged shows the new list.
                countries = new Gson().fromJson(response.toString(), listType);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                tv_top.setText("Countries could not be loaded: no connection to the server");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                tv_top.setText("Countries could not be loaded: no connection to the server");
            }
        });
    }

    /**
     * Reads the fragment's countries field directly; selected_item is the highlighted grid
     * position.
     */
    class CountriesAdapter extends BaseAdapter {
        public int selected_item = 0;

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public CountryModel getItem(int i) {
            return countries.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled view when one is given. The background is set on every call, so
            // a reused view does not keep the highlight.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.country_grid_item, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.tv_name)).setText(getItem(i).name);
            // The flag URL is a fixed host prefix followed by the icon path from the server.
            Picasso.with(getActivity()).load("http://static.example" + getItem(i).icon).into(((ImageView) view.findViewById(R.id.iv_flag)));
            if (i == selected_item) {
                view.setBackgroundResource(R.drawable.country_grid_item_selected);
            } else {
                view.setBackgroundResource(R.drawable.grid_item_back);

            }
            return view;
        }
    }
}
