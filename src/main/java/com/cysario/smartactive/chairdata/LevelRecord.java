/*
 * Holds the level presets stored in the levels table: seat time, minimum and maximum break, and
 * buzzer. onCreate or an upgrade seeds five rows, and the static finders read them back through
 * fromCursor. applyToSettings copies a chosen level's values into AppSettings, while
 * getCurrentLevel goes the other way and looks up the level number stored in AppSettings.
 */
package com.cysario.smartactive.chairdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysario.smartactive.helpers.TableRecord;
import com.cysario.smartactive.settings.AppSettings;

public class LevelRecord extends TableRecord
{
	protected int           level;
	protected String        name;
	protected boolean       buzzer;
	protected int           seatTime;
	protected int           breakMin;
	protected int           breakMax;

	/**
	 * A stored level below 1 falls back to level 1. A level number with no row returns null.
	 */
	public static LevelRecord getCurrentLevel(Context context)
	{

		AppSettings appSettings = AppSettings.getInstance(context);
		int actLevel = appSettings.getLevel();

		// level must be at least 1
		if (actLevel < 1)
			actLevel = 1;

		return findByLevel(context, actLevel);
	}

	public static LevelRecord[] getAllLevels( Context context )
	{
		// Room for five levels in ascending order; slots without a row stay null. An empty table
		// returns null instead of an array.
		LevelRecord[] result = new LevelRecord[5];

		ChairDatabase db = ChairDatabase.getInstance(context);
		SQLiteDatabase rdb = db.getReadableDatabase();

		int index = 0;

		Cursor cursor = rdb.rawQuery("SELECT * FROM levels ORDER BY level ASC ", new String[] {});

		try
		{
			if (cursor.getCount() == 0)
				return null;

			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				result[index] = LevelRecord.fromCursor(cursor);
				cursor.moveToNext();

				index ++;
			}
		}
		finally
		{
			cursor.close();
		}

		return result;
	}

	public static LevelRecord findByLevel(Context context, int level)
	{
		LevelRecord result = null;
		ChairDatabase db = ChairDatabase.getInstance(context);
		SQLiteDatabase rdb = db.getReadableDatabase();

		Cursor cursor = rdb.rawQuery("SELECT * FROM levels WHERE level = ?", new String[] { Integer.toString( level ) } );

		try
		{
			if (cursor.getCount() == 0)
				return null;

			cursor.moveToFirst();

			result = LevelRecord.fromCursor(cursor);
		}
		finally
		{
			cursor.close();
		}

		return result;
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{
		// Case 11 falls through into 21, so a version-11 database gets the table, the defaults and
		// the level-1 update. A database at 21 gets only the update, and every other version
		// matches default.
		switch (oldVersion)
		{
			case 11:
				sqLiteDatabase.execSQL("CREATE TABLE levels("
						// all data for levels
						+ "id INTEGER PRIMARY KEY," + "level INTEGER,"
						+ "name TEXT," + "buzzer INTEGER DEFAULT 1, seattime INTEGER, break_min INTEGER, break_max INTEGER)");
				insertDefaults( sqLiteDatabase );
			case 21:
				// Sets level 1's maximum break to 1, the same value insertDefaults writes.
				sqLiteDatabase.execSQL("UPDATE levels SET break_max = 1 WHERE level = 1");
				break;
			default:
				break;
		}
	}

	/**
	 * Called from ChairDatabase.initialize(); it does nothing for this table.
	 */
	public void prepare( Context context )
	{
	}

	/**
	 * Only seat time and minimum break reach the settings; buzzer and maximum break are not
	 * copied.
	 */
	public void applyToSettings( Context context )
	{
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setLongSeatTime(getSeatTime());
		appSettings.setLongSeatTimeout(getBreakMin());
		appSettings.save();
	}

	/**
	 * Inserts five rows in one transaction, reusing one ContentValues whose keys are overwritten
	 * for each level. Seat time falls from 60 to 30 and breaks rise from 1 to 3 across the levels,
	 * and only level 5 turns the buzzer off.
	 */
	protected void insertDefaults(SQLiteDatabase sqLiteDatabase)
	{
		ContentValues cv = new ContentValues();

		sqLiteDatabase.beginTransaction();

		try
		{
			cv.put("level", 1);
			cv.put("name", "rookie");
			cv.put("buzzer", 1);
			cv.put("seattime", 60);
			cv.put("break_min", 1);
			cv.put("break_max", 1);

			sqLiteDatabase.insert("levels", "", cv);

			cv.put("level", 2);
			cv.put("name", "junior");
			cv.put("buzzer", 1);
			cv.put("seattime", 50);
			cv.put("break_min", 1);
			cv.put("break_max", 1);

			sqLiteDatabase.insert("levels", "", cv);

			cv.put("level", 3);
			cv.put("name", "senior");
			cv.put("buzzer", 1);
			cv.put("seattime", 40);
			cv.put("break_min", 2);
			cv.put("break_max", 2);

			sqLiteDatabase.insert("levels", "", cv);

			cv.put("level", 4);
			cv.put("name", "expert");
			cv.put("buzzer", 1);
			cv.put("seattime", 30);
			cv.put("break_min", 3);
			cv.put("break_max", 3);

			sqLiteDatabase.insert("levels", "", cv);

			cv.put("level", 5);
			cv.put("name", "master");
			cv.put("buzzer", 0);
			cv.put("seattime", 30);
			cv.put("break_min", 3);
			cv.put("break_max", 3);

			sqLiteDatabase.insert("levels", "", cv);

			sqLiteDatabase.setTransactionSuccessful();
		}
		finally
		{
			sqLiteDatabase.endTransaction();
		}
	}

	public static LevelRecord fromCursor(Cursor cursor)
	{
		LevelRecord newLevel = new LevelRecord();

		newLevel.setRowId(cursor.getInt(cursor.getColumnIndex("id")));
		newLevel.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
		newLevel.setName(cursor.getString(cursor.getColumnIndex("name")));
		// Only the stored value 1 reads as true.
		newLevel.setBuzzer(cursor.getInt(cursor.getColumnIndex("buzzer")) == 1);
		newLevel.setSeatTime(cursor.getInt(cursor.getColumnIndex("seattime")));
		newLevel.setBreakMax(cursor.getInt(cursor.getColumnIndex("break_max")));
		newLevel.setBreakMin(cursor.getInt(cursor.getColumnIndex("break_min")));

		return newLevel;
	}

	@Override
	public String getTableName()
	{
		return "levels";
	}

	public int getLevel()
	{
		return this.level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * For level 5, the stored buzzer column is ignored and the AppSettings flag decides;
	 * AppSettings.getInstance is called here with a null context.
	 */
	public boolean isBuzzerEnabled()
	{
		if(getLevel() == 5)
		{
			return AppSettings.getInstance(null).isL5Vibrate();
		}

		return this.buzzer;
	}

	public void setBuzzer(boolean buzzer)
	{
		this.buzzer = buzzer;
	}

	public int getSeatTime()
	{
		return this.seatTime;
	}

	public void setSeatTime(int seatTime)
	{
		this.seatTime = seatTime;
	}

	public int getBreakMin()
	{
		return this.breakMin;
	}

	public void setBreakMin(int breakMin)
	{
		this.breakMin = breakMin;
	}

	public int getBreakMax()
	{
		return this.breakMax;
	}

	public void setBreakMax(int breakMax)
	{
		this.breakMax = breakMax;
	}

	public String getDisplayName()
	{
		// Capitalises the first letter, so "rookie" becomes "Rookie". name must be non-empty, or
		// charAt(0) throws.
		return Character.toUpperCase( name.charAt(0) ) + name.substring(1);
	}
}
