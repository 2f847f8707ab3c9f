/*
 * Keeps one SQLite table that maps a child ID string to a parent ID string, and both columns are
 * required text. saveMapping inserts rows, queryParentID reads the parent of the first matching
 * row, and deleteMapping removes every row for a child. Each method reopens the database through
 * SQLiteOpenHelper and stores the handle in the shared db field. onCreate and onUpgrade build the
 * same schema, but an upgrade drops the table first, so all stored mappings are lost whenever
 * DB_VERSION rises.
 */
package com.mellario.freesky.plug.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** 
 * <p> 存储SKYSouce ID与SKYAppID的对应关系</p> 
 */
public final class AppIdDatabase extends SQLiteOpenHelper {
	
	/**
	 * Holds the handle opened most recently by any method, so a close call acts on whatever was
	 * opened last.
	 */
	private SQLiteDatabase db = null;
	private static final String DB_NAME = "mellario_db";
	private static final String TABLE_NAME = "appid";
	private static String COLUMN_CHILD_ID = "ChildID";
	private static String COLUMN_PARENT_ID = "ParentID";
	private static final int DB_VERSION = 1;
	
	private AppIdDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	/**
	 * Returns the row ID from SQLiteDatabase.insert, or -1 on failure. The table has no unique
	 * constraint, so saving the same child twice stores two rows.
	 */
	private long saveMapping(String childID, String parentID) {
		db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_CHILD_ID, childID);
		cv.put(COLUMN_PARENT_ID, parentID);
		return db.insert(TABLE_NAME, null, cv);
	}
	private String queryParentID(String childID) {
		String parentID = null;
		Cursor cursor = null;
		try{
			db = this.getReadableDatabase();
			String where = "ChildID=?";
			cursor = db.query(TABLE_NAME, 
					new String[]{COLUMN_CHILD_ID,COLUMN_PARENT_ID}, 
					where, new String[]{childID}, null, null, null);
			// An empty result returns null here, and the finally block still closes the cursor and
			// the database.
			final int count = cursor.getCount();
			if(count == 0) {
				return null;
			}
			cursor.moveToFirst();
			// Only the first matching row is read. Index 1 is ParentID because the projection
			// lists ChildID first and ParentID second.
			parentID = cursor.getString(1);
		} catch(Exception e){
		} finally {
			if(cursor!=null){
				cursor.close();
				db.close();
			}
		}
		// This is null when no row matched or when the query threw, because the exception above is
		// swallowed.
		return parentID;
	}
	private void deleteMapping(String childID){
		db = this.getWritableDatabase();
		String[] where = {childID};
		// Removes every row whose ChildID equals the argument, including duplicate mappings.
		db.delete(TABLE_NAME, "ChildID=?", where);
		db.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		final String DB_CREATE = "CREATE TABLE " + TABLE_NAME 
				+ " ("+COLUMN_CHILD_ID+" text not null, "+COLUMN_PARENT_ID+" text not null);";
        db.execSQL(DB_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		// Dropping and recreating the table discards every existing mapping on any version change.
		String sql = " DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
        final String DB_CREATE = "CREATE TABLE " + TABLE_NAME 
        		+ " ("+COLUMN_CHILD_ID+" text not null, "+COLUMN_PARENT_ID+" text not null);";
        db.execSQL(DB_CREATE);
	}
}
