/*
 * Keeps each lesson's download status and local path in one SQLite table keyed by vod id.
 * queryByVodId copies a row into a LiveVod and leaves both fields null when the id has no row.
 * UpdateVodId writes the whole row through replace, so a second write for the same id overwrites
 * the first rather than adding a row.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// vod_id being the primary key is what lets the replace in UpdateVodId swap out an
		// existing row instead of failing or duplicating it.
		db.execSQL("CREATE TABLE IF NOT EXISTS live_vod (vod_id TEXT PRIMARY KEY, status TEXT, local_path TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The lesson's row, or an empty LiveVod when it has none yet. */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT status, local_path FROM live_vod WHERE vod_id = ?", new String[] { vodId });
		// With no matching row the cursor is empty, so the caller gets a LiveVod whose status is
		// null.
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	/** Stores the lesson's status and local path, adding its row when there is none. */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vod_id", vodId);
		values.put("status", vod.status);
		values.put("local_path", vod.localPath);
		getWritableDatabase().replace("live_vod", null, values);
	}
}
