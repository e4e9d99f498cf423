/*
 * Splash activity that decides where an app launch goes. It first saves and registers a Firebase
 * messaging token when none is stored, starts the update task, and then routes the launch. A story
 * id, given either as a "storyid" extra or as a link whose query asks to read a story, opens that
 * book: it goes straight to the reader if installed, or is downloaded through BookDownloader with
 * progress shown by a broadcast receiver. Without a story id, the stored user profiles are offered
 * when multi-user mode is set up; otherwise the book catalogue is synced from the web service
 * before moving to the main menu or the linked book. The progress views, the saved launch intent
 * and the single receiver are fields shared by onCreate, the background tasks and the download
 * callbacks.
 */
package com.norvora.qesas.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.norvora.qesas.R;
import com.norvora.qesas.common.BookDownloader;
import com.norvora.qesas.common.DownloadProgress;
import com.norvora.qesas.common.NotificationDownloadReceiver;
import com.norvora.qesas.common.Utility;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.Page;
import com.norvora.qesas.objects.User;
import com.norvora.qesas.webservices.ActivityUpdate;
import com.norvora.qesas.webservices.RegisterToken;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.fabric.sdk.android.Fabric;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IDownloadReceiver so that the BookDownloader created in downloadBookResources can
 * report back through cancelDownload or finalizeDownload.
 */
public class Splash extends Activity implements IDownloadReceiver {

    /**
     * The activity itself, kept as a field so that the inner tasks and click listeners can reach
     * it as a Context.
     */
    protected Context context = this;
    /**
     * Shared by NotificationDownloadReceiver (book downloads) and bookServiceTask.onProgressUpdate
     * (cover downloads); getBooksAndMoveOn looks it up again before the sync starts.
     */
    ProgressBar checkNewBooksPBar;
    /**
     * Created and registered on the application context at most once, guarded by a null check at
     * both registration sites, and unregistered in onDestroy.
     */
    NotificationDownloadReceiver downloadsReceiver;
    TextView progressMessage;
    /**
     * The launch intent saved in onCreate, so that bookServiceTask.onPostExecute can apply the
     * same story-link routing after the catalogue sync.
     */
    Intent appLinkIntent;
    /**
     * Obtained inside the same try as the Crashlytics setup, so it stays null if that setup
     * throws; it is handed to every BookDownloader.
     */
    DownloadManager manager;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Obtained before super.onCreate; the try block below requests the same instance again.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Register Firebase token for notification
        SharedPreferences storedTokenPref = getApplicationContext().getSharedPreferences("qesas", Context.MODE_PRIVATE);
        // A null value means no token has been saved yet, so the token is only fetched on a launch
        // that finds nothing stored.
        String storedToken = storedTokenPref.getString("FCMTOKEN",null);
        if (storedToken == null) { // Token is not stored
            // The listener runs asynchronously, after onCreate has moved on, so the rest of
            // startup never waits for the token.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // On failure nothing is stored, so the next launch sees a null token
                            // and tries again.
                            if (!task.isSuccessful()) {
                                Log.w("Fabric", "getInstanceId failed", task.getException());
                                return;
                            }
                            String token = task.getResult().getToken(); // Token retrieved successfully
                            SharedPreferences storeTokenPref = getApplicationContext().getSharedPreferences("qesas", Context.MODE_PRIVATE);
                            SharedPreferences.Editor storeTokenPrefEditor = storeTokenPref.edit();
                            storeTokenPrefEditor.putString("FCMTOKEN", token);
                            // commit writes synchronously, so the token is on disk before it is
                            // sent to the server.
                            storeTokenPrefEditor.commit();
                            // The token is saved even when offline, and a later launch then skips
                            // this whole block, so this is the only place a fresh token is sent.
                            if (Utility.isNetworkAvailable(context)) { // Send updated token to the server
                                RegisterToken regToken = new RegisterToken(context, token);
                                regToken.execute();
                            }
                        }
                    });
        }

            // Any failure here is only logged and startup continues; in that case manager stays
            // null.
            try {
                Fabric.with(this, new Crashlytics());
                manager = (DownloadManager) this.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        // All routing shares one try, so an exception (for example a non-numeric "storyid") is
        // logged and the splash screen simply stays up.
        try {

            //start update task
            if (Utility.isNetworkAvailable(context)) {
                ActivityUpdate au = new ActivityUpdate(getApplicationContext());
                // The serial executor makes this task run one at a time with other tasks that use
                // the same executor.
                au.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
            }

            // Makes the hardware volume keys adjust the media stream while this screen is visible.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // super.onCreate runs after the token and update work but before setContentView, which
            // needs it.
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_splash);
            checkNewBooksPBar = findViewById(R.id.check_new_books_progress);
            progressMessage = findViewById(R.id.progress_message);
            // Saved in appLinkIntent because the catalogue path repeats this check after the sync
            // finishes.
            appLinkIntent = getIntent();
            Uri appLinkData = appLinkIntent.getData();
            Book targetBook = null;
            // The "storyid" extra takes priority over link data; it is a String parsed with
            // Integer.valueOf, which throws on anything non-numeric.
            if (getIntent().hasExtra("storyid")) {
                targetBook = Book.getBookById(context,
                        Integer.valueOf(getIntent().getStringExtra("storyid")));
            } else if (appLinkData != null && appLinkData.getQuery() != null && appLinkData.getQuery().contains("story") && appLinkData.getQuery().contains("read")
                    && String.valueOf(appLinkData.getQueryParameter("id")).matches("\\d+")) {
                // The link query must contain both "story" and "read" and carry an all-digit id
                // parameter; a missing id becomes the string "null" through String.valueOf and
                // fails the pattern. For example, "action=read&type=story&id=12" looks up book 12.
                targetBook = Book.getBookById(context,
                        Integer.valueOf(appLinkData.getQueryParameter("id")));
            }
            // A story id that finds no local book leaves targetBook null, and that launch falls
            // through to the user or catalogue path below.
            if (targetBook != null) {
                progressMessage = findViewById(R.id.progress_message);
                // The custom font is applied to the message that the download receiver later
                // updates.
                final Typeface myFont = Typeface.createFromAsset(this.getAssets(), "norvora.ttf");
                progressMessage.setTypeface(myFont);
                // An installed book opens at once; otherwise its resources are downloaded first
                // and the result arrives later through finalizeDownload or cancelDownload.
                if (targetBook.isStoryInstalled(context)) {
                    GetBookPagesTask btask = new GetBookPagesTask();
                    btask.execute(targetBook.getId());
                } else {
                    downloadBookResources(targetBook);
                    // setup filter and register download broadcast receiver
                    if (downloadsReceiver == null) {
                        downloadsReceiver = new NotificationDownloadReceiver(checkNewBooksPBar, progressMessage);
                        IntentFilter intentFilter = new IntentFilter(DownloadProgress.DOWNLOAD_PROGRESS_BROADCAST);
                        getApplicationContext().registerReceiver(downloadsReceiver, intentFilter);
                    }
                }
            } else {
                // The multiUserSetup flag on the application object selects between showing
                // profile buttons and syncing books at once.
                if (((AsyncApplication) getApplication()).multiUserSetup) {
                    //all according to plan lets first try to display users
                    LinearLayout usersContainer = findViewById(R.id.recentUsers);
                    RecentUsersTask rUsers = new RecentUsersTask(usersContainer, this);
                    rUsers.execute();
                } else { // Multiuser not setup yet, Get books and move on
                    getBooksAndMoveOn();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Starts the book download through the system download manager unless that component is
     * disabled, in which case the user is sent to its settings instead. Any exception, such as the
     * package being absent, is only logged.
     */
    public void downloadBookResources(Book b) {
        try {
            PackageManager pm = getPackageManager();
            // getApplicationEnabledSetting throws IllegalArgumentException when no such package
            // exists; the catch below absorbs it.
            int code = pm.getApplicationEnabledSetting("com.android.providers.downloads");
            // While the download manager is disabled it cannot be used, so the user is sent to
            // its settings instead.
            if (code == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || code == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || code == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                openDownloadManagerSettings();
            } else {
                // Passes this activity as the callback target, so the download ends in
                // finalizeDownload or cancelDownload.
                BookDownloader _bookDownloader = new BookDownloader(b,context,this,manager);
                _bookDownloader.download();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Opens the app-details page of the system downloads provider. If no activity can handle that
     * intent, the general list of installed apps is opened instead, and the toast appears only
     * after the first intent starts.
     */
    public void openDownloadManagerSettings() {
        try {
            Intent downloadApp = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            downloadApp.setData(Uri.parse("package:com.android.providers.downloads"));
            startActivity(downloadApp);
            Toast.makeText(context, getString(R.string.enable_download_manager), Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Intent appsSettings = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(appsSettings);
        }
    }

    @Override
    public void cancelDownload(Book b, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        if (((AsyncApplication) getApplication()).multiUserSetup) {
            LinearLayout usersContainer = findViewById(R.id.recentUsers);
            RecentUsersTask rUsers = new RecentUsersTask(usersContainer, this);
            rUsers.execute();
        } else { // Multiuser not setup yet, Get books and move on
            getBooksAndMoveOn();
        }
    }

    /**
     * Called when a download completes; the pages are loaded off the main thread and the reader
     * opens.
     */
    @Override
    public void finalizeDownload(Book b) {
        // Book installed. Redirect to story page
        GetBookPagesTask btask = new GetBookPagesTask();
        btask.execute(b.getId());
    }

    /**
     * Loads the book and its pages on a worker thread, then starts Story with both as extras and
     * finishes the splash screen.
     */
    private class GetBookPagesTask extends AsyncTask<Integer, Void, ArrayList<Page>> {
        Book b;
        int bookId;

        @Override
        protected ArrayList<Page> doInBackground(Integer... bid) {
            bookId = bid[0];
            // The book is looked up again by id here, so the caller only needs to pass an id.
            b = Book.getBookById(context, bookId);
            return Page.getBookPages(context, bid[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Page> allPages) {
            Intent readStoryAgain = new Intent(Splash.this, Story.class);
            readStoryAgain.putExtra("book", b);
            readStoryAgain.putExtra("pages",allPages);
            // Brings an existing Story instance to the front instead of stacking a new one.
            readStoryAgain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(readStoryAgain);
            // Finishing the splash screen keeps Back from returning to it.
            Splash.this.finish();
        }
    }


    /**
     * Decodes a profile picture from app-private storage at a reduced sample size and sets it on
     * an ImageView, if that view is still alive. Two passes are made over the file: one reads only
     * the image bounds, the other decodes the pixels.
     */
    private class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private BitmapFactory.Options options;
        private Context context;
        private int width;
        private int height;
        private String path;


        /**
         * Leaves width and height at 0, which selects the quarter-screen-width size in
         * doInBackground.
         */
        public LoadBitmapTask(ImageView imageView, Context context) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            options = new BitmapFactory.Options();
            this.context = context;
        }
        public LoadBitmapTask(ImageView imageView, int width, int height, Context context) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.width = width;
            this.height = height;
            options = new BitmapFactory.Options();
            this.context = context;

        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;

            // Read bitmap from file
            FileInputStream fis = null;
            try {
                path = params[0];
                // openFileInput takes a plain file name inside the app's private files directory,
                // not a full path.
                fis = context.openFileInput(path);
                // First decode with inJustDecodeBounds=true to check dimensions
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // pixel memory is allocated.
                BitmapFactory.decodeStream(fis, null, options);

                // A non-zero width or height selects the explicit target size given to the
                // constructor.
                if (this.width != 0 || this.height != 0) {
                    options.inSampleSize = Utility.calculateInSampleSize(options, this.width, this.height);
                } else {

                    // fixed width with aspect ratio
                    int x = getBaseContext().getResources().getDisplayMetrics().widthPixels / 4;
                    int y = getBaseContext().getResources().getDisplayMetrics().widthPixels / 4;
                    // Both x and y are a quarter of the screen width, and the height is 74% of it.
                    // For example, a 1080-pixel-wide screen gives 270 by 200, since 270 × .74 =
                    // 199.8 rounds to 200.
                    options.inSampleSize = Utility.calculateInSampleSize(options, x, (int) Math.round(y * .74));
                }

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                fis.close();
                // The first decode consumed the stream, so the file is opened again for the pixel
                // pass.
                fis = context.openFileInput(path);

                if (this.width != 0 || this.height != 0) {
                    Bitmap bit = BitmapFactory.decodeStream(fis, null, options);
                    // The subsampled bitmap is then scaled to exactly the requested size; if the
                    // decode returned null, this throws and the catch leaves bitmap null.
                    bitmap = Bitmap.createScaledBitmap(bit, this.width, this.height, true);
                } else {
                    Bitmap bit = BitmapFactory.decodeStream(fis, null, options);
                    int x = getBaseContext().getResources().getDisplayMetrics().widthPixels / 4;
                    int y = getBaseContext().getResources().getDisplayMetrics().widthPixels / 4;
                    bitmap = Bitmap.createScaledBitmap(bit, x, (int) Math.round(y * .74), true);
                }
                fis.close();


            } catch (FileNotFoundException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } finally {
                // The stream may already be closed here, and closing a FileInputStream twice has
                // no effect.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            }
            // Null on any failure, which onPostExecute treats as "leave the image unchanged".
            return bitmap;
        }

        // Once complete, see if ImageView is set.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The weak reference returns null if the view has been garbage collected, in which
            // case the result is dropped.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
    /**
     * Builds one profile button per stored user in the given container. Tapping a button makes
     * that user current and starts the catalogue sync.
     */
    private class RecentUsersTask extends AsyncTask<Void, Void, ArrayList<User>> {

        private final LinearLayout containerReference;
        private final Activity activity;

        public RecentUsersTask(LinearLayout container, Activity a) {
            containerReference = container;
            activity = a;
        }

        // Get the stored users in background.
        @Override
        protected ArrayList<User> doInBackground(Void... params) {
            // Only reads an in-memory list from the application object; no disk or network work
            // happens here.
            return ((AsyncApplication)getApplication()).storedUsers;
        }

        // add a profile button for each stored user
        @Override
        protected void onPostExecute(ArrayList<User> storedUsers) {
            // With no container or no user list nothing is shown, and no navigation starts from
            // here.
            if (containerReference != null && storedUsers != null) {
                for (final User currentUser : storedUsers) {
                    RelativeLayout buttonLayout = new RelativeLayout(context);
                    int buttonWidth = 0;
                    if (Build.VERSION.SDK_INT >= 13) {
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        // buttonWidth actually holds the display height in pixels, and the icon
                        // size is a sixth of it; for example, a height of 1920 gives 320-pixel
                        // icons.
                        buttonWidth = size.y;
                    } else {
                        Display display = getWindowManager().getDefaultDisplay();
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        display.getMetrics(outMetrics);
                        buttonWidth = outMetrics.heightPixels;
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins are in raw pixels, 10 left and right, not converted from dp.
                    layoutParams.setMargins(10, 0, 10, 0);
                    buttonLayout.setLayoutParams(layoutParams);
                    buttonLayout.requestLayout();

                    final ImageButton profileButton = new ImageButton(context);
                    profileButton.setScaleType(ImageView.ScaleType.FIT_XY);
                    profileButton.setBackgroundResource(R.drawable.button_curved_border);
                    int padding = Utility.dpToPx(3, context);
                    profileButton.setPadding(padding, padding, padding, padding);

                    // Using the user id as the view id lets findViewById at the bitmap loader find
                    // this button again.
                    profileButton.setId(currentUser.getUserId());
                    profileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A spinner is centred over the tapped button inside its
                            // RelativeLayout wrapper while the sync runs.
                            ProgressBar pg = new ProgressBar(context);
                            pg.setIndeterminate(true);
                            RelativeLayout.LayoutParams relativeP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            relativeP.addRule(RelativeLayout.CENTER_IN_PARENT);
                            pg.setLayoutParams(relativeP);
                            ((RelativeLayout) profileButton.getParent()).addView(pg);
                            //keep soft keypad hidden and pan the window
                            activity.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            );
                            ((AsyncApplication) getApplication()).currentUser = currentUser;
                            // currentUser must be set before the sync, since the flow continues to
                            // the main menu from there.
                            getBooksAndMoveOn();
                        }
                    });

                    buttonLayout.addView(profileButton);
                    containerReference.addView(buttonLayout);
                    //load the bitmap inside  button
                    if (currentUser.getProfilePic() == null || currentUser.getProfilePic().isEmpty()) {
                        Bitmap noDP = ((BitmapDrawable) ContextCompat.getDrawable(Splash.this.context, R.drawable.nopic_icon)).getBitmap();
                        profileButton.setImageDrawable(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(noDP, buttonWidth / 6, buttonWidth / 6, true)));
                    } else {
                        // findViewById only succeeds because the button was added to the on-screen
                        // container just above.
                        LoadBitmapTask loader = new LoadBitmapTask((ImageButton) findViewById(currentUser.getUserId()), buttonWidth / 6, buttonWidth / 6, context);
                        loader.execute(currentUser.getProfilePic());
                    }
                }
            }
        }
    }

    /**
     * Shows the custom font on the progress message, then syncs the catalogue when online.
     * Offline, it goes straight to the main menu with whatever books are stored locally.
     */
    private void getBooksAndMoveOn() {
        //fill the books array from webservice
        checkNewBooksPBar = findViewById(R.id.check_new_books_progress);
        progressMessage = findViewById(R.id.progress_message);
        final Typeface myFont = Typeface.createFromAsset(this.getAssets(), "norvora.ttf");
        progressMessage.setTypeface(myFont);
        if (Utility.isNetworkAvailable(context)) {
            bookServiceTask bST = new bookServiceTask();
            // The string resource stores the URL with escaped ampersands, so they are turned back
            // into "&" before the request.
            bST.execute(getString(R.string.books_service).replace("&amp;", "&"));
        } else {
            Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
            Intent mainMenu = new Intent(this, MainMenu.class);
            mainMenu.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainMenu);
            finish();
        }
    }

    /**
     * Downloads the catalogue JSON, stores covers and records for new books and updates known
     * ones, reporting cover download progress. It then routes to the linked book or the main menu.
     */
    private class bookServiceTask extends AsyncTask<String, Integer, ArrayList<Book>> {
        /**
         * Written on the worker thread in downloadBookCovers and read on the main thread in
         * onProgressUpdate.
         */
        String currentBookTitle;

        @Override
        protected ArrayList<Book> doInBackground(String... params) {
            try {
                ArrayList<Book> allBooks = null;
                try {
                    allBooks = downloadBookCovers(params[0]);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    Log.e("IO Error", "Cannot read/write to file");
                }
                // Null only when downloadBookCovers throws; its own handlers otherwise return a
                // list.
                return allBooks;
            } catch (Exception e) {
                return null;
            }
        }

        private boolean bookExists(Integer bID) {
            Book book = Book.getBookById(context, bID);
            // A book counts as known if it has a local record, whether or not its story content is
            // installed.
            return book != null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the percentage of the current cover downloaded, from publishProgress
            // below.
            checkNewBooksPBar.setProgress(values[0]);
            progressMessage.setText(getString(R.string.book_is_downloading) + " " + currentBookTitle);
        }

        /**
         * Fetches the catalogue as a JSON array and stores each book locally. Caught errors are
         * logged, and whatever allBooks holds at that point is returned, so a failure before the
         * final read returns an empty list.
         */
        public ArrayList<Book> downloadBookCovers(String bookService) throws IOException {
            OkHttpClient client = new OkHttpClient();
            ArrayList<Book> allBooks = new ArrayList<>();
            try {
                // Connect and read timeouts of 25 seconds each; a timeout lands in the
                // SocketTimeoutException handler.
                client.setConnectTimeout(25, TimeUnit.SECONDS);
                client.setReadTimeout(25, TimeUnit.SECONDS);

                Request request = new Request.Builder().url(bookService).get().build();
                String jsonResponse = client.newCall(request).execute().body().string();
                // A response that is not a JSON array throws JSONException, which skips every
                // book.
                JSONArray jsonBooks = new JSONArray(jsonResponse);
                //iterate through JSON array
                for (int i = 0; i < jsonBooks.length(); i++) {
                    JSONObject currentBook = jsonBooks.getJSONObject(i);
                    //extract JSON values
                    Integer bookId = Integer.valueOf(currentBook.get("id").toString());
                    String bookCover = currentBook.get("cover").toString();
                    // The cover is stored locally as "book_" plus the id plus the extension of the
                    // cover URL. For example, id 42 with a cover ending in ".png" becomes
                    // "book_42.png".
                    String bookCoverFile = "book_" + bookId + bookCover.substring(bookCover.lastIndexOf("."));
                    String bookTitle = currentBook.get("title").toString();
                    Integer bookPages = Integer.valueOf(currentBook.get("pages").toString());
                    Integer bookUserAge = Integer.valueOf(currentBook.get("user-age").toString());
                    Double rating = Double.valueOf(currentBook.get("rating").toString());
                    String author = currentBook.get("author").toString();
                    String narrator = currentBook.get("narrator").toString();
                    String description = currentBook.get("description").toString();
                    Integer isStoreAvailable = Integer.valueOf(currentBook.get("store-available").toString());
                    Integer defaultAudioBehaviour = Integer.valueOf(currentBook.get("default-audio-behaviour").toString());
                    Integer defaultTextBehaviour = Integer.valueOf(currentBook.get("default-text-behaviour").toString());

                    //download book cover and save it to disk
                    if (!bookExists(bookId)) {
                        currentBookTitle = bookTitle;
                        URL imageUrl = new URL(bookCover);
                        Request imageRequest = new Request.Builder().url(imageUrl).get().build();
                        Response imageResponse = client.newCall(imageRequest).execute();
                        InputStream imageInputStream = imageResponse.body().byteStream();
                        // totalLength is the server-reported body size used as the percentage
                        // base.
                        long totalLength = imageResponse.body().contentLength();
                        OutputStream output = openFileOutput(bookCoverFile, Context.MODE_PRIVATE);
                        int bufferLength = 0;
                        // 10 KiB read buffer.
                        byte buffer[] = new byte[1024 * 10];
                        long total = 0;
                        while ((bufferLength = imageInputStream.read(buffer)) != -1) {
                            total += bufferLength;
                            // For example, a 200000-byte cover after one full 10240-byte read
                            // gives 1024000 / 200000 = 5 percent.
                            int percentage = (int) ((total * 100) / totalLength);
                            publishProgress(percentage);
                            output.write(buffer, 0, bufferLength);
                        }
                        output.flush();
                        output.close();
                        imageInputStream.close();
                        // Stored only once its cover is on disk, so a failed cover is fetched again
                        // on the next sync.
                        Book.createBook(context, bookId, bookTitle, bookCoverFile, bookPages, rating, bookUserAge, author, narrator, description, isStoreAvailable, defaultAudioBehaviour, defaultTextBehaviour);
                    } else { // Book is already installed. Update it
                        // The update passes no cover file, so the stored cover name stays the
                        // same.
                        Book.updateBook(context, bookId, bookTitle, bookPages, bookUserAge, rating, author, narrator, description, isStoreAvailable, defaultAudioBehaviour, defaultTextBehaviour);
                    }
                }
                // The return value is every locally stored book, not just those in this response.
                allBooks = Book.getAllBooks(context);

                for (Book b : allBooks) {
                    b.isStoryInstalled(context);
                }


            }catch (SocketTimeoutException ste) {
                // Toasts need the main thread; this runs on the task's worker thread.
                runOnUiThread(new Runnable() {
                    // The toast is posted to the main thread; allBooks is still the empty list, so
                    // onPostExecute shows its own message as well.
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.slow_connection, Toast.LENGTH_LONG).show();
                    }
                });
            }catch (java.net.ProtocolException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }catch (IOException e) {
                Crashlytics.log("ERROR: UNABLE TO WRITE IMAGES");
                Crashlytics.logException(e);
                e.printStackTrace();
            }catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            return allBooks;
        }

        @Override
        protected void onPostExecute(ArrayList<Book> aBooks) {

            if(aBooks == null || aBooks.size() == 0) {
                // Only a warning: routing below still runs using the local data.
                Toast.makeText(context, R.string.unable_to_connect, Toast.LENGTH_LONG).show();
            }

            Book bookToOpen = null;
            // Repeats the story-link routing from onCreate, now that the sync may have created the
            // linked book's record.
            if (appLinkIntent != null && appLinkIntent.hasExtra("storyid")) {
                bookToOpen = Book.getBookById(context,
                        Integer.valueOf(getIntent().getStringExtra("storyid")));
            }else if(appLinkIntent.getData() != null && appLinkIntent.getData().getQuery() != null && appLinkIntent.getData().getQuery().contains("story") && appLinkIntent.getData().getQuery().contains("read")
                    && String.valueOf(appLinkIntent.getData().getQueryParameter("id")).matches("\\d+")) {
                bookToOpen = Book.getBookById(context,
                        Integer.valueOf(appLinkIntent.getData().getQueryParameter("id")));
            }

            // This branch is reached when onCreate found no local record for the linked id, or
            // after cancelDownload; the book is therefore downloaded here instead of opened.
            if (bookToOpen != null) {
                // book needs to be downloaded.
                downloadBookResources(bookToOpen);
                // setup filter and register download broadcast receiver
                if (downloadsReceiver == null) {
                    downloadsReceiver = new NotificationDownloadReceiver(checkNewBooksPBar, progressMessage);
                    IntentFilter intentFilter = new IntentFilter(DownloadProgress.DOWNLOAD_PROGRESS_BROADCAST);
                    getApplicationContext().registerReceiver(downloadsReceiver, intentFilter);
                }
            }else {
                // Without a linked book the flow always ends in the main menu, even after a failed
                // sync.
                Intent mainMenu = new Intent(context, MainMenu.class);
                mainMenu.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(mainMenu);
                finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Unregistered from the application context, matching where it was registered, so the
        // receiver does not outlive the activity.
        if (downloadsReceiver != null)
            getApplicationContext().unregisterReceiver(downloadsReceiver);
        super.onDestroy();
    }


}
