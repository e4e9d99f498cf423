package com.norvora.qesas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;

import com.norvora.qesas.activities.MainMenu;
import com.norvora.qesas.activities.Splash;
import com.norvora.qesas.backend.Backend;
import com.norvora.qesas.db.QesasOpenHelper;
import com.norvora.qesas.objects.Book;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * Plays the device around the app: the backend stand-in on this machine, the background threads
 * of AsyncTask, the media player and the download service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Backend backend;
    protected Application app;
    private final ConcurrentLinkedQueue<Runnable> background = new ConcurrentLinkedQueue<>();
    /** The lifecycle of the activity launched last. */
    protected ActivityController<?> controller;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new Backend(new File("stubs/backend/data")).start(Backend.PORT);
        // AsyncTasks wait here until settle() runs them, one at a time.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the device's download service, which the app checks is enabled
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(app.getPackageManager()).installPackage(downloads);
    }

    @After
    public void stopHost() {
        backend.stop();
        // What a new process would start from.
        ReflectionHelpers.setStaticField(QesasOpenHelper.class, "mInstance", null);
        // a request that is gone ends the app's download thread
        for (long id : DownloadService.enqueued) ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        DownloadService.enqueued.clear();
        DownloadService.reasons.clear();
    }

    /** Runs the app's background tasks and main-thread messages until none is left. */
    protected void settle() {
        for (int i = 0; i < 10000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Runnable task = background.poll();
            if (task == null) return;
            task.run();
        }
        throw new AssertionError("the app never stops starting work");
    }

    /** Settles until the condition holds, for work on the app's own threads. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            settle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // as the system does, the activity is its base context's outer context
        ReflectionHelpers.callInstanceMethod(controller.get().getBaseContext(), "setOuterContext",
                ReflectionHelpers.ClassParameter.from(Context.class, controller.get()));
        this.controller = controller;
        T activity = controller.setup().get();
        settle();
        return activity;
    }

    /** Opens the activity the app started last, as the system would. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Launches the app online and opens the menu it leads to. */
    protected MainMenu mainMenu() {
        launch(Splash.class, new Intent(app, Splash.class));
        return next(MainMenu.class);
    }

    /** Taps a book in the menu's grid and returns the dialog that opens. */
    protected Dialog tapBook(MainMenu menu, int bookId) {
        GridView grid = menu.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Book) grid.getAdapter().getItem(i)).getId() == bookId) {
                shadowOf(grid).performItemClick(i);
                settle();
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no book " + bookId);
    }

    /** Downloads a book from its dialog in the menu, the download service serving it. */
    protected void install(MainMenu menu, int bookId) throws Exception {
        Dialog dialog = tapBook(menu, bookId);
        dialog.findViewById(R.id.downloadBook).performClick();
        serveDownloads(DownloadManager.STATUS_SUCCESSFUL);
        // the book's dialog shows again once the story is in place
        await(() -> ShadowDialog.getLatestDialog() != dialog);
    }

    /** The download service: fetches the path of each waiting request from the backend. */
    protected void serveDownloads(int status) throws Exception {
        for (long id : DownloadService.enqueued) {
            DownloadManager.Request request = downloads().getRequest(id);
            if (request == null) continue;
            ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
            if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == DownloadManager.STATUS_FAILED) continue;
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                File target = new File(r.getDestination().getPath());
                target.getParentFile().mkdirs();
                try (InputStream in = new URL("http://localhost:" + Backend.PORT + r.getUri().getPath()).openStream();
                     OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
            }
            r.setStatus(status);
        }
    }

    protected ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
