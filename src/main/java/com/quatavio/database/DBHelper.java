/*
 * Manages the local SQLite database. onCreate delegates to createTables to build the farmer table,
 * and fetchMemberCode looks up rows by member number. Both take their table and column names from
 * Database.
 */
package com.quatavio.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens Quatavio.db at schema version 1. onCreate builds the farmers table only when the database
 * file is first created.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "Quatavio.db";
    public static final int DB_VERSION = 1;


    public DBHelper(Context context) {

        // Passing a null factory makes queries return the platform's default cursor type.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // create the tables
        createTables(db);

    }

    /**
     * Any exception from execSQL is logged under the tag "Quatavio" and not rethrown, so onCreate
     * returns normally either way; _id is an autoincrementing integer key and every other column
     * is TEXT.
     */
    public void createTables(SQLiteDatabase mDb) {

        try {

            //create table farmers
            mDb.execSQL("create table " + Database.TABLE_FARMERS + "( "
                    + Database.ROW_ID + " integer " + " primary key autoincrement,"
                    + Database.ORGANISATION + " TEXT,"
                    + Database.FACTORY + " TEXT,"
                    + Database.MEMBERNO + " TEXT,"
                    + Database.NATIONALID + " TEXT,"
                    + Database.FIRST_NAME + " TEXT,"
                    + Database.MIDDLE_NAME + " TEXT,"
                    + Database.LAST_NAME + " TEXT,"
                    + Database.MOBILE_NUMBER + " TEXT,"
                    + Database.SUBSCRIBER_ID + " TEXT,"
                    + Database.DATE_REGISTERED + " TEXT,"
                    + Database.CLOUDID + " TEXT"
                    + ")");

        } catch (Exception ex) {
            Log.d("Quatavio", "Error in DBHelper.onCreate() : " + ex.getMessage());
        }
    }

    /**
     * Selects the _id and memberno of each farmer whose memberno equals the argument, bound
     * through the ? placeholder rather than spliced into the SQL, and returns the open cursor,
     * which the caller must close.
     */
    public Cursor fetchMemberCode(String membercode) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor fetchMemberCode = db.query(
                Database.TABLE_FARMERS,
                new String[]{
                        Database.ROW_ID,
                        Database.MEMBERNO

                },
                Database.MEMBERNO + "=?",
                new String[]{membercode},
                null,
                null,
                null);

        // moveToFirst returns false when nothing matched, so callers should check getCount()
        // before reading; with a match the cursor already sits on the first row.
        if (fetchMemberCode != null)
            fetchMemberCode.moveToFirst();

        return fetchMemberCode;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
