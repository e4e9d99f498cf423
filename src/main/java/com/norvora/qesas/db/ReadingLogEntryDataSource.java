/*
 * Stores reading sessions in the ReadingLog table and reads them back as ReadingEvent objects.
 * open() must be called first, because every other method uses the db field it sets. Each event is
 * inserted with _synced 0. getUnsyncedEntries then lists those rows and markAsSynced flags them
 * one event id at a time. All reads map rows through cursorToEvent, whose column indexes follow
 * the allColumns order.
 */
package com.norvora.qesas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import com.norvora.qesas.objects.ReadingEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReadingLogEntryDataSource {
    private SQLiteDatabase db;
    private QesasOpenHelper dbHelper;
    /**
     * cursorToEvent reads these columns by position 0 to 5, so any change to this order must be
     * made there too.
     */
    private String[] allColumns = {
            COLUMN_EVENTID,
            COLUMN_READERID,
            COLUMN_BOOKID,
            COLUMN_STARTTIME,
            COLUMN_ENDTIME,
            COLUMN_SYNCED
    };

    public static final String
            COLUMN_EVENTID = "_eventid",
            COLUMN_READERID = "_readerid",
            COLUMN_BOOKID = "_bookid",
            COLUMN_STARTTIME = "_starttime",
            COLUMN_ENDTIME = "_endtime",
            COLUMN_SYNCED = "_synced";

    public ReadingLogEntryDataSource(Context ctx){
        dbHelper= QesasOpenHelper.getInstance(ctx);
    }

    public void open() throws SQLException{
        db=dbHelper.getWritableDatabase();
    }

    public void close() {
    }


    /**
     * No event id is supplied, so the table assigns one. A failed insert is logged and reported as
     * false rather than thrown.
     */
    public boolean createReadingEvent(Integer readerID, Integer bookID, Date startTime, Date endTime) {
        boolean created=false;
        ContentValues values=new ContentValues();
        values.put(COLUMN_READERID, readerID);
        values.put(COLUMN_BOOKID,bookID);
        // Times are stored as zero-padded text with the year first, which lets getReadLastMonth
        // compare them as plain strings.
        values.put(COLUMN_STARTTIME, DateFormat.format("yyyy-MM-dd kk:mm:ss", startTime).toString());
        values.put(COLUMN_ENDTIME, DateFormat.format("yyyy-MM-dd kk:mm:ss", endTime).toString());
        values.put(COLUMN_SYNCED, 0);
        try{
            long id= db.insertOrThrow("ReadingLog", null, values);
            Log.i("Info","event Inserted Successfully:"+id);
            created=true;
        }
        catch(Exception e){
            Log.e("Error",e.getMessage());
            e.printStackTrace();
        }
        return created;
    }

    /**
     * Counts this reader's events that started after a cutoff 30 days before now. The DESC
     * ordering does not change the count, and any failure leaves the count at 0.
     */
    public int getReadLastMonth(Integer readerID) {
        int count=0;
        // The cutoff has only a date part. A start time on the cutoff day shares its first ten
        // characters but is longer, so it compares greater and is counted.
        SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar=Calendar.getInstance();
       calendar.add(Calendar.DAY_OF_MONTH,-30);
       Cursor searchCursor= db.query("ReadingLog",allColumns,COLUMN_READERID
               +" = "+readerID+" AND "+COLUMN_STARTTIME+">'"+format.format(calendar.getTime())+"'",null,null,null, " "+ReadingLogEntryDataSource.COLUMN_EVENTID+" DESC ");
         try{
             count=searchCursor.getCount();
         }
         catch(SQLException e){
             e.printStackTrace();
         }
         catch (Exception e) {
             e.printStackTrace();
         }
         finally {
            searchCursor.close();
         }
        return count;
    }


    /**
     * Returns the reader's events with the newest event id first. An empty cursor gives an empty
     * list, because isAfterLast is true when there are no rows.
     */
    public ArrayList<ReadingEvent> getUserReadingLog(Integer readerID) {
        Cursor searchCursor= db.query("ReadingLog",allColumns,COLUMN_READERID
                +" = "+readerID,null,null,null, " "+ReadingLogEntryDataSource.COLUMN_EVENTID+" DESC ");
        ArrayList<ReadingEvent> result = new ArrayList<>();
        try{
            searchCursor.moveToFirst();
            while (!searchCursor.isAfterLast()) {
                // If a row fails to convert, the exception ends the loop and the list keeps the
                // rows read so far.
                ReadingEvent event= cursorToEvent(searchCursor);
                result.add(event);
                searchCursor.moveToNext();
            }
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            searchCursor.close();
        }
        return result;
    }


    /**
     * Lists every row still marked 0, in the same newest-first order. A row keeps appearing here
     * until markAsSynced is called with its event id.
     */
    public ArrayList<ReadingEvent> getUnsyncedEntries() {
        Cursor searchCursor= db.query("ReadingLog",allColumns,COLUMN_SYNCED
                +" = 0",null,null,null, " "+ReadingLogEntryDataSource.COLUMN_EVENTID+" DESC ");
        ArrayList<ReadingEvent> result = new ArrayList<>();
        try{
            searchCursor.moveToFirst();
            while (!searchCursor.isAfterLast()) {
                ReadingEvent event= cursorToEvent(searchCursor);
                result.add(event);
                searchCursor.moveToNext();
            }
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            searchCursor.close();
        }
        return result;
    }

    /**
     * An id that matches no row changes nothing, and errors are only printed.
     */
    public void markAsSynced(Integer eventID){
        ContentValues values =new ContentValues();
        values.put(COLUMN_SYNCED, 1);
        try {
            db.update("ReadingLog", values, COLUMN_EVENTID+" = "+eventID, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an event from the cursor's current row, so the caller must have moved the cursor onto
     * a row. It returns null when the cursor is null or has no rows.
     */
    public ReadingEvent cursorToEvent(Cursor cursor) {
        ReadingEvent event=null;
        if(cursor!=null && cursor.getCount()>0) {
            event=new ReadingEvent();
            event.setEventId(cursor.getInt(0));
            event.setReaderId(cursor.getInt(1));
            event.setBookId(cursor.getInt(2));
            event.setStartTime(cursor.getString(3));
            event.setEndTime(cursor.getString(4));
            event.setSynced(cursor.getInt(5));
        }
        return event;
    }

}
