/*
 * Keeps one caption per post id in a local SQLite table named post, which is created on first open
 * and dropped and rebuilt on any version change. saveCaption inserts a row and getCaption reads
 * the caption column back by post_id. Both methods swallow errors rather than throw.
 */
package com.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CaptionDatabase extends SQLiteOpenHelper {
    public CaptionDatabase(Context context) {
        // Version 1; raising this number makes onUpgrade drop the table, losing every stored
        // caption.
        super(context, "caption_db", null, 1);
    }


    /**
     * Returns null when no row matches or on any error.
     */
    public String getCaption(String postId){
        String res = null;
        try {
            Cursor cursor = this
                    .getReadableDatabase().query("post", new String[]{"caption"}, "post_id=?",
                    new String[]{postId}, null, null, null, null);
            if(cursor!=null){
                // post_id is UNIQUE, so at most one row can match and only the first is read.
                if (cursor.moveToFirst())
                    res = cursor.getString(cursor.getColumnIndex("caption"));
                cursor.close();

            }
        } catch (Exception e) {}
        return res;
    }

    public void saveCaption(String caption,String id) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("caption", caption);
            contentValues.put("post_id",id);
            // Because post_id is UNIQUE, inserting an id that already exists returns -1 instead of
            // adding a row, so the earlier caption stays.
            sqLiteDatabase.insert("post", null, contentValues);
            sqLiteDatabase.close();
        } catch (Exception exc) {
            Log.e("fatal", "insertCaption: ", exc);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE post(id INTEGER PRIMARY KEY AUTOINCREMENT,caption TEXT,post_id TEXT UNIQUE)");


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS post");
        this.onCreate(db);
    }
}
