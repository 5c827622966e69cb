/*
 * Base class for database-backed records that carry a row id and share the clearing, counting,
 * upgrade and CSV-file helpers over ChairDatabase. Subclasses supply a table name by overriding
 * getTableName or the methods that use it, and override onUpgrade to migrate their table.
 */
package com.cysario.smartactive.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.cysario.smartactive.chairdata.ChairDatabase;

import java.io.File;
import java.io.IOException;

public abstract class TableRecord
{
	public static String tableName = "";

	public static String createTableSql = "CREATE TABLE " + tableName;


	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	protected File exportCsv(Context ctx, String className)
	{
		// Resolves to Documents/BMA/<className>.csv in public storage. Any existing file is
		// deleted and an empty one created, or null is returned if creation fails.
		File outputFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/BMA/" + className + ".csv");

		File parent = outputFile.getParentFile();
		parent.mkdirs();

		if (outputFile.exists())
			outputFile.delete();

		try
		{
			outputFile.createNewFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		return outputFile;
	}

	public void clearTable(Context context) throws Exception
	{
		// The default table name is empty, so this throws unless getTableName is overridden.
		if (this.getTableName().isEmpty())
			throw new Exception("Database table cannot be empty");

		SQLiteDatabase db = ChairDatabase.getInstance(context).getReadableDatabase();
		db.execSQL("DELETE FROM " + this.getTableName());
	}

	public String getTableName()
	{
		return tableName;
	}

	public int countRows(Context ctx, String where)
	{
		// where is inserted as raw SQL. COUNT is aliased as id and read back through that column
		// name.
		String countQuery = "SELECT COUNT(id) AS id FROM " + this.getTableName() + (where != null ? " WHERE " + where : "");

		SQLiteDatabase db = ChairDatabase.getInstance(ctx).getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, new String[]{});
		try
		{
			cursor.moveToFirst();

			if (cursor.getCount() != 1)
				return 0;

			return cursor.getInt(cursor.getColumnIndex("id"));
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Stays 0 until the record is inserted or loaded with an id.
	 */
	protected long rowId;

	public long getRowId()
	{
		return rowId;
	}

	public void setRowId(long rowId)
	{
		this.rowId = rowId;
	}

}
