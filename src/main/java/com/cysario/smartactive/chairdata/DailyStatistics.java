/*
 * Keeps one row per calendar day in the daily_statistics table, keyed by the day's start in epoch
 * seconds, and scores how a day was spent sitting. computeStatistics takes a day's sit blocks,
 * merges those closer than the level's break interval, and splits each merged block into seated
 * and sedentary seconds against the level's seat-time threshold. It then derives overall, morning
 * and afternoon scores and saves the row. It finishes with recalculateStreak, which reads recent
 * scores and may move the level in AppSettings, restamp today's row and post a prompt on the main
 * thread. The remaining methods are read queries, the CSV export and schema upgrades.
 */
package com.cysario.smartactive.chairdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.TableRecord;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.chairdata.ChairSitSessions.SitSession;
import com.cysario.smartactive.chairdata.ChairSitSessions.SitSessionList;
import com.cysario.smartactive.ui.push.LevelChangePrompt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Each instance mirrors one row; a row id below 1 marks a record that save will insert rather than
 * update, and week and year are derived from date whenever either is still 0.
 */
public class DailyStatistics extends TableRecord {

    /**
     * Sums over one week: seated and sedentair are seconds, and total is seated plus sedentair;
     * every field stays 0 when no row matches.
     */
    public class WeekTotals {
        public int breaks;
        public int seated;
        public int sedentair;
        public int total;
    }

    /**
     * A week number and year pair as stored in the week and year columns.
     */
    public class WeekYear {
        public int week;
        public int year;
    }

    protected boolean active = true;
    protected int absent;
    protected int afternoonScore;
    protected int breaks;
    protected int breaksAfternoon;
    protected int breaksMorning;
    /**
     * Result of the last recalculateStreak: +1 for a level up, -1 for a level down, 0 for no
     * change.
     */
    protected int lastLevelChange = 0;
    protected int morningScore;
    /**
     * When true, computeStatistics records the analysed date's seconds as the last compile day
     * instead of calling updateLastCompileDay.
     */
    protected boolean timestamped = false;
    protected int score;
    /**
     * Seconds of sitting that fell within the threshold; sedentair holds the seconds past it plus
     * short gaps counted after long blocks.
     */
    protected int seated;
    protected int sedentair;
    /**
     * Number of sit blocks; setSessionBlocks keeps it equal to the list size, and fromCursor sets
     * it straight from the column without loading blocks.
     */
    protected int sessions;
    /**
     * The level from 1 to 5 that the day was scored at.
     */
    protected int stars;
    protected int week;
    protected int year;
    protected SitSessionList sessionBlocks;
    protected Date date;
    /**
     * Static, so it is shared by every instance; it only gates posting the level-change prompt in
     * evaluateLevelUp.
     */
    protected static boolean notificationsEnabled = true;

    public DailyStatistics() {
    }

    /**
     * Counts every row with seated time through TableRecord.countRows, including today's row if it
     * has any.
     */
    public int countSeatedDays(Context context) {
        int result = super.countRows(context, "seated > 0");
        return result;
    }

    /**
     * Counts seated days strictly before the start of the day containing before, so a time late on
     * some day still excludes that whole day.
     */
    public int countSeatedDaysBefore(Context context, Date before) {
        int dayStart = DateUtils.getDayBoundary(DateUtils.BOUNDARY_START, before);

        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getReadableDatabase();
        String sql = "SELECT COUNT(*) FROM " + this.getTableName() + " WHERE " +
                "day" + " < ? " + " AND " + "seated" + " > 0 " + " ORDER BY " +
                "day";
        String[] params = new String[]{Integer.toString(dayStart)};

        int result = 0;
        Cursor cursor = database.rawQuery(sql, params);
        try {
            // COUNT(*) yields exactly one row, so after moveToFirst column 0 holds the count.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                result = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Appends one line per row to the file that super.exportCsv returns, and returns quietly when
     * there is no file or no writer can be opened. The CSV seated column holds seated plus
     * sedentair, sedentair holds sedentair, and dynamic holds the raw seated value.
     */
    public void exportCsv(Context context) {
        File csv = super.exportCsv(context, this.getTableName());
        if (csv == null) {
            return;
        }
        BufferedWriter bufferedWriter;
        try {
            // The FileWriter is opened in append mode, so whatever super.exportCsv already wrote
            // to the file stays in front of these lines.
            bufferedWriter = new BufferedWriter(new FileWriter(csv, true));
        } catch (IOException e) {
            return;
        }

        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM daily_statistics",
                new String[0]);

        boolean firstLoop = true;

        try {
            try {
                StringBuilder strBuilder;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    strBuilder = new StringBuilder();
                    // The header is written only together with the first record, so an empty table
                    // adds no header line at all.
                    if (firstLoop) {
                        //generate header
                        strBuilder.append("id,");
                        strBuilder.append("day,");
                        strBuilder.append("week,");
                        strBuilder.append("year,");
                        strBuilder.append("starrating,");
                        strBuilder.append("score,");
                        strBuilder.append("seated,");
                        strBuilder.append("absent,");
                        strBuilder.append("breaks,");
                        strBuilder.append("sedentair,");
                        strBuilder.append("dynamic,");
                        strBuilder.append("morning_score,");
                        strBuilder.append("afternoon_score");

                        bufferedWriter.append(strBuilder);
                        bufferedWriter.newLine();
                        strBuilder.setLength(0);
                        firstLoop = false;
                    }

                    //generate records
                    Date day = new Date();
                    // The day column holds seconds; the cast to long happens before multiplying by
                    // 1000, so large values do not overflow int.
                    day.setTime((long) (cursor.getInt(cursor.getColumnIndex
                            ("day"))) * 1000L);
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("id")));
                    strBuilder.append(",");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
                            Locale.getDefault());
                    strBuilder.append(sdf.format(day));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("week")));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("year")));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("stars")));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("score")));
                    strBuilder.append(",");
                    // Exported as total sitting time. Example: seated 5400 and sedentair 600 are
                    // written as 6000.
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("seated"))
                            + cursor.getInt(cursor.getColumnIndex("sedentair")));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("absent")));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("breaks")));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("sedentair")));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("seated")));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("score_morning")));
                    strBuilder.append(",");
                    strBuilder.append(cursor.getInt(cursor.getColumnIndex("score_afternoon")));

                    bufferedWriter.append(strBuilder);
                    bufferedWriter.newLine();
                    strBuilder.setLength(0);

                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
                bufferedWriter.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Sums seated per year and week over all rows and keeps only groups whose sum is above 0, in
     * ascending year then week. Example: two rows in one week with seated 0 and 600 sum to 600, so
     * that week is listed.
     */
    public List<WeekYear> getWeeksWithSeated(Context context) {
        List<WeekYear> weeks = new ArrayList<WeekYear>();

        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getReadableDatabase();
        String sql = "SELECT year,week, SUM(seated) AS seated FROM " +
                this.getTableName() + " GROUP BY year,week" + " ORDER BY " +
                "year,week";
        String[] params = new String[]{};

        Cursor cursor = database.rawQuery(sql, params);
        try {
            cursor.moveToFirst();
            // The do-while reads before it checks isAfterLast, so the count check stops it from
            // reading an empty cursor.
            if (cursor.getCount() > 0) {
                final int WEEK = cursor.getColumnIndex("week");
                final int YEAR = cursor.getColumnIndex("year");
                final int SEATED = cursor.getColumnIndex("seated");
                do {
                    if (cursor.getInt(SEATED) > 0) {
                        WeekYear weekYear = new WeekYear();
                        weekYear.week = cursor.getInt(WEEK);
                        weekYear.year = cursor.getInt(YEAR);
                        weeks.add(weekYear);
                    }
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } finally {
            cursor.close();
        }
        return weeks;
    }

    /**
     * True only when getRecent finds three days before today and all three have 5 stars; stars is
     * the level the day was scored at, not its score.
     */
    public static boolean hasGoodRecentStreak(Context context) {
        boolean result = false;
        List<DailyStatistics> recent = DailyStatistics.getRecent(context, 3);
        if (recent.size() >= 3) {
            result = true;
            for (DailyStatistics stat : recent) {
                if (stat.getStars() != 5) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * GROUP BY with a fixed week and year yields at most one row; the isAfterLast check leaves
     * every field at 0 when there is none.
     */
    public WeekTotals getWeekTotals(Context context, int week, int year) {
        WeekTotals results = new WeekTotals();
        int BREAKS, SEATED, SEDENTAIR;
        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getReadableDatabase();
        String sql = "SELECT SUM(breaks) AS breaks, SUM(seated) AS " +
                "seated, SUM(sedentair) AS sedentair" + " FROM " +
                this.getTableName() + " WHERE week = ? AND year = ? " +
                " GROUP BY year,week";
        String[] params = new String[]{
                Integer.toString(week),
                Integer.toString(year)
        };
        Cursor cursor = database.rawQuery(sql, params);

        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                BREAKS = cursor.getColumnIndex("breaks");
                results.breaks = cursor.getInt(BREAKS);
                SEATED = cursor.getColumnIndex("seated");
                results.seated = cursor.getInt(SEATED);
                SEDENTAIR = cursor.getColumnIndex("sedentair");
                results.sedentair = cursor.getInt(SEDENTAIR);
                results.total = results.seated + results.sedentair;
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    /**
     * Only days with seated time in the given week are returned, each built through fromCursor.
     */
    public List<DailyStatistics> getWeekRecords(Context context, int week, int
            year) {
        List<DailyStatistics> dailyRecords = new ArrayList<DailyStatistics>();

        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getReadableDatabase();

        String sql = "SELECT * " + " FROM " + this.getTableName() +
                " WHERE week = ? AND year = ? " + " AND " + "seated" + " > 0 " +
                " ORDER BY " + "year,week";

        String[] params = new String[]{
                Integer.toString(week),
                Integer.toString(year)
        };

        Cursor cursor = database.rawQuery(sql, params);
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    dailyRecords.add(fromCursor(cursor));
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } finally {
            cursor.close();
        }

        return dailyRecords;
    }

    /**
     * Same as getRecentFiltered without the session filter.
     */
    public static List<DailyStatistics> getRecent(Context context, int size) {
        return getRecentFiltered(context, size, false);
    }

    /**
     * A size of 0 or less becomes 3. Only days before the start of today count, and with
     * sessionsOnly only days with at least one block. The newest days come first.
     */
    public static List<DailyStatistics> getRecentFiltered(Context context,
                                                          int size, boolean
                                                                  sessionsOnly) {

        List<DailyStatistics> dailyRecords = new ArrayList<DailyStatistics>();
        if (size <= 0) {
            size = 3;
        }
        // Start of today in seconds, in the same form as the day column, so day < TODAY leaves
        // today out.
        final int TODAY = DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START);

        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getReadableDatabase();
        String sql = "SELECT * "
                + " FROM " + "daily_statistics"
                + " WHERE day < ? "
                + (sessionsOnly ? " AND sessions > 0 " : "")
                + " ORDER BY " + "day" + " DESC "
                + " LIMIT " + size;
        String[] params = new String[]{Integer.toString(TODAY)};

        Cursor cursor = database.rawQuery(sql, params);
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    dailyRecords.add(fromCursor(cursor));
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } finally {
            cursor.close();
        }

        return dailyRecords;
    }

    /**
     * Returns day values in seconds for every seated day before today, in ascending order.
     */
    public List<Integer> getSeatedDays(Context context) {
        List<Integer> dailyRecords = new ArrayList<Integer>();
        final int TODAY = DateUtils.getDayBoundary(DateUtils.BOUNDARY_START, new Date());

        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getReadableDatabase();

        String sql = "SELECT day" + " FROM " + this.getTableName() + " WHERE " +
                "day" + " < ? " + " AND " + "seated" + " > 0 " + " ORDER BY " +
                "day";
        String[] params = new String[]{Integer.toString(TODAY)};

        Cursor cursor = database.rawQuery(sql, params);
        try {
            cursor.moveToFirst();
            // The column index is taken before the count check, but it is only used inside the
            // loop once rows exist.
            final int DAY = cursor.getColumnIndex("day");
            if (cursor.getCount() > 0) {
                do {
                    int day = cursor.getInt(DAY);
                    dailyRecords.add(day);
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } finally {
            cursor.close();
        }

        return dailyRecords;
    }

    /**
     * True only when exactly one row has today's start as its day; both no row and duplicate rows
     * give false.
     */
    public boolean hasTodayRecord(Context context) {
        final int TODAY = DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START);
        String sql = "day = " + TODAY; //StartOfDay
        int rowCount = countRows(context, sql);

        return (1 == rowCount);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break, so every step from oldVersion onward runs in order. Example:
        // oldVersion 16 creates the seated index, then adds both break columns, then the sessions
        // column and its index. An oldVersion that matches no case runs nothing.
        switch (oldVersion) {
            case 12:
                db.execSQL("ALTER TABLE daily_statistics ADD COLUMN " +
                        "week INTEGER");
                db.execSQL("ALTER TABLE daily_statistics ADD COLUMN " +
                        "year INTEGER");
                db.execSQL("CREATE INDEX IF NOT EXISTS weekyearinfo ON " +
                        "daily_statistics (week,year)");
            case 15:
                db.execSQL("ALTER TABLE daily_statistics ADD COLUMN " +
                        "score_morning INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE daily_statistics ADD COLUMN " +
                        "score_afternoon INTEGER DEFAULT 0");
            case 16:
                db.execSQL("CREATE INDEX seated ON daily_statistics " +
                        "(" + "seated" + ")");
            case 23:
                db.execSQL("ALTER TABLE daily_statistics ADD COLUMN " +
                        "breaks_morning INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE daily_statistics ADD COLUMN " +
                        "breaks_afternoon INTEGER DEFAULT 0");
            case 26:
                db.execSQL("ALTER TABLE daily_statistics ADD COLUMN " +
                        "sessions INTEGER DEFAULT 0");
                db.execSQL("CREATE INDEX sessionblocks ON daily_statistics"
                        + " (" + "sessions" + ")");
        }
    }

    /**
     * Writes every field as one row; week and year are filled first from the date when they are
     * still 0.
     */
    public void save(Context context) {
        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getWritableDatabase();

        // Decided before anything else: a row id below 1 means the record was never stored.
        boolean add = (this.getRowId() < 1);

        this.updateWeekYear();

        ContentValues values = new ContentValues();
        values.put("day", this.getDay());
        values.put("stars", this.getStars());
        values.put("score", this.getScore());
        values.put("seated", this.getSeated());
        values.put("absent", this.getAbsent());
        values.put("breaks", this.getBreaks());
        values.put("sedentair", this.getSedentair());
        values.put("week", this.getWeek());
        values.put("year", this.getYear());
        values.put("score_morning", this.getMorningScore());
        values.put("score_afternoon", this.getAfternoonScore());
        values.put("breaks_morning", this.getBreaksMorning());
        values.put("breaks_afternoon", this.getBreaksAfternoon());

        // getSessionCount matches the block list size whenever the blocks were set through
        // setSessionBlocks.
        values.put("sessions", this.getSessionCount());

        if (add) {
            // SQLiteDatabase.insert returns -1 on failure, which leaves the id below 1, so the
            // next save tries an insert again.
            setRowId(database.insert(getTableName(), "", values));
        } else {
            database.update(this.getTableName(), values, "id= ?",
                    new String[]{Long.toString(this.getRowId())});
        }
    }

    /**
     * Matches the row whose day equals the start of the given date's day and counts it only if it
     * has seated time.
     */
    public static boolean hasSeatedOn(Context context, Date date) {
        int day = DateUtils.getDayBoundary(DateUtils.BOUNDARY_START, date);
        String sql = "day = " + Integer.toString(day) + " AND " + "seated" +
                " > 0 ";
        return (new DailyStatistics()).countRows(context, sql) > 0;
    }

    /**
     * timestamp is in seconds; the cast to long before multiplying keeps large values from
     * overflowing.
     */
    public static DailyStatistics getForTimestamp(Context context, int
            timestamp, boolean withSessions) {
        Date date = new Date();
        date.setTime((long) timestamp * 1000);

        return getForDate(context, date, withSessions);
    }

    /**
     * Never returns null: either the stored row for that day, or a new record held only in memory
     * with the current app level as stars and the given date, which save will insert. withSessions
     * also loads that day's sit blocks.
     */
    public static DailyStatistics getForDate(Context context, Date date,
                                             boolean withSessions) {
        DailyStatistics result = null;
        int startDay = DateUtils.startOfDay(date);

        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getWritableDatabase();
        Cursor currentCursor = database.rawQuery("SELECT * FROM " +
                        "daily_statistics" + " WHERE day = ?",
                new String[]{
                        Integer.toString(startDay)
                });

        try {
            currentCursor.moveToFirst();
            if (currentCursor.getCount() > 0) {
                result = DailyStatistics.fromCursor(currentCursor);
            } else {
                result = new DailyStatistics();
                result.setStars(AppSettings.getInstance(context).getLevel());
                result.setDate(date);
            }
            if (withSessions) {
                result.loadSessionBlocks(context);
            }

        } finally {
            currentCursor.close();
        }
        return result;
    }

    public static DailyStatistics getLatestBefore(Context context, int day) {
        DailyStatistics result = null;
        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getWritableDatabase();

        String sql = "SELECT * FROM " + "daily_statistics" + " WHERE " +
                "seated" + " > 0 " + " AND day < ? " + " ORDER BY " + "day" +
                " DESC LIMIT 1 ";
        Cursor currentCursor =
                database.rawQuery(sql, new String[]{Integer.toString(day)});

        try {
            currentCursor.moveToFirst();
            if (currentCursor.getCount() > 0) {
                result = DailyStatistics.fromCursor(currentCursor);
            }
        } finally {
            currentCursor.close();
        }
        return result;
    }

    public void loadSessionBlocks(Context context) {
        ChairSitSessions chairSitSessions = new ChairSitSessions();
        setSessionBlocks(chairSitSessions.getSessions(context, getDate()));
    }

    /**
     * The cursor must sit on a row; rows without the breaks_morning and breaks_afternoon columns
     * leave both at 0, while the sessions column is always read.
     */
    public static DailyStatistics fromCursor(Cursor cursor) {
        DailyStatistics instance = new DailyStatistics();
        instance.setRowId((long) cursor.getInt(cursor.getColumnIndex("id")));
        // setDateFromSeconds fills week and year from the date because both are still 0 here; the
        // next two lines then replace them with the stored values.
        instance.setDateFromSeconds(cursor.getInt(cursor.getColumnIndex("day")));
        instance.setWeek(cursor.getInt(cursor.getColumnIndex("week")));
        instance.setYear(cursor.getInt(cursor.getColumnIndex("year")));
        instance.setScore(cursor.getInt(cursor.getColumnIndex("score")));
        instance.setStars(cursor.getInt(cursor.getColumnIndex("stars")));
        instance.setAbsent(cursor.getInt(cursor.getColumnIndex("absent")));
        instance.setSeated(cursor.getInt(cursor.getColumnIndex("seated")));
        instance.setBreaks(cursor.getInt(cursor.getColumnIndex("breaks")));
        instance.setSedentair(cursor.getInt(cursor.getColumnIndex("sedentair")));
        instance.setAfternoonScore(cursor.getInt(cursor.getColumnIndex
                ("score_afternoon")));
        instance.setMorningScore(cursor.getInt(cursor.getColumnIndex
                ("score_morning")));
        int BREAKS_MORNING = cursor.getColumnIndex("breaks_morning");
        if (BREAKS_MORNING != -1) {
            instance.setBreaksMorning(cursor.getInt(BREAKS_MORNING));
            instance.setBreaksAfternoon(cursor.getInt(cursor.getColumnIndex
                    ("breaks_afternoon")));
        }
        instance.setSessionCount(cursor.getInt(cursor.getColumnIndex
                ("sessions")));

        return instance;
    }

    @Override
    public String getTableName() {
        return "daily_statistics";
    }

    /**
     * Durations are formatted with DateUtils.formatDuration; the Dynamic part shows the seated
     * seconds.
     */
    @Override
    public String toString() {
        return "Stars: " + getStars() +
                " - Perc: " + getScore() + "%" +
                " - Seated: " + DateUtils.formatDuration(getSeated()) +
                " - Absent: " + DateUtils.formatDuration(getAbsent()) +
                " - Breaks: " + getBreaks() +
                " - Dynamic: " + DateUtils.formatDuration(getDynamic()) +
                " - Sedentair: " + DateUtils.formatDuration(getSedentair());
    }

    /**
     * Runs only when week or year is 0, so values loaded from the table are kept. Weeks start on
     * Monday. YEAR is the calendar year, so the last days of December can get week 1 together with
     * the December year.
     */
    protected void updateWeekYear() {
        if (this.week == 0 || this.year == 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(this.date);
            cal.setFirstDayOfWeek(Calendar.MONDAY);

            this.setWeek(cal.get(Calendar.WEEK_OF_YEAR));

            this.setYear(cal.get(Calendar.YEAR));
        }
    }

    /**
     * Passing -1 makes computeStatistics use the stored stars for that day, or the app level when
     * the day has no row yet.
     */
    public DailyStatistics analyze(Context context, Date date,
                                   SitSessionList sitSessions) {
        int LEVEL_NOT_SPECIFIED = -1;

        return this.computeStatistics(context, date, sitSessions,
                LEVEL_NOT_SPECIFIED);
    }

    /**
     * Takes the first remaining block as master and extends its end with each later block that
     * begins within mergeInterval of the master's current end. It then removes those blocks from
     * the input list and adds the master to the result. The input list is emptied and its blocks
     * are modified. Example with interval 600: blocks 0–1000, 1300–2000 and 3000–3500 give 0–2000
     * and 3000–3500, because the first gap is 300 and the next is 1000. A list of one block is
     * returned as it is.
     */
    public SitSessionList mergeBlocks(SitSessionList
                                                          sessions, final int
                                                          mergeInterval) {
        SitSessionList finalSessions;

        if (sessions == null || sessions.size() != 1) {
            List<Integer> mergeIdx = new ArrayList<Integer>();

            finalSessions = (new ChairSitSessions()).newSessionList();

            while (sessions.size() > 0) {
                //EXTEND THE SESSION
                //always take first session
                SitSession master = sessions.get(0);

                mergeIdx.add(0);
                for (int sidx = 1; sidx < sessions.size(); sidx++) {
                    SitSession check = sessions.get(sidx);
                    // master.end grows as blocks merge, so a chain of short gaps folds into one
                    // block.
                    if (check.begin - master.end <= mergeInterval) {
                        master.end = check.end;
                        mergeIdx.add(sidx);
                    }
                }

                // Removing from the highest index down keeps the lower indices valid; index 0 is
                // the master itself.
                for (int mi = mergeIdx.size() - 1; mi >= 0; mi--) {
                    int idx = mergeIdx.get(mi);
                    if ((idx >= 0) && (idx < sessions.size())) {
                        sessions.remove(idx);
                    }
                }
                mergeIdx.clear();

                finalSessions.add(master);
            }
        } else {
            finalSessions = sessions;
        }

        return finalSessions;
    }

    public DailyStatistics computeStatistics(Context context, Date forDate,
                                             SitSessionList
                                                     sitSessions,
                                             int specifyLevel) {
        // The results go into the stored or new record for that day, not into this object, so save
        // updates the existing row instead of adding a second one.
        DailyStatistics statistic = DailyStatistics.getForDate(context,
                forDate, false);
        TimeZone tz;
        tz = new GregorianCalendar().getTimeZone();

        // The raw offset plus one hour when daylight time is in effect for the current moment,
        // then reduced to whole hours. Example: raw offset 3600 with daylight time gives 7200
        // seconds, so 2. A 19800 s offset truncates to 5.
        int offset = (tz.getRawOffset() / 1000); // Offset from GMT in seconds
        if (tz.inDaylightTime(new Date())) // Check for Summertime
        {
            offset += 3600; // Another hour ahead
        }

        offset = (offset / 60) / 60; // Final offset in hours

        int level = specifyLevel;

        // -1 means the stored stars if the day already has a row, else the app level; the result
        // is then clamped to 1 through 5.
        if (level == -1) {
            if (statistic.getRowId() > 0) {
                level = statistic.getStars();
            } else {
                AppSettings settings = AppSettings.getInstance(context);
                level = settings.getLevel();
            }
        }
        if (level < 1) {
            level = 1;
        } else if (level > 5) {
            level = 5;
        }

        LevelRecord lr = LevelRecord.findByLevel(context, level);
        // Falls back to the level 1 record when none exists for the chosen level.
        if (lr == null) {
            lr = LevelRecord.findByLevel(context, 1);
        }
        // Both settings are in minutes and are used as seconds. Example: a break minimum of 5
        // gives 300.
        int MAX_INTERVAL = lr.getBreakMin() * 60;
        int STARS_TIME = lr.getSeatTime() * 60;
        // Read before mergeBlocks, which empties sitSessions when it holds more than one block, so
        // breaks count the raw blocks minus one; an empty list gives -1, stored later as 0.
        int BREAK_COUNT = sitSessions.size() - 1;

        SitSession previous;
        SitSession current;

        // Seconds past the threshold carried from block to block; while it is above 0, the
        // following blocks count as fully sedentary until a reset.
        int sedentairCarry = 0;
        int seated = 0;
        int threshold = 0;
        int sedentair = 0;

        int morningSeated = 0;
        int morningSedentair = 0;
        int morningBreaks = 0;
        int afternoonSeated = 0;
        int afternoonSedentair = 0;
        int afternoonBreaks = 0;

        SitSessionList finalSessions;
        finalSessions = this.mergeBlocks(sitSessions, MAX_INTERVAL);
        for (int sessionPos = 0, SESSION_COUNT = finalSessions.size();
             sessionPos < SESSION_COUNT; sessionPos++) {
            int blockSeated;
            int blockSedentair;

            //CURRENT SESSION
            current = finalSessions.get(sessionPos);

            //PREVIOUS SESSION
            if (sessionPos > 0) {
                previous = finalSessions.get(sessionPos - 1);
            } else {
                previous = null;
            }

            // Block ends are stored past their last minute. Example: begin 36000 and end
            // 37800 give 1800 s seated.
            blockSeated = current.end - current.begin;
            if (previous == null) {
                blockSedentair = 0;
            } else {
                // The gap between the blocks: previous end 1000 and begin 1300 give 300.
                blockSedentair = current.begin - previous.end;
            }

            //SEATED SESSION/BREAK SUBLOGIC

            if ((previous != null) && (blockSedentair >= 0) && (blockSedentair <
                    MAX_INTERVAL)) {
                // A gap shorter than MAX_INTERVAL after a block of at least STARS_TIME is not a
                // full break: the next threshold shrinks by the gap. Example: STARS_TIME 1800 and
                // a gap of 300 give a threshold of 1500.
                if ((previous != null) && (previous.end - previous.begin >=
                        STARS_TIME)) {
                    // short break after a long session lowers the threshold
                    threshold = STARS_TIME - blockSedentair;
                    // blockSedentair is overwritten further down, so this is the only place where
                    // the gap itself is added as sedentary time.
                    sedentair += blockSedentair;
                } else {
                    // After a block shorter than STARS_TIME, a short gap restores the full
                    // threshold and clears the carry.
                    sedentairCarry = 0;
                    threshold = STARS_TIME;
                }
            } else {
                // reset the carried-over sedentary time
                sedentairCarry = 0;
                // The first block, an overlapping block with a negative gap, and a gap of at least
                // MAX_INTERVAL all start again from the full STARS_TIME.
                threshold = STARS_TIME;
            }

            // sedentairCarry > 0 means the previous block ran past its threshold and the carry was
            // not reset, so all of this block is sedentary.
            if (sedentairCarry > 0) {
                // the whole session counts as sedentary
                sedentairCarry += blockSeated;
                // Example: a carry of 600 and a 900 s block make the carry 1500, with 900 seconds
                // sedentary and 0 seated.
                blockSedentair = blockSeated;
                blockSeated = 0;
            } else {
                // time beyond the threshold counts as sedentary
                int overflow = 0;
                // Only the part past the threshold is sedentary and is carried on in
                // sedentairCarry. Example: threshold 1800 and a 2400 s block give 1800 seated and
                // 600 sedentary. When the block fits, sedentairCarry stays 0 and nothing is
                // subtracted.
                if (blockSeated > threshold) {
                    overflow = blockSeated - threshold;
                    sedentairCarry = overflow;
                }
                blockSeated -= sedentairCarry;
                blockSedentair = overflow;
            }

            // Day totals collect each block's split; the half-day totals below use the same split.
            seated += blockSeated;
            sedentair += blockSedentair;

            // A break is counted for each merged block that has another block after it, and it
            // goes to the half-day in which the earlier block begins.
            boolean hasNextBlock = (sessionPos + 1 < SESSION_COUNT);

            // current.begin is epoch seconds, so this is the UTC hour plus offset, without
            // wrapping. Example: UTC hour 23 with offset 2 gives 25, which counts as afternoon;
            // UTC hour 1 with offset -3 gives -2, which counts as morning.
            int localHour = (((current.begin / 3600) % 24) + offset);
            if (localHour < 12) {
                //AM
                morningSeated += blockSeated;
                morningSedentair += blockSedentair;
                if (hasNextBlock) {
                    morningBreaks++;
                }
            } else {
                afternoonSeated += blockSeated;
                afternoonSedentair += blockSedentair;
                if (hasNextBlock) {
                    afternoonBreaks++;
                }
            }
        }
        try {
            // Example: seated 5400 and sedentair 600 give 5400 / 6000 = 0.9, so a score of 90.
            // When both are 0 the float division gives NaN and Math.round returns 0.
            statistic.setScore(
                    Math.abs(Math.round(100.0F * ((float) seated / (seated
                            + sedentair))))
            );
        } catch (ArithmeticException e) {
            statistic.setScore(finalSessions.size() > 0 ? 100 : 0);
        }
        try {
            // A float division by zero gives NaN, not the exception that the fallback needs.
            if (morningSeated + morningSedentair == 0) throw new ArithmeticException();
            // Same ratio for the morning. Example: 3000 seated and 1000 sedentary give 75.
            statistic.setMorningScore(
                    Math.abs(Math.round(100.0F * ((float) morningSeated /
                            (morningSeated + morningSedentair))))
            );
        } catch (ArithmeticException e) {
            // A morning with no time scores 100 when the day has any block at all, for example
            // when all blocks fall in the afternoon, and 0 when the day has none.
            statistic.setMorningScore(finalSessions.size() > 0 ? 100 : 0);
        }
        try {
            if (afternoonSeated + afternoonSedentair == 0) throw new ArithmeticException();
            statistic.setAfternoonScore(
                    Math.abs(Math.round(100.0F * ((float) afternoonSeated /
                            (afternoonSeated + afternoonSedentair))))
            );
        } catch (ArithmeticException e) {
            statistic.setAfternoonScore(finalSessions.size() > 0 ? 100 : 0);
        }
        statistic.setBreaksMorning(morningBreaks);
        statistic.setBreaksAfternoon(afternoonBreaks);
        // Uses the raw block count taken before merging, clamped so that an empty day stores 0.
        statistic.setBreaks(BREAK_COUNT >= 0 ? BREAK_COUNT : 0);
        // Stores the level actually used after clamping and after any fallback to level 1.
        statistic.setStars(lr.getLevel());

        statistic.setSeated(seated);
        statistic.setSedentair(sedentair);

        // Also sets the session count that save writes next.
        statistic.setSessionBlocks(finalSessions);

        statistic.save(context);

        AppSettings settings = AppSettings.getInstance(context);
        // timestamped stores the analysed date's seconds as the last compile day; otherwise
        // AppSettings picks the value.
        if (this.timestamped) {
            settings.setLastCompileDay((int) (forDate.getTime() / 1000L));
        } else {
            settings.updateLastCompileDay();
        }
        settings.save();
        // Runs after the day's row is saved, so a level change made here does not alter the stars
        // just stored for the analysed day.
        this.recalculateStreak(context);

        return statistic;
    }

    /**
     * Evaluates against the current app level and today's start, and keeps the result for
     * getLastLevelChange.
     */
    public int recalculateStreak(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        final int TODAY = DateUtils.getDayBoundary(DateUtils.BOUNDARY_START, new Date());
        this.lastLevelChange = this.evaluateLevelUp(context, settings.getLevel(),
                TODAY);

        return this.lastLevelChange;
    }

    public int getLastLevelChange() {
        return this.lastLevelChange;
    }

    /**
     * Reads up to four of the most recent scores before today and acts only when at least three
     * are positive; computeLevelChange then gives +1, -1 or 0. On a change it updates the
     * settings, restamps today's row and may post the prompt. Setting the change day to today
     * limits later reads to days from then on, so the next change needs three new scored days.
     */
    public int evaluateLevelUp(Context context, int cur_stars, int
            start_day_today_boundary) {
        int levelUpdated = 0;
        int[] scores = getRecentScores(context, start_day_today_boundary);

        if (this.hasThreePositive(scores)) {
            levelUpdated = this.computeLevelChange(cur_stars, scores);

            if (levelUpdated != 0) {
                // computeLevelChange gives +1 only below level 5 and -1 only above level 1, so for
                // a level from 1 to 5 the sum stays within 1 to 5.
                LevelRecord lr = LevelRecord.findByLevel(context, cur_stars +
                        levelUpdated);

                AppSettings settings = AppSettings.getInstance(context);
                settings.setLevel(lr.getLevel());
                settings.setLevelNotified(true);
                settings.setLevelChange(levelUpdated);
                settings.setLevelChangeDay(DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START));
                settings.setLastCompileDay(start_day_today_boundary);
                settings.setL5Vibrate(false);
                // Level 5 records the day it was reached; any other level clears that day to 0.
                if (lr.getLevel() == 5) {
                    settings.setLevel5Day(DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START));
                } else {
                    settings.setLevel5Day(0);
                }
                settings.saveSettings(false);

                // Today's row, or a new one, carries the new level so today is scored at it.
                Date date = new Date();
                date.setTime(start_day_today_boundary * 1000L);
                DailyStatistics currentDay = DailyStatistics.getForDate
                        (context, date, false);
                currentDay.setStars(lr.getLevel());
                currentDay.save(context);

                // Posting to the main looper runs the prompt on the UI thread whatever thread
                // called this method.
                if (notificationsEnabled) {
                    // Copied to a final local so the anonymous Runnable can capture it.
                    final Context CTX = context;
                    Handler mainThread = new Handler(context.getMainLooper());
                    // run on the UI thread
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (CTX != null) {
                                LevelChangePrompt.checkLevelChange(CTX);
                            }
                        }
                    });
                }
            }
        } else {
            levelUpdated = 0;
        }

        return levelUpdated;
    }

    /**
     * Zeros count as missing, and getRecentScores leaves slots at 0 for days it does not find.
     * Example: 80, 0, 60, 70 has three positives, so the result is true.
     */
    public boolean hasThreePositive(int[] scores) {
        int positive = 0;
        for (int s : scores) {
            if (s > 0) {
                positive++;
            }
        }
        return (positive >= 3);
    }

    /**
     * Returns four scores, newest first, with 0 in any slot that no row fills; LIMIT 4 keeps the
     * index within the array. A change day above 1 limits the rows to days on or after it. A
     * stored score of 0 cannot be told apart from a missing day.
     */
    protected int[] getRecentScores(Context context, int
            start_day_today_boundary) {
        int[] scores = new int[]{0, 0, 0, 0};
        final int LEVEL_CHANGE_DAY = AppSettings.getInstance(context)
                .getLevelChangeDay();
        SQLiteDatabase database = ChairDatabase.getInstance(context)
                .getWritableDatabase();
        Cursor scoreCursor =
                database.rawQuery("SELECT score FROM " + this.getTableName() +
                                " WHERE day < ? " + ((LEVEL_CHANGE_DAY > 1) ?
                                " AND day >= " + Integer.toString(LEVEL_CHANGE_DAY) :
                                "") + " AND " + "seated" + " > 0 " + " ORDER " +
                                "BY " + "day" + " DESC " + " LIMIT 4",
                        new String[]{
                                Integer.toString(start_day_today_boundary)
                        });

        try {
            if (scoreCursor.getCount() > 0) {
                scoreCursor.moveToFirst();
                final int SCORE = scoreCursor.getColumnIndex("score");
                int scoreIt = 0;

                while (!scoreCursor.isAfterLast()) {
                    scores[scoreIt] = scoreCursor.getInt(SCORE);
                    scoreCursor.moveToNext();
                    scoreIt++;
                }
            }
        } finally {
            scoreCursor.close();
        }
        return scores;
    }

    /**
     * Walks the scores newest first. Above 75 counts up. Otherwise, at level 5, below 75 counts
     * down. Otherwise below 50 counts down, and in the first three slots also lowers up. A score
     * from 50 to 75 clears down and sets up to -1 unless up is already above 2. Example at level
     * 3: 80, 90, 76, 40 gives up 3 and so +1. At level 2, four scores below 50 give down 4 and so
     * -1.
     */
    protected int computeLevelChange(int fromLevel, final int[] scores) {
        int result = -1;

        if (scores.length > 4) {
            throw new ArrayIndexOutOfBoundsException(scores.length);
        } else if (scores.length < 3) {
            return 0;
        }

        int upCounter = 0;
        int downCounter = 0;

        for (int index = 0; index < scores.length; index++) {
            // Example: 80, 60, 90, 95 at level 3: the 60 sets up to -1, so the 90 and 95 only
            // bring it back to 1 and the result is 0.
            if (scores[index] > 75) {
                //UP
                upCounter++;
            } else {
                // At level 5 a score of exactly 75 skips both counts and falls through to the
                // reset branch below.
                if ((fromLevel == 5) && (scores[index] < 75)) {
                    downCounter++;
                } else if (scores[index] < 50) {
                    //DOWN
                    if (index < 3) {
                        // A low score in the last slot, the oldest day, still counts down but does
                        // not lower up.
                        upCounter--;
                    }
                    downCounter++;
                } else {
                    // Resets up to -1 only when up is 2 or less, so three earlier scores above 75
                    // still allow a level up.
                    if (upCounter <= 2) {
                        upCounter = -1;
                    }
                    //DOWN STREAK VOID
                    downCounter = 0;
                }
            }
        }

        // Level 5 drops after exactly three counted downs; other levels need all four. Example at
        // level 5: 70, 60, 74, 90 gives down 3, so -1. Level 1 never drops.
        if ((upCounter >= 3) && (fromLevel < 5)) {
            return 1;
        } else if ((fromLevel == 5) && (downCounter == 3)) {
            return result;
        } else if ((downCounter == 4) && (fromLevel > 1)) {
            return result;
        }

        return 0;
    }

    /**
     * Returns the seated seconds, which the CSV export and toString show as dynamic.
     */
    public int getDynamic() {
        return this.getSeated();
    }

    public Date getDate() {
        return this.date;
    }

    public int getWeek() {
        return this.week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Start of the stored day in seconds, or 0 when no date is set.
     */
    public int getDay() {
        return (this.date == null ? 0 : DateUtils.startOfDay(this.date));
    }

    /**
     * updateWeekYear only fills missing values, so changing the date of a record whose week and
     * year are already set keeps the old week and year.
     */
    public void setDate(Date date) {
        this.date = date;

        this.updateWeekYear();
    }

    /**
     * The cast to long before multiplying by 1000 keeps large second values from overflowing int.
     */
    public void setDateFromSeconds(int seconds) {
        Date date = new Date();
        date.setTime((long) seconds * 1000);
        this.setDate(date);
    }

    public int getMorningScore() {
        return this.morningScore;
    }

    /**
     * Only values above 100 are clamped; computeStatistics passes results through Math.abs, so it
     * never sends a negative value.
     */
    public void setMorningScore(int morningScore) {
        if (morningScore > 100) {
            this.morningScore = 100;
        } else {
            this.morningScore = morningScore;
        }
    }

    public int getAfternoonScore() {
        return this.afternoonScore;
    }

    public void setAfternoonScore(int afternoonScore) {
        if (afternoonScore > 100) {
            this.afternoonScore = 100;
        } else {
            this.afternoonScore = afternoonScore;
        }
    }

    public int getScore() {
        return this.score;
    }

    /**
     * Caps the score at 100 and stores lower values unchanged.
     */
    public void setScore(int score) {
            if (score > 100) {
                this.score = 100;
            } else {
                this.score = score;
            }
    }

    public int getStars() {
        return this.stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public int getSeated() {
        return this.seated;
    }

    /**
     * Seated plus sedentary seconds, the value the CSV export writes in its seated column.
     */
    public int getTotalSeated() {
        return this.getSeated() + this.getSedentair();
    }

    public void setSeated(int seated) {
        this.seated = seated;
    }

    public int getAbsent() {
        return this.absent;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }

    public int getBreaks() {
        return this.breaks;
    }

    public void setBreaks(int breaks) {
        this.breaks = breaks;
    }

    public int getBreaksAfternoon() {
        return this.breaksAfternoon;
    }

    public void setBreaksAfternoon(int breaksAfternoon) {
        this.breaksAfternoon = breaksAfternoon;
    }

    public int getBreaksMorning() {
        return this.breaksMorning;
    }

    public void setBreaksMorning(int breaksMorning) {
        this.breaksMorning = breaksMorning;
    }

    public SitSessionList getSessionBlocks() {
        return this.sessionBlocks;
    }

    /**
     * A null list gives a session count of 0.
     */
    public void setSessionBlocks(SitSessionList sessionBlocks) {
        this.sessionBlocks = sessionBlocks;
        this.sessions = (sessionBlocks != null ? sessionBlocks.size() : 0);
    }

    public void setSedentair(int sedentair) {
        this.sedentair = sedentair;
    }

    public int getSedentair() {
        return this.sedentair;
    }

    /**
     * Static, so it turns the prompt on or off for every instance at once.
     */
    public static void setNotificationsEnabled(final boolean enabled) {
        notificationsEnabled = enabled;
    }

    public int getSessionCount() {
        return this.sessions;
    }

    /**
     * Sets only the count without touching the blocks; fromCursor uses it to load the stored value
     * without loading blocks.
     */
    public void setSessionCount(int sessions) {
        this.sessions = sessions;
    }
}
