/*
 * Creates the orders table in order.db on first open; the DAO builds a new helper for each call.
 */
package com.ralnovik.appli3.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 決済トランザクション管理用DB
 */
public class OrderDbHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "order.db";
	/**
	 * onUpgrade runs only when this number rises above the version stored on the device.
	 */
	private static final int DB_VERSION = 1;
	static final String TABLE = "orders";

	public OrderDbHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// AUTOINCREMENT gives each inserted row an id never used before, even after deletions.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " orderID TEXT, completionFlg INTEGER, singnedData TEXT, signature TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
