package com.cysario.smartactive.ui.chair.ble;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.settings.ChairController;

/**
 * Shows BLE device scan screen
 *
 */
public class BLEScanActivity extends android.support.v7.app.ActionBarActivity implements ChairScanFragment.ScanFragmentListener {
    /**
     * The continue button lets the user leave at any time; the scan itself runs in
     * ChairScanFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blescan);

        /**
         * A button for the user to continue to MainActivity without waiting for the scan
         */
        Button btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setTypeface(FontManager.getInstance().getRegularFont(getApplicationContext()));
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });
    }

    /**
     * Opens up MainActivity with the leveling and start fragment extras.
     */
    protected void openMainActivity() {
        Intent intent = new Intent(BLEScanActivity.this, MainActivity.class);
        intent.putExtra("leveling", 0);
        intent.putExtra("INTENT_START_FRAGMENT", -1);

        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume puts a new ChairScanFragment into flScanHost, replacing any earlier one.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ChairScanFragment fragment = new ChairScanFragment();
        ft.replace(R.id.flScanHost, fragment);

        ft.commit();
    }

    /**
     * Leaves the user on this screen; the continue button stays the way on.
     */
    @Override
    public void onBluetoothUnavailable() {
    }

    @Override
    public void onChairSelected(ChairController controller) {
        // A non-null controller gets openGatt() before leaving; MainActivity opens
        // either way.
        if (controller != null)
            controller.openGatt();

        openMainActivity();
    }
}
