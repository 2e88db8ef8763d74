/*
 * Shows the account form while the drawer is locked and the action bar hidden; nothing here undoes
 * either. Register hands the typed name, email and password, with a null photo, to
 * ChooseCountryFragment as arguments. Sign in stores the typed email and password, asks
 * ApiHelper.reAuth to log in with them, and on success marks the user signed in and moves to the
 * loading screen. Sign-in failures show as toasts.
 */
package com.lorrezo.twentypeaks.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.ApiHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Account screen: a new user registers (the country and bike type screens follow), a returning
 * user signs in.
 */
public class AccountFragment extends Fragment {

    /**
     * Set in onCreateView; the click listeners read them only at click time.
     */
    EditText et_full_name;
    EditText et_email;
    EditText et_pass;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        et_full_name = (EditText) view.findViewById(R.id.et_full_name);
        et_email = (EditText) view.findViewById(R.id.et_email);
        et_pass = (EditText) view.findViewById(R.id.et_pass);
        view.findViewById(R.id.bt_register).setOnClickListener(onRegisterClick);
        view.findViewById(R.id.bt_sign_in).setOnClickListener(onSignInClick);

        ((MainActivity) getActivity()).lockDrawer(true);
        ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();
        if (bar != null) bar.hide();
        return view;
    }

    View.OnClickListener onRegisterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The typed values are passed on as they are, empty strings included; nothing is
            // checked here.
            Bundle bundle = new Bundle();
            bundle.putString("full_name", et_full_name.getText().toString());
            bundle.putString("email", et_email.getText().toString());
            bundle.putString("pass", et_pass.getText().toString());
            bundle.putString("photo", null);
            ChooseCountryFragment fragment = new ChooseCountryFragment();
            fragment.setArguments(bundle);
            // Not added to the back stack, so back from the country screen does not return to this
            // form.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    };

    View.OnClickListener onSignInClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SharedPrefsHelper prefs = SharedPrefsHelper.getInstance(getActivity());
            // Saved before the call because reAuth reads the email and password from the prefs,
            // not from its arguments; they stay stored even if sign-in fails.
            prefs.saveEmail(et_email.getText().toString());
            prefs.savePassword(et_pass.getText().toString());
            ApiHelper.reAuth(getActivity(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // reAuth has stored the token and the profile.
                    prefs.setLoginStatus(true);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoadingFragment()).commit();
                }

                // async-http calls this when the error body is not JSON.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(getActivity(), "Sign in refused: wrong email or password", Toast.LENGTH_LONG).show();
                }

                // async-http calls this for a JSON-object error body and for failures with no body
                // at all; an error body that is a JSON array reaches neither toast.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getActivity(), "Sign in failed: no connection to the server", Toast.LENGTH_LONG).show();
                }
            });
        }
    };
}
