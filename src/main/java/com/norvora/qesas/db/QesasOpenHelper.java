/*
 * Defines the SQLite schema as SQL strings and hands out one SQLiteOpenHelper per process to the
 * data sources. The framework calls onCreate on a fresh database, and calls onUpgrade when the
 * stored version is lower than DATABASE_VERSION. The table names are public so that queries in the
 * data sources refer to the same tables.
 */
package com.norvora.qesas.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class QesasOpenHelper extends SQLiteOpenHelper {

    //SQL Related Data
    public static final String DB_FILE_PATH = "data/data/sample.draft.qesas/databases/Qesas";

    public static final String BOOKS_TABLE_NAME = "Books";
    //TODO:Add rating columns from the server: ratingCount & ratingAverage
    public static final String BOOKS_TABLE_CREATE =
            "CREATE TABLE " + BOOKS_TABLE_NAME + " (_id INTEGER primary key, _name TEXT not null, _cover TEXT not null, " +
                    "_numberOfPages INTEGER, _userRating REAL, _ageRating INTEGER, _author TEXT, _description TEXT," +
            "_hasStore INTEGER,_audioOn INTEGER,_textOn INTEGER, _narrator TEXT);";

    /**
     * Matches BOOKS_TABLE_CREATE column for column; onUpgrade builds the replacement Books table
     * from it before copying rows in.
     */
    public static final String BOOKS_UPGRADE_TO_ARABI21 =
            "CREATE TABLE IF NOT EXISTS temp_Books (_id INTEGER primary key, _name TEXT not null, _cover TEXT not null, " +
                    "_numberOfPages INTEGER, _userRating REAL, _ageRating INTEGER, _author TEXT, _description TEXT," +
                    "_hasStore INTEGER,_audioOn INTEGER,_textOn INTEGER, _narrator TEXT);";

    public static final String PAGES_TABLE_NAME = "Pages";
    /**
     * The composite primary key lets each book number its pages independently, but rejects a
     * second row for the same page of the same book.
     */
    public static final String PAGES_TABLE_CREATE =
            "CREATE TABLE " + PAGES_TABLE_NAME + " (_page_number INTEGER not null, " +
                    "_text TEXT not null, " + "_image_url TEXT not null,"
                    + "_audio_url TEXT not null, "+
                    "_book_id INTEGER not null, _scriptMap TEXT, " +
                    "PRIMARY KEY(_page_number,_book_id));";

    public static final String STORE_ITEMS_TABLE_NAME = "StoreItems";
    public static final String STORE_ITEMS_TABLE_CREATE =
            "CREATE TABLE " + STORE_ITEMS_TABLE_NAME + " (_id INTEGER PRIMARY KEY, " +
                    "_title TEXT not null, "+
                    "_desc TEXT not null," +
                    "_image TEXT not null, " +
                    "_price REAL not null);";

    public static final String USER_TABLE_NAME = "UserInfo";
    public static final String USER_TABLE_CREATE =
            "CREATE TABLE " + USER_TABLE_NAME +" (_fullname TEXT not null, " +
                    "_email TEXT not null, " +
                    "_phone TEXT not null," +
                    "_address TEXT not null, " +
                    "_country TEXT not null);";

    public static final String USER_TRACKING_TABLE_NAME = "User";
    public static final String USER_TRACKING_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + USER_TRACKING_TABLE_NAME +" (_userid INTEGER not null, " +
                    "_fname TEXT, " +
                    "_lname TEXT," +
                    "_email TEXT," +
                    "_country TEXT not null," +
                    "_dateofbirth TEXT not null," +
                    "_lastlogin TEXT not null," +
                    "_profilepic TEXT);";

    public static final String LOG_TABLE_NAME = "ReadingLog";
    /**
     * AUTOINCREMENT gives each event a new id that is not reused, even after rows are deleted.
     */
    public static final String LOG_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + LOG_TABLE_NAME +" (_eventid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "_readerid INTEGER not null, " +
                    "_bookid INTEGER not null, " +
                    "_starttime TEXT," +
                    "_endtime TEXT, " +
                    "_synced INTEGER);";


    public static final String DATABASE_NAME = "Qesas";
    /**
     * Raising this number makes the framework run onUpgrade on existing databases the next time
     * they are opened.
     */
    public static final int DATABASE_VERSION = 5;

    private static QesasOpenHelper mInstance;
    private SQLiteDatabase db;

    public QesasOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the helper on the first call; later calls ignore their context and return the same
     * object. Storing the application context keeps the static instance from holding the caller's
     * context.
     */
    public static QesasOpenHelper getInstance(Context context){
        if(mInstance == null) {
            mInstance = new QesasOpenHelper(context.getApplicationContext());
        }
        return mInstance;

    }


    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BOOKS_TABLE_CREATE);
        db.execSQL(PAGES_TABLE_CREATE);
        db.execSQL(STORE_ITEMS_TABLE_CREATE);
        db.execSQL(USER_TRACKING_TABLE_CREATE);
        db.execSQL(LOG_TABLE_CREATE);
    }

    /**
     * Deletes the file at DB_FILE_PATH and discards any exception; it does not close the helper.
     */
    public void deleteDB (){
        try {
            new File(DB_FILE_PATH).delete();
        } catch (Exception ex) {}
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because of IF NOT EXISTS, a temp_Books table left from an earlier run is reused rather
        // than causing an error.
        db.execSQL(BOOKS_UPGRADE_TO_ARABI21);
        // Only the columns the existing Books table has are copied, so an older table with fewer
        // columns keeps its rows and the others stay empty. Table names are case-insensitive, so
        // TEMP_Books matches temp_Books.
        Cursor columns = db.rawQuery("PRAGMA table_info(" + BOOKS_TABLE_NAME + ")", null);
        StringBuilder names = new StringBuilder();
        // Builds a comma-separated list of the old table's column names, such as _id,_name,_cover.
        // The same list serves as the insert targets and the select list, so each value lands in
        // the column with the same name.
        while (columns.moveToNext()) {
            names.append(names.length() == 0 ? "" : ",").append(columns.getString(columns.getColumnIndex("name")));
        }
        columns.close();
        db.execSQL("INSERT INTO TEMP_" + BOOKS_TABLE_NAME + " (" + names + ") SELECT " + names + " FROM " + BOOKS_TABLE_NAME);
        // Dropping the old table and then renaming the rebuilt one puts it under the original
        // name. Pages and StoreItems are not changed by the upgrade.
        db.execSQL("DROP TABLE " + BOOKS_TABLE_NAME);
        db.execSQL("ALTER TABLE TEMP_" + BOOKS_TABLE_NAME + " RENAME TO " + BOOKS_TABLE_NAME);
        // IF NOT EXISTS keeps any existing User and ReadingLog tables and their rows, and creates
        // the tables on databases that lack them.
        db.execSQL(USER_TRACKING_TABLE_CREATE);
        db.execSQL(LOG_TABLE_CREATE);
    }
}
