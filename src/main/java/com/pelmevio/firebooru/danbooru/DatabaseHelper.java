/*
 * Opens the SQLite database firebooru.db at schema version 1, creating its history table on first
 * use, and appends one row per recorded post with the post id, the full-image URL and the time in
 * milliseconds. All callers share one helper, which is rebuilt whenever the application context
 * differs from the one it was made with.
 */
package com.pelmevio.firebooru.danbooru;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmevio.firebooru.DroidBooruApplication;

/** The app's database; it keeps the history of viewed posts. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private Context context;

    public static synchronized DatabaseHelper getInstance() {
        Context context = DroidBooruApplication.getAppContext();
        // A new helper is made when the application object has been replaced, so the stale context
        // is never reused.
        if (instance == null || instance.context != context) instance = new DatabaseHelper(context);
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "firebooru.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id INTEGER, url TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The first call to getWritableDatabase creates the file and runs onCreate, so the table
     * exists before the insert.
     */
    public void addPostHistoryItem(DanbooruPost post) {
        getWritableDatabase().execSQL("INSERT INTO history (post_id, url, time) VALUES (?, ?, ?)",
                new Object[]{post.getId(), post.getVisibleVersion().getUrl(), System.currentTimeMillis()});
    }
}
