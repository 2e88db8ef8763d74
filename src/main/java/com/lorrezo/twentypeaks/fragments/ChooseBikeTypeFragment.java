/*
 * Last step of sign-up: the user picks Road or Off road from a spinner, which shows that type's
 * name, description and picture, and Finish sends the registration. The email, password, full
 * name, country id and photo come from this fragment's arguments, with the chosen type added in
 * lower case. On success the returned user is saved through SharedPrefsHelper and broadcast, and a
 * LoadingFragment replaces this screen. The string and JSON-object failure callbacks show a toast.
 */
package com.lorrezo.twentypeaks.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.ApiHelper;
import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.model.Bike;
import com.lorrezo.twentypeaks.model.UserModel;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseBikeTypeFragment extends Fragment {

    AppCompatSpinner sp_bike_type;
    TextView tv_description;
    TextView tv_type_name;
    ImageView iv_bike;
    /**
     * bikes and strBikes share indexes: the spinner shows strBikes, and the selected position i
     * reads bikes[i].
     */
    Bike[] bikes = new Bike[2];
    String[] strBikes = new String[2];
    Button bt_finish;
    /**
     * Starts as "Road", the spinner's first item, so a registration sent before any selection
     * event still sends "road".
     */
    String selected_bike = "Road";


    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            tv_type_name.setText(bikes[i].type);
            tv_description.setText(bikes[i].description);
            iv_bike.setImageResource(bikes[i].image_res);
            // The displayed type string is what registration sends, lower-cased, so "Off road" is
            // sent as "off road".
            selected_bike = bikes[i].type;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_bike_type, container, false);
        sp_bike_type = (AppCompatSpinner) view.findViewById(R.id.sp_bike_type);
        tv_description = (TextView) view.findViewById(R.id.tv_type_description);
        tv_type_name = (TextView) view.findViewById(R.id.tv_type_name);
        iv_bike = (ImageView) view.findViewById(R.id.iv_bike);
        bikes[0] = new Bike("Road", R.drawable.icn_road, "Bicycle intended for fast riding on paved roads. Road bikes feature light aluminum or carbon fiber frame, narrow 700 mm diameter wheels, tire pressure greater than 100 psi and “heavy” gear ratios that favor high speeds. \nTwenty Peaks Israel 2016 Road edition features 20 peaks, 448 Km and 16,365 m climbing.");
        strBikes[0] = "Road";
        bikes[1] = new Bike("Off road", R.drawable.icn_offroad, "Bicycle build for single-road and off road cycling. Most MTB are equipped with front or dual wheel suspension, 26, 27.5 or 29 inch wheels, much lower tire pressure than road bikes and disc brakes .\nTwenty Peaks Israel 2016 MTB edition features 20 peaks, 410 Km and 15,340 m climbing.");
        strBikes[1] = "Off road";

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, R.id.tv_title, strBikes);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        sp_bike_type.setAdapter(adapter);
        sp_bike_type.setOnItemSelectedListener(onItemSelectedListener);
        // The cast requires this fragment to be hosted by MainActivity.
        ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();
        if (bar != null) bar.hide();
        bt_finish = (Button) view.findViewById(R.id.bt_finish);
        bt_finish.setOnClickListener(onClickListener);
        return view;

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            registrationRequest();
        }
    };

    /**
     * The arguments must hold email, pass, full_name, country and photo; bundle is read again in
     * onSuccess to save the password.
     */
    private void registrationRequest() {
        Bundle bundle = getArguments();
        String photo = bundle.getString("photo");

        ApiHelper.registration(bundle.getString("email"), bundle.getString("pass"),
                bundle.getString("full_name"), bundle.getInt("country"), selected_bike.toLowerCase(), photo, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Parses the whole response JSON into a UserModel, whose email, auth_key
                        // and full_name are then saved, and the login status is set to true.
                        UserModel user = new Gson().fromJson(response.toString(), UserModel.class);
                        SharedPrefsHelper.getInstance(getActivity()).saveEmail(user.email);
                        SharedPrefsHelper.getInstance(getActivity()).saveUserToken(user.auth_key);
                        SharedPrefsHelper.getInstance(getActivity()).setLoginStatus(true);
                        SharedPrefsHelper.getInstance(getActivity()).savePassword(bundle.getString("pass"));
                        SharedPrefsHelper.getInstance(getActivity()).setUserName(user.full_name);
                        Broadcasts.updateUserProfile(user, getActivity());

                        // The screen moves on only after the login data has been saved.
                        loadPeaks();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // The server's reason, e.g. an email already registered.
                        Toast.makeText(getActivity(), "Registration failed: " + responseString, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Toast.makeText(getActivity(), "Registration failed: no connection to the server", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                }
        );


    }

    /**
     * Swaps in LoadingFragment without adding to the back stack. commit throws
     * IllegalStateException if the activity has already saved its state, and the catch absorbs
     * that.
     */
    private void loadPeaks() {
        try {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoadingFragment()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
