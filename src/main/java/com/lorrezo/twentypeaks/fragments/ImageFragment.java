package com.lorrezo.twentypeaks.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrezo.twentypeaks.R;

/**
 * One page of a peak's photo pager: shows the saved photo named by the "img_url" argument.
 */
public class ImageFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView iv_image = (ImageView) inflater.inflate(R.layout.image_item, container, false);
        iv_image.setImageURI(Uri.parse(getArguments().getString("img_url")));
        return iv_image;
    }
}
