/*
 * Holds a user's profile as an id and plain string fields, with static helpers that each open a
 * UserDataSource, run one read or write, and close it again. Each helper catches exceptions and
 * turns them into false, null, an empty list or a printed stack trace, so callers must check those
 * results.
 */
package com.norvora.qesas.objects;

import android.content.Context;

import com.norvora.qesas.db.UserDataSource;

import java.util.ArrayList;

public class User {

  private int    userid;
  private String fname;
  private String lname;
  private String email;
  private String country;
  private String birthdate;
  private String logindate;

  private String profilePic;

/**
 * Returns the data source's update result. On an exception it calls close again in the catch and
 * returns false.
 */
public static boolean updateUser(Context context,User user){
  UserDataSource src=new UserDataSource(context);
  try{
    src.open();
    boolean updated=src.updateUser(user);
    src.close();
    return updated;
  }catch(Exception e){
    src.close();
    return false;
  }
}
  public int getUserId() {
    return userid;
  }

  public void setUserId(int id) {
    this.userid = id;
  }

  public String getFirstName() {
    return fname;
  }

  public void setFirstName(String fname) {
    this.fname = fname;
  }

  public String getLastName() {
    return lname;
  }

  public void setLastName(String lname) {
    this.lname = lname;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getBirthDate() {
    return birthdate;
  }

  public void setBirthDate(String birthdate) {
    this.birthdate = birthdate;
  }

  public String getLoginDate() {
    return logindate;
  }

  public void setLogindate(String logindate) {
    this.logindate = logindate;
  }

  public String getProfilePic() {
    return profilePic;
  }

  public void setProfilePic(String profilePic) {
    this.profilePic = profilePic;
  }

  /**
   * Starts with an empty list, so callers get an empty list rather than null when opening or
   * querying the store throws. Every Throwable is swallowed silently.
   */
  public static ArrayList<User> getStoredUsers(Context context){
    ArrayList<User>users=new ArrayList<User>();
    try {
      UserDataSource src=new UserDataSource(context);
      src.open();
      users=src.getStoredUsers();
      src.close();
    }
    catch (Throwable e) {
    }
    return users;
  }
  /**
   * Failures are only printed, so callers cannot tell whether the row was stored.
   */
  public static void createUser(Context context,User user){
    try {
      UserDataSource src=new UserDataSource(context);
      src.open();
      src.createUser(user);
      src.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * True only when the data source returns a non-null user for this id. An exception is printed
   * and reported as false.
   */
  public static boolean userExists(Context context,int userId){
      User user=null;
      try {
        UserDataSource src;
        src = new UserDataSource(context);
      src.open();
      user=src.getUser(userId);
      src.close();
      if(user!=null)return true;
      else return false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    
  }
/**
 * Returns null both when no user has this id and when any Throwable occurs, so null alone cannot
 * tell a missing user from a failed lookup.
 */
public static User getUser(Context context,int userId) {
  User user=null;
  try {
    UserDataSource src = new UserDataSource(context);
  src.open();
  user=src.getUser(userId);
  src.close();
  }
  catch (Throwable e) {
  }
  return user;
}
}
