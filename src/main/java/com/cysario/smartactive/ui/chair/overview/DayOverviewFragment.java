/*
 * Builds the page for a single day from the "day" argument that newInstance stores. onCreateView
 * passes that value to DailyStatistics.getForTimestamp and, when statistics come back, fills the
 * date title, the pie chart with the day's score, the day chart with its session blocks zoomed by
 * star count, and the star rating. When no statistics are found, only the title is set, to a
 * no-data string.
 */
package com.cysario.smartactive.ui.chair.overview;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.controls.DayChart;
import com.cysario.smartactive.ui.controls.PieChart;
import com.cysario.smartactive.ui.controls.Stars;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DayOverviewFragment extends Fragment {
    /**
     * The stats for this day
     */
    DailyStatistics dayStats;

    public DayOverviewFragment() {
    }

    /**
     * The value is stored under the key "day" and read back in onCreateView as the timestamp for
     * the statistics lookup.
     */
    public static DayOverviewFragment newInstance(int day) {
        DayOverviewFragment fragment = new DayOverviewFragment();
        Bundle args = new Bundle();

        args.putInt("day", day);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_weekoverview_day, container, false);

        // Logs "???" instead of a value when the fragment was created without arguments.
        Log.d("OVERVIEW", "DAY onCreateView: " + ((getArguments() != null) ? getArguments().getInt("day") : "???"));

        // Without arguments the lookup uses 0. The result is kept in dayStats for the lifetime of
        // this view.
        dayStats = DailyStatistics.getForTimestamp(getActivity().getApplicationContext(), (getArguments() != null) ? getArguments().getInt("day") : 0, true);
        // A null result means no record exists for that value, and the charts and stars are then
        // left untouched.
        if (dayStats != null) {
            TextView txtOverviewDay = (TextView) result.findViewById(R.id.txtOverviewDay);

            // The pattern gives the full weekday name, the day number, the full month name and a
            // four-digit year, in the device's default locale.
            txtOverviewDay.setText(new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault()).format(dayStats.getDate()));
            txtOverviewDay.setTypeface(FontManager.getInstance().getRegularFont(result.getContext()));

            ((PieChart) result.findViewById(R.id.pcOverviewDay)).setProgress(dayStats.getScore());
            ((DayChart) result.findViewById(R.id.dcOverweekDay)).setZoomLevel(dayStats.getStars()).setData(dayStats.getSessionBlocks());
            ((Stars) result.findViewById(R.id.strOverviewDayRating)).setSelected(dayStats.getStars());
        } else {
            ((TextView) result.findViewById(R.id.txtOverviewDay)).setText(result.getResources().getString(R.string.overview_day_nodata));
        }

        return result;
    }
}
