/*
 * Shows either the help text or the about text, chosen by which key is present in the fragment
 * arguments. It also sets the shared action bar's title to match and hides that bar's action
 * button.
 */
package com.lorrezo.twentypeaks.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;

public class HelpAboutFragment extends Fragment {

    TextView tv_text;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.help_about_fragment, container, false);

        tv_text = (TextView) v.findViewById(R.id.tv_text);
        String title = "";

        // Only the presence of a key matters; its value is never read. If both keys are present,
        // "about" wins because it is checked second. With no arguments, or with neither key, the
        // title stays empty and the text keeps the layout's default.
        if (getArguments() != null) {
            if (getArguments().containsKey("help")) {
                title = "Help";
                tv_text.setText(R.string.help_text);
            }
            if (getArguments().containsKey("about")) {
                title = "About";
                tv_text.setText(R.string.about_text);
            }
        }

        // The host must be a MainActivity. The bar's custom view is assumed to exist whenever the
        // bar does.
        ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();
        ((MainActivity) getActivity()).lockDrawer(false);
        if (bar != null) {
            Button bt_action = (Button) bar.getCustomView().findViewById(R.id.bt_action);
            if (bt_action != null) {
                bt_action.setVisibility(View.GONE);
            }
            TextView tv_title = (TextView) bar.getCustomView().findViewById(R.id.tv_title);
            if (tv_title != null) {
                tv_title.setText(title);
            }
        }

        return v;
    }
}
