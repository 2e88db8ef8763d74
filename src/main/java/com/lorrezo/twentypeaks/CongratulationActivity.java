/*
 * Looks up the saved peak whose ID came in the "peakID" extra, greets the rider by that peak's
 * name, and leaves through the back button to this activity's parent.
 */
package com.lorrezo.twentypeaks;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.model.PeakModel;

/**
 * Opened from the finish notification: congratulates the rider on the peak just climbed.
 */
public class CongratulationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulation);

        // A missing extra gives -1; whenever the lookup returns null, the greeting falls back to
        // the generic text.
        PeakModel peak = DBHelper.getSavedPeakByID(getIntent().getIntExtra("peakID", -1), this);
        ((TextView) findViewById(R.id.tv_congratulation)).setText(peak != null
                ? "Congratulation! You have reached " + peak.name + "!"
                : "Congratulation! You have reached the peak!");

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes up to the parent activity declared for this one instead of just finishing.
                NavUtils.navigateUpFromSameTask(CongratulationActivity.this);
            }
        });
    }
}
