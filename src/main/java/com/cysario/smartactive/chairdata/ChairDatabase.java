/*
 * Opens one SQLite database at schema version 28 that the record classes in this package reach
 * through getInstance(), so they all share one helper object and its connections. On a fresh
 * install onCreate builds seven tables and seeds the default levels. On an upgrade, onUpgrade
 * passes the old and new version numbers to each record class, and each one migrates its own
 * table. initialize() is a separate startup step: it first writes CSV exports of daily statistics
 * and chairs, then runs each record's prepare or init step and exports the app settings.
 */
package com.cysario.smartactive.chairdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.core.data.tips.TipHistory;

public class ChairDatabase extends SQLiteOpenHelper
{
	/**
	 * The single shared helper handed out by getInstance(); it stays null until the first call.
	 */
	private static ChairDatabase instance = null;

	public ChairDatabase(Context context)
	{
		// The version number drives migrations. Raising it makes SQLite call onUpgrade on an
		// existing database, passing the stored version as oldVersion. A fresh install goes to
		// onCreate instead.
		super(context, "bma_sc_lite", null /* factory */, 28 /* version */);
	}

	/**
	 * Always returns true. The two CSV exports run before any of the prepare and init steps.
	 */
	public boolean initialize( Context context )
	{
		// exports the data
		new DailyStatistics().exportCsv(context);
		new ChairRecord().exportCsv(context);

		new LevelRecord().prepare(context);
		new ChairLog().prepare(context);
		new ChairSitSessions().prepare(context);
		new TipHistory().init(context);
		new NotificationRecord().prepare(context);
		AppSettings.getInstance(context).exportSettings(context);

		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The mac column is UNIQUE, so one row exists per address, which findByMac relies on.
		// Times are stored as whole seconds. A NULL battery is read back as -1 by
		// ChairRecord.fromCursor.
		db.execSQL("CREATE TABLE chairs(" + "id INTEGER PRIMARY KEY,"
				+ "name TEXT," + "mac TEXT UNIQUE," + "created INTEGER NOT NULL,"
				+ "last_connection INTEGER DEFAULT 0," + "uid INTEGER,"
				+ "logins INTEGER DEFAULT 0, mode INTEGER DEFAULT 0, userid INTEGER, user_disconnect INTEGER DEFAULT 0, firmware TEXT, battery INTEGER DEFAULT NULL )");

		// A second row with the same chair and datetime is silently ignored instead of raising a
		// constraint error.
		db.execSQL("CREATE TABLE chair_logs("
						// chair log entries
						+ "id INTEGER PRIMARY KEY," + "chair_id INTEGER,"
						+ "datetime INTEGER DEFAULT 0," + "seated INTEGER DEFAULT 1,"
						+ "UNIQUE(chair_id, datetime ) ON CONFLICT IGNORE)"
		);

		db.execSQL("CREATE TABLE chair_sitsessions("
				// all sit-sessions data
				+ "id INTEGER PRIMARY KEY," + "chair_id INTEGER,"
				+ "begin INTEGER DEFAULT 0," + "end INTEGER DEFAULT 0, tolerance INTEGER DEFAULT 0)");

		// Keeps one row per day: inserting a day that already exists replaces the old row.
		db.execSQL("CREATE TABLE daily_statistics("
				// all daily statistical data
				+ "id INTEGER PRIMARY KEY," + "day INTEGER," + "week INTEGER," + "year INTEGER,"
				+ "stars INTEGER DEFAULT 1," + "score INTEGER DEFAULT 0,"
				+ "seated INTEGER DEFAULT 0," + "absent INTEGER DEFAULT 0,"
				+ "breaks INTEGER DEFAULT 0," + "sedentair INTEGER DEFAULT 0,"
				+ "score_morning INTEGER DEFAULT 0," + "score_afternoon INTEGER DEFAULT 0,"
				+ "breaks_morning INTEGER DEFAULT 0," + "breaks_afternoon INTEGER DEFAULT 0,"
				+ "sessions INTEGER DEFAULT 0," + "UNIQUE(day) ON CONFLICT REPLACE)");

		db.execSQL("CREATE TABLE levels("
				// all data for levels
				+ "id INTEGER PRIMARY KEY," + "level INTEGER,"
				+ "name TEXT," + "buzzer INTEGER DEFAULT 1, seattime INTEGER, break_min INTEGER, break_max INTEGER)");

		db.execSQL("CREATE TABLE tip_history("
				// remember last times a tip was given
				+ "id INTEGER PRIMARY KEY," + "tipcode STRING NOT NULL,"
				+ "date INTEGER NOT NULL)");

		db.execSQL("CREATE TABLE notification_history("
				// notifications previously sent
				+ "id INTEGER PRIMARY KEY," + "date INTEGER,"
				+ "hash TEXT," // hash from the notification
				+ "intent BLOB)"); // parcel data from the intent of the notification

		// Seeds the five default levels on a fresh install. An upgrade starting at version 11
		// creates and seeds the table in LevelRecord.onUpgrade instead.
		new LevelRecord().insertDefaults(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion < newVersion)
		{
			Log.i("DATABASE", "Upgraden DB from " + oldVersion + " to " + newVersion );
			// Each record class migrates only its own table, and they run in this fixed order
			// within one upgrade.
			new ChairRecord().onUpgrade(db, oldVersion, newVersion);
			new ChairLog().onUpgrade(db, oldVersion, newVersion);
			new ChairSitSessions().onUpgrade(db, oldVersion, newVersion);
			new DailyStatistics().onUpgrade(db, oldVersion, newVersion);
			new LevelRecord().onUpgrade(db, oldVersion, newVersion);
			new TipHistory().onUpgrade(db, oldVersion, newVersion);
			new NotificationRecord().onUpgrade(db, oldVersion, newVersion);
		}
	}

	/**
	 * Creates the helper lazily with the first caller's context. Contexts passed on later calls
	 * are not used.
	 */
	public static ChairDatabase getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ChairDatabase(context);
		}

		return instance;
	}
}
