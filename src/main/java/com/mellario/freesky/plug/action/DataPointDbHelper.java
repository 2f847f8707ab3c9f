package com.mellario.freesky.plug.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds events until they are uploaded. feids links queryEvents to deleteReported.
 */
public final class DataPointDbHelper extends SQLiteOpenHelper {
    
    private static final String TAG = "BasicReportDataPointDB";
    
    private static final String DB_NAME = "freesky_events.db";
    
    private static final String TABLE_NAME = "freesky_events";
    
    /**
     * The ids from the last queryEvents, ending at the first 0. deleteReported depends on this, so
     * it must follow a queryEvents.
     */
    private int[] feids = new int[1];
    
    // database version
    private static final int DB_VERSION = 1;
    
    private static final String CREATE_TABLE_PREFIX = "CREATE TABLE IF NOT EXISTS ";
    private static final String DROP_TABLE_PREFIX = "DROP TABLE IF EXISTS ";
    
    private static final String COLUMN_FEID = "feid";
    private static final String COLUMN_MID = "mid";
    private static final String COLUMN_CHNID = "chnid";
    private static final String COLUMN_APPID = "appid";
    private static final String COLUMN_VERID = "verid";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_EVENTID = "eventid";
    private static final String COLUMN_EXT1 = "ext1";
    private static final String COLUMN_EXT2 = "ext2";
    private static final String COLUMN_EXT3 = "ext3";
    
    private static final String TABLE_COLUMNS = 
        "(" + 
        COLUMN_FEID + " INTEGER NOT NULL, " + 
        COLUMN_MID + " INTEGER NOT NULL, " + 
        COLUMN_CHNID + " INTEGER NOT NULL, " + 
        COLUMN_APPID + " INTEGER NOT NULL, " + 
        COLUMN_VERID + " INTEGER NOT NULL, " + 
        COLUMN_TIME + " DATATIME NOT NULL, " + 
        COLUMN_EVENTID + " TEXT NOT NULL, " + 
        COLUMN_EXT1 + " TEXT, " + 
        COLUMN_EXT2 + " TEXT, " + 
        COLUMN_EXT3 + " TEXT, " + 
        
        " PRIMARY KEY (\"" + COLUMN_FEID + "\" ASC) ); ";
    
    public DataPointDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        
        // clean expired events, 172800 seconds is 2 days
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE strftime('%s','now')-strftime('%s', time) > 172800");
        db.close();
    }
    
    /**
     * Clean expired events, keep the latest 2 days' events.
     */
    @SuppressWarnings("unused")
    private void deleteExpired() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE strftime('%s','now')-strftime('%s', time) > 172800");
        db.close();
    }
    
    /**
     * delete reported data
     */
    public final void deleteReported() {
        this.getWritableDatabase();
        SQLiteDatabase db = this.getReadableDatabase();

        StringBuffer feidString = new StringBuffer();
        for(int i=0; feids[i]!=0; i++) {
            feidString.append(feids[i] + ",");
        }
        // Removes exactly the rows listed in the last query. Rows added since then stay.
        String sql = "delete from " + TABLE_NAME + " where " + COLUMN_FEID + " in ( " + feidString.toString().substring(0, feidString.toString().length()-1)+" )";
        db.execSQL(sql);
        db.close();
    }
    
    /**
     * Closes the database after each insert; every call opens it again.
     */
    public final synchronized void insertEvent(EventRecord record) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MID, record.mid);
        cv.put(COLUMN_CHNID, record.chnId);
        cv.put(COLUMN_APPID, record.appId);
        cv.put(COLUMN_VERID, record.verId);
        cv.put(COLUMN_TIME, record.time);
        cv.put(COLUMN_EVENTID, record.event);
        cv.put(COLUMN_EXT1, record.ext1);
        cv.put(COLUMN_EXT2, record.ext2);
        cv.put(COLUMN_EXT3, record.ext3);
        
        db.insert(TABLE_NAME, null, cv);
        
        db.close();
    }
    
    public final JSONObject queryEvents() throws JSONException {
        JSONObject ret = null;
        
        SQLiteDatabase db = this.getReadableDatabase();
        JSONObject jo = new JSONObject();
        
        // At most the newest 100 rows are taken, so the 128-slot feids array always ends with a 0.
        String sql = "select * from " + TABLE_NAME + " order by " + COLUMN_FEID + " desc limit 100; ";
        Cursor cursor = db.rawQuery(sql, null);
        
        // Returns null when there is nothing to upload; the reporter then skips the cycle.
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return ret;
        }
        
        if(cursor.getCount() != 0){
            
            feids = new int[128];
            jo.put("count", cursor.getCount());
            cursor.moveToFirst();
            
            int index=0;
            while(true) {
                JSONObject singleJo = new JSONObject();
                // Column positions follow TABLE_COLUMNS order, starting with feid at 0. Reordering
                // the columns changes what each index reads.
                feids[index] = cursor.getInt(0);
                singleJo.put("mid", cursor.getInt(1));
                singleJo.put("channelid", cursor.getInt(2));
                singleJo.put("appid", cursor.getInt(3));
                singleJo.put("verid", cursor.getInt(4));
                singleJo.put("eventtime", cursor.getString(5));
                singleJo.put("eventid", cursor.getString(6));
                singleJo.put("ext1", cursor.getString(7));
                singleJo.put("ext2", cursor.getString(8));
                singleJo.put("ext3", cursor.getString(9));
                // Rows go under keys "1", "2", ... next to "count", in descending feid order.
                jo.put(String.valueOf(++index), singleJo);
                
                if(cursor.isLast())
                    break;
                
                cursor.moveToNext();
            }
        }
        
        cursor.close();
        db.close();
        
        ret = jo;
        
        return ret;
    }
    
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PREFIX + TABLE_NAME + " " + TABLE_COLUMNS);
    }
    
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table, so events not yet uploaded are lost.
        db.execSQL(DROP_TABLE_PREFIX + TABLE_NAME);
        db.execSQL(CREATE_TABLE_PREFIX + TABLE_NAME + TABLE_COLUMNS);
    }
    
}
