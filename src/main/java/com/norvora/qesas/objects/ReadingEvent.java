package com.norvora.qesas.objects;

import android.content.Context;

import com.norvora.qesas.db.ReadingLogEntryDataSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReadingEvent{
    private int eventId;
    private int readerId;
    private int bookId;
    private Date startTime;
    private Date endTime;
    private boolean synced;
   
    public int getEventId() {
      return eventId;
    }
    public void setEventId(int ineventId) {
      this.eventId=ineventId;
    }
    public int getReaderId() {
      return readerId;
    }
    public void setReaderId(int inreaderId) {
      this.readerId=inreaderId;
    }
    public int getBookId() {
      return bookId;
    }
    public void setBookId(int inbookId) {
      this.bookId=inbookId;
    }
    public Date getStartTime() {
      return startTime;
    }
    public void setStartTime(String instartTime) {
      // kk is the 1–24 hour field, so midnight is written as 24, not 00. Parsing uses the device's
      // default time zone. On a parse failure the old value is kept (null if never set) and only a
      // stack trace is printed.
      SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
      try {
        this.startTime=sdf.parse(instartTime);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    public Date getEndTime() {
      return endTime;
    }
    public void setEndTime(String inendTime) {
      // Same format and failure rule as setStartTime.
      SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
      try {
        this.endTime=sdf.parse(inendTime);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    public boolean isSynced() {
      return synced;
    }
    public void setSynced(int synced) {
      // Any non-zero value counts as synced.
      this.synced=synced==0?false:true;
    }
      /**
     * Stores an automatically generated reading log event in the log entries table
     * @param context the app context
     * @param readerId
     * @param bookId
     * @param startTime
     * @param endTime
     * @return boolean value set to true if inserted successfully
     */
    public static boolean createEntry(Context context,int readerId,int bookId,Date startTime, Date endTime){
      // Any failure, opening the database included, returns false to the caller.
      try {
        ReadingLogEntryDataSource src=new ReadingLogEntryDataSource(context);
        src.open();
        boolean created=src.createReadingEvent(readerId,bookId,startTime,endTime);
        src.close();
        return created;
      }
      catch (Exception e) {
        return false;
    }

  }
/**
 * returns an arraylist of this user's reading log
 * @param context the app's context
 * @param userId the user Id
 * @return an arraylist of reading events
 */
    public static ArrayList<ReadingEvent> getReadingLog(Context context,int userId){
      ReadingLogEntryDataSource src=new ReadingLogEntryDataSource(context);
      src.open();
      ArrayList<ReadingEvent>log=src.getUserReadingLog(userId);
      src.close();
      return log;
    }
/**
 * returns a list of unsynced reading log entries and their details
 * @param context
 * @return an ArrayList of ReadingEvent objects
 */
    public static ArrayList<ReadingEvent> getUnsyncedEntries(Context context){
      ReadingLogEntryDataSource src=new ReadingLogEntryDataSource(context);
      src.open();
      ArrayList<ReadingEvent> unsyncedEntries=src.getUnsyncedEntries();
      src.close();
      return unsyncedEntries;
    }
/**
 * called to change this entry to synced status
 * @param context the app's context
 * @param ReadingEvent to be marked as synced
 */
public static void markAsSynced(Context context,ReadingEvent entry){
  ReadingLogEntryDataSource src=new ReadingLogEntryDataSource(context);
  src.open();
  // The entry is matched by its event id only.
  src.markAsSynced(entry.getEventId());
  src.close();
}
/**
 * gets the amount of user's reading in the last month
 * @param context
 * @param readerId
 * @return int value
 */
    public static int getReadLastMonth(Context context,Integer readerId) {
      ReadingLogEntryDataSource src=new ReadingLogEntryDataSource(context);
      src.open();
      int read=src.getReadLastMonth(readerId);
      src.close();
      return read;
    }
}
