/*
 * Stores and reads records of which tip code was shown at which time, as rows of the tip_history
 * SQLite table reached through ChairDatabase. fromCursor turns one cursor row into an object,
 * loadRecent runs the query and collects those objects newest first, and save writes one object
 * back by inserting or updating according to its row id. The date column holds epoch seconds, the
 * unit DateUtils.startOfDaysAgo returns, so the two line up in the recent-window filter. onUpgrade
 * adds the table and its tip code index during schema migration.
 */
package com.cysario.smartactive.core.data.tips;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.TableRecord;

import java.util.ArrayList;

public class TipHistory extends TableRecord
{
	protected Integer date;
	protected String tipCode;

	/**
	 * hasNoId is true for result sets without the id column, such as the DISTINCT query in
	 * loadRecent; the row id then stays at its default 0.
	 */
	public static TipHistory fromCursor(Cursor c, boolean hasNoId)
	{
		TipHistory rhs = new TipHistory();

		if (!hasNoId)
			rhs.setRowId(c.getInt(c.getColumnIndex("id")));

		rhs.setTipCode(c.getString(c.getColumnIndex("tipcode")));
		rhs.setDate(c.getInt(c.getColumnIndex("date")));

		return rhs;
	}

	/*
		Loads the entries dated from the start of the day `duration` days ago; all entries when duration is 0 or less
	 */
	public static ArrayList<TipHistory> loadRecent(Context ctx, int duration)
	{
		ArrayList<TipHistory> entries = new ArrayList<>(10);

		SQLiteDatabase db = ChairDatabase.getInstance(ctx).getReadableDatabase();
		// With duration 7 the filter is date >= start of today minus 7 × 86400 seconds. DISTINCT
		// merges rows that repeat the same tip code and date, so those entries carry no id, and a
		// later save on them inserts a new row.
		Cursor cursor = db.rawQuery("SELECT " + (duration > 0 ? "DISTINCT tipcode, date" : "*") + " FROM " + TABLE_NAME + (duration > 0 ? " WHERE date >= " + DateUtils.startOfDaysAgo(duration) : "") + " ORDER BY "
									+ COL_DATE
									+ " DESC ", new String[]{});
		try
		{
			if (cursor.getCount() == 0)
				return entries;

			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{

				TipHistory item = TipHistory.fromCursor(cursor, duration > 0);
				entries.add(item);

				cursor.moveToNext();
			}
		}
		finally
		{
			cursor.close();
		}

		return entries;
	}

	public TipHistory()
	{
	}

	public void init(Context ctx)
	{
	}

	@Override
	public void clearTable(Context context)
	{
		SQLiteDatabase db = ChairDatabase.getInstance(context).getReadableDatabase();
		db.execSQL("DELETE FROM " + TABLE_NAME);
	}

	public Integer getDate()
	{
		return date;
	}

	public void setDate(Integer date)
	{
		this.date = date;
	}

	public String getTipCode()
	{
		return tipCode;
	}

	public void setTipCode(String tipCode)
	{
		this.tipCode = tipCode;
	}

	public void save(Context ctx)
	{
		SQLiteDatabase db = ChairDatabase.getInstance(ctx).getWritableDatabase();
		// Row ids below 1 mark an object that was never inserted, including objects loaded without
		// an id.
		boolean isNewRow = this.getRowId() < 1;

		ContentValues vals = new ContentValues();
		vals.put(COL_TIPCODE, this.getTipCode());
		vals.put(COL_DATE, this.getDate());

		db.beginTransaction();
		try
		{
			if (isNewRow)
			{
				long rowid = db.insert(TABLE_NAME, "", vals);
				this.setRowId(rowid);
			}
			else
			{
				db.update(TABLE_NAME, vals, "id= ?", new String[]{ Long.toString(this.getRowId()) });
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		switch (oldVersion)
		{
			// No break here: upgrading from 22 falls through, so the index is created right after
			// the table; from 23 only the index is added, and other versions change nothing.
			case 22:
				db.execSQL(TABLE_CREATE_SQL);

			case 23:
				db.execSQL("CREATE INDEX IF NOT EXISTS " + INDEX_TIPCODE + " ON " + TABLE_NAME + " (" + COL_TIPCODE + ")");

				break;
		}
	}

	public static String TABLE_NAME = "tip_history";
	public static String COL_TIPCODE = "tipcode";
	public static String COL_DATE = "date";
	public static String INDEX_TIPCODE = "tipCodeSeek";

	public static String TABLE_CREATE_SQL = "CREATE TABLE " + TABLE_NAME +
												  "(id INTEGER PRIMARY KEY," +
												  COL_TIPCODE + " STRING NOT NULL," +
												  COL_DATE + " INTEGER NOT NULL)";
}
