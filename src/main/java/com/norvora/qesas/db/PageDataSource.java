/*
 * Reads and writes the Pages table, whose rows are keyed by the pair of book id and page number,
 * through the shared QesasOpenHelper instance. As with books, open() must be called first to set
 * db, and close() does nothing. createPage writes a single page, while createPages writes a whole
 * book inside one transaction. Every read is mapped by cursorToPage using the allColumns order.
 */
package com.norvora.qesas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvora.qesas.objects.Page;

import java.util.ArrayList;

//TODO:Consider passing parameters as the intialisation of an object instead of page by page
public class PageDataSource {

    public static final String COLUMN_BOOKID = "_book_id";
    public static final String COLUMN_PAGENO = "_page_number";
    public static final String COLUMN_TEXT = "_text";
    public static final String COLUMN_IMAGEURL = "_image_url";
    public static final String COLUMN_AUDIOURL = "_audio_url";
    public static final String COLUMN_SCRIPTMAP = "_scriptMap";

    private QesasOpenHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * cursorToPage's indexes 0 to 5 follow this order, not the table's declared column order.
     */
    private String[] allColumns = {
            COLUMN_BOOKID, COLUMN_PAGENO, COLUMN_TEXT,
            COLUMN_IMAGEURL, COLUMN_AUDIOURL, COLUMN_SCRIPTMAP
    };

    public PageDataSource(Context context) {
        //In the case of single table handling, no need to pass book id to constructor.
        //use table primary key to query each row individually
        dbHelper = QesasOpenHelper.getInstance(context);
    }

    public void close() {
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    /**
     * An insert failure, such as a duplicate book id and page number pair, is only logged. The
     * lookup that follows then returns the row already stored under that key, or null if there is
     * none.
     */
    public Page createPage(Integer pageNo, Integer bookID, String text, String imageURL, String audioURL, String scriptMap) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PAGENO,pageNo);
        values.put(COLUMN_BOOKID,bookID);
        values.put(COLUMN_TEXT,text);
        values.put(COLUMN_IMAGEURL,imageURL);
        values.put(COLUMN_AUDIOURL, audioURL);
        values.put(COLUMN_SCRIPTMAP, scriptMap);
        try {
            long insertId = db.insertOrThrow(QesasOpenHelper.PAGES_TABLE_NAME,
                    null,values);
            Log.i("Info","Page Inserted Successfully:" + insertId);
        }
        catch (Exception e){
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        Cursor cursor = db.query(QesasOpenHelper.PAGES_TABLE_NAME,
                allColumns, COLUMN_BOOKID + " = " + bookID + " AND " + COLUMN_PAGENO + " = " + pageNo, null,
                null, null, null);

        cursor.moveToFirst();
        Page newPage = cursorToPage(cursor);
        cursor.close();
        return newPage;
    }

    /**
     * The first failing insertOrThrow skips setTransactionSuccessful, so endTransaction rolls back
     * every page in the batch and the method returns false. An empty list writes nothing and
     * returns true.
     */
    public boolean createPages(ArrayList<Page> pages) {
        Boolean success = false;
        db.beginTransaction();
        try {
            for (Page p : pages) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_PAGENO, p.getPageNumber());
                values.put(COLUMN_BOOKID, p.getBookId());
                values.put(COLUMN_TEXT, p.getText());
                values.put(COLUMN_IMAGEURL, p.getImageURI());
                values.put(COLUMN_AUDIOURL, p.getAudioURI());
                values.put(COLUMN_SCRIPTMAP, p.getScriptMap());
                long insertId = db.insertOrThrow(QesasOpenHelper.PAGES_TABLE_NAME,
                        null, values);
                Log.i("Info", "Page Inserted Successfully:" + insertId);
            }
            db.setTransactionSuccessful();
            success = true;
        }
        catch (Exception e){
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Deletes every page of the book; the Books row is removed separately by BookDataSource.
     */
    public void deleteBook(Integer bookId){
        db.delete(QesasOpenHelper.PAGES_TABLE_NAME,
                COLUMN_BOOKID + " = " + bookId, null);
    }

    /**
     * Each page is inserted at the index equal to its page number, so numbers must run 0, 1, 2 and
     * so on without gaps. Pages 0, 1 and 2 fill indexes 0 to 2. Pages 1 and 2 make the first add
     * throw on the empty list; the exception is caught and an empty list is returned. In general
     * the list holds only the pages read before the first gap.
     */
    public ArrayList<Page> getBookPages(int bookId) {
        ArrayList<Page> pages = new ArrayList<Page>();
        Cursor cursor = null;

        try {
            cursor = db.query(QesasOpenHelper.PAGES_TABLE_NAME,
                    allColumns, COLUMN_BOOKID + " = " + bookId, null, null, null, " " + COLUMN_PAGENO + " ASC ");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Page page = cursorToPage(cursor);
                pages.add(page.getPageNumber(), page);
                cursor.moveToNext();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pages;
    }

    /**
     * Returns null when no page has this book and page number.
     */
    public Page getPage(long bookID, Integer pageNo) {
        Cursor cursor = db.query(QesasOpenHelper.PAGES_TABLE_NAME,
                allColumns, COLUMN_BOOKID + " = " + bookID + " AND " + COLUMN_PAGENO + " = " + pageNo, null, null, null, null);

        cursor.moveToFirst();
        Page page = cursorToPage(cursor);
        cursor.close();

        return page;
    }

    /**
     * Maps the current row; a null or empty cursor gives null.
     */
    public Page cursorToPage(Cursor cursor) {
        if(cursor == null || cursor.getCount() <= 0)
            return null;
        Page page = new Page();
        page.setBookId(cursor.getInt(0));
        page.setPageNumber(cursor.getInt(1));
        page.setText(cursor.getString(2));
        page.setImageURI(cursor.getString(3));
        page.setAudioURI(cursor.getString(4));
        page.setScriptMap(cursor.getString(5));
        return page;
    }
}
