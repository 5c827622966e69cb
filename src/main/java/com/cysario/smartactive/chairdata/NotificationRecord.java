/*
 * Stores sent notifications so their extras can be restored later. setIntent flattens an Intent's
 * extras into a Parcel, Base64-encodes the bytes and stamps the current time. save() writes the
 * date, the encoded extras and the hash to notification_history. getAll and fromCursor read rows
 * back, and getIntent then rebuilds an Intent carrying those extras. deleteByHash removes the rows
 * for one hash.
 */
package com.cysario.smartactive.chairdata;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.TableRecord;
import com.cysario.smartactive.helpers.Tips;

import java.util.ArrayList;
import java.util.List;

public class NotificationRecord extends TableRecord
{
	/**
	 * Whole seconds, taken from DateUtils.nowSeconds() in setIntent.
	 */
	protected int    date;
	/**
	 * Base64 text of the parcelled extras, not the raw bytes.
	 */
	protected String intent;
	protected String hash;

	@Override
	public String getTableName()
	{
		return "notification_history";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Case 25 creates the table with its hash column and index. Case 27 adds the column and
		// index to an existing table. Every other version changes nothing here.
		switch(oldVersion)
		{
			case 25:
				db.execSQL("CREATE TABLE notification_history("
								// notifications previously sent
								+ "id INTEGER PRIMARY KEY," + "date INTEGER," + "hash TEXT," + "intent BLOB)"
				);
				// the new table already has the hash column, only the index is missing
				db.execSQL("CREATE INDEX hashyhash ON notification_history (hash)");
				break;
			case 27:
				db.execSQL("ALTER TABLE notification_history ADD COLUMN hash TEXT");
				db.execSQL("CREATE INDEX hashyhash ON notification_history (hash)");
				break;
			default:
				break;
		}
	}

	/**
	 * Deletes every row whose hash matches, using a bound argument.
	 */
	public static void deleteByHash( Context context, String hash )
	{
		ChairDatabase db  = ChairDatabase.getInstance(context);
		SQLiteDatabase rdb = db.getReadableDatabase();
		rdb.execSQL("DELETE FROM notification_history WHERE hash = ?", new Object[] { hash });
	}

	public void prepare( Context context )
	{
	}

	public int getDate()
	{
		return date;
	}

	public void setDate(int date)
	{
		this.date = date;
	}

	public void setIntentData(String intentData)
	{
		this.intent = intentData;
	}

	public void setHash( String hash )
	{
		this.hash = hash;
	}

	/**
	 * Only the extras are kept; the action, data and component of the Intent are not stored. The
	 * intent must carry extras, since getExtras() returns null otherwise.
	 */
	public void setIntent( Intent newIntent )
	{
		Bundle bundle = newIntent.getExtras();

		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		byte[] arr = parcel.marshall();
		// The parcel goes back to the pool once marshall() has copied its bytes out.
		parcel.recycle();

		date = DateUtils.nowSeconds();
		intent = Base64.encodeToString(arr, 0, arr.length, 0);
	}

	public Intent getIntent()
	{
		// Null or empty data returns null, and so does data that decodes to zero bytes.
		if ( intent != null && ! intent.isEmpty())
		{
			Intent intentRestore = null;
			int arrLength = 0;
			Parcel parcel = Parcel.obtain();
			byte[] arr = Base64.decode(this.intent, 0);
			arrLength = arr.length;
			if ( arrLength != 0 )
			{
				Bundle bundle = new Bundle();
				parcel.unmarshall(arr, 0, arrLength);
				parcel.setDataPosition(0);
				bundle.readFromParcel(parcel);
				intentRestore = new Intent();
				// Both the Intent and the Bundle get the class loader of Tips.Tip, so parcelled
				// Tip objects in the extras can be recreated when they are read.
				intentRestore.setExtrasClassLoader(Tips.Tip.class.getClassLoader());
				bundle.setClassLoader(Tips.Tip.class.getClassLoader());
				intentRestore.putExtras(bundle);
			}
			parcel.recycle();

			return intentRestore;
		}

		return null;
	}

	public void save(Context context)
	{
		ChairDatabase db = ChairDatabase.getInstance(context);
		SQLiteDatabase wdb = db.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("date", getDate());
		cv.put("intent", intent);
		cv.put("hash", hash);

		wdb.beginTransaction();
		try
		{
			// A row id of 0 or below means the record has not been stored yet, so it is inserted.
			if (getRowId() <= 0)
			{
				setRowId(wdb.insert("notification_history", "", cv));
			}
			else
			{
				wdb.update("notification_history", cv, "id= ?", new String[] { Long.toString( getRowId() ) } );
			}
			wdb.setTransactionSuccessful();
		}
		finally
		{
			wdb.endTransaction();
		}
	}

	public static NotificationRecord fromCursor(Cursor cursor)
	{
		NotificationRecord newIssued = new NotificationRecord();

		newIssued.setRowId(cursor.getInt(cursor.getColumnIndex("id")));
		newIssued.setDate(cursor.getInt(cursor.getColumnIndex("date")));
		newIssued.setIntentData( cursor.getString( cursor.getColumnIndex("intent") ) );
		newIssued.setHash( cursor.getString( cursor.getColumnIndex("hash") ) );

		return newIssued;
	}

	/**
	 * Returns every row in no set order; an empty table gives an empty list.
	 */
	public static List<NotificationRecord> getAll(Context context)
	{
		List<NotificationRecord> result = new ArrayList<NotificationRecord>();

		ChairDatabase db = ChairDatabase.getInstance(context);
		SQLiteDatabase rdb = db.getReadableDatabase();

		Cursor cursor = rdb.rawQuery("SELECT * FROM notification_history", null);
		try
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				result.add(NotificationRecord.fromCursor(cursor));

				cursor.moveToNext();
			}
		}
		finally
		{
			cursor.close();
		}
		return result;
	}
}
