/*
 * Fetches a story archive through the system download service, then unpacks it and starts the
 * database update for it. download chooses the archive path: the app's external downloads folder,
 * or the public downloads folder when that is unavailable. It then either enqueues a hidden
 * download or, if the archive already exists, goes straight to unzipAndUpdateDB. monitorDownload
 * polls the download on its own thread, broadcasting progress while it runs and calling
 * unzipAndUpdateDB on success or cancelOnUiThread on failure. unzipAndUpdateDB recomputes the same
 * path, unpacks into internal storage, deletes the archive and posts the database step to the UI
 * thread.
 */
package com.norvora.qesas.common;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.norvora.qesas.R;
import com.norvora.qesas.activities.IDownloadReceiver;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.webservices.InsertBookDetails;

import java.io.File;

public class BookDownloader {
    final Book book;
    final Context context;
    final Activity activity;
    final DownloadManager manager;
    Thread downloadThread;

    public BookDownloader(Book book, Context c, Activity activity, DownloadManager manager) {
        this.book = book;
        this.context = c;
        this.activity = activity;
        this.manager = manager;
    }

    /**
     * @return downloadId or -1 if story already exists
     */
    public long download() {
        boolean externalStorageAvailable;
        String state = Environment.getExternalStorageState();
        // Both checks are needed, because media can be mounted while the app folder is still null.
        // In that case the public downloads folder is used instead.
        if (Environment.MEDIA_MOUNTED.equals(state) && context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
            // We can read and write the media
            externalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = false;
        }
        // Example: book 42 gives <downloads dir>/app-42.zip. unzipAndUpdateDB builds the path with
        // the same rule, so the two must change together.
        File file = externalStorageAvailable ?
                new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/app-" + book.getId() + ".zip") :
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/app-" + book.getId() + ".zip");
        // An archive left from an earlier download is reused without a network request, and the
        // method returns -1 instead of an id.
        if (!file.exists()) {
            final Intent progressIntent = new Intent();
            progressIntent.putExtra(DownloadProgress.PARAMETER_STEP, context.getString(R.string.downloading_files));
            // The query value is the current time in milliseconds, so no two requests share the
            // same URL.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://static.3asafeer.com/stories/" + book.getId() + "/app2.zip?token=" + System.currentTimeMillis()));
            request.setTitle(book.getName());
            // The destination must match the path checked above; otherwise the existence check and
            // the later unzip would look in another folder.
            if (externalStorageAvailable)
                request.setDestinationInExternalFilesDir(context.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, "app-" + book.getId() + ".zip");
            else
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app-" + book.getId() + ".zip");
            request.setVisibleInDownloadsUi(false);
            // The download is hidden from the download UI and notifications, so progress reaches
            // the app only through the broadcasts that monitorDownload sends.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            long downloadId = manager.enqueue(request);
            // The intent carries only the step text here. monitorDownload adds the action, item id
            // and progress before each send.
            monitorDownload(downloadId, progressIntent, book.getId());
            return downloadId;
        } else {
            unzipAndUpdateDB(book);
        }
        return -1;
    }

    public void cancelDownload(long downloadId) {
        // Removing the entry makes the monitor's next query find no row. Reading that row then
        // throws, and the monitor loop's catch ends polling.
        manager.remove(downloadId);
    }


    /**
     * Runs on the calling thread. After a download that is the monitor thread; when the archive
     * already existed, it is the thread that called download.
     */
    public void unzipAndUpdateDB(final Book book) {
        boolean externalStorageAvailable;
        // This intent gets its action and item id up front, unlike the one used while downloading,
        // because it is broadcast right away.
        final Intent progressIntent = new Intent(DownloadProgress.DOWNLOAD_PROGRESS_BROADCAST);
        progressIntent.putExtra(DownloadProgress.PARAMETER_ITEM_ID, book.getId());
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                && context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
            // We can read and write the media
            externalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = false;
        }
        book.setInstalled(true);
        progressIntent.putExtra(DownloadProgress.PARAMETER_STEP, context.getString(R.string.decompressing_files));
        try {
            context.sendBroadcast(progressIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sourcePath = externalStorageAvailable ?
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/app-" + book.getId() + ".zip" :
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/app-" + book.getId() + ".zip";
        final Decompress zip = new Decompress(sourcePath, context.getFilesDir().getPath(), context);
        // Decompress logs its own errors and does not throw them. The archive is therefore deleted
        // and the update still runs even if unpacking failed.
        zip.unzip();
        File file = new File(sourcePath);
        // check if file exists and delete it
        if (file.exists()) {
            file.delete();
        }
        // The Thread object serves only as a Runnable: runOnUiThread executes its run on the UI
        // thread and no new thread starts. InsertBookDetails is therefore created and started on
        // the UI thread.
        activity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressIntent.putExtra(DownloadProgress.PARAMETER_STEP, context.getString(R.string.updating_database));
                    context.sendBroadcast(progressIntent);
                    new InsertBookDetails(activity, context, progressIntent).execute(book.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

    }

    /**
     * The activity shows the message and resets its views, which only the UI thread may do.
     */
    private void cancelOnUiThread(final String message) {
        // The activity passed to the constructor must implement IDownloadReceiver, or this cast
        // throws on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((IDownloadReceiver) activity).cancelDownload(book, message);
            }
        });
    }

    public void monitorDownload(final long downloadId, final Intent progressIntent, final int bookId) {
        // Starts one polling thread per download. The loop repeats the status query until the
        // download succeeds, fails, or an exception occurs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                while (downloading) {
                    try {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);
                        Cursor cursor = manager.query(q);
                        try {
                            cursor.moveToFirst();
                            int status = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
                            switch (status) {
                                case DownloadManager.STATUS_RUNNING:
                                    // Percent done is bytes so far over total size. Example: 300
                                    // of 1200 bytes gives 25.0.
                                    double dl_progress = cursor.getInt(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) / ((float) cursor
                                            .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))) * 100;
                                    Log.e("DOWNLOAD PROGRESS:", String.valueOf(dl_progress));
                                    progressIntent.setAction(DownloadProgress.DOWNLOAD_PROGRESS_BROADCAST);
                                    progressIntent.putExtra(DownloadProgress.PARAMETER_ITEM_ID, bookId);
                                    // The extra holds the remaining percentage, 75 in that
                                    // example. NotificationDownloadReceiver turns it back into 25
                                    // for its bar.
                                    progressIntent.putExtra(DownloadProgress.PARAMETER_PROGRESS, Double.valueOf(100 - dl_progress)
                                            .intValue());
                                    try {
                                        context.sendBroadcast(progressIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Thread.currentThread().interrupt();
                                    }

                                    break;
                                // Paused or waiting downloads send nothing and are queried again.
                                case DownloadManager.STATUS_PAUSED:
                                case DownloadManager.STATUS_PENDING:
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    // Unpacking runs here on the monitor thread, before the loop
                                    // stops.
                                    unzipAndUpdateDB(book);
                                    cursor.close();
                                    downloading = false;
                                    Thread.currentThread().interrupt();
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    int reason = cursor.getInt(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_REASON));
                                    // Each failure reason maps to its own message, and the
                                    // activity cancels the download on the UI thread.
                                    switch (reason) {
                                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                            cancelOnUiThread(context.getString(R.string.file_already_exists));
                                            Thread.currentThread().interrupt();
                                            break;
                                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                            cancelOnUiThread(context.getString(R.string.error_insufficient_space));
                                            Thread.currentThread().interrupt();
                                            break;
                                        default:
                                            cancelOnUiThread(context.getString(R.string.error_other));
                                            Thread.currentThread().interrupt();
                                            break;
                                    }
                                    downloading = false;
                                    break;
                            }
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        // Any exception, including a query that returns no row, ends polling
                        // without notifying the activity.
                        e.printStackTrace();
                        downloading = false;
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }).start();
    }
}
