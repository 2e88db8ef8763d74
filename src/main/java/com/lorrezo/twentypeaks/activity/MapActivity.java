/*
 * Hosts one BigMapFragment in the map container and hands it the launching intent's extras,
 * unchanged, as its arguments.
 */
package com.lorrezo.twentypeaks.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.fragments.BigMapFragment;

public class MapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BigMapFragment bigMapFragment = new BigMapFragment();
        Bundle extras = getIntent().getExtras();
        bigMapFragment.setArguments(extras);
        // The layout is set before the transaction so that R.id.map_container exists when the
        // fragment is attached.
        setContentView(R.layout.activity_map);
        getSupportFragmentManager().beginTransaction().replace(R.id.map_container, bigMapFragment).commit();
    }
}
