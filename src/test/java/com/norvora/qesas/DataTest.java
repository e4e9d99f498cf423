/*
 * Checks the app's data layer against its SQLite database. Books, pages, users, reading events and
 * store items are written through their static helpers or data source and then read back. A
 * version 4 database is then upgraded in place, a story archive is unzipped, and a stored image is
 * decoded. AppTest's teardown drops QesasOpenHelper's static instance, so each test reaches the
 * database through a fresh helper.
 */
package com.norvora.qesas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvora.qesas.common.Decompress;
import com.norvora.qesas.common.Utility;
import com.norvora.qesas.db.QesasOpenHelper;
import com.norvora.qesas.db.StoreItemDataSource;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.Page;
import com.norvora.qesas.objects.ReadingEvent;
import com.norvora.qesas.objects.StoreItem;
import com.norvora.qesas.objects.User;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataTest extends AppTest {

    /**
     * Book 2 is created with its last three flags as 1, 0, 1, which the getters read back as a
     * store flag of 1, audio off and text on.
     */
    @Test
    public void booksAreStoredUpdatedAndRated() {
        Book.createBook(app, 2, "ب", "book_2.png", 3, 4.5, 9, "مؤلف", "راوٍ", "وصف", 1, 0, 1);
        Book.createBook(app, 1, "أ", "book_1.png", 2, 3.0, 4, "مؤلف", "راوٍ", "وصف", 0, 1, 0);

        Book b = Book.getBookById(app, 2);
        assertEquals("book_2.png", b.getCover());
        assertEquals(3, b.getNumberOfPages());
        assertEquals(9, b.getAgeRating());
        assertEquals(1, b.getHasStore());
        assertFalse(b.getAudioOn());
        assertTrue(b.getTextOn());
        assertEquals("راوٍ", b.getNarrator());

        // updateBook takes no cover, so the cover given at creation must survive it; updateRating
        // then replaces the user rating alone.
        assertTrue(Book.updateBook(app, 2, "ب٢", 5, 1, 2.0, "م", "ر", "و", 0, 1, 1));
        assertTrue(Book.updateRating(app, 2, 4.25));
        b = Book.getBookById(app, 2);
        assertEquals("ب٢", b.getName());
        assertEquals("book_2.png", b.getCover());
        assertEquals(4.25, b.getUserRating(), 0);
        // An unknown id updates nothing and reports false instead of inserting a row.
        assertFalse(Book.updateRating(app, 99, 1));
        assertNull(Book.getBookById(app, 99));

        // ordered by age rating: book 2 now has 1, book 1 has 4
        assertEquals(Arrays.asList(2, 1), ids(Book.getAllBooks(app)));
    }

    /**
     * Pages go in with page 1 before page 0 and must come back sorted by page number.
     */
    @Test
    public void pagesComeBackInPageOrderAndABadBatchStoresNothing() {
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(new Page(5, 1, "ثانية", "i5_p2.webp", "-", ""));
        pages.add(new Page(5, 0, "أولى", "i5_p1.webp", "a5_p1.wav", "0,10"));
        assertTrue(Page.createPages(app, pages));

        ArrayList<Page> stored = Page.getBookPages(app, 5);
        assertEquals(2, stored.size());
        assertEquals("أولى", stored.get(0).getText());
        assertEquals("a5_p1.wav", stored.get(0).getAudioURI());
        assertEquals("ثانية", stored.get(1).getText());
        assertTrue(Page.pageExists(app, 5, 1));
        assertFalse(Page.pageExists(app, 5, 2));

        // This batch holds a new page 2 and a page 0 already stored; the duplicate makes
        // createPages return false and leaves page 2 unstored too, so a batch is kept whole or not
        // at all.
        ArrayList<Page> again = new ArrayList<>();
        again.add(new Page(5, 2, "ثالثة", "i5_p3.webp", "-", ""));
        again.add(new Page(5, 0, "مكررة", "i5_p1.webp", "-", ""));
        assertFalse(Page.createPages(app, again));
        assertFalse(Page.pageExists(app, 5, 2));
    }

    /**
     * Users are listed by login time, latest first: user 4 at 11:00:00 comes ahead of user 3 at
     * 10:00:00.
     */
    @Test
    public void usersAreStoredLatestLoginFirstAndUpdated() {
        User.createUser(app, user(3, "سارة", "10:00:00"));
        User.createUser(app, user(4, "علي", "11:00:00"));
        assertEquals(Arrays.asList(4, 3), userIds(User.getStoredUsers(app)));
        assertTrue(User.userExists(app, 3));
        assertFalse(User.userExists(app, 5));

        User sara = User.getUser(app, 3);
        sara.setFirstName("سارا");
        sara.setProfilePic("user_pp_1.jpg");
        assertTrue(User.updateUser(app, sara));
        assertEquals("سارا", User.getUser(app, 3).getFirstName());
        assertEquals("user_pp_1.jpg", User.getUser(app, 3).getProfilePic());
        // A user who was never stored cannot be updated into existence: the call returns false.
        assertFalse(User.updateUser(app, user(6, "لا أحد", "09:00:00")));
    }

    @Test
    public void readingEventsStayUnsyncedUntilMarked() {
        // A fixed start lets the test check that start and end come back to the millisecond, here
        // 90000 ms apart.
        Date start = new Date(1700000000000L);
        assertTrue(ReadingEvent.createEntry(app, 3, 1, start, new Date(start.getTime() + 90000)));
        assertTrue(ReadingEvent.createEntry(app, 4, 2, new Date(), new Date()));

        ArrayList<ReadingEvent> unsynced = ReadingEvent.getUnsyncedEntries(app);
        assertEquals(2, unsynced.size());
        ReadingEvent first = ReadingEvent.getReadingLog(app, 3).get(0);
        assertEquals(1, first.getBookId());
        assertEquals(start, first.getStartTime());
        assertEquals(90000, first.getEndTime().getTime() - start.getTime());
        assertFalse(first.isSynced());

        // Only the entry passed is marked, which leaves reader 4's entry as the one unsynced.
        ReadingEvent.markAsSynced(app, first);
        unsynced = ReadingEvent.getUnsyncedEntries(app);
        assertEquals(1, unsynced.size());
        assertEquals(4, unsynced.get(0).getReaderId());
        assertTrue(ReadingEvent.getReadingLog(app, 3).get(0).isSynced());
        // Reader 3 now counts 0 read last month, and reader 4, whose entry starts now, counts 1.
        assertEquals(0, ReadingEvent.getReadLastMonth(app, 3));
        assertEquals(1, ReadingEvent.getReadLastMonth(app, 4));
    }

    @Test
    public void storeItemsAreStoredAllOrNothing() {
        StoreItemDataSource src = new StoreItemDataSource(app);
        src.open();
        assertTrue(src.createStoreItems(new ArrayList<>(Arrays.asList(item(1, 2.5), item(2, 0.99)))));
        assertEquals("بند 2", src.getStoreItem(2).getTitle());
        assertEquals(0.99, src.getStoreItem(2).getPrice(), 0);
        assertNull(src.getStoreItem(3));

        // Item 1 is already stored, so this batch fails and item 3 is not kept either; the count
        // stays 2.
        assertFalse(src.createStoreItems(new ArrayList<>(Arrays.asList(item(3, 1), item(1, 1)))));
        assertEquals(2, src.getStoreItems().size());
    }

    @Test
    public void upgradeKeepsTheBooksRows() {
        // a database of version 4, whose Books table has no narrator yet, in place of the one the
        // app made at its start
        QesasOpenHelper.getInstance(app).close();
        // The helper's database was closed just before, so the file deleted here is not still held
        // open.
        app.deleteDatabase(QesasOpenHelper.DATABASE_NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(QesasOpenHelper.DATABASE_NAME), null);
        // Dropping the narrator column depends on BOOKS_TABLE_CREATE containing exactly this text;
        // if that text changes, the replace does nothing and the old table keeps the column.
        old.execSQL(QesasOpenHelper.BOOKS_TABLE_CREATE.replace(", _narrator TEXT", ""));
        old.execSQL(QesasOpenHelper.PAGES_TABLE_CREATE);
        old.execSQL(QesasOpenHelper.STORE_ITEMS_TABLE_CREATE);
        old.execSQL("INSERT INTO Books (_id, _name, _cover, _numberOfPages, _ageRating) VALUES (8, 'قديمة', 'book_8.png', 4, 2)");
        // The helper's next open, in getBookById below, sees version 4 and runs its upgrade on
        // this file.
        old.setVersion(4);
        old.close();

        Book kept = Book.getBookById(app, 8);
        assertEquals("قديمة", kept.getName());
        assertEquals(4, kept.getNumberOfPages());
        // the tables that came with the upgrade are there
        assertTrue(ReadingEvent.createEntry(app, 1, 8, new Date(), new Date()));
        // The upgrade must leave the User table with eight columns, so a column added to User
        // needs this count raised.
        Cursor c = QesasOpenHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT * FROM User", null);
        assertEquals(8, c.getColumnCount());
        c.close();
    }

    @Test
    public void anArchiveIsUnzippedFlatIncludingEntriesAtItsRoot() throws Exception {
        File zip = new File(app.getCacheDir(), "story.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The archive holds a directory entry, a file inside it and a file at the root; each
            // entry's bytes are its own name, so the checks below can tell which entry landed
            // where.
            for (String name : new String[]{"5/", "5/i5_p1.webp", "a5_p1.wav"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        new Decompress(zip.getPath(), app.getFilesDir().getPath(), app).unzip();
        // The nested entry arrives without its folder, straight in the target directory.
        assertEquals("5/i5_p1.webp", new String(Files.readAllBytes(new File(app.getFilesDir(), "i5_p1.webp").toPath())));
        assertEquals("a5_p1.wav", new String(Files.readAllBytes(new File(app.getFilesDir(), "a5_p1.wav").toPath())));
    }

    @Test
    public void decodingAStoredImageLeavesNoFileOpen() throws Exception {
        Files.copy(new File("stubs/backend/data/books/1/cover.png").toPath(), new File(app.getFilesDir(), "book_1.png").toPath());
        // Counts the process's open file descriptors through /proc, which exists on Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertNotNull(Utility.DecodeBitmapSampleSize(app, "book_1.png", 100, 100));
        }
        // Twenty decodes that each left a file open would pass the baseline by twenty; the margin
        // of ten allows for descriptors opened by anything else in the meantime.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    /**
     * Builds a profile in which only the id, first name and login time vary; the other fields are
     * fixed.
     */
    private static User user(int id, String name, String login) {
        User u = new User();
        u.setUserId(id);
        u.setFirstName(name);
        u.setLastName("حسن");
        u.setCountry("JO");
        u.setBirthDate("2018-01-01");
        u.setLogindate(login);
        return u;
    }

    private static StoreItem item(int id, double price) {
        StoreItem item = new StoreItem();
        item.setId(id);
        item.setTitle("بند " + id);
        item.setDescription("وصف");
        item.setImage("item_" + id + ".png");
        item.setPrice(price);
        return item;
    }

    /**
     * Reduces books to their ids in list order, so an ordering can be compared as one list.
     */
    private static ArrayList<Integer> ids(ArrayList<Book> books) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Book b : books) ids.add(b.getId());
        return ids;
    }

    private static ArrayList<Integer> userIds(ArrayList<User> users) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (User u : users) ids.add(u.getUserId());
        return ids;
    }
}
