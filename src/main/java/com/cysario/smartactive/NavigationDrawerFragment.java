/*
 * Builds the navigation drawer panel, with rank stars, fixed buttons and a menu list. It forwards
 * every click to MainActivity, which closes the drawer and switches screens after a delay. List
 * positions are passed unchanged to navigateToMenuItem, so the adapter's item order must match the
 * cases there. While resumed, it listens to DeviceManager and tells the adapter to hide the
 * battery whenever the active device reports no battery support.
 */
package com.cysario.smartactive;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.settings.DeviceManagerListener;
import com.cysario.smartactive.helpers.BatteryDrawerAdapter;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.RankNames;
import com.cysario.smartactive.ui.controls.Stars;

/**
 * Navigation drawer menu fragment.
 *
 */
public class NavigationDrawerFragment extends Fragment implements DeviceManagerListener {

    /**
     * Kept so device callbacks can toggle the battery display. It is null until onCreateView runs,
     * which setMenuEnabled guards against.
     */
    protected BatteryDrawerAdapter menuAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Removed again in onPause(), keeping DeviceManager registrations paired.
        DeviceManager.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        DeviceManager.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {

        RelativeLayout drawerLayout = (RelativeLayout) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        FontManager fontManager = FontManager.getInstance();
        Context applicationContext = getActivity().getApplicationContext();

        TextView rankName = (TextView) drawerLayout.findViewById(R.id.txtStars);
        // Rank name and stars are set once here; MainActivity's drawer-open callback refreshes
        // them afterwards.
        rankName.setText(RankNames.getRankName(getActivity()));

        Stars points = (Stars) drawerLayout.findViewById(R.id.mnuStars);
        points.alignLeft();
        points.useWhiteTheme();
        points.setSelected(RankNames.getCurrentRankId());

        // Position 97 maps to showHowItWorksLevels in navigateToMenuItem. Clicks cast getActivity() to
        // MainActivity, so any other type throws ClassCastException.
        drawerLayout.findViewById(R.id.btnMnuStars).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).navigateToMenuItem(97);
            }
        });

        LinearLayout btnMnuToday = (LinearLayout) drawerLayout.findViewById(R.id.btnMnuToday);
        // Today opens the dashboard.
        btnMnuToday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showChairHomeDelayed();
            }
        });

        LinearLayout btnMnuOverview = (LinearLayout) drawerLayout.findViewById(R.id.btnMnuOverview);
        btnMnuOverview.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showWeekOverviewDelayed();
            }
        });

        TextView todayText = (TextView) drawerLayout.findViewById(R.id.btnMnuTodayText);
        todayText.setTypeface(fontManager.getRegularFont(applicationContext));

        TextView statsText = (TextView) drawerLayout.findViewById(R.id.btnMnuOverviewText);
        statsText.setTypeface(fontManager.getRegularFont(applicationContext));

        // This is the same txtStars view as rankName; only its font is set here.
        TextView rank = (TextView) drawerLayout.findViewById(R.id.txtStars);
        rank.setTypeface(fontManager.getRegularFont(applicationContext));

        //MENU -> listview
        menuAdapter = new BatteryDrawerAdapter(getActivity(), "drawer");
        ListView listview = (ListView) drawerLayout.findViewById(R.id.drawer_menu);
        listview.setAdapter(menuAdapter);

        // The clicked position goes straight to navigateToMenuItem. For example, 0 opens the scan
        // screen, 1 and 2 open instruction tabs 0 and 1, 3 opens HowItWorks, 4 opens the challenge
        // and 7 opens chair details. Other positions do nothing.
        AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).navigateToMenuItem(position);
            }
        };
        listview.setOnItemClickListener(mItemClickListener);

        ImageButton btnHelp = (ImageButton) drawerLayout.findViewById(R.id.btnDrawerHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showHelpdeskDelayed();
            }
        });

        ImageButton btnSettings = (ImageButton) drawerLayout.findViewById(R.id.btnDrawerSettings);
        // Settings goes through position 98, which closes the drawer and opens
        // ChairSettingsFragment.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToDetails();
            }
        });

        return drawerLayout;
    }

    /**
     * false makes the adapter hide the battery. Before the view exists, the call is ignored.
     */
    public void setMenuEnabled(boolean isMonitoring){
        //drawer menu
        if (menuAdapter!=null) {
            menuAdapter.setHideBattery(!isMonitoring);
        }
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onBatterySupported(boolean supported) {
        Log.d("BATTERY", "Broadcast received!!!");
        // Battery shows only while the chair's firmware reports it.
        setMenuEnabled(supported);
    }

    @Override
    public void onConnected(boolean connected, ChairController controller) {
    }

    @Override
    public void onDeviceChanged(ChairController controller) {
        // Null controller or firmware without battery level hides the battery.
        setMenuEnabled(controller!=null && controller.supportsBatteryLevel());
    }

}
