package com.cysario.smartactive.chairdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.TableRecord;
import com.cysario.smartactive.settings.AppSettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of chair sessions, grouped in chair logs
 */
public class ChairSitSessions extends TableRecord
{


    @Override
    public String getTableName() {
        return "chair_sitsessions";
    }

    /**
     * Get the session list for a specific date.
     * Slow method building list of SitSession records
     */
    public SitSessionList getSessions(Context context, Date calendar){
        // Chair id 0 means no chair filter.
        return getSessions(context, 0, DateUtils.getDayBoundary(DateUtils.BOUNDARY_START, calendar), DateUtils.getDayBoundary(2, calendar));
    }


    /**
     * Get the list of seats within a specific range
     */
    public SitSessionList getSessions(final Context context, final long chairId, final int startTime, final int endTime){
        // Only sessions lying wholly inside startTime..endTime are returned, ordered by begin; a
        // session crossing either bound is left out. chairId 0 or less means all chairs. With no
        // database the result is an empty list.
        final SitSessionList list = new SitSessionList();

        SQLiteDatabase db = ChairDatabase.getInstance(context).getWritableDatabase();
        if(db != null) {
            Cursor cursor;
            if(chairId > 0) {
                cursor = db.rawQuery(
                        "SELECT begin, end, tolerance "
                                + "FROM chair_sitsessions "
                                + "WHERE chair_id = ? AND (begin >= ? AND end <= ?) "
                                + "ORDER BY begin ASC",
                        new String[]{
                                Long.toString(chairId),
                                Integer.toString(startTime),
                                Integer.toString(endTime)
                        });
            }else{
                cursor = db.rawQuery(
                        "SELECT begin, end, tolerance "
                                + "FROM chair_sitsessions "
                                + "WHERE (begin >= ? AND end <= ?) "
                                + "ORDER BY begin ASC",
                        new String[]{
                                Integer.toString(startTime),
                                Integer.toString(endTime)
                        });
            }

            try {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        SitSession session = new SitSession();

                        session.begin = cursor.getInt(cursor.getColumnIndex("begin"));
                        session.end = cursor.getInt(cursor.getColumnIndex("end"));
                        session.tolerance = cursor.getInt(cursor.getColumnIndex("tolerance"));

                        list.add(session);

                        cursor.moveToNext();
                    }
                }
            }finally{
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Get today's sessions of a chair
     */
    public SitSessionList getSessions(final Context context, final long chairId){
        // Convenience overload
        return getSessions(context, chairId, DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START), DateUtils.dayBoundaryToday(2));
    }

    /**
     * Rebuild the session blocks of today
     */
    public void rebuildSessions(final Context context){
        // Convenience method
        final Date today = new Date();
        // This runs on a fresh instance for all chairs with unseated logs included, and the
        // session count is discarded.
        new ChairSitSessions().rebuildSessions(context, 0, today, true);
    }

    /**
     * Rebuild session blocks only for the day of the given date
     */
    public int rebuildSessions(final Context context, final long chairId, final Date calendar, final boolean includeUnseated){
        // Determine our start and end times for the day and pass on to internal rebuild method
        final int startTime = DateUtils.getDayBoundary(DateUtils.BOUNDARY_START, calendar);
        final int endTime = DateUtils.getDayBoundary(2, calendar);
        return buildSessions(context, chairId, startTime, endTime, includeUnseated);
    }

    /**
     * Force all sessions to update to a new long seat tolerance.
     */
    public void updateTolerance(final Context context, int tolerance, final Date calendar){
        // Only sessions wholly inside the day's boundaries are changed. Their begin and end stay
        // as they are.
        SQLiteDatabase db = ChairDatabase.getInstance(context).getWritableDatabase();
        if(db != null){
            final ContentValues params = new ContentValues();
            params.put("tolerance", tolerance);
            db.update("chair_sitsessions",
                    params,
                    "begin >= ? AND end<= ?",
                    new String[]{
                            Integer.toString(DateUtils.getDayBoundary(DateUtils.BOUNDARY_START, calendar)),
                            Integer.toString(DateUtils.getDayBoundary(2, calendar))
                    });
        }
    }

    /**
     * Using the stars stored in DailyStatistics, find the acceptable tolerance
     */
    protected int getToleranceForTime(Context context, int timestamp){
        // The tolerance comes from the level matching the day's star count. With no stats, zero
        // stars, no level, or a level seat time of 0, the app's long seat time setting is used
        // instead.
        int tolerance = 0;
        final Date now = new Date();
        // timestamp is in epoch seconds; 1000L keeps the product long, since 1,700,000,000 * 1000
        // would overflow int.
        now.setTime(timestamp * 1000L);
        final DailyStatistics stats = DailyStatistics.getForDate(context, now, false);
        if(stats != null && stats.getStars() > 0){
            final LevelRecord level = LevelRecord.findByLevel(context, stats.getStars());
            if(level != null) {
                tolerance = level.getSeatTime();
            }
        }
        if(tolerance == 0){
            // If there are no stars for today yet or we can't read the level, just use the max
            tolerance = AppSettings.getInstance(context).getLongSeatTime();
        }

        return tolerance;
    }

    /**
     * Generate some sample data for test purposes
     */
    public void insertSampleLogs(Context context){
        // Set up our working chair log record
        ChairLog logRecord = new ChairLog();

        // Set up our calendar
        Calendar cal = Calendar.getInstance();

        // Back 1 hour, 1 seat
        cal.add(Calendar.MINUTE, -60);
        // The offsets accumulate on cal. Chair 1 rows land 60, 66, 67, 68, 69 and 70 minutes ago,
        // a chair 2 row lands 80 minutes ago, and unseated chair 1 rows land 81 and 82 minutes
        // ago.
        logRecord.setChairId(1);
        logRecord.setDatetime((int) (cal.getTimeInMillis() / 1000));
        logRecord.setSeated(true);
        logRecord.save(context);

        // Back 6 minutes, 1 seat
        cal.add(Calendar.MINUTE, -6);
        // Resetting the row id makes save insert a new row instead of updating the one just saved.
        logRecord.setRowId(0);
        logRecord.setChairId(1);
        logRecord.setDatetime((int) (cal.getTimeInMillis() / 1000));
        logRecord.setSeated(true);
        logRecord.save(context);

        // Back 1 minute, 1 seat
        cal.add(Calendar.MINUTE, -1);
        logRecord.setRowId(0);
        logRecord.setChairId(1);
        logRecord.setDatetime((int) (cal.getTimeInMillis() / 1000));
        logRecord.setSeated(true);
        logRecord.save(context);

        // Back 1 minute, 1 seat
        cal.add(Calendar.MINUTE, -1);
        logRecord.setRowId(0);
        logRecord.setChairId(1);
        logRecord.setDatetime((int) (cal.getTimeInMillis() / 1000));
        logRecord.setSeated(true);
        logRecord.save(context);

        // Back 1 minute, 1 seat
        cal.add(Calendar.MINUTE, -1);
        logRecord.setRowId(0);
        logRecord.setChairId(1);
        logRecord.setDatetime((int) (cal.getTimeInMillis() / 1000));
        logRecord.setSeated(true);
        logRecord.save(context);

        // Back 1 minute, 1 seat
        cal.add(Calendar.MINUTE, -1);
        logRecord.setRowId(0);
        logRecord.setChairId(1);
        logRecord.setDatetime((int) (cal.getTimeInMillis() / 1000));
        logRecord.setSeated(true);
        logRecord.save(context);

        // Back 10 minutes, 1 seat
        cal.add(Calendar.MINUTE, -10);
        logRecord.setRowId(0);
        logRecord.setChairId(2);
        logRecord.setDatetime((int) (cal.getTimeInMillis() / 1000));
        logRecord.setSeated(true);
        logRecord.save(context);

        // Back 1 minute, 1 empty seat
        cal.add(Calendar.MINUTE, -1);
        logRecord.setRowId(0);
        logRecord.setChairId(1);
        logRecord.setDatetime((int) (cal.getTimeInMillis() / 1000));
        logRecord.setSeated(false);
        logRecord.save(context);

        // Back 1 minute, 1 empty seat
        cal.add(Calendar.MINUTE, -1);
        logRecord.setRowId(0);
        logRecord.setChairId(1);
        logRecord.setDatetime((int) (cal.getTimeInMillis() / 1000));
        logRecord.setSeated(false);
        logRecord.save(context);
    }

    /**
     * Build session blocks from chair logs
     */
    public int buildSessions(final Context context, long chairId, int startTime, int endTime, boolean includeUnseated){

        // Find the current tolerance based on stars for the day or system default
        int tolerance = getToleranceForTime(context, startTime);
        if(tolerance < 1){
            // No valid tolerance found, use 60
            tolerance = 60;
        }

        // firstSeatedInSession is the start minute of the open session, or 0 when none is open.
        // lastMin, lastSeated and lastChair describe the previous row.
        int firstSeatedInSession = 0;
        int lastMin = 0;
        int datetimeMin = 0;
        int totalSessions = 0;
        long rowChair = 0;
        long lastChair = 0;
        boolean lastSeated = false;
        boolean isSeated = false;

        final SQLiteDatabase db = ChairDatabase.getInstance(context).getWritableDatabase();

        if(db == null){
            // Abort!
            return 0;
        }

        // The delete of old sessions and the inserts of rebuilt ones share one transaction, so a
        // failure leaves the previous sessions in place.
        db.beginTransaction();
        try {

            // Clear previous sessions within our scope.
            db.delete("chair_sitsessions",
                    "begin >= ? AND end <= ?",
                    new String[]{
                            Integer.toString(startTime),
                            Integer.toString(endTime)
                    });

            // Query the chair logs within our scope
            final Cursor cursor = db.rawQuery(
                    "SELECT datetime, seated, chair_id "
                            + "FROM chair_logs "
                            + "WHERE datetime BETWEEN ? AND ? "
                            + " ORDER BY datetime ASC",
                    new String[]{
                            Integer.toString(startTime),
                            Integer.toString(endTime)
                    });
            // BETWEEN includes both startTime and endTime.
            if (cursor.getCount() > 0) {

                final int chairIdCol = cursor.getColumnIndex("chair_id");
                final int seatedCol = cursor.getColumnIndex("seated");
                final int datetimeCol = cursor.getColumnIndex("datetime");

                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {

                    // Read our cursor into session properties
                    isSeated = cursor.getInt(seatedCol) == 1;
                    // A seated row in the same minute as an unseated previous row is not evaluated
                    // by the checks below. lastSeated and lastMin still advance for it at the end
                    // of the loop.
                    rowChair = cursor.getInt(chairIdCol);
                    final int datetime = cursor.getInt(datetimeCol);

                    // Round datetime down to the start of its minute, so we won't get any leakage between minutes
                    datetimeMin = (datetime - datetime % 60);

                    // Make early check to see if we need to process this
                    if(datetimeMin != lastMin || lastSeated || !isSeated) {

                        // Check if we haven't found our first seat in this session
                        if(datetimeMin > 0 && firstSeatedInSession == 0 && isSeated){
                            // Point the session beginning to this
                            firstSeatedInSession = datetimeMin;
                        }

                        // A session closes on one of four conditions. The first is a seated row
                        // followed by an unseated one. The second is two seated rows more than 180
                        // s apart, measured between minute starts: 10:00 and 10:04 split, 10:00
                        // and 10:03 do not. The third is a change of UTC day after a seated row.
                        // The fourth is a seated row on another chair than the previous one. The
                        // stored session runs from firstSeatedInSession to lastMin, the minute of
                        // the previous row, and belongs to that row's chair. Example: seated at
                        // 10:00:15, 10:01:40 and 10:02:05, then unseated at 10:03:10, gives begin
                        // 10:00:00 and a stored end of 10:03:00.
                        if (firstSeatedInSession > 0 && (
                                (lastSeated && !isSeated)                                                   // If last good seat, and this is a fake unseated
                           ||   (lastSeated && isSeated && (datetimeMin - lastMin) > 180)                   // If this seat follows the last one by more than three minutes
                           ||   (lastSeated && lastMin > 0 && isDifferentDay(datetimeMin, lastMin))         // If our logs are in different days
                           ||   (lastSeated && isSeated && rowChair != lastChair)                           // If this seat is on another chair
                            )
                        ){
                            // Good long seat time sequence terminated. Record the good seat time and reset the candidate seat time.
                            insertSession(
                                    db,
                                    lastChair,
                                    firstSeatedInSession,
                                    lastMin,
                                    tolerance);
                            totalSessions ++;
                            // A seated row that closed a session by gap, day change or chair change
                            // opens the next session at its own minute. An unseated row leaves no
                            // session open.
                            firstSeatedInSession = isSeated ? datetimeMin : 0;
                        }

                    }

                    // Move to next in sequence
                    cursor.moveToNext();
                    // lastMin stores the rounded minute, so the 180 s gap compares minute starts,
                    // not raw seconds.
                    lastSeated = isSeated;
                    lastMin = datetimeMin;
                    lastChair = rowChair;
                }

                // This is only reached with a session still open, which means the last row was
                // seated. The session then ends at that row's minute.
                if(firstSeatedInSession > 0 && datetimeMin > 0){
                    // Still have an unserialised long seat time session. Finalize this!
                    insertSession(
                            db,
                            rowChair,
                            firstSeatedInSession,
                            datetimeMin,
                            tolerance);
                    totalSessions ++;
                }
            }

            cursor.close();

            // Reached end of transaction without error, so commit
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return totalSessions;
    }

    /**
     * Days are whole 86400 s blocks since the epoch, so they are UTC days and need not match the
     * day boundaries used for the query. For example, 86399 and 86400 fall on different days.
     */
    protected boolean isDifferentDay(int datetimeA, int datetimeB){
        final int minuteA = datetimeA / 60;
        final int hourA = minuteA / 60;
        final int dayA = hourA / 24;

        final int minuteB = datetimeB / 60;
        final int hourB = minuteB / 60;
        final int dayB = hourB / 24;

        return (dayA != dayB);
    }

    /**
     * Store a session block chunk in the cached table.
     */
    protected void insertSession(SQLiteDatabase db, long chairID, int begin, int end, int tolerance){
        final ContentValues params = new ContentValues();

        // Chuck in the end of minute to make inclusive calculations easier
        end += 60;

        // end is now exclusive: begin 600 with a last minute of 720 is stored as 600 to 780, which
        // is three minutes in getDurationMinutes.
        params.put("chair_id", chairID);
        params.put("begin", begin);
        params.put("end", end);
        params.put("tolerance", tolerance);

        db.insert("chair_sitsessions", "", params);
    }

    /**
     * Update the session table
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The cases fall through on purpose. From version 9, the indexes and the tolerance column
        // are added; from 10, only the column. The column has no default, so rows that existed
        // before it hold NULL.
        switch(oldVersion){
            case 9:
                // Added index
                db.execSQL("CREATE INDEX IF NOT EXISTS beginend_session" +
                        " ON chair_sitsessions (begin, end)");

                db.execSQL("CREATE INDEX IF NOT EXISTS session_chair" +
                        " ON chair_sitsessions (chair_id)");

            case 10:
                // Added tolerance
                db.execSQL("ALTER TABLE chair_sitsessions ADD COLUMN tolerance INTEGER ");
        }
    }

    /**
     * Each call appends a new header and every row to the export file. An empty table writes
     * nothing, not even the header. The longseattime column holds the tolerance.
     */
    public void exportCsv(Context context){
        boolean headerWritten = false;

        final File target = exportCsv(context, getTableName());
        if(target == null){
            return;
        }

        final BufferedWriter bw;
        try {
            bw = new BufferedWriter(new FileWriter(target, true));
        }catch(IOException e){
            return;
        }

        final SQLiteDatabase db = ChairDatabase.getInstance(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT * FROM chair_sitsessions", new String[]{});
        try {
            cursor.moveToFirst();
            while(cursor.isAfterLast() == false) {
                final StringBuilder line = new StringBuilder();

                if(!headerWritten) {
                    // Write header row
                    line.append("id,");
                    line.append("chair,");
                    line.append("longseattime,");
                    line.append("begin,");
                    line.append("end");
                    bw.append(line);
                    bw.newLine();
                    line.setLength(0);

                    headerWritten = true;
                }

                final Date date = new Date();

                line.append(cursor.getString(cursor.getColumnIndex("id")));
                line.append(",");

                line.append(cursor.getInt(cursor.getColumnIndex("chair_id")));
                line.append(",");

                line.append(cursor.getInt(cursor.getColumnIndex("tolerance")));
                line.append(",");

                // begin is in epoch seconds, shown to the minute in the device's default time
                // zone.
                date.setTime(cursor.getInt(cursor.getColumnIndex("begin")) * 1000L);
                line.append(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(date));
                line.append(",");

                // This end is the exclusive end, one minute after the last seated minute.
                date.setTime(cursor.getInt(cursor.getColumnIndex("end")) * 1000L);
                line.append(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(date));

                bw.append(line);
                bw.newLine();
                line.setLength(0);

                cursor.moveToNext();
            }
        }catch(IOException e){
            ;
        } finally {
            try {
                cursor.close();

                bw.close();
            }catch(IOException e){
                ;
            }
        }

    }

    public void prepare(Context context){
    }

    /**
     * SitSession and SitSessionList are inner classes and need an enclosing instance; these
     * factories supply this one.
     */
    public SitSession newSession(int begin, int end, int tolerance){
        return new SitSession(begin, end, tolerance);
    }

    public SitSessionList newSessionList(){
        return new SitSessionList();
    }

    /**
     * A sit session from begin to end, in seconds.
     */
    public class SitSession
    {
        public int          begin;
        public int          end;
        /**
         * The default of 4 only applies through the no-argument constructor; getSessions
         * overwrites it from the row.
         */
        public int          tolerance = 4;
        public boolean      flagged = false;
        public int          seatTimeDeviation = 0;
        public int          accumulatedMinutes = 0;
        public SitSession(){
        }
        public SitSession(int begin, int end, int tolerance){
            this.end = end;
            this.begin = begin;
            this.tolerance = tolerance;
        }

        public int getDurationMinutes(){
            // Integer division drops partial minutes.
            return (end - begin) / 60;
        }
    }
    public class SitSessionList extends ArrayList<SitSession>
    {
        protected int   counterA = 0;
        protected int   counterB = 0;
        protected int   counterC = 0;
        protected int   counterD = 0;
        protected int   counterE = 0;
        protected int   counterF = 0;
        protected int   counterG = 0;
    }


}
