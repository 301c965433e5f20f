/*
 * Creates one SQLiteOpenHelper for the chat story database from the application context and builds
 * its five tables from the create statements ChatDBAdapter supplies.
 */
package com.torbedor.iReader.ChatStory.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;

public class ChatDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "chatstory.db";
    private static final int DB_VERSION = 1;

    private static ChatDBHelper mDBHelper;

    private ChatDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; it returns null while no
     * application context is available.
     */
    public static synchronized ChatDBHelper getInstance() {
        if (mDBHelper == null && APP.getAppContext() != null) {
            mDBHelper = new ChatDBHelper(APP.getAppContext());
        }
        return mDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ChatDBAdapter.getSQLCreateStoryInfo());
        db.execSQL(ChatDBAdapter.getSQLCreateStoryChapterInfo());
        db.execSQL(ChatDBAdapter.getSQLCreateMessageList());
        db.execSQL(ChatDBAdapter.getSQLCreateRoleList());
        db.execSQL(ChatDBAdapter.getSQLCreateReadHistory());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change reruns the same create statements on the existing database.
        onCreate(db);
    }
}
