package com.norvora.qesas.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvora.qesas.db.PageDataSource;

import java.util.ArrayList;

/**
 * Page object class
 * 
 */
public class Page implements Parcelable {

 private int bookId;
  private int    pageNumber;
/** 
* 
* @param context
* @param bookId
* @param pageNumber
* @return
*/
 public static boolean pageExists(Context context,long bookId,Integer pageNumber){
   // True only when the data source finds a row for this book and page number. The source is
   // closed on both branches.
   PageDataSource src=new PageDataSource(context);
   src.open();
   Page page=src.getPage(bookId, pageNumber);
   if(page!=null){
     src.close();
     return true;
   }
   else{
     src.close();
     return false;
   }
 }
/**
* Stores the given pages in the database
* @param context
* @param pages
*/
public static boolean createPages(Context context,ArrayList<Page>pages){
  // Returns the data source's result unchanged.
  PageDataSource src=new PageDataSource(context);
  src.open();
  boolean created=src.createPages(pages);
  src.close();
  return created;
}
/**
* 
* @param number
* @param pages
* @return the page with the chosen page number
*/
public static Page findPage(int number,ArrayList<Page>pages){
  // Linear scan that returns the first page with this number, so a duplicate number hides later
  // pages. Returns null when nothing matches or the list is empty.
  for(Page page:pages){
    if(page.pageNumber==number)return page;
  }
  return null;
}

 public static ArrayList<Page> getBookPages(Context context,int bookId){
   PageDataSource src=new PageDataSource(context);
   src.open();
   ArrayList<Page>pages=src.getBookPages(bookId);
   src.close();
   return pages;
 }
  private String pageText;
  private String pageImageURI;
  private String pageAudioURI;
  private String scriptMap;

  /**
   * Returns bookId
   * 
   * @return int book id
   */
  public int getBookId() {
    return bookId;
  }

  /**
   * Sets the bookId
   * 
   * @param int book id
   */
  public void setBookId(int bookId) {
    this.bookId = bookId;
  }

  /**
   * Returns the page number
   * 
   * @return Integer
   */
  public Integer getPageNumber() {
    return pageNumber;
  }

  /**
   * Sets the page number
   * 
   * @param Integer page number
   */
  public void setPageNumber(Integer pageNumber) {
    // The Integer is unboxed into an int field, so null throws NullPointerException.
    this.pageNumber = pageNumber;
  }

  /**
   * Returns the text of the page
   * 
   * @return String
   */
  public String getText() {
    return pageText;
  }

  /**
   * Sets the text of the page
   * 
   * @param String page text
   */
  public void setText(String pageText) {
    this.pageText = pageText;
  }

  /**
   * Returns image URI of the page
   * 
   * @return String page image URI
   */
  public String getImageURI() {
    return pageImageURI;
  }

  /**
   * Sets the image URI of the page
   * 
   * @param String page image URI
   */
  public void setImageURI(String pageImageURI) {
    this.pageImageURI = pageImageURI;
  }

  /**
   * gets the image path only
   * 
   * @return
   */
  public String getLocalImageURI() {
    // Returns the part after the last "/", e.g. "img/b/3.jpg" gives "3.jpg". A name without "/"
    // comes back whole, since lastIndexOf gives -1 and the substring starts at 0. A null image URI
    // throws.
    return this.pageImageURI.substring(this.pageImageURI.lastIndexOf("/")+1);
  }

  /**
   * Returns audio URI of the page
   * 
   * @return String page audio URI
   */
  public String getAudioURI() {
    return pageAudioURI;
  }

  /**
   * gets the basename of the audio uri
   * 
   * @return string
   */
  public String getLocalAudioURI() {
    // Same rule as getLocalImageURI. The "-" placeholder has no "/" and comes back unchanged,
    // which is the value callers test for.
    return this.pageAudioURI.substring(this.pageAudioURI.lastIndexOf("/")+1);
  }


  /**
   * sets the script map of the page
   * 
   * @param scriptmap
   */
  public void setScriptMap(String scriptMap) {
    this.scriptMap = scriptMap;
  }

  /**
   * returns the script map of the page
   * 
   * @return
   */
  public String getScriptMap() {
    return scriptMap;
  }

  /**
   * Sets the audio URI of the page
   * 
   * @param pageAudioURI
   */
  public void setAudioURI(String pageAudioURI) {
    this.pageAudioURI = pageAudioURI;
  }



  /**
   * returns the string representation of the page
   * 
   * @return String
   */
  public String toString() {
    // Key of the form "bookId_pageNumber", e.g. book 12, page 3 gives "12_3".
    return bookId + "_" + pageNumber;
  }

  public Page() {

  }

  public Page(int bookId, int pageNumber, String pageText, String pageImageURI, String pageAudioURI, String scriptMap) {
    this.bookId = bookId;
    this.pageNumber = pageNumber;
    this.pageText = pageText;
    this.pageImageURI = pageImageURI;
    this.pageAudioURI = pageAudioURI;
    this.scriptMap = scriptMap;
  }


  // BEGINNING OF PARCEL IMPLEMENTATION

  public Page(Parcel parcel) {
    // Read order must match writeToParcel field for field.
    this.bookId = parcel.readInt();
    this.pageNumber = parcel.readInt();
    this.pageText = parcel.readString();
    this.pageImageURI = parcel.readString();
    this.pageAudioURI = parcel.readString();
    this.scriptMap = parcel.readString();

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.bookId);
    dest.writeInt(this.pageNumber);
    dest.writeString(this.pageText);
    dest.writeString(this.pageImageURI);
    dest.writeString(this.pageAudioURI);
    dest.writeString(this.scriptMap);

  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
                                                  @Override
                                                  public Page createFromParcel(Parcel source) {
                                                    return new Page(source);
                                                  }

                                                  @Override
                                                  public Page[] newArray(int size) {
                                                    return new Page[size];
                                                  }
                                                };

  // END OF PARCEL IMPLEMENTATION
}
