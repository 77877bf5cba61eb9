/*
 * Stores log entries in one SQLite table of date and code strings, behind a single shared helper
 * instance. save adds a row, getDates lists each distinct date once, and getLogList rebuilds
 * LogData objects for one date from their code text. Every public method first calls openDatabase,
 * so the same writable handle is reused across calls.
 */
package com.cydavia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "cydavia.db";
	public static final String TABLE_LOGDATA = "log_data";
	private static final String LOGDATA_CREATE_TABLE_SQL = 
			"create table " + TABLE_LOGDATA + "(" 
			+ "_id integer primary key autoincrement,"
			+ "date varchar(20),"
			+ "code varchar(200)" 
			+ ");";
	
	// single instance
	private static DBHelper instance;

	/**
	 * The first caller's Context is the one kept; later calls return the same helper whatever they
	 * pass.
	 */
	public static DBHelper getInstance(Context c) {
		if (instance == null) {
			synchronized (DBHelper.class) {
				if (instance == null) {
					instance = new DBHelper(c);
				}
			}
		}
		return instance;
	}

	private SQLiteDatabase db;
	private void openDatabase() {		
		// getWritableDatabase creates the file and runs onCreate on first use.
		if (db == null) {
			db = getWritableDatabase();
		}
	}
	
	private DBHelper(Context c) {
		super(c, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(LOGDATA_CREATE_TABLE_SQL);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public long save(String date , String code)
	{
		openDatabase();
		long ret = 0;
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("code", code);
		// Returns the new row id, or -1 if the insert fails.
		ret = db.insert(TABLE_LOGDATA, null, values);
		return ret;
	}
	
	public ArrayList<LogData> getLogList(String date)
	{
		openDatabase();

		Cursor cursor = null;
                String[] parmas = new String[1];
                parmas[0] = date;
		cursor = db.query(TABLE_LOGDATA, null, "date=?", 
		                parmas, null, null, "code desc");
		ArrayList<LogData> list = new ArrayList<LogData>();
		while (cursor.moveToNext()) {
		        LogData o = new LogData();
		        o.Str2Data(cursor.getString(cursor.getColumnIndex("code")));
		        list.add(o);
		}		
		cursor.close();
		return list;
	}
	
	
	public List<String> getDates()
	{
		openDatabase();
		Cursor cursor = null;
		// Grouping returns each date once, and the descending order is also by text.
		cursor= db.rawQuery("select date from " + TABLE_LOGDATA + " group by date order by date desc", null);
		ArrayList<String> list = new ArrayList<String>();
		while (cursor.moveToNext()) {
			String o = cursor.getString(cursor.getColumnIndex("date"));
		        list.add(o);
		}
		cursor.close();
		return list;
	}
}
