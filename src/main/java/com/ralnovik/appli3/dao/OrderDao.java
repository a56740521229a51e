/*
 * Stores purchase orders, reads them back by order id and marks them complete; each call opens its
 * own database through OrderDbHelper and closes it before returning.
 */
package com.ralnovik.appli3.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovik.appli3.OrderDto;

import java.util.ArrayList;

/**
 * 決済トランザクション(orders)のDAO
 */
public class OrderDao
{
	public void insertOrder(Context context, OrderDto dto)
	{
		SQLiteDatabase db = new OrderDbHelper(context).getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("orderID", dto.orderID);
			// Stored as given on the dto; updateOrderComplete later sets it to 1.
			values.put("completionFlg", dto.completionFlg);
			values.put("singnedData", dto.singnedData);
			values.put("signature", dto.signature);
			// orderID is not unique in the schema, so inserting the same order twice gives two
			// rows.
			db.insert(OrderDbHelper.TABLE, null, values);
		} finally
		{
			db.close();
		}
	}

	public ArrayList<OrderDto> getOrderWithOrderID(Context context, String orderId)
	{
		ArrayList<OrderDto> list = new ArrayList<OrderDto>();
		SQLiteDatabase db = new OrderDbHelper(context).getReadableDatabase();
		try
		{
			Cursor c = db.rawQuery("SELECT id, orderID, completionFlg, singnedData, signature FROM "
					+ OrderDbHelper.TABLE + " WHERE orderID = ?", new String[] { orderId });
			while (c.moveToNext())
			{
				OrderDto dto = new OrderDto();
				dto.id = c.getInt(0);
				dto.orderID = c.getString(1);
				dto.completionFlg = c.getInt(2);
				dto.singnedData = c.getString(3);
				dto.signature = c.getString(4);
				list.add(dto);
			}
			c.close();
		} finally
		{
			db.close();
		}
		// Empty when nothing matches, never null.
		return list;
	}

	/** 決済完了(completionFlg 1)にする */
	public void updateOrderComplete(Context context, String orderId)
	{
		SQLiteDatabase db = new OrderDbHelper(context).getWritableDatabase();
		try
		{
			// Updates every row with that order id; an unknown id changes nothing.
			db.execSQL("UPDATE " + OrderDbHelper.TABLE + " SET completionFlg = 1 WHERE orderID = ?",
					new Object[] { orderId });
		} finally
		{
			db.close();
		}
	}
}
