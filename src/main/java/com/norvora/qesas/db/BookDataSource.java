/*
 * Reads and writes the Books table through the shared QesasOpenHelper instance. open() must be
 * called before any other method, because every query uses the db field it sets; close() does
 * nothing, so the shared connection stays open. Rows go in as ContentValues and come back through
 * cursorToBook, which reads columns by their position in allColumns. createBook writes a row and
 * then reads it back by its row id, so the returned Book reflects what was actually stored.
 */
package com.norvora.qesas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norvora.qesas.objects.Book;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class BookDataSource {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "_name";
    public static final String COLUMN_COVER = "_cover";
    public static final String COLUMN_NUMBER_OF_PAGES = "_numberOfPages";
    public static final String COLUMN_USER_RATING = "_userRating";
    public static final String COLUMN_AGE_RATING = "_ageRating";
    public static final String COLUMN_AUTHOR = "_author";
    public static final String COLUMN_DESC = "_description";
    public static final String COLUMN_HAS_STORE = "_hasStore";
    public static final String COLUMN_DEFAULT_AUDIO_ON = "_audioOn";
    public static final String COLUMN_DEFAULT_TEXT_ON = "_textOn";
    public static final String COLUMN_NARRATOR = "_narrator";

    private SQLiteDatabase db;
    private QesasOpenHelper dbHelper;
    /**
     * This is the projection for every query, and cursorToBook's indexes 0 to 11 depend on it. It
     * differs from the table's declared order (narrator is eighth here but last in the table), so
     * reordering this array requires matching changes in cursorToBook.
     */
    private String[] allColumns = {COLUMN_ID, COLUMN_NAME, COLUMN_COVER,
            COLUMN_NUMBER_OF_PAGES,COLUMN_USER_RATING, COLUMN_AGE_RATING,
            COLUMN_AUTHOR, COLUMN_NARRATOR, COLUMN_DESC, COLUMN_HAS_STORE,COLUMN_DEFAULT_AUDIO_ON,
            COLUMN_DEFAULT_TEXT_ON};

    public BookDataSource(Context context) {
        dbHelper = QesasOpenHelper.getInstance(context);
    }

    public void close() {
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    /**
     * The id is concatenated into the where clause, and the result is true only when at least one
     * row changed. A null id produces "_id = null", which matches no row; any thrown exception is
     * printed and also gives false.
     */
    public boolean updateBookRating (Integer id, double rating) {
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_RATING, rating);
        int rows = 0;
        try {
            rows = db.update(QesasOpenHelper.BOOKS_TABLE_NAME, values, "_id = " + id, null);
            success = rows > 0;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Overwrites every column except _id and _cover, so the stored cover path is kept. Returns
     * false when no row has this id.
     */
    public boolean updateBook (int id, String name, int numberOfPages, int ageRating, double userRating,
                               String author, String narrator,String description,
                               Integer hasStore,Integer audioOn,Integer textOn) {
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME,name);
        values.put(COLUMN_NUMBER_OF_PAGES,numberOfPages);
        values.put(COLUMN_AGE_RATING,ageRating);
        values.put(COLUMN_USER_RATING,userRating);
        values.put(COLUMN_AUTHOR,author);
        values.put(COLUMN_NARRATOR,narrator);
        values.put(COLUMN_DESC,description);
        values.put(COLUMN_HAS_STORE,hasStore);
        values.put(COLUMN_DEFAULT_AUDIO_ON,audioOn);
        values.put(COLUMN_DEFAULT_TEXT_ON,textOn);
        int rows = 0;
        try {
            rows = db.update(QesasOpenHelper.BOOKS_TABLE_NAME, values, "_id = " + id, null);
            success = rows > 0;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }

    /**
     * A null id lets SQLite assign one, because _id is an INTEGER primary key and therefore the
     * row id. insert returns -1 on failure; the lookup for _id = -1 then normally finds nothing,
     * and cursorToBook returns null.
     */
    public Book createBook(Integer id, String name, String cover, int numberOfPages, double userRating, int ageRating,
                           String author,String narrator, String description,
                           Integer hasStore,Integer audioOn,Integer textOn) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID,id);
        values.put(COLUMN_NAME,name);
        values.put(COLUMN_COVER,cover);
        values.put(COLUMN_NUMBER_OF_PAGES,numberOfPages);
        values.put(COLUMN_USER_RATING,userRating);
        values.put(COLUMN_AGE_RATING,ageRating);
        values.put(COLUMN_DESC,description);
        values.put(COLUMN_HAS_STORE,hasStore);
        values.put(COLUMN_DEFAULT_AUDIO_ON,audioOn);
        values.put(COLUMN_DEFAULT_TEXT_ON,textOn);
        values.put(COLUMN_AUTHOR,author);
        values.put(COLUMN_NARRATOR,narrator);
        long insertId = db.insert(QesasOpenHelper.BOOKS_TABLE_NAME,
                null,values);

        Cursor cursor = db.query(QesasOpenHelper.BOOKS_TABLE_NAME,
                allColumns, COLUMN_ID + " = " + insertId, null,
                null, null, null);
        try {
            cursor.moveToFirst();
            Book newbook = cursorToBook(cursor);
            return newbook;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Returns null in two cases: when no row matches (cursorToBook sees an empty cursor), and when
     * the query or mapping throws, which is reported to Crashlytics.
     */
    public Book getBookById(Integer idInput) {
        Cursor cursor = db.query(QesasOpenHelper.BOOKS_TABLE_NAME,
                allColumns, COLUMN_ID + " = " + idInput, null,
                null, null, null);
        try {
            cursor.moveToFirst();
            Book book = cursorToBook(cursor);
            return book;
        }
        catch (Exception e){
            Crashlytics.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Removes only the Books row; the book's pages are in the Pages table and need
     * PageDataSource.deleteBook.
     */
    public void deleteBook(Book book) {
        long id = book.getId();
        db.delete(QesasOpenHelper.BOOKS_TABLE_NAME,
                COLUMN_ID + " = " + id, null);
    }

    /**
     * Sorted ascending by age rating. On an empty table moveToFirst fails and isAfterLast is
     * already true, so an empty list is returned.
     */
    public ArrayList<Book> getAllBooks() {
        ArrayList<Book> books = new ArrayList<Book>();

        Cursor cursor = db.query(QesasOpenHelper.BOOKS_TABLE_NAME,
                allColumns, null, null, null, null, COLUMN_AGE_RATING);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Book book = cursorToBook(cursor);
                books.add(book);
                cursor.moveToNext();
            }
        }
        finally {
            // Make sure to close the cursor
            cursor.close();
        }
        return books;
    }

    /**
     * Maps the row the cursor is positioned on, so the caller must move the cursor first; a null
     * or empty cursor gives null.
     */
    public Book cursorToBook(Cursor cursor) {
        if(cursor == null || cursor.getCount() <= 0)
            return null;
        Book book = new Book();
        book.setId(cursor.getInt(0));
        book.setName(cursor.getString(1));
        book.setURL(cursor.getString(2));
        book.setNumberOfPages(cursor.getInt(3));
        book.setUserRating(cursor.getDouble(4));
        book.setAgeRating(cursor.getInt(5));
        book.setAuthor(cursor.getString(6));
        book.setNarrator(cursor.getString(7));
        book.setDescription(cursor.getString(8));
        book.setHasStore(cursor.getInt(9));
        book.setAudioOn(cursor.getInt(10));
        book.setTextOn(cursor.getInt(11));
        return book;
    }
}
