/*
 * Robolectric tests for the chair data layer: the schema and its upgrade, chairs, per-minute seat
 * logs, sit sessions rebuilt from those logs, daily statistics and scores, level streaks and CSV
 * export. setUp clears the static instance fields of ChairDatabase and AppSettings before each
 * test, so each one opens a fresh database and settings object. The helpers turn day offsets and
 * times of day into Dates and epoch seconds, and saveDay writes a noon DailyStatistics row stamped
 * with the current level. Several tests follow the same chain: ChairLog rows, then
 * ChairSitSessions.rebuildSessions, then DailyStatistics.analyze, checking what each stage stored.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.chairdata.ChairLog;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

/** Issue 4: the data layer, called the way the app's own classes call it. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Assigned in setUp only after the singletons are cleared.
     */
    Context ctx;

    @Before
    public void setUp() {
        // Both are process-wide singletons; each test gets a fresh application and database.
        ReflectionHelpers.setStaticField(ChairDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ctx = RuntimeEnvironment.getApplication();
    }

    /** Local time daysAgo days before today at hour:minute. */
    static Date at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls month and year as needed, so daysAgo may cross a month boundary.
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Truncating division; at() has already zeroed the milliseconds.
     */
    static int sec(Date d) {
        return (int) (d.getTime() / 1000L);
    }

    void saveDay(int daysAgo, int score) {
        DailyStatistics day = new DailyStatistics();
        day.setDate(at(daysAgo, 12, 0));
        day.setScore(score);
        day.setSeated(3600);
        // Stars record the level in force when the row is written, and the streak tests change it
        // between saves.
        day.setStars(AppSettings.getInstance(ctx).getLevel());
        day.save(ctx);
    }

    @Test
    public void databaseCreatesSevenTablesWithDefaultLevels() {
        SQLiteDatabase db = ChairDatabase.getInstance(ctx).getReadableDatabase();
        // Counts how many of the seven named tables appear in sqlite_master.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('chairs','chair_logs','chair_sitsessions','daily_statistics','levels','tip_history','notification_history')", null);
        c.moveToFirst();
        assertEquals(7, c.getInt(0));
        c.close();

        // Five default levels; index 2 has 40 minutes seat time and a 2-minute minimum break, and
        // a new install starts at level 1.
        LevelRecord[] levels = LevelRecord.getAllLevels(ctx);
        assertEquals(5, levels.length);
        assertEquals("Rookie", levels[0].getDisplayName());
        assertEquals("Master", levels[4].getDisplayName());
        assertEquals(40, levels[2].getSeatTime());
        assertEquals(2, levels[2].getBreakMin());
        assertEquals(1, LevelRecord.getCurrentLevel(ctx).getLevel());
    }

    @Test
    public void databaseUpgradesFromVersion27() {
        // A version-27 file is made by hand under the database's name, holding only a
        // notification_history without a hash column; opening it through ChairDatabase must
        // upgrade it to 28.
        File path = ctx.getDatabasePath("bma_sc_lite");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE notification_history(id INTEGER PRIMARY KEY, date INTEGER, intent BLOB)");
        old.setVersion(27);
        old.close();

        SQLiteDatabase db = ChairDatabase.getInstance(ctx).getWritableDatabase();
        assertEquals(28, db.getVersion());
        // This insert succeeds only if the upgrade added the hash column.
        db.execSQL("INSERT INTO notification_history (date, hash) VALUES (1, 'TIPM1')");
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE name = 'hashyhash'", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void chairIsStoredAndFoundAgain() {
        // Passing 0 as the user id still yields a non-zero id for a new chair.
        int userId = ChairRecord.saveChair(ctx, "Chair A", 1, true, 0, "00:11:22:33:44:55");
        assertTrue(userId != 0);
        ChairRecord.saveChair(ctx, "Chair B", 0, false, 0, "66:77:88:99:AA:BB");

        ChairRecord a = ChairRecord.findByMac(ctx, "00:11:22:33:44:55");
        assertEquals("Chair A", a.getName());
        assertEquals(userId, a.getUserId());
        assertEquals("Chair A", ChairRecord.findActiveChair(ctx).getName());
        assertEquals("00:11:22:33:44:55", ChairRecord.findLatestChair(ctx).getMac());
        assertEquals(2, new ChairRecord().countRows(ctx, null));

        // A second connect of the same chair updates its row and keeps the user id.
        assertEquals(userId, ChairRecord.saveChair(ctx, "Chair A2", 1, true, userId, "00:11:22:33:44:55"));
        assertEquals(2, new ChairRecord().countRows(ctx, null));
        assertEquals(2, ChairRecord.findByMac(ctx, "00:11:22:33:44:55").getLogins());
        // An unknown mac gives null.
        assertNull(ChairRecord.findByMac(ctx, "no such mac"));
    }

    @Test
    public void chairLogsAreStoredPurgedAndListed() {
        ChairRecord.saveChair(ctx, "Chair A", 1, true, 0, "00:11:22:33:44:55");
        int minute = (DateUtils.startOfToday() - 1) + 60;  // 00:01:00 today
        ChairLog maker = new ChairLog();
        ArrayList<ChairLog.PendingLog> pending = new ArrayList<>();
        pending.add(maker.newPendingLog(minute + 5, true));
        pending.add(maker.newPendingLog(minute + 20, false));        // same minute as a seat: dropped
        pending.add(maker.newPendingLog(minute + 60 + 3, false));    // replaced by the seat below
        pending.add(maker.newPendingLog(minute + 60 + 47, true));
        pending.add(maker.newPendingLog(sec(at(6, 12, 0)), true));   // older than five days
        ChairLog.saveLogs(ctx, null, pending);

        // Three rows remain: the 00:01:05 seat, the 00:02:47 seat in place of the 00:02:03
        // standing log, and the six-day-old seat; the 00:01:20 standing log is dropped.
        assertEquals(3, new ChairLog().countRows(ctx, null));
        // getLastSecond gives the second within the minute of the newest log: 00:02:47 gives 47.
        assertEquals(47, ChairLog.getLastSecond(ctx));

        // Deleting logs older than five days removes the six-day-old seat, leaving two.
        ChairLog.deleteOldLogs(ctx);
        List<ChairLog.ChairLogRecord> logs = ChairLog.getRecentLogs(ctx, 200);
        assertEquals(2, logs.size());
        // Newest first: minute + 107 is 00:02:47.
        assertEquals(minute + 107, logs.get(0).datetime);
        assertEquals("Chair A", logs.get(0).chairName);
        assertTrue(logs.get(0).seated && logs.get(1).seated);
    }

    @Test
    public void sitSessionsAreRebuiltFromTheLogs() {
        ChairLog maker = new ChairLog();
        ArrayList<ChairLog.PendingLog> pending = new ArrayList<>();
        int nine = sec(at(2, 9, 0));
        // Seated each minute from 09:00:10 to 09:29:10, standing at 09:30:10, nothing for ten
        // minutes, then seated 09:40:10 to 09:49:10.
        for (int m = 0; m < 30; m++) {
            pending.add(maker.newPendingLog(nine + m * 60 + 10, true));
        }
        pending.add(maker.newPendingLog(nine + 30 * 60 + 10, false));
        for (int m = 40; m < 50; m++) {
            pending.add(maker.newPendingLog(nine + m * 60 + 10, true));
        }
        ChairLog.saveLogs(ctx, null, pending);

        ChairSitSessions store = new ChairSitSessions();
        // rebuildSessions returns how many sessions it built for the day: 2.
        assertEquals(2, store.rebuildSessions(ctx, 0, at(2, 12, 0), true));
        ChairSitSessions.SitSessionList sessions = store.getSessions(ctx, at(2, 12, 0));
        assertEquals(2, sessions.size());
        // Begins are minute-aligned: the first log at 09:00:10 gives a begin of 09:00:00.
        assertEquals(nine, sessions.get(0).begin);
        assertEquals(30, sessions.get(0).getDurationMinutes());
        assertEquals(nine + 40 * 60, sessions.get(1).begin);
        assertEquals(10, sessions.get(1).getDurationMinutes());
        assertEquals(60, sessions.get(0).tolerance);   // level 1 seat time

        // updateTolerance rewrites the tolerance of the day's stored sessions, checked here on the
        // second one.
        store.updateTolerance(ctx, 45, at(2, 12, 0));
        assertEquals(45, store.getSessions(ctx, at(2, 12, 0)).get(1).tolerance);
        // A rebuild replaces the day's sessions instead of adding to them.
        store.rebuildSessions(ctx, 0, at(2, 12, 0), true);
        assertEquals(2, store.getSessions(ctx, at(2, 12, 0)).size());
    }

    /**
     * Writes one row directly through save with an explicit chair id, without the merging saveLogs
     * does.
     */
    static void log(Context ctx, long chair, Date time, boolean seated) {
        ChairLog row = new ChairLog();
        row.setChairId(chair);
        row.setDatetime(sec(time));
        row.setSeated(seated);
        row.save(ctx);
    }

    /** Chair 2, then chair 1 without a break: each chair keeps its own session. */
    @Test
    public void sitSessionsKeepTheChairThatSat() {
        for (int m = 0; m < 30; m++) {
            // Minutes 0 to 9 on chair 2, then 10 to 29 on chair 1, with no gap between them.
            log(ctx, m < 10 ? 2 : 1, at(2, 9, m), true);
        }
        log(ctx, 1, at(2, 9, 30), false);
        ChairSitSessions store = new ChairSitSessions();
        store.rebuildSessions(ctx, 0, at(2, 12, 0), true);
        // Day boundaries 1 and 2 bound the per-chair queries.
        int from = DateUtils.getDayBoundary(1, at(2, 12, 0)), to = DateUtils.getDayBoundary(2, at(2, 12, 0));
        assertEquals(10, store.getSessions(ctx, 2, from, to).get(0).getDurationMinutes());
        assertEquals(20, store.getSessions(ctx, 1, from, to).get(0).getDurationMinutes());
    }

    /** East of UTC the local day holds a UTC midnight: a seat after an empty minute across it is one session. */
    @Test
    public void sitSessionAfterUtcMidnightEndsAfterItBegins() {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9, so UTC midnight is 09:00 local: the 08:50 standing log and the seats
        // from 09:10 lie on either side of it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            log(ctx, 1, at(2, 8, 50), false);
            for (int m = 10; m < 20; m++) {
                log(ctx, 1, at(2, 9, m), true);
            }
            log(ctx, 1, at(2, 9, 20), false);
            ChairSitSessions store = new ChairSitSessions();
            // One session of 10 minutes, 09:10 to 09:20.
            assertEquals(1, store.rebuildSessions(ctx, 0, at(2, 12, 0), true));
            assertEquals(10, store.getSessions(ctx, at(2, 12, 0)).get(0).getDurationMinutes());
        } finally {
            // Restores the default zone so later tests keep their own.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dailyStatisticsAreComputedStoredAndRead() {
        // The chair's minutes, made into sessions as ChairController.compileData does: 90 minutes
        // at level 1 (60 minutes seat time), 30 of them sedentary, then 30 minutes after a break.
        ChairLog maker = new ChairLog();
        ArrayList<ChairLog.PendingLog> pending = new ArrayList<>();
        int nine = sec(at(2, 9, 0));
        for (int m = 0; m < 150; m++) {
            // Seated in minutes 0 to 89 and 120 to 149, standing in 90 to 119.
            pending.add(maker.newPendingLog(nine + m * 60 + 10, m < 90 || m >= 120));
        }
        ChairLog.saveLogs(ctx, null, pending);
        ChairSitSessions store = new ChairSitSessions();
        store.rebuildSessions(ctx, 0, at(2, 9, 0), true);
        DailyStatistics result = new DailyStatistics().analyze(ctx, at(2, 9, 0), store.getSessions(ctx, at(2, 9, 0)));
        assertEquals(75, result.getScore());

        // analyze stored the day, so a read at 18:00 the same day finds the row.
        DailyStatistics day = DailyStatistics.getForDate(ctx, at(2, 18, 0), false);
        assertTrue(day.getRowId() > 0);
        assertEquals(75, day.getScore());
        assertEquals(5400, day.getSeated());
        // 1800 s is the 30 minutes of the first session beyond level 1's 60-minute seat time.
        assertEquals(1800, day.getSedentair());
        assertEquals(1, day.getBreaks());
        assertEquals(1, day.getStars());
        assertEquals(2, day.getSessionCount());

        DailyStatistics.WeekTotals week = day.getWeekTotals(ctx, day.getWeek(), day.getYear());
        // 7200 s is all 120 seated minutes.
        assertEquals(7200, week.total);
        assertTrue(day.getSeatedDays(ctx).contains(day.getDay()));
        assertEquals(day.getDay(), DailyStatistics.getLatestBefore(ctx, DateUtils.startOfToday()).getDay());
        assertTrue(DailyStatistics.hasSeatedOn(ctx, at(2, 1, 0)));
        // No row exists for today; the only data is from two days ago.
        assertFalse(new DailyStatistics().hasTodayRecord(ctx));
    }

    @Test
    public void levelRisesAfterThreeGoodDaysAndAppliesItsSettings() {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setLevel(2);
        settings.setLevelChangeDay(0);
        saveDay(3, 80);
        saveDay(2, 90);
        // Two good days (80, 90) are no streak yet: 0.
        assertEquals(0, new DailyStatistics().recalculateStreak(ctx));
        saveDay(1, 85);

        // The third good day (85) gives 1 and raises the level from 2 to 3, and a record read for
        // today carries 3 as its stars.
        assertEquals(1, new DailyStatistics().recalculateStreak(ctx));
        assertEquals(3, settings.getLevel());
        assertEquals(3, DailyStatistics.getForDate(ctx, new Date(), false).getStars());

        LevelRecord.getCurrentLevel(ctx).applyToSettings(ctx);
        // Applying level 3's record sets the long seat time to its 40 minutes.
        assertEquals(40, settings.getLongSeatTime());
    }

    @Test
    public void levelStreakRules() {
        AppSettings settings = AppSettings.getInstance(ctx);
        // A score from 50 to 75 among the newest days blocks a rise.
        settings.setLevel(2);
        saveDay(4, 80);
        saveDay(3, 90);
        saveDay(2, 60);
        saveDay(1, 85);
        // The 60 among the three newest days (90, 60, 85) blocks a rise: 0.
        assertEquals(0, new DailyStatistics().recalculateStreak(ctx));

        // At level 5 three newer days under 75 take the level down.
        settings.setLevel(5);
        settings.setLevelChangeDay(0);
        saveDay(3, 70);
        saveDay(2, 60);
        saveDay(1, 74);
        // 70, 60 and 74 are all under 75 at level 5: -1, and the level drops to 4.
        assertEquals(-1, new DailyStatistics().recalculateStreak(ctx));
        assertEquals(4, settings.getLevel());
    }

    /** The streak looks at the three newest days, not the oldest ones. */
    @Test
    public void recentDaysAreTheNewest() {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setLevel(1);
        saveDay(6, 40);
        saveDay(5, 40);
        saveDay(4, 40);
        // Older days are stamped with level 1 and newer ones with level 5, so the result depends
        // on which three days are read.
        settings.setLevel(5);
        saveDay(3, 90);
        saveDay(2, 90);
        saveDay(1, 90);
        assertTrue(DailyStatistics.hasGoodRecentStreak(ctx));
    }

    @Test
    public void exportWritesTheCsvFiles() throws Exception {
        ChairRecord.saveChair(ctx, "Chair A", 1, true, 0, "00:11:22:33:44:55");
        saveDay(1, 80);
        // initialize returns true and, as the checks below show, writes CSV files to the
        // Documents/BMA public directory.
        assertTrue(ChairDatabase.getInstance(ctx).initialize(ctx));

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/BMA");
        // The \A delimiter makes next() return the whole file at once.
        Scanner chairs = new Scanner(new File(dir, "chairs.csv")).useDelimiter("\\A");
        assertTrue(chairs.next().contains("Chair A"));
        chairs.close();
        Scanner stats = new Scanner(new File(dir, "daily_statistics.csv")).useDelimiter("\\A");
        // The statistics file starts with a header row beginning id,day,week.
        assertTrue(stats.next().startsWith("id,day,week"));
        stats.close();
        assertTrue(new File(dir, "preferences.csv").length() > 0);
    }
}
