package com.norvora.qesas.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvora.qesas.db.BookDataSource;
import com.norvora.qesas.db.PageDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Book object class
 * 
 */
public class Book implements Parcelable {

  private int id;
  private int numberOfPages;
  private String name;
  private String cover;
  private int ageRating;
  private double userRating;
  private String author;
  private String narrator;
  private String description;
  private int hasStore;
  private int audioOn;
  private int textOn;
  /**
   * Meaningful only once isChecked is true; see isStoryInstalled.
   */
  private Boolean isInstalled = false;
  public int progress = 0;
  public Boolean isInstalling = false;
  private Boolean isChecked = false;
/**
   * Returns the unique id of the book
   * 
   * @return int id
   */
  public int getId() {
    return id;
  }

  /**
   * Sets the unique id of the book
   * 
   * @param int id the id to be set
   */
  public void setId(int id) {
    this.id = id;
  }

  /**
   * Returns the number of pages of this book
   * 
   * @return int numberOfPages
   */
  public int getNumberOfPages() {
    return numberOfPages;
  }

  /**
   * Sets the number of pages of this book
   * 
   * @param int numberOfPages the number of pages of this book to be set
   */
  public void setNumberOfPages(int numberOfPages) {
    this.numberOfPages = numberOfPages;
  }

  /**
   * Returns the name of the book
   * 
   * @return String name the name of this book
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of the book
   * 
   * @param String name the name of this book to be set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the URL of the cover of the book
   * 
   * @return String cover URL
   */
  public String getCover() {
    return cover;
  }

  /**
   * Sets the URL of the cover of the book
   * 
   * @param String cover URL
   */
  public void setURL(String cover) {
    this.cover = cover;
  }

  /**
   * Returns the age rating of the book
   * 
   * @return int age rating
   */
  public int getAgeRating() {
    return ageRating;
  }

  /**
   * Sets the age rating of the book
   * 
   * @param int age rating the age rating of this book to be set
   */
  public void setAgeRating(int ageRating) {
    this.ageRating = ageRating;
  }

  /**
   * Returns the user rating of the book
   * 
   * @return double user rating of the book
   */
  public double getUserRating() {
    return userRating;
  }

  /**
   * Sets the user rating of the book
   * 
   * @param double user rating the user rating of this book to be set
   */
  public void setUserRating(double userRating) {
    this.userRating = userRating;
  }

  /**
   * Returns the author of the book
   * 
   * @return String the author of the book
   */
  public String getAuthor() {
    return author;
  }

  /**
   * Sets the author of the book
   * 
   * @param String author
   */
  public void setAuthor(String author) {
    this.author = author;
  }

  /**
   * Returns the narrator of the book
   * 
   * @return String the narrator of the book
   */
  public String getNarrator() {
    return narrator;
  }

  /**
   * Sets the narrator of the book
   * 
   * @param String narrator
   */
  public void setNarrator(String narrator) {
    this.narrator = narrator;
  }

  /**
   * Returns the description of the book
   * 
   * @return String description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description of the book
   * 
   * @param String description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Returns the store id
   * 
   * @return int store id
   */
  public int getHasStore() {
    return hasStore;
  }

  /**
   * Sets the store id
   * 
   * @param int store id
   */
  public void setHasStore(int hasStore) {
    this.hasStore = hasStore;
  }

  /**
   * Returns true if audio version available
   * 
   * @return boolean
   */
  public boolean getAudioOn() {
    // Only the stored value 1 counts as available; any other int reads as false.
    return audioOn == 1;
  }

  /**
   * Sets the audio version available or not
   * 
   * @param int - isAudioOn
   */
  public void setAudioOn(int audioOn) {
    this.audioOn = audioOn;
  }

  /**
   * Returns true if written version available
   * 
   * @return boolean
   */
  public boolean getTextOn() {
    // Same rule as getAudioOn: only 1 means the written version is available.
    return textOn == 1;
  }

  /**
   * Sets the written version available or not
   * 
   * @param int - isWrittenOn
   */
  public void setTextOn(int textOn) {
    this.textOn = textOn;
  }

  /**
   * Returns the string representation of the item
   * 
   * @return String book name
   */
  public String toString() {
    return name;
  }

  /**
   * Returns an ArrayList of all the books stored on the phone
   * 
   * @param context
   * @return ArrayList<Book> allBooks
   */
  public static ArrayList<Book> getAllBooks(Context context) {
    // Each static helper opens its own data source and closes it before returning, so none holds
    // the database open between calls.
    BookDataSource src = new BookDataSource(context);
    src.open();
    ArrayList<Book> allBooks = src.getAllBooks();
    src.close();
    return allBooks;
  }

  /**
   * Get Book by id
   * 
   * @param context
   * @param int id
   * @return
   */
  public static Book getBookById(Context context, int id) {
    BookDataSource src = new BookDataSource(context);
    src.open();
    Book book = src.getBookById(id);
    src.close();
    return book;
  }

  /**
   * Update book rating
   * 
   * @param context
   * @param int id
   * @param double rating
   * @return true if rating update was successful
   */
  public static boolean updateRating(Context context, int id, double rating) {
    // Passes the data source's result through, closing the source on both paths.
    BookDataSource src = new BookDataSource(context);
    src.open();

    if (src.updateBookRating(id, rating)) {
      src.close();
      return true;
    }
    src.close();
    return false;
  }

  /**
   * Returns true if this book is installed on device
   * 
   * @return boolean
   */
  public boolean isInstalled() {
    return isInstalled;
  }

  /**
   * Sets this book as installed
   * 
   * @param boolean isInstalled
   */
  public void setInstalled(boolean isInstalled) {
    // Marks the result as known, so isStoryInstalled returns this value for as long as this object
    // lives. It also ends any installing state.
    this.isInstalled = isInstalled;
    this.isInstalling = false;
    this.isChecked = true;
  }

  /**
   * Deletes this book from device storage
   * 
   * @param context
   * @return success indicator
   */
  public boolean deleteBook(Context context) {
    PageDataSource src = new PageDataSource(context);
    try {
      src.open();

      // Files are removed before the rows because their names come from the page rows. Deleting
      // the rows first would leave the files with no record of their names.
      ArrayList<Page> pages = src.getBookPages(this.getId());
      for (Page page : pages) {
        // Files live in app private storage under their base names. Context.deleteFile returns
        // false for a missing file instead of throwing, so absent files do not stop the loop.
        context.deleteFile(page.getLocalImageURI().replace(".jpg", ".webp").replace(".png", ".webp"));
        // "-" or an empty audio name means the page has no audio file.
        if (!page.getLocalAudioURI().equals("-") && !page.getLocalAudioURI().equals("")) {
          context.deleteFile(page.getLocalAudioURI());
        }
      }
      src.deleteBook(this.getId());
      return true;

    } catch (Exception e) {
      // Any failure reports false. Files already deleted stay deleted even if the rows remain.
      e.printStackTrace();
      return false;

    } finally {
      src.close();
    }
  }

  /**
   * Updates the details of the book according to input
   * 
   * @param context
   * @param id
   * @param name
   * @param numberOfPages
   * @param age
   * @param userRating
   * @param author
   * @param narrator
   * @param description
   * @param storeId
   * @param audioOn
   * @param writtenOn
   * @return true if update was successful
   */
  public static boolean updateBook(Context context, int id, String name, Integer numberOfPages, int age, double userRating, String author, String narrator, String description, Integer storeId, Integer audioOn, Integer writtenOn) {
    BookDataSource src = new BookDataSource(context);
    src.open();

    if (src.updateBook(id, name, numberOfPages, age, userRating, author, narrator, description, storeId, audioOn, writtenOn)) {
      src.close();
      return true;
    }
    src.close();
    return false;
  }

  /**
   * Create a new row representing a new custom book
   * 
   * @param context
   * @param id (remote id if available)
   * @param name
   * @param cover
   * @param numberOfPages
   * @param userRating
   * @param ageRating
   * @param author
   * @param narrator
   * @param description
   * @param hasStore
   * @param audioOn
   * @param textOn
   * @return Book
   */
  public static Book createBook(Context context, Integer id, String name, String cover, Integer numberOfPages, double userRating, int ageRating, String author, String narrator, String description, Integer hasStore, Integer audioOn, Integer textOn) {
    BookDataSource src = new BookDataSource(context);
    src.open();
    Book newBook = src.createBook(id, name, cover, numberOfPages, userRating, ageRating, author, narrator, description, hasStore, audioOn, textOn);
    src.close();

    return newBook;
  }

  /**
   * Checks whether the story is fully installed
   * 
   * @param context
   * @throws IOException
   */
  public boolean isStoryInstalled(Context context) throws IOException {
    // The result is cached. Once a check succeeds, or setInstalled runs, later calls return the
    // stored flag without touching storage. An empty page list or a failed check leaves isChecked
    // false, so the next call checks again.
    if (isChecked) {
      return isInstalled;
    }

    int id = this.getId();

    PageDataSource src = new PageDataSource(context);
    src.open();

    FileInputStream imageIn = null;
    FileInputStream audioIn = null;

    try {
      // fetch book pages from db
      ArrayList<Page> pages = src.getBookPages(id);

      // if no pages from db then no content is there
      if (pages.size() == 0) {
        isInstalled = false;
      } else {

        // Walks exactly numberOfPages entries. If the database holds fewer pages than that,
        // pages.get throws, and the catch turns that into "not installed".
        for (int i = 0; i < this.getNumberOfPages(); i++) {
          // Images are looked up in their .webp form: a page image "img/b/p1.jpg" or "p1.png" is
          // opened as "p1.webp". Opening throws when the file is absent, which ends the check as
          // not installed.
          Page page = pages.get(i);

          // check if image is found or not
          imageIn = context.openFileInput(page.getLocalImageURI().replace(".jpg", ".webp").replace(".png", ".webp"));
          imageIn.close();

          // check if audio is found or not
          if (!page.getLocalAudioURI().equals("-") && !page.getLocalAudioURI().equals("")) {
            // Audio is optional. "-" or an empty name means the page has none, so only other names
            // must exist as files.
            audioIn = context.openFileInput(page.getLocalAudioURI());
            audioIn.close();
          }

          // check if there is information in db about this page
          Page storedPage = src.getPage(id, i);

          if (storedPage == null) {
            isInstalled = false;
            return isInstalled;
          }
        }

        // Reaching here means every page's files opened, and the result is cached for later calls.
        isChecked = true;
        isInstalled = true;
        return isInstalled;
      }

    } catch (Exception e) {
      // story is not installed
      isInstalled = false;
      // Any failure, a missing file included, reports not installed without caching, so a later
      // call checks storage again.
      return isInstalled;

    } finally {
      src.close();
      // Both streams are already closed inside the loop, and closing a FileInputStream again has
      // no effect. These calls matter only when the loop threw between an open and its close.
      if (imageIn != null) {
        imageIn.close();
      }
      if (audioIn != null) {
        audioIn.close();
      }
    }

    // Reached only when the page list is empty. The result is false and is not cached.
    return isInstalled;
  }

  // BEGINNING OF PARCEL IMPLEMENTATION

  public Book(Parcel parcel) {
    // Fields must be read in exactly the order writeToParcel writes them; a mismatch shifts every
    // later value. Booleans travel as "true"/"false" strings. isChecked is not carried, so a
    // rebuilt Book checks storage again.
    id = parcel.readInt();
    numberOfPages = parcel.readInt();
    name = parcel.readString();
    cover = parcel.readString();
    ageRating = parcel.readInt();
    userRating = parcel.readDouble();
    author = parcel.readString();
    narrator = parcel.readString();
    description = parcel.readString();
    isInstalled = Boolean.parseBoolean(parcel.readString());
    hasStore = parcel.readInt();
    audioOn = parcel.readInt();
    textOn = parcel.readInt();
    progress = parcel.readInt();
    isInstalling = Boolean.parseBoolean(parcel.readString());
  }

  public Book() {

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.id);
    dest.writeInt(this.numberOfPages);
    dest.writeString(this.name);
    dest.writeString(this.cover);
    dest.writeInt(this.ageRating);
    dest.writeDouble(this.userRating);
    dest.writeString(this.author);
    dest.writeString(this.narrator);
    dest.writeString(this.description);
    // A null isInstalled is written as "false".
    dest.writeString(Boolean.valueOf(isInstalled != null ? isInstalled.booleanValue() : false).toString());
    dest.writeInt(this.hasStore);
    dest.writeInt(this.audioOn);
    dest.writeInt(this.textOn);
    dest.writeInt(this.progress);
    dest.writeString(isInstalling.toString());

  }

  /**
   * Parcelable requires a public static field named CREATOR, which Android looks up by name to
   * rebuild Books.
   */
  public static final Parcelable.Creator              CREATOR          = new Parcelable.Creator() {
                                                                         @Override
                                                                         public Book createFromParcel(Parcel source) {
                                                                           return new Book(source);
                                                                         }

                                                                         @Override
                                                                         public Book[] newArray(int size) {
                                                                           return new Book[size];
                                                                         }
                                                                       };

  // END OF PARCEL IMPLEMENTATION

}
