/*
 * Stores and reads per-minute chair occupancy readings in the chair_logs table of ChairDatabase,
 * with datetime held as Unix seconds. Raw readings arrive as PendingLog objects and saveLogs
 * writes a batch in one transaction, giving seated readings precedence within each minute: an
 * unseated reading is dropped if its minute already has a seated row, and a seated reading deletes
 * that minute's unseated rows. Static queries return the newest rows, the seconds part of today's
 * latest reading, and remove rows older than five days. Instance fields back single-row saves
 * keyed by the row id that TableRecord holds, and exportCsv writes the whole table to a file.
 */
package com.cysario.smartactive.chairdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.TableRecord;
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.settings.DeviceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Chair log controller
 */
public class ChairLog extends TableRecord
{
    /**
     * Row id of the chair that this log belongs to, written to the chair_id column.
     */
    protected long              chairId;
    /**
     * Unix time in seconds, the unit the queries and the CSV export assume.
     */
    protected int               datetime;
    /**
     * Stored as 1 or 0 in the seated column; new records count as seated unless set otherwise.
     */
    protected boolean           seated          = true;

    /**
     * Removes logs older than five calendar days before now, across all chairs.
     */
    public static void deleteOldLogs(Context context){
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, -5);

        SQLiteDatabase db = ChairDatabase.getInstance(context).getWritableDatabase();
        // The cutoff is converted from milliseconds to seconds to match the datetime column, and
        // the comparison is strict, so a row exactly at the cutoff is kept.
        db.execSQL("DELETE FROM " + "chair_logs" + " WHERE " + "datetime" + " < " + Math.round((cal.getTimeInMillis() / 1000)));
    }

    /**
     * Returns the seconds-within-minute (0 to 59) of the latest log inside today's day bounds, or
     * 0 when there is none; for example, a latest datetime of 1000000 gives 1000000 % 60 = 40.
     */
    public static int getLastSecond(Context context){
        int lastSecond = 0;
        final int dayStart = DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START);
        final int dayEnd = DateUtils.dayBoundaryToday(2);

        ChairController chairController = DeviceManager.getInstance().getActiveDevice();
        // Stays 0 when there is no active device or chair record, which drops the chair filter so
        // the latest log of any chair is used.
        int chairId = 0;
        if(chairController != null){
            final ChairRecord chair = chairController.getChairStore();
            if(chair != null) {
                chairId = (int) chair.getRowId();
            }
        }

        // Latest log of today
        final SQLiteDatabase db = ChairDatabase.getInstance(context).getReadableDatabase();
        // The day bounds are bound as arguments, while the chair id is concatenated as a plain
        // integer.
        final Cursor cursor = db.rawQuery(
                "SELECT datetime FROM chair_logs "
                        + "WHERE datetime >= ? AND datetime <= ? "
                        + (chairId > 0 ? " AND chair_id = " + chairId : "")
                        + " ORDER BY chair_logs.datetime DESC "
                        + " LIMIT 1"
                , new String[]{

                Integer.toString(dayStart),
                Integer.toString(dayEnd)
        });
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastSecond = (cursor.getInt(cursor.getColumnIndex("datetime")) % 60);
            }
        } finally {
            cursor.close();
        }

        return lastSecond;
    }

    /**
     * Get the latest chair logs
     */
    public static List<ChairLogRecord> getRecentLogs(Context context, int requestedRecords) {
        // Includes unseated rows as well as seated ones.
        return getRecentLogs(context, requestedRecords, true);
    }

    /**
     * Get the last log items including seated/not seated flags.
     */
    public static List<ChairLogRecord> getRecentLogs(Context context, int requestedRecords, boolean includePotentialSeats) {
        // Rows come newest first and are joined to chairs on chair_id, so a log whose chair id has
        // no chairs row is left out; requestedRecords goes straight into LIMIT, and an empty
        // result yields an empty list.
        List<ChairLogRecord> list = new ArrayList<>();

        final SQLiteDatabase db = ChairDatabase.getInstance(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT chairs.name, " +
                "chair_logs.datetime, " +
                "chair_logs.seated " +
                "FROM chair_logs, " +
                "chairs " +
                "WHERE chairs.id = chair_logs.chair_id " +
                (includePotentialSeats ? "" : " AND seated = 1 ") +
                "ORDER BY chair_logs.datetime DESC " +
                "LIMIT " + requestedRecords, new String[]{});

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    final ChairLogRecord record = new ChairLogRecord();
                    record.chairName = cursor.getString(cursor.getColumnIndex("name"));
                    record.datetime = cursor.getInt(cursor.getColumnIndex("datetime"));
                    record.seated = (cursor.getInt(cursor.getColumnIndex("seated")) == 1);
                    list.add(record);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return list;
    }


    /**
     * Update the log table
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The cases have no break, so upgrading from version 9 runs both steps, from 20 only the
        // seated column step, and from any other version nothing; existing rows get seated = 1
        // from the column default.
        switch(oldVersion){
            case 9:
                // Added index
                db.execSQL("CREATE INDEX IF NOT EXISTS rawlog_chair" +
                        " ON chair_logs (chair_id)");

            case 20:
                // Added 'seated' flag
                db.execSQL("ALTER TABLE chair_logs ADD COLUMN seated INTEGER DEFAULT 1");
                db.execSQL("CREATE INDEX IF NOT EXISTS seatindex" +
                        " ON chair_logs (seated)");
        }
    }

    public void exportCsv(Context context){
        boolean headerWritten = false;

        // The inherited helper supplies the target file or null; the writer appends to that file.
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
        final Cursor cursor = db.rawQuery("SELECT * FROM chair_logs", new String[]{});
        try {
            // On an empty table moveToFirst fails and isAfterLast is true, so the loop never runs
            // and not even the header is written.
            cursor.moveToFirst();
            while(cursor.isAfterLast() == false) {
                final StringBuilder line = new StringBuilder();

                if(!headerWritten) {
                    // Write header row
                    line.append("id,");
                    line.append("chair,");
                    line.append("datetime,");
                    line.append("seated");
                    bw.append(line);
                    bw.newLine();
                    line.setLength(0);

                    headerWritten = true;
                }

                final Date date = new Date();

                line.append(cursor.getString(cursor.getColumnIndex("id")));
                line.append(",");

                line.append(cursor.getString(cursor.getColumnIndex("chair_id")));
                line.append(",");

                // Seconds become milliseconds for Date, and the pattern keeps only minutes, so a
                // 10:03:45 log is written as 10:03 in the default time zone.
                date.setTime(cursor.getInt(cursor.getColumnIndex("datetime")) * 1000L);
                line.append(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(date));
                line.append(",");

                line.append(cursor.getInt(cursor.getColumnIndex("seated")));

                bw.append(line);
                bw.newLine();
                line.setLength(0);

                cursor.moveToNext();
            }
        }catch(IOException e){
            // An IOException while writing ends the export loop; the finally block still closes
            // the cursor and writer.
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

    /**
     * Create a new pending chair log record
     */
    public PendingLog newPendingLog(long datetime, boolean seated){
        // PendingLog is an inner class, so it must be created through a ChairLog instance like
        // this one.
        final PendingLog pendingLog = new PendingLog();
        pendingLog.timestamp = datetime;
        pendingLog.seated = seated;
        return pendingLog;
    }

    /**
     * Save the array of pending log records into our database
     */
    public static void saveLogs(Context context, ChairController chairController, ArrayList<PendingLog>pendingLogs){
        long chairId;
        try {
            // A null controller or chair record throws here, and the catch then assigns all logs
            // in the batch to chair id 1.
            ChairRecord chairRecord = chairController.getChairStore();
            chairId = chairRecord.getRowId();
        }catch(Exception e){
            chairId = 1;
        }

        final SQLiteDatabase db = ChairDatabase.getInstance(context).getWritableDatabase();
        final ContentValues params = new ContentValues();

        // setTransactionSuccessful is reached only after every insert, so an exception rolls back
        // the entire batch.
        db.beginTransaction();
        try {
            Iterator<PendingLog> iterator = pendingLogs.iterator();
            PendingLog pendingLog;
            while (iterator.hasNext()) {
                pendingLog = iterator.next();

                // Readings with a zero timestamp are skipped and never stored.
                if(pendingLog.timestamp == 0){
                    // Safeguard
                    continue;
                }

                // The same ContentValues is reused; each put overwrites the three keys from the
                // previous reading.
                params.put("chair_id", chairId);
                params.put("datetime", pendingLog.timestamp);
                params.put("seated", pendingLog.seated ? 1 : 0);

                // Minute checks do not filter by chair. Because rows inserted earlier in the batch
                // are visible, order does not change the outcome: seated at 10:00:20 then unseated
                // at 10:00:40 drops the unseated one, and the reverse order deletes it.
                if(!pendingLog.seated && hasSeatedInMinute(context, pendingLog.timestamp)){
                    // If this is a non-seated timestamp and we already know of a seated position
                    // reported in the minute, ignore
                    continue;
                }

                if(pendingLog.seated){
                    // If this is a seated timestamp, delete all unseated entries for this minute
                    deleteUnseatedInMinute(context, pendingLog.timestamp);
                }

                db.insert("chair_logs", "", params);
            }

            // Reached end of transaction without error, so commit
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Delete the unseated logs in the minute of the given timestamp
     */
    protected static void deleteUnseatedInMinute(Context context, long datetime){
        // Floors the timestamp to its minute: datetime 1000000 gives bounds 999960 to 1000019,
        // both inclusive.
        final int lowerbound = (int)(datetime - (datetime % 60));
        final int upperbound = lowerbound + 59;
        final SQLiteDatabase db = ChairDatabase.getInstance(context).getWritableDatabase();
        db.delete("chair_logs",
                "(datetime >= ? AND  datetime <= ? ) AND seated = 0 ",
                new String[]{
                        Integer.toString(lowerbound),
                        Integer.toString(upperbound)
                });
    }

    /**
     * Check if there is a confirmed seated log in this minute
     */
    protected static boolean hasSeatedInMinute(Context context, long datetime){
        final int lowerbound = (int)(datetime - (datetime % 60));
        final int upperbound = lowerbound + 59;

        final ChairLog logRecord = new ChairLog();
        // The condition is built by concatenation and handed to TableRecord's row count, covering
        // every chair.
        String seatedCondition = "(datetime >= " + lowerbound +" AND  datetime <= " + upperbound + ") AND seated = 1";
        final int count = logRecord.countRows(context, seatedCondition);
        return (count > 0);
    }

    /**
     * Save this chair log record to our database
     */
    public void save(Context context){
        // Inserts when the row id is 0 or less and stores the new id; otherwise updates the row
        // with that id, so a reused instance must have its row id reset to 0 before it can add
        // another row.
        final SQLiteDatabase db = ChairDatabase.getInstance(context).getWritableDatabase();
        final ContentValues params = new ContentValues();
        params.put("chair_id", getChairId());
        params.put("datetime", getDatetime());
        params.put("seated", isSeated() ? 1 : 0);

        db.beginTransaction();
        try {
            if (getRowId() <= 0) {
                long id = db.insert("chair_logs", "", params);
                setRowId(id);
            } else {
                db.update("chair_logs", params, "id= ?", new String[]{
                        Long.toString(getRowId())});
            }

            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

    public void prepare(Context context){
    }

    // Getters and setters

    @Override
    public String getTableName() {
        return "chair_logs";
    }
    public long getChairId() {
        return chairId;
    }

    public void setChairId(long chairId) {
        this.chairId = chairId;
    }

    public int getDatetime() {
        return datetime;
    }

    public void setDatetime(int datetime) {
        this.datetime = datetime;
    }

    public boolean isSeated() {
        return seated;
    }

    public void setSeated(boolean seated) {
        this.seated = seated;
    }

    /**
     * Held pending chair log.
     */
    public class PendingLog
    {
        /**
         * Unix seconds; saveLogs ignores a value of 0.
         */
        long        timestamp;
        boolean     seated;
    }

    /**
     * Read-only row returned by getRecentLogs, carrying the chair's name from the chairs table
     * rather than its id.
     */
    public static final class ChairLogRecord
    {
        public String   chairName;
        public int      datetime;
        public boolean  seated;
    }

}
