/*
 * Shows the signed-in user's edition (road or off road) and whether their account is paid, using
 * user info stored in shared preferences. It then asks the server for the current season and
 * decides again whether the paid banner shows, by matching the stored start and end dates against
 * the season's dates. A single click listener serves four buttons: one submits an activation code,
 * and the others open pages in the browser. The banner is first set from the stored pay flag, and
 * the season response can override it later.
 */
package com.lorrezo.twentypeaks.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.ApiHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.model.SeasonModel;
import com.lorrezo.twentypeaks.model.UserModel;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditionAndPaymentsFragment extends Fragment {

    Button bt_code, bt_action, bt_website, bt_go_to_website;
    EditText et_code;

    TextView tv_account_status, tv_edition_type, tv_code_error, tv_message;

    /**
     * Read once from shared preferences in onCreateView. When it is null, the status texts and
     * paid banner keep whatever the layout defines.
     */
    UserModel userinfo;
    /**
     * Stays null until the season request succeeds; only the JSONObject success callback assigns
     * it.
     */
    SeasonModel seasonModel = null;

    FrameLayout fl_payed;
    FrameLayout fl_loading;
    TextView tv_error;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.edition_and_payments, container, false);

        bt_code = (Button) v.findViewById(R.id.bt_code);
        bt_action = (Button) v.findViewById(R.id.bt_action);
        bt_website = (Button) v.findViewById(R.id.bt_website);

        et_code = (EditText) v.findViewById(R.id.et_code);

        tv_account_status = (TextView) v.findViewById(R.id.tv_account_status);
        tv_edition_type = (TextView) v.findViewById(R.id.tv_edition_type);

        userinfo = SharedPrefsHelper.getInstance(getActivity()).getUserInfo();

        fl_payed = (FrameLayout) v.findViewById(R.id.fl_payed);

        tv_code_error = (TextView) v.findViewById(R.id.tv_code_error);
        tv_message = (TextView) v.findViewById(R.id.tv_message);

        fl_loading = (FrameLayout) v.findViewById(R.id.fl_loading);
        tv_error = (TextView) v.findViewById(R.id.tv_error);

        if (userinfo != null) {
            String bike;
            // The match ignores case and only "road" counts, so any other value, for example
            // "mtb", shows as Off road.
            if (userinfo.bike_type.equalsIgnoreCase("road"))
                bike = "Road";
            else
                bike = "Off road";

            tv_error.setText(getString(R.string.edition_pay_text_road, bike));
            // Only a pay value of exactly 1 counts as active; 0, 2 or any other number shows Not
            // active.
            tv_account_status.setText(userinfo.pay == 1 ? "Active" : "Not active");
            tv_edition_type.setText(userinfo.bike_type.equalsIgnoreCase("road") ? "Road" : "Off road");

            // This is the first guess from the stored flag; on a successful season response the
            // date comparison below sets the banner again.
            if (userinfo.pay == 1) {
                fl_payed.setVisibility(View.VISIBLE);
            } else {
                fl_payed.setVisibility(View.GONE);
            }
        }

        bt_website.setOnClickListener(onClickListener);
        bt_action.setOnClickListener(onClickListener);
        bt_code.setOnClickListener(onClickListener);

        // The cast means the host activity must be a MainActivity. The action bar's custom view is
        // shared with other screens, so this hides its action button and resets its title each
        // time the view is created.
        ActionBar bar = ((MainActivity)getActivity()).getSupportActionBar();
        ((MainActivity)getActivity()).lockDrawer(false);
        if(bar != null) {
            Button bt_action = (Button)bar.getCustomView().findViewById(R.id.bt_action);
            if(bt_action != null) {
                bt_action.setVisibility(View.GONE);
            }
            TextView tv_title = (TextView)bar.getCustomView().findViewById(R.id.tv_title);
            if(tv_title != null) {
                tv_title.setText("Edition & Payment");
            }
        }

        // When offline, the loading overlay is hidden straight away and the banner keeps the state
        // taken from the pay flag.
        if(ApiHelper.isOnline(getActivity())){
            ApiHelper.getSeazone(getActivity(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    seasonModel = new Gson().fromJson(response.toString(), SeasonModel.class);
                    fl_loading.setVisibility(View.GONE);
                    // The account counts as paid when its dates match the current season
                    if (SharedPrefsHelper.getInstance(getActivity()).getUserStartDate().equals(seasonModel.from_date) &&
                            SharedPrefsHelper.getInstance(getActivity()).getUserEndDate().equals(seasonModel.to_date))
                        fl_payed.setVisibility(View.VISIBLE);
                    else
                        fl_payed.setVisibility(View.GONE);
                }
            });
        } else {
            fl_loading.setVisibility(View.GONE);
            tv_message.setText("No internet connection");
        }

       // This is assigned before onCreateView returns, so it is set by the time any click reaches
       // the shared listener, which reads its id.
       bt_go_to_website = (Button) v.findViewById(R.id.bt_go_to_website);
        bt_go_to_website.setOnClickListener(onClickListener);

        return v;
    }

    /**
     * Dispatches by comparing the clicked view's id with each button's id. The checks are separate
     * ifs, and the two website buttons share one branch.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == bt_code.getId()) {
                // On success the activity is restarted so the new account state is loaded
                ApiHelper.payActivate(getActivity(), et_code.getText().toString(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // JsonHttpResponseHandler calls the onSuccess overload that matches the
                        // body's shape (raw string, object or array). Each overload therefore does
                        // the same thing: it finishes the activity and restarts it with its own
                        // intent.
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        startActivity(intent);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        startActivity(intent);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        tv_code_error.setText(R.string.err_incorect_orinvalid_code_edition);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                });
            }

            // Opens the registration page in whatever app handles ACTION_VIEW for an http URI,
            // usually a browser.
            if (v.getId() == bt_action.getId()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://summitride.example/register"));
                startActivity(browserIntent);
            }

            if (v.getId() == bt_website.getId() || v.getId() == bt_go_to_website.getId()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://summitride.example"));
                startActivity(browserIntent);
            }
        }
    };
}
