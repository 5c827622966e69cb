/*
 * Builds one page of the week overview for a week and year pair. It loads that week's daily
 * records, writes the week's date range as the title, puts each record's score on the week chart,
 * and shows the truncated average score and average stars. A tap on today's date in the chart
 * switches MainActivity to the chair home screen. A tap on any other day asks the listener set by
 * setListener to show the day page whose position is the number of seated days before that date.
 */
package com.cysario.smartactive.ui.chair.overview;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.controls.PieChart;
import com.cysario.smartactive.ui.controls.Stars;
import com.cysario.smartactive.ui.controls.WeekChart;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WeekPageFragment extends Fragment {

    /**
     * A weak reference, so this page does not keep the listener alive. It stays null until
     * setListener is called.
     */
    protected WeakReference<com.cysario.smartactive.ui.chair.WeekOverviewFragment> listener;

    public WeekPageFragment() {
    }

    /**
     * A null weekYear stores week 0 and year 0, and these are passed unchanged to getWeekRecords
     * and weekDates.
     */
    public static WeekPageFragment newInstance(DailyStatistics.WeekYear weekYear) {
        WeekPageFragment fragment = new WeekPageFragment();
        Bundle args = new Bundle();

        if (weekYear == null) {
            args.putInt("week", 0);
            args.putInt("year", 0);
        } else {
            args.putInt("week", weekYear.week);
            args.putInt("year", weekYear.year);
        }

        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(com.cysario.smartactive.ui.chair.WeekOverviewFragment listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be present, as newInstance sets them; getInt returns 0 for a missing key.
        int year = getArguments().getInt("year");
        int week =  getArguments().getInt("week");

        View result = inflater.inflate(R.layout.fragment_weekoverview_week, container, false);

        TextView txtOverviewWeek = (TextView) result.findViewById(R.id.txtOverviewWeek);
        WeekChart dcOverweekWeek = (WeekChart) result.findViewById(R.id.dcOverweekWeek);

        dcOverweekWeek.setDayClickListener(new WeekChart.DayClickListener() {
            @Override
            public void onDayClick(Date date) {
                // Open fragment on that day

                int day;

                // Today's date only has an effect when the host is MainActivity; otherwise the tap
                // is ignored.
                if (DateUtils.isToday(date)) {
                    Activity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).showChairHome();
                    }
                } else {
                    // The count of seated days before the tapped date is used as the page position
                    // passed to showDayAt.
                    day = new DailyStatistics().countSeatedDaysBefore(getActivity().getApplicationContext(), date);

                    com.cysario.smartactive.ui.chair.WeekOverviewFragment listener = null;

                    // The tap does nothing if setListener was never called or the listener has
                    // already been collected.
                    if (WeekPageFragment.this.listener != null)
                        listener = WeekPageFragment.this.listener.get();

                    if (listener != null)
                        listener.showDayAt(day);
                }
            }
        });

        txtOverviewWeek.setTypeface(FontManager.getInstance().getRegularFont(result.getContext()));

        List<DailyStatistics> stats = new DailyStatistics().getWeekRecords(getActivity().getApplicationContext(), week, year);
        Date[] dates = DateUtils.weekDates(week, year);

        // The range is shown only when weekDates returns exactly two dates, formatted as day
        // number and short month name; any other length shows a fixed message.
        if(dates.length == 2){
            SimpleDateFormat sdf = new SimpleDateFormat("d LLL");
            txtOverviewWeek.setText(sdf.format(dates[0]) + " - " + sdf.format(dates[1]));
        }else{
            txtOverviewWeek.setText("Geen informatie gevonden");
        }

        int points = 0;
        int stars = 0;

        // With no records, points and stars stay 0, so the pie chart and stars show zero.
        if(stats.size() > 0){

            int count = 0;

            for(int i = 0; i < stats.size(); i++){
                points += stats.get(i).getScore();
                count++;

                stars += stats.get(i).getStars();

                // Each record marks its own date on the chart with that day's score.
                dcOverweekWeek.setDate(stats.get(i).getDate(), stats.get(i).getScore());
            }

            // count always equals stats.size(); division truncates, e.g. scores 70, 75 and 81 sum to
            // 226, and 226 / 3 gives 75.
            points = points / count;
            // The star average also truncates; for example, 3, 4 and 4 stars sum to 11, and 11 / 3
            // gives 3.
            stars = stars / count;

        }else{
            // This clears the date range that was written above, leaving an empty title.
            txtOverviewWeek.setText("");
        }

        ((PieChart) result.findViewById(R.id.pcOverviewWeek)).setProgress(points);
        ((Stars) result.findViewById(R.id.strOverviewWeekRating)).setSelected(stars);

        return result;
    }
}
