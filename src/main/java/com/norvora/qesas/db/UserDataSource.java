/*
 * Keeps user profiles in the User table. It can insert, update, fetch one user by id and list all
 * users. open() must run first to set db. Both writes build the same eight-column ContentValues
 * from the User getters. Each read turns rows back into User objects through cursorToUser, which
 * reads columns in allColumns order. Failures are printed and come back as false, null or a
 * partial or empty list rather than as exceptions.
 */
package com.norvora.qesas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norvora.qesas.objects.User;

import java.util.ArrayList;

public class UserDataSource {
    private SQLiteDatabase db;
    private QesasOpenHelper dbHelper;

    public UserDataSource(Context ctx) {
        dbHelper = QesasOpenHelper.getInstance(ctx);
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
    }
    public static final String
            COLUMN_USERID = "_userid",
            COLUMN_FNAME = "_fname",
            COLUMN_LNAME = "_lname",
            COLUMN_EMAIL = "_email",
            COLUMN_COUNTRY = "_country",
            COLUMN_BIRTHDATE = "_dateofbirth",
            COLUMN_LOGINDATE = "_lastlogin",
            COLUMN_PROFILEPIC = "_profilepic";
    /**
     * This order sets the indexes cursorToUser reads, so the two must stay in step.
     */
    private String[] allColumns = {
            COLUMN_USERID,
            COLUMN_FNAME,
            COLUMN_LNAME,
            COLUMN_EMAIL,
            COLUMN_COUNTRY,
            COLUMN_BIRTHDATE,
            COLUMN_LOGINDATE,
            COLUMN_PROFILEPIC
    };


    /**
     * Results are ordered by _lastlogin descending, so the greatest stored login value comes
     * first. An empty table gives an empty list.
     */
    public ArrayList<User> getStoredUsers() {
        ArrayList<User> result = new ArrayList<>();
        Cursor cursor = db.query("User", allColumns, null, null, null, null, " " + UserDataSource.COLUMN_LOGINDATE + " DESC");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                User user = cursorToUser(cursor);
                result.add(user);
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

    /**
     * Returns false when insertOrThrow throws, and nothing reaches the caller.
     */
    public boolean createUser(User user) {
        Boolean created=false;
        try {
            ContentValues content = new ContentValues();
            content.put(COLUMN_USERID, user.getUserId());
            content.put(COLUMN_FNAME, user.getFirstName());
            content.put(COLUMN_LNAME, user.getLastName());
            content.put(COLUMN_EMAIL, user.getEmail());
            content.put(COLUMN_COUNTRY, user.getCountry());
            content.put(COLUMN_BIRTHDATE, user.getBirthDate());
            content.put(COLUMN_LOGINDATE, user.getLoginDate());
            content.put(COLUMN_PROFILEPIC, user.getProfilePic());
            db.insertOrThrow("User",null,content);
            created=true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return created;
    }

    /**
     * Overwrites all eight columns, the id included, on rows whose _userid equals the user's id.
     * It returns true only when at least one row changed, so an unknown id gives false and nothing
     * is inserted.
     */
    public boolean updateUser(User user) {
        Boolean updated =false;
        try {
            ContentValues content = new ContentValues();
            content.put(COLUMN_USERID, user.getUserId());
            content.put(COLUMN_FNAME, user.getFirstName());
            content.put(COLUMN_LNAME, user.getLastName());
            content.put(COLUMN_EMAIL, user.getEmail());
            content.put(COLUMN_COUNTRY, user.getCountry());
            content.put(COLUMN_BIRTHDATE, user.getBirthDate());
            content.put(COLUMN_LOGINDATE, user.getLoginDate());
            content.put(COLUMN_PROFILEPIC, user.getProfilePic());
            int result =db.update("User", content, COLUMN_USERID + "=" + user.getUserId(), null);
            if(result>0) updated =true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updated;
    }


    /**
     * Returns null when no user has this id.
     */
    public User getUser(int userId) {
        Cursor cursor = db.query("User", allColumns, COLUMN_USERID+ " = " + userId, null, null, null, null);
        cursor.moveToFirst();
        User user=cursorToUser(cursor);
        cursor.close();
        return user;
    }

    /**
     * Maps the cursor's current row, so the caller must have positioned it. It returns null for a
     * null or empty cursor.
     */
    public User cursorToUser(Cursor cursor){
        User user=null;
        if(cursor!=null&&cursor.getCount()>0){
            user=new User();
            user.setUserId(cursor.getInt(0));
            user.setFirstName(cursor.getString(1));
            user.setLastName(cursor.getString(2));
            user.setEmail(cursor.getString(3));
            user.setCountry(cursor.getString(4));
            user.setBirthDate(cursor.getString(5));
            user.setLogindate(cursor.getString(6));
            user.setProfilePic(cursor.getString(7));
        }
        return user;
    }


}
