package com.cysario.smartactive.tips;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.helpers.DateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The tips that were shown recently. The tip codes shown in the last 20 days are loaded from the
 * tip_history table, newest first, together with the date on which each was shown.
 */
public class TipHistory {
    /**
     * Maps each tip code to the day-start date of its latest showing. Insertion order is newest
     * first, which firstCode and secondCode rely on.
     */
    private LinkedHashMap<String, Integer> recentCodes;
    private Context context;

    public TipHistory(Context context) {
        recentCodes = new LinkedHashMap<>();
        this.context = context;
        loadHistory();
    }

    // MEMORY
    // ------

    /**
     * Returns a tip code found in recentCodes at the index. The caller is responsible for handling a
     * null value.
     *
     * @param index The index to retrieve at
     * @return Returns the tip code found at the index in recentCodes, or null if there's no code at
     * the given index.
     */
    protected String codeAt(int index) {
        // The keys are copied on every call, so index 0 is the most recently shown code.
        List<String> list = new ArrayList<>(recentCodes.keySet());
        if (index < list.size()) {
            return list.get(index);
        } else {
            return null;
        }
    }

    /**
     * Returns whether a certain tip code is in the loaded history.
     *
     * @param tipCode - The tip code to check.
     * @return Returns true if the tip was shown in the last 20 days.
     */
    public boolean hasRecent(String tipCode) {
        return recentCodes.containsKey(tipCode);
    }

    public String firstCode() {
        return codeAt(0);
    }

    public String secondCode() {
        return codeAt(1);
    }

    /**
     * Returns whether a tip code was shown in the last amount of days passed.
     *
     * @param tipCode The tip code to check.
     * @param days    The number of days to check.
     * @return Returns true if the tip was shown on or after DateUtils.startOfDaysAgo(days), or false
     * otherwise. Returns false if the tip code isn't in the history.
     */
    public boolean wasShownWithin(String tipCode, int days) {
        boolean result = false;
        Integer lastDate = recentCodes.get(tipCode);
        if (lastDate != null) {
            // Example: with days 4, true if the stored date is on or after the start of the day
            // four days ago.
            int earliestPermittedDate = DateUtils.startOfDaysAgo(days);
            result = (lastDate >= earliestPermittedDate);
        }
        return result;
    }

    /**
     * Helper function that adds the tip history of the last 20 days from the database to the
     * dictionary of recent tip codes. The key attributes are: tipcode, date.
     * Each code keeps the latest date on which it was shown.
     */
    protected void loadHistory() {
        SQLiteDatabase db = ChairDatabase.getInstance(context).getReadableDatabase();
        // DISTINCT applies to the code and date together, so a code shown on several days returns
        // several rows.
        String sql = "SELECT DISTINCT tipcode, date FROM tip_history WHERE date >= " + DateUtils.startOfDaysAgo(20) + " ORDER BY date DESC ";
        Cursor data = db.rawQuery(sql, new String[0]);
        try {
            // With no rows the map stays empty. The finally block still closes the cursor.
            if (data.getCount() == 0) {
                return;
            }

            data.moveToFirst();
            while (!data.isAfterLast()) {
                String tipCode = data.getString(data.getColumnIndex("tipcode"));
                // Rows come newest first; keep the first (latest) date of each code.
                if (!recentCodes.containsKey(tipCode)) {
                    recentCodes.put(tipCode, data.getInt(data.getColumnIndex("date")));
                }
                data.moveToNext();
            }
        } finally {
            data.close();
        }
    }
}
