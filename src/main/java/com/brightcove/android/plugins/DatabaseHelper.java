package com.brightcove.android.plugins;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. Making it also makes the app's databases folder, which the web views'
 * HTML5 storage uses.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME    = "app.db";
    static final int    DATABASE_VERSION = 1;

    public DatabaseHelper(Context pContext) {
        super(pContext, DATABASE_NAME, null, DATABASE_VERSION);
        getWritableDatabase();
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase pDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
    }
}
