package com.cysario.smartactive;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.instructions.pages.SitInstructionsFragment;

import java.lang.ref.WeakReference;

/**
 * Activity to show the video instructions called from first run
 */
public class VideoInstructionsActivity extends android.support.v7.app.ActionBarActivity {

    /**
     * Called on activity creation
     *
     * @param savedInstanceState the default object that allows restoring this activity state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity content
        setContentView(R.layout.activity_first_run_moreinfo);
        Context context = getApplicationContext();

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // Must follow the empty title so no default title shows.
        this.setSupportActionBar(toolbar);

        // Set custom fonts on some views
        FontManager fontManager = FontManager.getInstance();

        TextView payoff = (TextView) toolbar.findViewById(R.id.txtToolbarPayoffAppName);
        payoff.setTypeface(fontManager.getRegularFont(context));

        // Setup back button behaviour
        Button btnBack = (Button) findViewById(R.id.btnGoBackToFirstrun);
        btnBack.setText(context.getResources().getString(R.string.back));
        btnBack.setTypeface(fontManager.getRegularFont(context));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoInstructionsActivity.this.finish();
            }
        });
    }

    /**
     * Shows the HowItWorks Fragment
     */
    protected void showHowItWorksFragment() {
        // Replaces rather than adds, so repeated resumes keep one fragment in the container.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.flHowItWorks, new SitInstructionsFragment());
        transaction.commit();
    }

    /**
     * Called when the activity is resumed from the previous state
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The global reference always points at the latest resumed instance, and any older one is
        // cleared first.
        if (BMAApplication.videoInstructionsActivityRef != null) {
            BMAApplication.videoInstructionsActivityRef.clear();
        }

        BMAApplication.videoInstructionsActivityRef = new WeakReference<>(this);

        showHowItWorksFragment();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so the global reference never outlives this activity.
        if (BMAApplication.videoInstructionsActivityRef != null) {
            BMAApplication.videoInstructionsActivityRef.clear();
        }
        super.onDestroy();
    }
}
