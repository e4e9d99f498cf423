/*
 * Caches store items in the StoreItems table and reads them back as StoreItem objects. open() sets
 * the db field that every other method uses. createStoreItems writes a whole batch in one
 * transaction. getStoreItem and getStoreItems map rows through cursorToItem, whose column indexes
 * follow allColumns.
 */
package com.norvora.qesas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvora.qesas.objects.StoreItem;

import java.util.ArrayList;

public class StoreItemDataSource {
    private SQLiteDatabase db;
    private QesasOpenHelper dbHelper;
    /**
     * cursorToItem reads by position, so this order fixes what indexes 0 to 4 mean.
     */
    private String[] allColumns = {
            COLUMN_ID,
            COLUMN_TITLE,
            COLUMN_DESC,
            COLUMN_IMAGE,
            COLUMN_PRICE
    };

    public static final String
            COLUMN_ID = "_id",
            COLUMN_TITLE = "_title",
            COLUMN_DESC = "_desc",
            COLUMN_IMAGE = "_image",
            COLUMN_PRICE = "_price";


    public StoreItemDataSource(Context ctx) {
        dbHelper = QesasOpenHelper.getInstance(ctx);
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Unlike the close methods of the reading log and user sources, this one closes the helper
     * itself.
     */
    public void close() {
        dbHelper.close();
    }


    /**
     * The batch is all or nothing. If any insert throws, setTransactionSuccessful is skipped,
     * endTransaction rolls back every row, and the method returns false. An empty list commits
     * nothing and returns true.
     */
    public boolean createStoreItems(ArrayList<StoreItem> results) {
        boolean created = false;
        db.beginTransaction();
        try {
            for (StoreItem book : results) {
                ContentValues values = new ContentValues();

                values.put(COLUMN_ID, book.getId());
                values.put(COLUMN_TITLE, book.getTitle());
                values.put(COLUMN_DESC, book.getDescription());
                values.put(COLUMN_IMAGE, book.getImage());
                values.put(COLUMN_PRICE, book.getPrice());
                long id =
                        db.insertOrThrow("StoreItems", null, values);
                Log.i("Info", "StoreItem Inserted Successfully:" + id);
            }
            db.setTransactionSuccessful();
            created = true;
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return created;
    }

    /**
     * Returns null when no row has this id, because cursorToItem then sees a zero count.
     */
    public StoreItem getStoreItem(int id) {

        Cursor searchCursor = db.query("StoreItems", allColumns, COLUMN_ID
                + " = " + id, null, null, null, null);
        searchCursor.moveToFirst();
        StoreItem item = cursorToItem(searchCursor);
        searchCursor.close();
        return item;
    }
    public ArrayList<StoreItem> getStoreItems() {
        ArrayList<StoreItem> result = new ArrayList<>();

        // With no selection, every cached item is returned in the table's own order, and an empty
        // table gives an empty list.
        Cursor cursor = db.query("StoreItems", allColumns, null, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StoreItem item = cursorToItem(cursor);
                result.add(item);
                cursor.moveToNext();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return result;
    }
    public StoreItem cursorToItem(Cursor cursor) {
        StoreItem item = null;
        if (cursor != null && cursor.getCount() > 0) {
            item = new StoreItem();
            item.setId(cursor.getInt(0));
            item.setTitle(cursor.getString(1));
            item.setDescription(cursor.getString(2));
            item.setImage(cursor.getString(3));
            // The price is read as text and parsed. A null or non-numeric value throws here, which
            // in getStoreItems ends the loop with the items read so far.
            item.setPrice(Double.parseDouble(cursor.getString(4)));
        }
        return item;
    }

}
