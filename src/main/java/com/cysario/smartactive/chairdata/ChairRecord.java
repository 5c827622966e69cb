/*
 * Maps one row of the chairs table to an object and back. Static finders run a query and build the
 * object with fromCursor. save() writes the fields back, inserting when the row id is below 1 and
 * updating by id otherwise. saveChair() ties these together when a chair is registered or
 * reconnected: it loads the row by MAC address or starts a new record, updates name, role, login
 * count and user id, then saves. Timestamps are whole seconds in the table and Date values in the
 * object, converted on every read and write.
 */
package com.cysario.smartactive.chairdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cysario.smartactive.helpers.TableRecord;
import com.cysario.smartactive.settings.DeviceInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class ChairRecord extends TableRecord
{
    protected String name;
    protected String    mac;
    protected Date      created;
    protected int       logins;
    /**
     * Read and written as a 16-bit short, both in fromCursor and in the CSV export.
     */
    protected short     uid;
    /**
     * Null means no connection has been recorded. save() then writes 0, which both finders exclude
     * with last_connection > 0.
     */
    protected Date      lastConnection;
    /**
     * The chair's role. findActiveChair counts only mode 1 as active, and exportCsv turns the
     * value into a role name through DeviceInfo.
     */
    protected int                    mode;
    protected int                    userId;
    protected boolean                userDisconnect;
    protected String                 firmware;
    /**
     * -1 marks an unknown battery level. fromCursor maps a NULL column to -1, and save() writes
     * any negative value as -1.
     */
    protected int                    battery;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Cases fall through until the break after 24, so every later step also runs. For example,
        // a database at version 13 gets the mode and userid columns, the userid index,
        // user_disconnect, firmware and battery. A version with no case here, such as 10, matches
        // default and changes nothing in this table.
        switch (oldVersion)
        {
            case 9:
                db.execSQL("CREATE INDEX IF NOT EXISTS lastconnect_index ON chairs (last_connection)");
            case 13:
                db.execSQL("ALTER TABLE chairs ADD COLUMN mode INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE chairs ADD COLUMN userid INTEGER DEFAULT 0");
            case 14:
                db.execSQL("CREATE INDEX IF NOT EXISTS userid_index ON chairs (userid)");
            case 18:
                db.execSQL("ALTER TABLE chairs ADD COLUMN user_disconnect INTEGER DEFAULT 0");
            case 19:
                db.execSQL("ALTER TABLE chairs ADD COLUMN firmware TEXT");
            case 24:
                db.execSQL("ALTER TABLE chairs ADD COLUMN battery INTEGER DEFAULT NULL");
                break;
            default:
                break;
        }
    }

    public void exportCsv(Context context)
    {
        // The base-class exportCsv(context, table) supplies the target file; a null result skips
        // the whole export.
        File outFile = exportCsv(context, getTableName());
        if(outFile != null)
        {
            BufferedWriter out;
            StringBuilder line = new StringBuilder();
            boolean writeHeader = false;

            try
            {
                // Opens in append mode, so rows are added after whatever the file already holds.
                out = new BufferedWriter(new FileWriter(outFile, true));
            } catch (IOException e)
            {
                // If the file cannot be opened, the export is dropped without any message.
                return;
            }



            ChairDatabase db = ChairDatabase.getInstance(context);
            SQLiteDatabase rdb = db.getReadableDatabase();

            Cursor cursor = rdb.rawQuery("SELECT * FROM chairs", new String[]{});

            try
            {
                // With an empty table, moveToFirst leaves the cursor after the last row. The loop
                // then never runs, so not even the header is written.
                cursor.moveToFirst();

                DeviceInfo deviceInfo = new DeviceInfo();

                while (!cursor.isAfterLast())
                {
                    line.setLength(0);

                    // header
                    if (!writeHeader)
                    {
                        line.append("id,");
                        line.append("name,");
                        line.append("mac,");
                        line.append("created,");
                        line.append("last_connection,");
                        line.append("uuid,");
                        line.append("userid,");
                        line.append("logins,");
                        line.append("mode,");
                        line.append("firmware");
                        out.append(line);
                        out.newLine();
                        line.setLength(0);
                        writeHeader = true;
                    }

                    Date date = new Date();

                    line.append(cursor.getInt(cursor.getColumnIndex("id")));
                    line.append(",");

                    line.append(cursor.getString(cursor.getColumnIndex("name")));
                    line.append(",");

                    line.append(cursor.getString(cursor.getColumnIndex("mac")));
                    line.append(",");

                    // Stored seconds become milliseconds. The 1000L forces long arithmetic, so
                    // 1,700,000,000 seconds gives 1,700,000,000,000 ms instead of overflowing int.
                    date.setTime(cursor.getInt(cursor.getColumnIndex("created")) * 1000L);
                    // Formatted in the default locale and the device time zone. A last_connection
                    // of 0 shows the start of the epoch.
                    line.append(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault())
                            .format(date));
                    line.append(",");

                    date.setTime(cursor.getInt(cursor.getColumnIndex("last_connection")) * 1000L);
                    line.append(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault())
                            .format(date));
                    line.append(",");

                    line.append(cursor.getShort(cursor.getColumnIndex("uid")));
                    line.append(",");

                    line.append(cursor.getInt(cursor.getColumnIndex("userid")));
                    line.append(",");

                    line.append(cursor.getInt(cursor.getColumnIndex("logins")));
                    line.append(",");

                    // One DeviceInfo is reused only to turn the stored mode into a role name.
                    deviceInfo.role = cursor.getInt(cursor.getColumnIndex("mode"));

                    line.append(deviceInfo.getRoleName());

                    line.append(",");

                    // A NULL name, mac or firmware is appended as the text "null".
                    line.append(cursor.getString(cursor.getColumnIndex("firmware")));

                    out.append(line);
                    out.newLine();
                    line.setLength(0);

                    cursor.moveToNext();
                }
            } catch (IOException e)
            {
                // writing failed, the file is closed below
            } finally
            {
                try
                {
                    // The cursor is closed first, so it is released even if closing the writer
                    // throws.
                    cursor.close();
                    out.close();
                } catch (IOException e)
                {
                    // closing failed, nothing left to do
                }
            }
        }
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getMac()
    {
        return this.mac;
    }

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public Date getCreated()
    {
        return this.created;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public short getUid()
    {
        return this.uid;
    }

    public void setUid(short uid)
    {
        this.uid = uid;
    }

    /**
     * Converts whole seconds since the epoch to a Date; the 1000L keeps the product in long range.
     */
    public void setCreatedSeconds(int seconds)
    {
        Date date = new Date();
        date.setTime(seconds * 1000L);
        this.setCreated(date);
    }

    public int getLogins()
    {
        return this.logins;
    }

    public void setLogins(int logins)
    {
        this.logins = logins;
    }

    public void incrementLogins()
    {
        this.logins++;
    }

    public Date getLastConnection()
    {
        return this.lastConnection;
    }

    public void setLastConnectionSeconds(int seconds)
    {
        Date date = new Date();
        date.setTime(seconds * 1000L);
        this.setLastConnection(date);
    }

    public int getMode()
    {
        return this.mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getUserId()
    {
        return this.userId;
    }

    /**
     * Picks a random id, stores it on this record and returns it. It is not persisted until save()
     * runs.
     */
    public int generateUserId()
    {
        Random generator = new Random();
        this.setUserId(Math.abs(generator.nextInt()));
        return this.getUserId();
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public void setLastConnection(Date lastConnection)
    {
        this.lastConnection = lastConnection;
    }

    @Override
    public String getTableName()
    {
        return "chairs";
    }

    /**
     * Returns the chair with the newest last_connection among rows that have a connection time, a
     * non-empty MAC and mode 1, or null if none exists.
     */
    public static ChairRecord findActiveChair(Context context)
    {
        ChairRecord result = null;
        ChairDatabase db = ChairDatabase.getInstance(context);
        SQLiteDatabase rdb = db.getReadableDatabase();

        Cursor cursor = rdb.rawQuery(
                "SELECT * FROM chairs WHERE last_connection > 0 "
                        + " AND mac != '' "
                        + " AND mode = 1"
                        + " ORDER BY last_connection DESC LIMIT 1",
                null);

        try
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                result = ChairRecord.fromCursor(cursor);

                // only chairs in mode 1 count as active
                if(result.getMode() != 1)
                    result = null;
            }
        } finally
        {
            cursor.close();
        }
        return result;
    }

    /**
     * Same as findActiveChair without the mode filter: returns the most recently connected chair
     * of any role, or null.
     */
    public static ChairRecord findLatestChair(Context context)
    {
        ChairRecord result = null;
        ChairDatabase db = ChairDatabase.getInstance(context);
        SQLiteDatabase rdb = db.getReadableDatabase();

        Cursor cursor = rdb.rawQuery("SELECT * FROM chairs WHERE last_connection > 0 "
                        + " AND mac != '' "
                        + " ORDER BY last_connection DESC LIMIT 1",
                null);

        try
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                result = ChairRecord.fromCursor(cursor);
            }
        } finally
        {
            cursor.close();
        }
        return result;
    }

    /**
     * creates or updates chair settings
     *
     * @param context
     * @param name
     * @param role
     * @param connected
     * @param userId
     * @param mac
     * @return the applied user id
     */
    public static int saveChair( Context context, String name, int role, boolean connected, int userId, String mac )
    {
        // Starts from the caller's id, which is returned unchanged when connected is false.
        int generatedUserId = userId;
        // An existing row with this MAC is updated in place. Otherwise a new record is built, and
        // save() chooses insert or update from its row id.
        ChairRecord chairRecord = ChairRecord.findByMac(context, mac);

        if (chairRecord == null)
        {
            chairRecord = new ChairRecord();
        }

        if(debug)
        {
            Log.d("CREATEUPDATE", "Set usermode = " + role);
        }

        chairRecord.setName(name);

        // Every call counts as a login, whether the chair is connected or not.
        chairRecord.setLogins(chairRecord.getLogins() + 1);

        chairRecord.setMac(mac);

        chairRecord.setMode(role);

        chairRecord.setUserDisconnect(false);

        if (connected)
        {
            // The caller's id is kept only when it equals the stored id and is non-zero; otherwise
            // a new random id replaces it. For example, stored 42 with passed 42 keeps 42, while
            // stored 0 with passed 0, or stored 42 with passed 7, generates a new id.
            if (chairRecord.getUserId() == userId && userId != 0)
            {
                generatedUserId = userId;
            } else
            {
                generatedUserId = chairRecord.generateUserId();
            }

            chairRecord.setUserId(generatedUserId);
            // Only a connected save refreshes the time. A save while disconnected keeps the time
            // loaded from the row, or none for a new record.
            chairRecord.setLastConnection(new Date());
        }

        chairRecord.save(context);

        return generatedUserId;
    }

    /**
     * Reads the current row of a SELECT * cursor; the cursor is neither moved nor closed here.
     */
    public static ChairRecord fromCursor(Cursor cursor)
    {
        ChairRecord    newChairRecord = new ChairRecord();

        newChairRecord.setRowId(cursor.getInt(cursor.getColumnIndex("id")));
        newChairRecord.setName(cursor.getString(cursor.getColumnIndex("name")));
        newChairRecord.setMac(cursor.getString(cursor.getColumnIndex("mac")));
        newChairRecord.setCreatedSeconds(cursor.getInt(cursor.getColumnIndex("created")));
        newChairRecord.setUid(cursor.getShort(cursor.getColumnIndex("uid")));
        newChairRecord.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
        newChairRecord.setLogins(cursor.getInt(cursor.getColumnIndex("logins")));
        newChairRecord.setLastConnectionSeconds(cursor.getInt
                (
                        cursor.getColumnIndex("last_connection")
                ));

        newChairRecord.setUserId(cursor.getInt(cursor.getColumnIndex("userid")));
        // Only the stored value 1 is read as true.
        newChairRecord.setUserDisconnect(cursor.getInt(cursor.getColumnIndex("user_disconnect")) == 1);
        newChairRecord.setFirmware(cursor.getString(cursor.getColumnIndex("firmware")));

        int batteryIndex = cursor.getColumnIndex("battery");

        // A NULL battery becomes -1, the same marker save() writes for an unknown level.
        newChairRecord.setBattery( cursor.isNull(batteryIndex) ? -1 : cursor.getInt(batteryIndex) );

        return newChairRecord;
    }

    public static ChairRecord findByMac(Context context, String macAddress)
    {
        ChairRecord result = null;
        ChairDatabase db = ChairDatabase.getInstance(context);
        SQLiteDatabase rdb = db.getReadableDatabase();

        Cursor cursor = rdb.rawQuery("SELECT * FROM chairs WHERE mac = ?", new String[]{macAddress});

        try
        {
            // Returning here still closes the cursor through the finally block.
            if (cursor.getCount() == 0)
                return null;

            cursor.moveToFirst();

            result = ChairRecord.fromCursor(cursor);
        }
        finally
        {
            cursor.close();
        }

        return result;
    }

    /**
     * Writes all fields in one transaction. created is set only on insert, so an update never
     * changes the stored creation time.
     */
    public void save(Context context)
    {
        ChairDatabase db = ChairDatabase.getInstance(context);
        SQLiteDatabase wdb = db.getWritableDatabase();
        boolean isInsert = this.getRowId() < 1;

        ContentValues cv = new ContentValues();
        cv.put("mac", this.getMac());
        cv.put("name", this.getName());
        cv.put("uid", this.getUid());
        cv.put("logins", this.getLogins());
        cv.put("mode", this.getMode());
        cv.put("userid", this.getUserId());
        cv.put("user_disconnect", isUserDisconnect() ? 1 : 0);
        cv.put("firmware", this.getFirmware());
        // Any negative value is stored as -1 rather than NULL, so after one save the column is no
        // longer NULL.
        cv.put("battery", (this.getBattery() < 0) ? -1 : this.getBattery());

        if (isInsert)
        {
            this.setCreated( new Date() );
            // Milliseconds are divided by 1000 and truncated to int seconds.
            cv.put("created", (int) (this.getCreated().getTime() / 1000));
        }

        if (this.getLastConnection() != null)
        {
            cv.put("last_connection",
                    (int) (this.getLastConnection().getTime() / 1000));
        } else
        {
            cv.put("last_connection", 0);
        }

        wdb.beginTransaction();
        try
        {
            if (isInsert)
            {
                // insert returns the new row id, or -1 on failure. Storing it means a later save()
                // updates instead of inserting again; -1 would still count as an insert.
                this.setRowId(wdb.insert("chairs", "", cv));
            }
            else
            {
                wdb.update("chairs", cv, "id= ?",
                        new String[]{ Long.toString( this.getRowId() ) } );
            }
            wdb.setTransactionSuccessful();
        }
        finally
        {
            wdb.endTransaction();
        }
    }

    public boolean isUserDisconnect()
    {
        return this.userDisconnect;
    }

    public void setUserDisconnect(boolean userDisconnect)
    {
        this.userDisconnect = userDisconnect;
    }

    public String getFirmware()
    {
        return this.firmware;
    }

    /**
     * Parses the firmware text after dropping its first character, so "V2.3" gives 2.3. Null,
     * empty or unparsable text gives 0, including a one-character string, which leaves nothing to
     * parse.
     */
    public float firmwareVersion()
    {
        float result = 0.0f;

        if(firmware != null && !firmware.isEmpty())
        {
            try
            {
                result = Float.parseFloat(this.firmware.substring(1));
            } catch (NumberFormatException pe)
            {

                // Do nothing

            }
        }

        return result;
    }

    public void setFirmware(String firmware)
    {
        this.firmware = firmware;
    }

    public int getBattery()
    {
        return battery;
    }

    public void setBattery(int battery)
    {
        this.battery = battery;
    }

    /**
     * When true, saveChair logs the role it applies.
     */
    public static boolean debug = false;
}
