/*
 * Starts the app through Splash the way the system would and checks where it leads. The tests
 * cover the catalogue fetched online with its covers, the stored books shown offline, a choice
 * between profiles, and stories opened from a story id extra or a link. They also cover a cover
 * retried on a later launch, reading events sent to the backend, push tokens, push messages and
 * connectivity broadcasts. Splash's work runs through settle and await, and each test reads the
 * next activity from what the app started.
 */
package com.norvora.qesas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.norvora.qesas.activities.AsyncApplication;
import com.norvora.qesas.activities.MainMenu;
import com.norvora.qesas.activities.Splash;
import com.norvora.qesas.activities.Story;
import com.norvora.qesas.backend.Backend;
import com.norvora.qesas.messaging.MessagingService;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.ReadingEvent;
import com.norvora.qesas.objects.User;
import com.norvora.qesas.webservices.RegisterToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class LaunchTest extends AppTest {

    @Test
    public void onlineLaunchStoresTheCatalogueWithCoversAndShowsIt() throws Exception {
        // A stale row for book 1 shows that the online launch overwrites stored books with the
        // backend's catalogue.
        Book.createBook(app, 1, "عنوان قديم", "book_1.png", 2, 1.0, 2, "", "", "", 0, 1, 1);

        launch(Splash.class, new Intent(app, Splash.class));
        MainMenu menu = next(MainMenu.class);

        assertEquals("القطة الصغيرة", Book.getBookById(app, 1).getName());
        assertEquals("book_2.png", Book.getBookById(app, 2).getCover());
        // Covers are saved in the files directory as book_ plus the id plus .png, byte for byte as
        // the backend serves them.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/books/2/cover.png").toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "book_2.png").toPath()));
        GridView grid = menu.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) titles.add(((Book) grid.getAdapter().getItem(i)).getName());
        // The grid's order is not checked, only that it holds the three titles.
        assertTrue(titles.containsAll(Arrays.asList("القطة الصغيرة", "رحلة إلى البحر", "النجمة الحائرة")));
    }

    @Test
    public void offlineLaunchGoesStraightToTheStoredBooks() {
        Book.createBook(app, 7, "قصة محفوظة", "book_7.png", 2, 4.0, 3, "مؤلف", "راوٍ", "وصف", 0, 1, 1);
        offline();

        Splash splash = launch(Splash.class, new Intent(app, Splash.class));
        // Offline, Splash warns and finishes itself, so the menu shows only what was stored
        // before.
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());

        MainMenu menu = next(MainMenu.class);
        GridView grid = menu.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("قصة محفوظة", ((Book) grid.getAdapter().getItem(0)).getName());
    }

    @Test
    public void withSeveralProfilesSplashLetsTheReaderPickOne() {
        User.createUser(app, reader(11, "سارة"));
        User.createUser(app, reader(12, "علي"));
        AsyncApplication application = (AsyncApplication) app;
        application.onCreate(); // the next start of the app
        // Two stored profiles turn on multiUserSetup.
        assertTrue(application.multiUserSetup);

        Splash splash = launch(Splash.class, new Intent(app, Splash.class));
        LinearLayout users = splash.findViewById(R.id.recentUsers);
        assertEquals(2, users.getChildCount());
        // With several profiles nothing is started until one is picked.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Each profile's view carries the user id as its view id; picking user 12 makes that user
        // current and opens the menu.
        splash.findViewById(12).performClick();
        settle();
        assertEquals(12, application.currentUser.getUserId());
        next(MainMenu.class);
    }

    @Test
    public void aStoryIdOnAFreshStartDownloadsTheStoryAndOpensIt() throws Exception {
        // The story id goes in as a string.
        Intent intent = new Intent(app, Splash.class).putExtra("storyid", "2");
        launch(Splash.class, intent);
        serveDownloads(DownloadManager.STATUS_SUCCESSFUL);
        // The story opens only once the archive is served and stored on the app's own threads.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Story story = next(Story.class);
        assertEquals(2, Story.book.getId());
        assertEquals(3, Story.pages.size());
        assertTrue(Book.getBookById(app, 2).isStoryInstalled(app));
        // The story screen has built its pager.
        assertNotNull(story.storyPager);
    }

    @Test
    public void anAppLinkOnAFreshStartDownloadsTheStoryAndOpensIt() throws Exception {
        // The link carries the story id in its id query parameter.
        launch(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://stories.example/?page=story&task=read&id=1")));
        serveDownloads(DownloadManager.STATUS_SUCCESSFUL);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(Story.class);
        assertEquals(1, Story.book.getId());
    }

    /**
     * The first link downloads book 3 and opens it; the same link again finds the story stored and
     * opens it at once, so only one request is ever enqueued.
     */
    @Test
    public void anAppLinkOpensAStoredStoryAfterItsDownloadThenAtOnce() throws Exception {
        launch(Splash.class, new Intent(app, Splash.class));
        next(MainMenu.class);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://stories.example/?page=story&task=read&id=3"));
        link.setClass(app, Splash.class);

        launch(Splash.class, link);
        serveDownloads(DownloadManager.STATUS_SUCCESSFUL);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(Story.class);
        assertEquals(3, Story.book.getId());

        launch(Splash.class, link);
        next(Story.class);
        assertEquals(3, Story.book.getId());
        assertEquals(2, Story.pages.size());
        assertEquals(1, DownloadService.enqueued.size());
    }

    @Test
    public void aLinkWithoutAStoryIdOpensTheMenu() {
        // One link has no query and the other lacks the id; both lead to the menu.
        for (String link : new String[]{"https://stories.example/", "https://stories.example/?page=story&task=read"}) {
            launch(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            next(MainMenu.class);
        }
    }

    @Test
    public void aCoverThatFailedIsFetchedOnTheNextLaunch() throws Exception {
        // Builds a copy of book 2's data without its cover, laid out as books/2 so that the
        // directory two levels up can serve as the backend's data.
        File coverless = new File(Files.createTempDirectory("data").toFile(), "books/2");
        coverless.mkdirs();
        for (String name : new String[]{"book.properties", "pages.tsv"}) {
            Files.copy(new File("stubs/backend/data/books/2", name).toPath(), new File(coverless, name).toPath());
        }
        backend.stop();
        Backend failing = new Backend(coverless.getParentFile().getParentFile()).start(Backend.PORT);
        launch(Splash.class, new Intent(app, Splash.class));
        next(MainMenu.class);
        // The first launch stores book 2 without a cover file; the next launch, against the full
        // data, must fetch it.
        failing.stop();

        backend.start(Backend.PORT);
        launch(Splash.class, new Intent(app, Splash.class));
        next(MainMenu.class);
        assertTrue(new File(app.getFilesDir(), "book_2.png").exists());
    }

    @Test
    public void readingEventsAreSyncedAndAFailedOneStaysUnsynced() {
        Date now = new Date();
        // Today at 00:30:00 local time; the backend must receive the start written in that local
        // form.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 30);
        midnight.set(Calendar.SECOND, 0);
        ReadingEvent.createEntry(app, 11, 1, midnight.getTime(), new Date(midnight.getTimeInMillis() + 60000));
        ReadingEvent.createEntry(app, 11, 99, now, now); // the backend knows no book 99

        launch(Splash.class, new Intent(app, Splash.class));

        // Only the event for a known book reaches the backend; the one it refuses stays unsynced.
        assertEquals(1, backend.events.size());
        assertEquals(11, backend.events.get(0).user);
        assertEquals(1, backend.events.get(0).book);
        assertTrue(backend.events.get(0).start, backend.events.get(0).start.endsWith(" 00:30:00"));
        ArrayList<ReadingEvent> unsynced = ReadingEvent.getUnsyncedEntries(app);
        assertEquals(1, unsynced.size());
        assertEquals(99, unsynced.get(0).getBookId());
    }

    @Test
    public void aNewPushTokenIsStoredAndRegistered() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onNewToken("token-abc");
        // The token lands in the qesas preferences under FCMTOKEN.
        assertEquals("token-abc", app.getSharedPreferences("qesas", Context.MODE_PRIVATE).getString("FCMTOKEN", null));

        new RegisterToken(app, "token-abc").execute();
        // Runs the registration's background work before the backend's tokens are read.
        settle();
        assertEquals(Collections.singletonList("token-abc"), backend.tokens);
    }

    @Test
    public void aPushMessageNotifiesAndOpensItsStoryThroughSplash() throws Exception {
        launch(Splash.class, new Intent(app, Splash.class));
        next(MainMenu.class);
        Bundle data = new Bundle();
        // With these keys the message carries a notification, titled and worded as given below.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "قصة جديدة");
        data.putString("gcm.n.body", "اقرأ النجمة الحائرة");
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        for (String story : new String[]{"2", "3"}) { // the second push comes before the first is opened
            data.putString("storyid", story);
            service.onMessageReceived(new RemoteMessage(data));
        }

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("قصة جديدة", shadowOf(notification).getContentTitle());
        // Notification 0 carries the later push's story, 3, and opening it goes through Splash,
        // which enqueues that story's archive.
        notification.contentIntent.send();
        assertEquals("3", next(Splash.class).getIntent().getStringExtra("storyid"));
        long id = DownloadService.enqueued.get(0);
        assertEquals("/stories/3/app2.zip", shadowOf(downloads().getRequest(id)).getUri().getPath());
    }

    @Test
    public void aConnectivityChangeSaysWhetherTheNetworkIsThere() {
        // The app's receiver answers a connectivity broadcast with a toast saying whether a
        // network is active; offline() then removes the active network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(app.getString(R.string.yes_network), ShadowToast.getTextOfLatestToast());

        offline();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    static User reader(int id, String name) {
        User user = new User();
        user.setUserId(id);
        user.setFirstName(name);
        user.setLastName("حسن");
        user.setEmail("");
        user.setCountry("JO");
        user.setBirthDate("2017-03-01");
        // The seconds of the login time come from the id's last digit, so readers 11 and 12 log in
        // at 10:00:01 and 10:00:02.
        user.setLogindate("10:00:0" + id % 10);
        return user;
    }
}
