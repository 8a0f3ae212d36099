/*
 * Keeps device-time strings in a one-column SQLite table in timecheck.db as the Android form of
 * DatabaseHelper. SQLiteOpenHelper creates the table on first open. Each call opens the readable
 * or writable database on demand, and cleanup closes it.
 */
package com.pelvatix.vcast.apps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Enumeration;
import java.util.Vector;

/**
 * SQLite store of the last known device time.
 */
public class AndroidDatabaseHelper extends SQLiteOpenHelper implements DatabaseHelper
{
	private static final String DB_NAME = "timecheck.db";
	private static final String TABLE = "time_check";
	private static final String COLUMN = "last_device_time";

	public AndroidDatabaseHelper(Context context)
	{
		// Version 1; onUpgrade does nothing, so raising the version leaves the old table as it is.
		super(context, DB_NAME, null, 1);
	}

	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN + " TEXT NOT NULL)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public Enumeration selectAll()
	{
		Vector v = new Vector();
		// Rows come back in no set order; the strings are copied into a Vector, so the cursor can
		// close before the caller enumerates them.
		Cursor c = getReadableDatabase().query(TABLE, new String[] { COLUMN }, null, null, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				v.addElement(c.getString(0));
			}
		}
		finally
		{
			// Runs in finally, so the cursor is freed even when a read throws.
			c.close();
		}
		return v.elements();
	}

	/** @return the new row id, or -1 on failure */
	public long insert(String lastDeviceTime)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN, lastDeviceTime);
		// A null time breaks the NOT NULL column, and SQLite's insert then returns -1.
		return getWritableDatabase().insert(TABLE, null, values);
	}

	public void deleteAll()
	{
		// A null where clause deletes every row.
		getWritableDatabase().delete(TABLE, null, null);
	}

	public void cleanup()
	{
		close();
	}
}
