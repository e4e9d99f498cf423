/*
 * Drives the menu's book grid as a reader would, through AppTest's helpers. Cells and the book
 * dialog are read from the live views. Downloads are enqueued by tapping the dialog's button and
 * finished by serveDownloads with whatever status a test wants. The outcome is checked in the
 * database, the app's files directory, toasts and the cell shown for the book. Book objects come
 * from the grid's adapter, so flags such as isInstalling show the menu's own state rather than a
 * fresh database read.
 */
package com.norvora.qesas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DownloadManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norvora.qesas.activities.MainMenu;
import com.norvora.qesas.activities.Story;
import com.norvora.qesas.backend.Backend;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.Page;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The books grid of the menu: its cells, the book dialog, downloads, reading and deleting. */
public class DownloadTest extends AppTest {

    @Test
    public void eachCellShowsItsBookWithTheAgeLetterInItsBand() {
        MainMenu menu = mainMenu();
        GridView grid = menu.findViewById(R.id.gridview);
        // Rows follow the adapter's order and give the title, the age letter and the colour of the
        // letter's band for each book of the catalogue.
        String[][] expected = {{"القطة الصغيرة", "ب", "#3c9c0e"}, {"رحلة إلى البحر", "ح", "#fdd601"}, {"النجمة الحائرة", "ن", "#fd4e01"}};
        for (int i = 0; i < 3; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(expected[i][0], ((TextView) cell.findViewById(R.id.title)).getText());
            TextView age = cell.findViewById(R.id.ageRating);
            assertEquals(expected[i][1], age.getText());
            assertEquals(Color.parseColor(expected[i][2]), ((ColorDrawable) age.getBackground()).getColor());
            // No book is installed yet, so every cell offers the download and hides the cancel
            // icon.
            assertEquals(View.VISIBLE, cell.findViewById(R.id.download_icon).getVisibility());
            assertEquals(View.GONE, cell.findViewById(R.id.cancel_icon).getVisibility());
        }
        // The grid's bar shows the first book's 4.5 with its half star.
        assertEquals(4.5f, ((RatingBar) grid.getAdapter().getView(0, null, grid).findViewById(R.id.bookRating)).getRating(), 0);
    }

    @Test
    public void theBookDialogShowsItsDetailsAndOffersTheDownload() {
        Dialog dialog = tapBook(mainMenu(), 2);
        assertEquals("رحلة إلى البحر", text(dialog, R.id.book_title));
        assertEquals("يذهب سامي مع جده إلى البحر لأول مرة.", text(dialog, R.id.book_description));
        assertEquals("المؤلف: كريم ناصر", text(dialog, R.id.book_author));
        assertEquals("الراوي: عمر خليل", text(dialog, R.id.book_narrator));
        assertEquals("المستوى: متوسّط أدنى -2", text(dialog, R.id.reading_level));
        assertEquals("ح", text(dialog, R.id.book_agerating));
        assertEquals(4f, ((RatingBar) dialog.findViewById(R.id.book_userrating)).getRating(), 0); // 3.67 in whole stars
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.downloadBook).getVisibility());
        // Before a download only the download button is shown; reading and deleting appear once
        // the story is installed.
        assertEquals(View.GONE, dialog.findViewById(R.id.readforme).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.deletestory).getVisibility());
    }

    @Test
    public void aDownloadShowsItsProgressThenInstallsTheStory() throws Exception {
        MainMenu menu = mainMenu();
        tapBook(menu, 2).findViewById(R.id.downloadBook).performClick();
        // Lets the app enqueue the request and switch the cell to its downloading look.
        settle();
        GridView grid = menu.findViewById(R.id.gridview);
        // Held for the later checks, which read the progress text from this same view.
        View cell = cellOf(grid, 2);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.cancel_icon).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.download_icon).getVisibility());

        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(DownloadService.enqueued.get(0)));
        request.setTotalSize(400);
        request.setBytesSoFar(100);
        int asked = DownloadService.runningQueries.get();
        // From here the app's own thread sees a running download and keeps querying; the count
        // taken just before tells its new queries apart.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // the app asks and broadcasts without pause: a few rounds are enough
        for (int i = 0; i < 1000 && DownloadService.runningQueries.get() < asked + 2; i++) Thread.sleep(1);
        // Pausing stops the counting, and settle then delivers the progress broadcasts posted
        // while the request was running.
        request.setStatus(DownloadManager.STATUS_PAUSED);
        settle();
        // The bar and step text show what the app made of 100 of 400 bytes while the request was
        // running.
        assertEquals(75, ((ProgressBar) cell.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(app.getString(R.string.downloading_files), ((TextView) cell.findViewById(R.id.progress_step)).getText());

        Dialog first = ShadowDialog.getLatestDialog();
        // Writes the archive from the backend into the request's destination and marks it
        // successful; the app then unpacks and stores the story on its own thread, hence the
        // await.
        serveDownloads(DownloadManager.STATUS_SUCCESSFUL);
        await(() -> ShadowDialog.getLatestDialog() != first);
        // Three page rows and both the image and audio files from the archive are in place.
        assertEquals(3, Page.getBookPages(app, 2).size());
        assertTrue(new File(app.getFilesDir(), "i2_p3.webp").exists());
        assertTrue(new File(app.getFilesDir(), "a2_p1.wav").exists());
        assertTrue(Book.getBookById(app, 2).isStoryInstalled(app));
        assertEquals(app.getString(R.string.download_done), ((TextView) cell.findViewById(R.id.progress_step)).getText());
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(View.VISIBLE, again.findViewById(R.id.readforme).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.downloadBook).getVisibility());
    }

    @Test
    public void aDownloadAfterTheMenuCameBackStillReachesItsCell() throws Exception {
        MainMenu menu = mainMenu();
        tapBook(menu, 1).findViewById(R.id.downloadBook).performClick();
        settle();
        // The menu is left and entered again while book 1 downloads; the later download of book 3
        // must still update its cell.
        controller.pause().stop().restart().resume(); // the reader leaves the app and comes back
        settle();

        // The cell is taken before installing, so the check below sees the view updated by the
        // download.
        View cell = cellOf(menu.findViewById(R.id.gridview), 3);
        install(menu, 3);
        assertEquals(app.getString(R.string.download_done), ((TextView) cell.findViewById(R.id.progress_step)).getText());
    }

    @Test
    public void aFailedDownloadSaysWhyAndLeavesTheBookNotInstalled() throws Exception {
        MainMenu menu = mainMenu();
        tapBook(menu, 1).findViewById(R.id.downloadBook).performClick();
        tapBook(menu, 3).findViewById(R.id.downloadBook).performClick();
        // Requests are enqueued in tap order: index 0 is book 1 and index 1 is book 3.
        DownloadService.reasons.put(DownloadService.enqueued.get(0), DownloadManager.ERROR_INSUFFICIENT_SPACE);
        DownloadService.reasons.put(DownloadService.enqueued.get(1), DownloadManager.ERROR_HTTP_DATA_ERROR);
        serveDownloads(DownloadManager.STATUS_FAILED);

        await(() -> ShadowToast.shownToastCount() >= 2);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_insufficient_space)));
        // Insufficient space has its own message; the HTTP data error falls under the general one.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_other)));
        GridView grid = menu.findViewById(R.id.gridview);
        for (int id : new int[]{1, 3}) {
            assertFalse(bookOf(grid, id).isInstalling);
            assertEquals(View.VISIBLE, cellOf(grid, id).findViewById(R.id.download_icon).getVisibility());
        }
        assertFalse(Book.getBookById(app, 1).isStoryInstalled(app));
    }

    @Test
    public void aDownloadWhosePagesCannotBeFetchedIsCancelled() throws Exception {
        MainMenu menu = mainMenu();
        tapBook(menu, 2).findViewById(R.id.downloadBook).performClick();
        // The archive arrives, but the backend is stopped before the app can fetch the book's
        // pages, so the install must be cancelled with the general error.
        serveDownloads(DownloadManager.STATUS_SUCCESSFUL);
        backend.stop();

        await(() -> ShadowToast.showedToast(app.getString(R.string.error_other)));
        Book book = bookOf(menu.findViewById(R.id.gridview), 2);
        assertFalse(book.isInstalling);
        assertFalse(book.isInstalled());
        // Started again because AppTest's teardown stops the backend.
        backend.start(Backend.PORT);
    }

    @Test
    public void tappingADownloadingBookCancelsItsDownload() {
        MainMenu menu = mainMenu();
        tapBook(menu, 3).findViewById(R.id.downloadBook).performClick();
        settle();
        long id = DownloadService.enqueued.get(0);

        // A second tap on the book while its request is queued cancels it: the request leaves the
        // download service and the cell offers the download again.
        tapBook(menu, 3);
        assertNull(downloads().getRequest(id));
        assertEquals(app.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
        GridView grid = menu.findViewById(R.id.gridview);
        assertFalse(bookOf(grid, 3).isInstalling);
        assertEquals(View.VISIBLE, cellOf(grid, 3).findViewById(R.id.download_icon).getVisibility());
    }

    @Test
    public void readOpensTheStoryWithItsPagesInOrder() throws Exception {
        MainMenu menu = mainMenu();
        install(menu, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.readforme).performClick();
        settle();
        next(Story.class);
        assertEquals(2, Story.book.getId());
        for (int i = 0; i < 3; i++) {
            // Page numbers count from 0 while image names count from 1.
            assertEquals(i, (int) Story.pages.get(i).getPageNumber());
            assertEquals("i2_p" + (i + 1) + ".webp", Story.pages.get(i).getImageURI());
        }
    }

    @Test
    public void deleteRemovesThePageFilesAndRows() throws Exception {
        MainMenu menu = mainMenu();
        install(menu, 1);
        // Deleting removes the page rows and every page file, images and audio alike, and the
        // book's cell offers the download again.
        ShadowDialog.getLatestDialog().findViewById(R.id.deletestory).performClick();
        settle();

        assertEquals(app.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Page.getBookPages(app, 1).size());
        assertFalse(new File(app.getFilesDir(), "i1_p1.webp").exists());
        assertFalse(new File(app.getFilesDir(), "a1_p2.wav").exists());
        GridView grid = menu.findViewById(R.id.gridview);
        assertFalse(bookOf(grid, 1).isInstalled());
        assertEquals(View.VISIBLE, cellOf(grid, 1).findViewById(R.id.download_icon).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Returns the Book instance that the adapter holds, not a new read from the database.
     */
    private static Book bookOf(GridView grid, int id) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Book) grid.getAdapter().getItem(i)).getId() == id) return (Book) grid.getAdapter().getItem(i);
        }
        throw new AssertionError("no book " + id);
    }

    /** The cell the grid shows for a book, laid out as on screen. */
    private static View cellOf(GridView grid, int id) {
        // Measuring and laying out the grid at a phone-sized screen makes it create its child
        // views; only cells that fit on screen exist, so a book beyond them raises the error.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each cell's view id is the id of its book.
            if (grid.getChildAt(i).getId() == id) return grid.getChildAt(i);
        }
        throw new AssertionError("no cell for book " + id);
    }
}
