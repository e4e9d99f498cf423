/*
 * Runs the library screen of a story-reading app: a three-column grid of books with download,
 * read, delete and rating actions, plus a settings dialog, a first-run age prompt and a
 * rate-the-app prompt. onCreate starts background tasks that load the book list into the shared
 * books field, and the adapter draws that list. Tapping a book opens a details dialog that records
 * the book in bookInFocus. Its buttons hand that book to BookDownloader, to GetBookPagesTask
 * (which opens the Story activity) or to DeleteBookTask. Download progress arrives as broadcasts
 * through a receiver registered on the first download. Looping background music is started in
 * onResume and released by destroyPlayer on pause, stop and destroy.
 */
package com.norvora.qesas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.norvora.qesas.R;
import com.norvora.qesas.common.BookDownloader;
import com.norvora.qesas.common.DownloadProgress;
import com.norvora.qesas.common.DownloadsReceiver;
import com.norvora.qesas.common.Events;
import com.norvora.qesas.common.Utility;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.Page;
import com.norvora.qesas.webservices.ActivityUpdate;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The screen's activity. It handles popup-menu clicks itself, and the two overriding download
 * callbacks further down, cancelDownload and finalizeDownload, are the IDownloadReceiver side.
 * BookDownloader is given this activity as one of its constructor arguments.
 */
public class MainMenu extends Activity implements PopupMenu.OnMenuItemClickListener,IDownloadReceiver{
    /**
     * Four font asset names, in the same order as the four font labels in the settings spinner.
     * LoadSettings uses the array's length as the upper bound when it accepts a stored font index.
     */
    private static String[] fontFiles = {"myriad.otf","norvora.ttf","nasekh.otf","amro_rekaa.ttf"};
    /**
     * Runtime API level, read once per instance. It gates the share provider (14+), the bitmap
     * memory cache (12+), the SoundPool builder (21+), the audio focus request object (26+) and
     * the long version code (28+).
     */
    final int SDK_VERSION = Build.VERSION.SDK_INT;


    /**
     * Eighteen age labels, read as bookRatings[ageRating - 1], so a rating of 1 maps to index 0
     * and 18 to index 17. Only ratings 1 to 18 fall inside the array.
     */
    private static String[] bookRatings = {"أ", "ب", "ج", "د", "هـ","و","ز","ح","ط","ي","ك","ل","م","ن","س","ع","ف","ص"};
    /**
     * Eighteen reading-level labels, indexed by ageRating - 1 in the same way as bookRatings. The
     * details dialog shows one of them next to the level caption.
     */
    private static String[] bookLevels = {"مبتدئ أدنى -1", "مبتدئ أدنى -2", "مبتدئ متوسّط -1", "مبتدئ متوسّط -2", "مبتدئ أعلى -1", "مبتدئ أعلى -2",
            "متوسّط أدنى -1", "متوسّط أدنى -2", "متوسّط أوسط -1", "متوسّط أوسط -2", "متوسّط أعلى -1", "متوسّط أعلى -2",
            "متقدّم أدنى -1", "متقدّم أدنى -2", "متقدّم أوسط -1", "متقدّم أوسط -2", "متقدّم أعلى -1", "متقدّم أعلى -2"};


    /**
     * Analytics instance used to log menu, story, download, delete and settings events with the
     * event names from Events.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The app preferences file. It is assigned by LoadSettings or BackgroundSound in their
     * background work, and it stays null until one of them has run, so the settings save button
     * checks it before writing.
     */
    SharedPreferences settings;
    /**
     * Alias for this activity. Inner classes and listeners use it where a Context is needed.
     */
    Context context = this;
    GridView gridview;
    /**
     * The dialogs are kept as fields so their click listeners and later tasks (for example
     * UpdateBookRating reading the rating bar) can reach the one currently built.
     */
    Dialog settingsDialog, detailsDialog,classificationDialog,updateDialog;
    Dialog userAgeDialog;
    /**
     * Created while the activity is constructed on the main thread, so audio focus callbacks that
     * are posted through it run on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Cover bitmaps keyed by file path and measured in kilobytes. It is created in onCreate only
     * on API 12+, and both cache helpers check the API level before touching it.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * The book list shared by the adapter, the click listeners and the download callbacks. Several
     * background tasks replace it wholesale, and everything that reads it treats null as "not
     * loaded yet".
     */
    ArrayList<Book> books;
    /**
     * Maps a book id to the DownloadManager id returned by BookDownloader, so cancelDownload can
     * remove the system download. Hashtable gives synchronized access.
     */
    Dictionary<Integer,Long> booksDownloading;
    /**
     * bookInFocus is the book last shown in the details dialog, and the dialog's button listeners
     * read it rather than the method argument. bookDownloading is the book whose download was last
     * started.
     */
    public Book bookInFocus, bookDownloading;
    DownloadsReceiver downloadsReceiver;
    DownloadManager manager;
    /**
     * Sound ids returned by soundPool.load in onCreate. They are passed to soundPool.play for the
     * click, delete and completion effects.
     */
    int deleteSoundId;
    /**
     * bgVolume holds the stored background volume (0 to 100). LoadSettings and BackgroundSound
     * write it and the volume curve reads it.
     */
    int clickSoundId, bgVolume, tingSoundId;
    /**
     * The most recent music task. destroyPlayer cancels it so a task still running cannot leave a
     * player behind.
     */
    BackgroundSound objBGMusicTask;
    /**
     * Looping background-music player. It is created inside BackgroundSound and released, then set
     * to null, by destroyPlayer, by the task's onCancelled, or by the task itself when it finds
     * one already present.
     */
    MediaPlayer mPlayer;
    AudioManager am;
    /**
     * Audio focus listener. It is rebuilt in every onResume before the music task starts and
     * cleared on pause, stop and destroy.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener;
    SoundPool soundPool;
    private ShareActionProvider mShareActionProvider;
    /**
     * Built on API 26+ inside BackgroundSound. The focus request is kept so the focus-loss branch
     * of the listener can abandon the same request object.
     */
    AudioAttributes mPlaybackAttributes;
    AudioFocusRequest mFocusRequest;
    /**
     * appRater is the last rate-prompt task started. raterShownAlready becomes true once onCreate
     * has started the automatic check, and it is also set on every pause.
     */
    private CheckAppRater appRater;
    boolean raterShownAlready = false;
    /**
     * Only delegates to the framework. Setup happens in onCreate and onResume.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * The hardware menu key opens the settings dialog. The key is still passed to the superclass,
     * so the default menu handling runs as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSettings();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the action bar menu. The change-user item is removed unless the application is set up
     * for several users, and the share item either gets a text/plain send intent or, below API 14,
     * is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu_actions, menu);
        // The Application object is cast to AsyncApplication. When its multiUserSetup flag is
        // false there is no one to switch to, so the item is dropped.
        if(!((AsyncApplication)getApplication()).multiUserSetup)
        {
            menu.removeItem(R.id.action_change_user);
        }
        if(SDK_VERSION >= 14) {
            // Set the share intent of the share action provider.
            mShareActionProvider = (ShareActionProvider)
                    menu.findItem(R.id.action_share).getActionProvider();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "تفقّد هذا البرنامج الرائع من عصافير لقراءة القصص: http://play.google.com/store/apps/details?id=com.norvora.qesas");
            shareIntent.putExtra(Intent.EXTRA_TITLE, "قصص عصافير");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "قصص عصافير");

            // Goes through setShareIntent, which skips a provider that turned out null, so an item
            // without an action provider does not throw.
            setShareIntent(shareIntent);
        }
        else
        {
            menu.removeItem(R.id.action_share);
        }
        return super.onCreateOptionsMenu(menu);
    }

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        // Both the options menu and the popup menu route their share intent here. Each call
        // replaces the provider field, so the most recently built menu owns it.
        if (SDK_VERSION >= 14 && mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
    /**
     * Shared handler for the popup menu and the options menu items. Each known item plays the
     * click sound and returns true; unknown ids return false so other handlers may take them.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Bundle bundle;

        switch(item.getItemId()) {
            case R.id.action_change_user:
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                // Opens the Splash activity with the slide-up animation. This activity is not
                // finished here.
                Intent i = new Intent(this, Splash.class);
                mFirebaseAnalytics.logEvent(Events.SWITCH_USER, null);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                return true;
            case R.id.action_arabi:
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                showClassificationDetails();
                return true;
            // Only plays the sound and logs the share event. The sharing itself is done by the
            // ShareActionProvider set up when the menu was built.
            case R.id.action_share:
                bundle = new Bundle();
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "APP");
                mFirebaseAnalytics.logEvent("share", bundle);

                return true;
            case R.id.action_settings:
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                showSettings();
                return true;
            case R.id.action_rate:
                bundle = new Bundle();
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "APP");
                mFirebaseAnalytics.logEvent(Events.RATE_APP, bundle);
                // A user-requested prompt passes showImmediately = true, so the dialog skips the
                // launch-count and day thresholds. The background step still counts this as one
                // more launch.
                appRater = new CheckAppRater(context,true);
                appRater.execute();
            return true;
            case R.id.action_feedback:
                bundle = new Bundle();
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                // Builds an email intent with a fixed subject and greeting and shows the system
                // chooser. It logs the feedback event before the chooser appears.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/email");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "App Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, "أعزائي في عصافير،\n");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "APP");
                mFirebaseAnalytics.logEvent(Events.POSTED_FEEDBACK, bundle);
                startActivity(Intent.createChooser(intent, "Send Feedback:"));
            return true;
            default:
                return false;
        }
    }

    /**
     * Releases the music player and drops references to the grid, cache, dialog and list. This
     * lets them be collected along with the finished activity.
     */
    @Override
    protected void onDestroy() {
        destroyPlayer();
        afChangeListener = null;
        gridview = null;
        mMemoryCache = null;
        detailsDialog = null;
        books = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        destroyPlayer();
        afChangeListener = null;
        // The receiver exists only after the first download in this activity registered it. It is
        // set to null on both the normal and the failing path, so the next download registers a
        // fresh one.
        if (downloadsReceiver != null) {
            try {
                unregisterReceiver(downloadsReceiver);
                downloadsReceiver = null;
            } catch (Exception e) {
                Crashlytics.logException(e);
                downloadsReceiver = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Music stops whenever the screen leaves the foreground and restarts in onResume. Setting
     * raterShownAlready here has no effect on an instance that has already passed onCreate.
     */
    @Override
    public void onPause() {
        super.onPause();
        afChangeListener = null;
        destroyPlayer();
        raterShownAlready = true;
    }

    /**
     * Runs on every return to the screen. It hides the progress spinner shown before opening
     * Profile or Story and refreshes the grid so install changes made elsewhere appear. It then
     * builds the focus listener and starts the music.
     */
    @Override
    public void onResume() {
        findViewById(R.id.menu_progress).setVisibility(View.GONE);
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
        // The music task passes this listener to the focus request, so it must exist before
        // playBackgroundMusic runs. A transient loss pauses playback, a gain restarts looping, and
        // a permanent loss releases the player and abandons focus through the same API level that
        // requested it.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Pause while focus is temporarily lost.
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying())
                            mPlayer.pause();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (mPlayer != null) {
                        mPlayer.setLooping(true);
                        mPlayer.start();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // After a permanent loss mPlayer is null, so a later AUDIOFOCUS_GAIN finds
                    // nothing to start. Music returns only when the next onResume creates a new
                    // player.
                    destroyPlayer();
                    if (am != null) {
                        if (SDK_VERSION >= 26)
                            am.abandonAudioFocusRequest(mFocusRequest);
                        else
                            am.abandonAudioFocus(afChangeListener);
                    }
                }
            }
        };
        // Started once the listener exists, because the music task asks for focus with it.
        playBackgroundMusic();

        super.onResume();
    }

    /**
     * Tears down music in two parts. The player is reset and then released, because a released
     * player cannot be reused. The task is then cancelled with interruption, which makes its
     * onCancelled run instead of onPostExecute and release any player it created meanwhile.
     */
    private void destroyPlayer() {
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (objBGMusicTask != null) {
            objBGMusicTask.cancel(true);
        }
    }

    /**
     * Creates a new task each time because an AsyncTask instance can be executed only once.
     */
    private void playBackgroundMusic() {
        objBGMusicTask = new BackgroundSound();
        objBGMusicTask.execute();
    }

    /**
     * Sets up sounds, system services, analytics, the optional update check, the rate prompt, the
     * first-run check and the bitmap cache before inflating the layout. It then starts loading
     * books in the background and wires the grid's tap handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both services are fetched once and held in fields. The focus code uses the audio
        // manager, and downloads and cancellations use the download manager.
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Three simultaneous effect streams. API 21+ uses the builder; older levels use the
        // deprecated constructor on the music stream.
        if (SDK_VERSION >= 21) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(3)
                    .build();
        } else {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        }
        // Loading is asynchronous, so a play call made before a sample has finished loading
        // produces no sound.
        clickSoundId = soundPool.load(this, R.raw.click, 1);
        deleteSoundId = soundPool.load(this, R.raw.delete, 1);
        tingSoundId = soundPool.load(this, R.raw.ting, 1);
        booksDownloading = new Hashtable<>();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The update call is skipped offline and otherwise queued on the serial executor.
        if (Utility.isNetworkAvailable(context)) {
           new ActivityUpdate(context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        // raterShownAlready is false for every new instance, so each creation of the activity runs
        // the automatic check once. That check counts one launch.
        if(!raterShownAlready) {
            appRater = new CheckAppRater(context, false);
            appRater.execute();
            raterShownAlready = true;
        }
        checkFirstRun();
        // The cache budget in kilobytes is one eighth of the maximum heap. For a 256 MB heap,
        // 268435456 / 8 / 1024 = 32768 KB.
        final int MEMORY_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 8 / 1024);

        // Use 1/8th of the available memory for this memory cache.
        if (SDK_VERSION >= 12)
        mMemoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {

            // Returns kilobytes so each entry is measured against the kilobyte budget. A 270 by
            // 200 ARGB_8888 cover is 216000 bytes, which gives 210 after integer division.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
        // The framework onCreate is called only after the fields above are ready, and the layout
        // is inflated right after it, before any findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        // From 18:00 on, the night background is decoded off the UI thread and applied when ready.
        // Earlier hours keep the layout's own background.
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (currentHour >= 18) {
            new SetTimeBackground((RelativeLayout) findViewById(R.id.mainmenu_view)).execute();
        }
        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setNumColumns(3);
        // The empty view is shown while the adapter's count is 0, which includes the time before
        // the book list has loaded.
        gridview.setEmptyView(findViewById(R.id.empty));
        // mAdapter is a field initialised at construction, so it is already non-null here. The
        // task loads the list in the background and only then attaches this adapter to the grid.
        new SetGridViewBooksTask(gridview).execute(mAdapter);
        // When the current user has a stored profile picture file, it is decoded at 50 by 50
        // pixels into the profile button.
        if(((AsyncApplication)getApplication()).currentUser != null)
        {
            String profilePic =  ((AsyncApplication)getApplication()).currentUser.getProfilePic();
            if(profilePic != null && !profilePic.isEmpty())
            {
                LoadBitmapTask task = new LoadBitmapTask((ImageButton)findViewById(R.id.profile_button),50,50);
                task.execute(profilePic);
            }

        }
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                // The position indexes the shared books list, which is the list the adapter draws
                // from.
                Book bookInProgress = books.get(position);
                if (gridview.requestFocus(position)) {
                    // Tapping a book that is downloading cancels the download instead of opening
                    // the dialog.
                    if (bookInProgress.isInstalling) {
                        cancelDownload(bookInProgress, getString(R.string.download_canceled));
                    } else {
                        showBookDialog(bookInProgress);
                    }
                }
            }
        });
    }
    /**
     * Shows the spinner and hides the grid before switching to Profile with a slide-up transition.
     * The spinner is hidden again in the next onResume.
     */
    public void showProfileMenu(View v)
    {
        soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
        findViewById(R.id.menu_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.gridview).setVisibility(View.GONE);
        Intent i = new Intent(this,Profile.class);
        this.startActivity(i);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }
    /**
     * A popup version of the options menu, anchored to the tapped view. It applies the same item
     * removals, and its clicks go to onMenuItemClick.
     */
    public void showUserMenu(View v)
    {
        soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
        PopupMenu menu = new PopupMenu(getApplicationContext(),v);
        menu.getMenuInflater().inflate(R.menu.main_menu_actions,menu.getMenu());
        if(!((AsyncApplication)getApplication()).multiUserSetup)
        {
            menu.getMenu().removeItem(R.id.action_change_user);
        }
        if(SDK_VERSION >= 14)
        {
            mShareActionProvider = (ShareActionProvider)
                    menu.getMenu().findItem(R.id.action_share).getActionProvider();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Unlike the options-menu version, this share intent carries FLAG_ACTIVITY_NEW_TASK
            // and a different title and subject.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "تفقّد هذا البرنامج الرائع من عصافير لقراءة القصص: http://play.google.com/store/apps/details?id=com.norvora.qesas");
            shareIntent.putExtra(Intent.EXTRA_TITLE, "مدرسة عصافير");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "مدرسة عصافير");
            setShareIntent(shareIntent);
        }
        else
            {
                menu.getMenu().removeItem(R.id.action_share);
            }
            menu.setOnMenuItemClickListener(this);
        menu.show();

    }

    /**
     * Starts a book download only when the system download provider is enabled. If the provider is
     * disabled in any of the three disabled states, the user is sent to its settings screen
     * instead. Any exception, including a missing provider package, is logged and turns into
     * cancelDownload with the generic error message.
     */
    public void downloadBookResources(Book stry) {
        try {
            int applicationState = getPackageManager()
                    .getApplicationEnabledSetting("com.android.providers.downloads");
            if (applicationState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || applicationState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || applicationState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                openDownloadManagerSettings();
            } else {
                // BookDownloader receives the book, the application context, this activity as its
                // callback and the download manager. Its download() returns the system download
                // id.
                BookDownloader downloader =new BookDownloader(stry,getApplicationContext(),this,manager);
                long id = downloader.download();
                // Records the id under the book id so a later cancel can remove the system
                // download.
                booksDownloading.put(stry.getId(),id);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            cancelDownload(stry, getString(R.string.error_other));
        }
    }

    /**
     * Opens the download provider's app-details page with a toast asking the user to enable it. If
     * that screen cannot be opened, the general applications settings list is shown instead.
     */
    public void openDownloadManagerSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            startActivity(intent);
            Toast.makeText(context, getString(R.string.enable_download_manager), Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * Resets a book to "not installed, not installing, progress 0" both on the passed object and
     * on each list entry with the same id. This covers a passed book that is a separate copy. A
     * toast is shown for each matching entry, the keep-screen-on flag is cleared and the grid is
     * redrawn.
     */
    @Override
    public void cancelDownload(Book storyToAbort, String msg) {
        if (books !=null && storyToAbort != null) {
            Long downloadId = booksDownloading.get(storyToAbort.getId());
            // no id is stored when the download never started
            if (downloadId != null)
                manager.remove(downloadId);
            // The passed object is reset even when it does not come from the list, so a holder
            // such as bookDownloading also ends up reset.
            storyToAbort.isInstalling = false;
            storyToAbort.setInstalled(false);
            storyToAbort.progress = 0;
            for (Book st : books) {
                if (storyToAbort.getId() == st.getId()) {
                    st.isInstalling = false;
                    st.progress = 0;
                    st.setInstalled(false);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Clears the keep-screen-on flag that the download button set when the download started.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mAdapter != null) {
            gridview.clearFocus();
            mAdapter.notifyDataSetChanged();
            gridview.invalidateViews();
        }
    }

    /**
     * Completion callback. Each list entry with the finished book's id is marked installed, the
     * completion sound is played and the details dialog is opened for it, so its read button is
     * already showing.
     */
    @Override
    public void finalizeDownload(Book stry) {
        if (books != null) {
            for (Book st : books) {
                if (stry.getId() == st.getId()) {
                    st.setInstalled(true);
                    soundPool.play(tingSoundId, 1, 1, 0, 0, 1);
                    showBookDialog(st);
                }
            }
        }
        // The screen may sleep again once the download has ended.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
    /**
     * Shows the classification page as a full-screen dialog with the app theme and a close icon.
     * show() is wrapped because showing a dialog whose window is no longer valid throws.
     */
    public void showClassificationDetails() {
        classificationDialog = new Dialog(context, R.style.AppTheme);
        classificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        classificationDialog.setContentView(R.layout.classification);
        TextView header = (TextView) classificationDialog.findViewById(R.id.class_title);
        header.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
        ((ImageView) classificationDialog.findViewById(R.id.close_class)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (classificationDialog != null && classificationDialog.isShowing()) {
                    classificationDialog.dismiss();
                }
            }
        });
        try {
            classificationDialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Adapter over the shared books list. Its count is 0 while the list is null, so the grid shows
     * its empty view until loading finishes.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        public int getCount() {
            if (books != null) {
                return books.size();
            }
            return 0;
        }

        public Book getItem(int position) {
            return books.get(position);
        }

        // Always 0. The grid identifies a row by the book id that getView stores as the row view's
        // id, not by this value.
        public long getItemId(int position) {
            return 0;
        }

        // Linear search over the current list. It returns the index of the first book with the id,
        // or -1 when there is none.
        public int getPositionById(int bookId) {
            for (int i = 0; i < getCount(); i++) {
                Book stor = getItem(i);
                if (stor.getId() == bookId) {

                    return i;
                }
            }
            return -1;
        }

        // Fills a row for the book at this position, reusing the recycled view when one is given.
        // The row shows icons and progress by install state, an age label and colour, the cover
        // and the title.
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            try {
                Book currentBook = books.get(position);
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.book_list_item, null);
                }
                ImageView downloadIcon = v.findViewById(R.id.download_icon);
                ImageView cancelIcon = v.findViewById(R.id.cancel_icon);
                ProgressBar installationInProgress =  v.findViewById(R.id.instalation_in_progress);
                TextView progressStep =  v.findViewById(R.id.progress_step);
                progressStep.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
                TextView title = (TextView) v.findViewById(R.id.title);
                title.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
                ImageView image = (ImageView) v.findViewById(R.id.image);
                ViewGroup.LayoutParams imgParams = image.getLayoutParams();
                // The cover height is derived from a quarter of the screen width at a 0.74 ratio.
                // On a 1080-pixel-wide screen the width is 270 and the height is 270 * 0.74 =
                // 199.8, which rounds to 200. Only the height is written back to the layout
                // params.
                int width =  getBaseContext().getResources().getDisplayMetrics().widthPixels/4;
                double height = width*0.74;
                imgParams.height = (int) Math.round(height);
                RatingBar ratingBar = (RatingBar) v.findViewById(R.id.bookRating);
                TextView ageRating = (TextView) v.findViewById(R.id.ageRating);
                ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                // The row view's id becomes the book id. updateStoryDownloadProgress and the
                // cancel icon's touch listener find a book's row through this id.
                v.setId(currentBook.getId());

                // Three exclusive states. Installing shows the cancel icon, spinner and step text.
                // Installed hides all of them. Otherwise only the download icon is shown.
                if (currentBook.isInstalling) {
                    downloadIcon.setVisibility(View.GONE);
                    cancelIcon.setVisibility(View.VISIBLE);
                    installationInProgress.setVisibility(View.VISIBLE);
                    progressStep.setVisibility(View.VISIBLE);

                } else if (currentBook.isInstalled()) {
                    downloadIcon.setVisibility(View.GONE);
                    cancelIcon.setVisibility(View.GONE);
                    installationInProgress.setVisibility(View.GONE);
                    progressStep.setVisibility(View.GONE);
                    // The progress bar below is set to 100 - progress, so an installed book ends
                    // at 0 and an uninstalled one at 100.
                    currentBook.progress = 100;

                } else {
                    progressStep.setText("");
                    downloadIcon.setVisibility(View.VISIBLE);
                    cancelIcon.setVisibility(View.GONE);
                    installationInProgress.setVisibility(View.GONE);
                    progressStep.setVisibility(View.GONE);
                    currentBook.progress = 0;

                }
                ratingBar.setRating((float) currentBook.getUserRating());
                String ageRatingColor = "#0000ff";
                // One colour for ratings 1 to 6, another for 7 to 12, a third for 13 to 18 and a
                // fallback for anything else. The same bands are used in the details dialog.
                switch (currentBook.getAgeRating()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        ageRatingColor = "#3c9c0e";
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        ageRatingColor = "#fdd601";
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        ageRatingColor = "#fd4e01";
                        break;
                    default:
                        ageRatingColor = "#fd01b9";
                        break;
                }
                ageRating.setBackgroundColor(Color.parseColor(ageRatingColor));
                // Works only for ratings 1 to 18. A rating outside that range throws, the catch
                // below logs it, and the row is returned with only the steps done so far.
                ageRating.setText(bookRatings[currentBook.getAgeRating() - 1]);
                // The listener locates the book through the parent view's id, so the cancel icon
                // must be a direct child of the row root whose id was set above. It returns true,
                // consuming the touch.
                cancelIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        for (Book stry : books) {
                            if (stry.getId() == ((View) v.getParent()).getId()) {
                                cancelDownload(stry, getString(R.string.download_canceled));
                            }
                        }
                        return true;
                    }
                });

                    // Covers are cached under their file path. A hit is shown at once; a miss
                    // starts a decode task that fills the cache and the view.
                    Bitmap coverFromCache  = getBitmapFromMemCache(currentBook.getCover());
                    if(coverFromCache == null) {
                        LoadBitmapTask bitmapTask = new LoadBitmapTask(image);
                        // Runs on the thread pool so covers decode in parallel instead of queuing
                        // on the default serial executor.
                        bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentBook.getCover());
                    }
                    else
                        image.setImageBitmap(coverFromCache);

                ViewGroup.LayoutParams progressbarParams = progressBar.getLayoutParams();
                progressbarParams.height = image.getLayoutParams().height;
                // The bar shows the remaining share. For example, progress 30 draws 70.
                progressBar.setProgress(100 - currentBook.progress);
                title.setText(currentBook.getName());
                return v;
            } catch (Exception err) {
                Crashlytics.logException(err);
                err.printStackTrace();
            }
            return v;
        }
    };



    /**
     * Builds the settings dialog. LoadSettings fills in the stored values in the background, the
     * background-volume slider changes the music volume live, and the save button writes the three
     * values to preferences.
     */
    protected void showSettings() {

        mFirebaseAnalytics.logEvent(Events.OPEN_SETTINGS, null);
        settingsDialog = new Dialog(context, R.style.AppTheme);
        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setContentView(R.layout.settings_dialog);
        settingsDialog.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                if (settingsDialog != null && settingsDialog.isShowing()) {
                    settingsDialog.dismiss();
                }
            }
        });
        // The task finishes only after this method returns. Its setProgress calls therefore reach
        // the slider listener installed below, which applies the stored volume to the player.
        new LoadSettings(settingsDialog).execute();
        SeekBar seekBar = (SeekBar) settingsDialog.findViewById(R.id.bgVolume);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                final int MAX_VOL = 100;
                // Maps the 0–100 slider onto a logarithmic gain, gain = 1 - ln(100 - p) / ln(100),
                // so equal slider steps sound roughly even. For example, p = 0 gives 0 (silent), p
                // = 50 gives about 0.15, p = 90 gives 0.5 and p = 99 gives 1.0; p = 100 is held at 1.0.
                float currVolume = (float) Math.min(1, 1 - (Math.log(MAX_VOL - progress) / Math.log(MAX_VOL)));
                // set player's volume
                if (mPlayer != null)
                    mPlayer.setVolume(currVolume, currVolume);
            }
        });
        // The reading-volume slider has no live effect here; its value is only saved when the user
        // presses save.
        seekBar = (SeekBar) settingsDialog.findViewById(R.id.readingVolume);
        seekBar.setMax(100);
        TextView txt = (TextView) settingsDialog.findViewById(R.id.bgVolumeLabel);
        txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
        txt = (TextView) settingsDialog.findViewById(R.id.readingVolumeLabel);
        txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
        txt = (TextView) settingsDialog.findViewById(R.id.usedFontLabel);
        txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
        Button btn = (Button) settingsDialog.findViewById(R.id.saveSettingsButton);
        btn.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
        // Display names in the same order as fontFiles. The saved value is the spinner position,
        // so the two lists must stay aligned.
        List<String> list = new ArrayList<String>();
        list.add("خط ميرياد");
        list.add("خط عصافير");
        list.add("خط النسخ");
        list.add("خط الرقعة");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);

		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinr = (Spinner) settingsDialog
				.findViewById(R.id.usedFont);
		spinr.setAdapter(dataAdapter);
        // The same button is fetched again so it can receive the save handler.
        btn = (Button) settingsDialog.findViewById(R.id.saveSettingsButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                if (settingsDialog != null && settingsDialog.isShowing()) {
                    // This local shadows the field of the same name and holds the slider value
                    // just read.
                    int bgVolume;
                    bgVolume = ((SeekBar) settingsDialog
                            .findViewById(R.id.bgVolume)).getProgress();
                    int readingVolume;
                    readingVolume = ((SeekBar) settingsDialog
                            .findViewById(R.id.readingVolume)).getProgress();
                    int usedFontIndex = ((Spinner) settingsDialog
                            .findViewById(R.id.usedFont)).getSelectedItemPosition();
                    // settings is assigned by LoadSettings in the background. If it is still null,
                    // nothing is written, but the dialog closes and the volume is applied anyway.
                    if (settings != null) {

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("bgVolume", bgVolume);
                        editor.putInt("narratorVolume", readingVolume);
                        editor.putInt("usedFontIndex", usedFontIndex);
                        (new CommitSettings(editor)).execute();
                    }

                    // The dialog is dismissed before the volume is applied and the confirmation
                    // toast is shown.
                    settingsDialog.dismiss();

                    final int MAX_VOL = 100;
                    // Same curve as the live slider. A saved value of 50 gives 1 - ln(50)/ln(100),
                    // about 0.15.
                    float currVolume = (float) Math.min(1, 1 - (Math.log(MAX_VOL - bgVolume) / Math.log(MAX_VOL)));
                    // set player's volume
                    if (mPlayer != null)
                        mPlayer.setVolume(currVolume, currVolume);
                    mFirebaseAnalytics.logEvent(Events.SAVE_SETTINGS, null);
                    Toast.makeText(context, getString(R.string.settings_saved_successfully), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The dialog is not shown once the activity is finishing, and a failed show is logged
        // instead of crashing.
        try {
            if (!isFinishing()) {
                settingsDialog.show();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    /**
     * The first bitmap stored under a key stays until eviction; later puts for the same key are
     * skipped. It is called from decode tasks on worker threads, and LruCache synchronizes its own
     * operations.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (SDK_VERSION >= 12)
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
    }

    /**
     * Returns null below API 12, on a cache miss, or when the lookup throws. Callers treat all
     * three cases as "decode it".
     */
    public Bitmap getBitmapFromMemCache(String key) {
        try {
            if (SDK_VERSION >= 12)
                return mMemoryCache.get(key);
            else
                return null;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Runs the first-run check in the background. The age dialog appears afterwards if that check
     * decides this is the first run.
     */
    public void checkFirstRun() {
        new CheckFirstRunTask().execute();
    }

    /**
     * Asks the user for an age profile. Its save button closes the dialog and opens Profile with a
     * slide-up transition, and the close icon only dismisses it.
     */
    private void showUserAgeDialog() {
        userAgeDialog = new Dialog(context, R.style.Story_Dialog);
        userAgeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        userAgeDialog.setContentView(R.layout.age_dialog);
        TextView txt = (TextView) userAgeDialog.findViewById(R.id.update_title);
        txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
        txt = (TextView) userAgeDialog.findViewById(R.id.update_desc);
        txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
        userAgeDialog.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userAgeDialog != null && userAgeDialog.isShowing()) {
                    userAgeDialog.dismiss();
                }
            }
        });
        userAgeDialog.findViewById(R.id.save_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userAgeDialog != null && userAgeDialog.isShowing()) {
                    userAgeDialog.dismiss();
                }
                Intent i = new Intent(MainMenu.this, Profile.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        if (!isFinishing()) {
            userAgeDialog.show();
        }
        // The size is set after show(). Each dimension is divided by 1.2, so a 1080 by 1920 screen
        // gives 900 by 1600.
        Window window = userAgeDialog.getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        window.setLayout((int) (width / 1.2), (int) (height / 1.2));
    }

    /**
     * Builds the update-information dialog at five sixths of the screen in each dimension. Its
     * classification button opens that page on top of it.
     */
    private void showUpdateDialog() {
        updateDialog = new Dialog(context, R.style.Story_Dialog);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.update_info);
        TextView txt = (TextView) updateDialog.findViewById(R.id.update_title);
        txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
        txt = (TextView) updateDialog.findViewById(R.id.update_desc);
        txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
        ((ImageView) updateDialog.findViewById(R.id.close_update)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
            }
        });
        ((ImageButton) updateDialog.findViewById(R.id.arabi_button)).setOnClickListener(new View.OnClickListener() {
            // Opens the classification dialog over the update dialog without closing it.
            @Override
            public void onClick(View v) {
                showClassificationDetails();
            }
        });
        try {
            updateDialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        Window window = updateDialog.getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        window.setLayout((int) (width / 1.2), (int) (height / 1.2));
    }

    /**
     * The current book list is put into the saved state. onRestoreInstanceState only calls the
     * superclass, and onCreate reloads the list from storage in any case.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("books",books);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Opens the details dialog for a book and records it in bookInFocus, which every button
     * listener below reads. A null book is ignored.
     */
    private void showBookDialog(final Book stry) {
        if (stry != null) {
            bookInFocus = stry;
            detailsDialog = new Dialog(context, R.style.Story_Dialog);
            detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            detailsDialog.setContentView(R.layout.dialog);
            TextView txt = (TextView) detailsDialog.findViewById(R.id.book_title);
            txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
            txt.setText(stry.getName());
            txt = (TextView) detailsDialog.findViewById(R.id.book_description);
            txt.setText(stry.getDescription());
            txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
            ((ImageView) detailsDialog.findViewById(R.id.close_dialog)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                    if (detailsDialog != null && detailsDialog.isShowing()) {
                        detailsDialog.dismiss();
                    }
                }
            });
            Button readButton = (Button) detailsDialog.findViewById(R.id.readforme);
            Button downloadButton = (Button) detailsDialog.findViewById(R.id.downloadBook);
            ImageButton trash = (ImageButton) detailsDialog.findViewById(R.id.deletestory);
            downloadButton.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
            readButton.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
            try {
                // isStoryInstalled checks the book's files. A book that is not installed shows
                // only the download button; an installed one hides the download button and keeps
                // read and delete.
                if (!stry.isStoryInstalled(context)) {
                    trash.setVisibility(View.GONE);
                    readButton.setVisibility(View.GONE);
                } else {
                    downloadButton.setVisibility(View.GONE);
                }
                String ratingColor = "#ffffff";
                switch (stry.getAgeRating()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        ratingColor = "#3c9c0e";
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        ratingColor = "#fdd601";
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        ratingColor = "#fd4e01";
                        break;
                    default:
                        ratingColor = "#fd01b9";
                        break;
                }

                // The age label always gets white text on the band colour chosen above.
                txt = (TextView) detailsDialog.findViewById(R.id.book_agerating);
                txt.setTextColor(Color.parseColor("#ffffff"));

                txt.setBackgroundColor(Color.parseColor(ratingColor));

                // Same ageRating - 1 index as the grid. Inside this try, an out-of-range rating is
                // logged and the rest of the dialog is still built.
                txt.setText(bookRatings[stry.getAgeRating() - 1]);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            txt = (TextView) detailsDialog.findViewById(R.id.book_author);
            txt.setText(String.format(getString(R.string.author_label), " " + stry.getAuthor()));
            txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
            txt = (TextView) detailsDialog.findViewById(R.id.book_narrator);
            txt.setText(String.format(getString(R.string.narrator_label), " " + stry.getNarrator()));
            txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
            txt = (TextView) detailsDialog.findViewById(R.id.reading_level);
            // The level label uses the same index. This line is outside the try blocks, so it
            // depends on the rating being within 1 to 18.
            txt.setText(String.format(getString(R.string.level_label), " " + bookLevels[stry.getAgeRating() - 1]));
            txt.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
            try {
                RatingBar userRating = (RatingBar) detailsDialog.findViewById(R.id.book_userrating);
                userRating.setRating((float) stry.getUserRating());
                // The listener is attached after the stored rating is set, so filling in the
                // initial value raises no prompt. Each later change asks for confirmation, and
                // "yes" starts UpdateBookRating.
                userRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        new AlertDialog.Builder(context)
                                .setTitle("تأكيد التقييم")
                                .setMessage("هل أنت متأكد أنك تريد تقديم تقييمك؟")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                    // Passes the id and the stored rating as strings. The task
                                    // reads the new rating from this dialog's rating bar rather
                                    // than from its second argument.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        UpdateBookRating task = new  UpdateBookRating ();
                                        task.execute(String.valueOf(bookInFocus.getId()),String.valueOf(bookInFocus.getUserRating()));
                                    }

                                })
                                .setNegativeButton(R.string.no, null).show();
                    }
                });
                // bookInFocus is the same book as stry at this point. The cover comes from the
                // cache when present and is decoded at grid-cell size otherwise.
                ImageView cover = (ImageView) detailsDialog.findViewById(R.id.dialog_cover);
                Bitmap bitmap = getBitmapFromMemCache(bookInFocus.getCover());
                if (bitmap != null) {
                    cover.setImageBitmap(bitmap);
                } else {
                    LoadBitmapTask task = new LoadBitmapTask(cover);
                    task.execute(bookInFocus.getCover());
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            // Pauses the music, hides the grid behind the spinner, logs the open event and loads
            // the pages in the background. GetBookPagesTask then starts Story and finishes this
            // activity.
            detailsDialog.findViewById(R.id.readforme).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                    if (mPlayer != null)
                        if (mPlayer.isPlaying())
                            mPlayer.pause();
                    findViewById(R.id.menu_progress).setVisibility(View.VISIBLE);
                    findViewById(R.id.gridview).setVisibility(View.GONE);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(bookInFocus.getId()));
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, bookInFocus.getName());
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Story");
                    mFirebaseAnalytics.logEvent(Events.OPEN_STORY, params);
                    (new GetBookPagesTask()).execute(bookInFocus.getId());
                    if (detailsDialog != null) {
                        detailsDialog.dismiss();
                    }
                }
            });
            // Offline, only a toast is shown. Online, the first download registers the progress
            // receiver, keeps the screen on, marks the book installing in the list, redraws the
            // grid and hands the book to downloadBookResources.
            detailsDialog.findViewById(R.id.downloadBook).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utility.isNetworkAvailable(context)) {
                        soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                        // The receiver is registered once and reused for later downloads until
                        // onStop unregisters it and sets it back to null.
                        if (downloadsReceiver == null) {
                            downloadsReceiver = new DownloadsReceiver();
                            IntentFilter downloadFilter = new IntentFilter(DownloadProgress.DOWNLOAD_PROGRESS_BROADCAST);
                            context.registerReceiver(downloadsReceiver, downloadFilter);
                        }
                        // The screen stays awake for the whole download. cancelDownload and
                        // finalizeDownload clear this flag.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(bookInFocus.getId()));
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, bookInFocus.getName());
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Story");
                        mFirebaseAnalytics.logEvent(Events.DOWNLOAD_STORY, params);
                        // The book is marked installing before the download starts. The list
                        // entries with the same id are marked too, so the grid shows the cancel
                        // state even when the list holds a separate copy.
                        bookDownloading = bookInFocus;
                        bookDownloading.isInstalling = true;
                        if (books != null) {
                            for (Book st : books) {
                                if (st.getId() == bookDownloading.getId()) {
                                    st.isInstalling = true;
                                }
                            }
                        }
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                        downloadBookResources(bookDownloading);
                        if (detailsDialog != null) {
                            detailsDialog.dismiss();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Logs the delete event and deletes the files in the background. The delete sound
            // plays only when the dialog was still showing.
            detailsDialog.findViewById(R.id.deletestory).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(bookInFocus.getId()));
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, bookInFocus.getName());
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Story");
                    mFirebaseAnalytics.logEvent(Events.DELETE_STORY, params);
                    (new DeleteBookTask()).execute(bookInFocus);
                    if (detailsDialog != null && detailsDialog.isShowing()) {
                        detailsDialog.dismiss();
                        soundPool.play(deleteSoundId, 1, 1, 0, 0, 1);
                    }
                }
            });
            if (detailsDialog != null) {
                try {
                    detailsDialog.show();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                // The details dialog is sized after show(): width divided by 1.3 and height by
                // 1.1. A 1080 by 1920 screen gives 830 by 1745.
                Window window = detailsDialog.getWindow();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                window.setLayout((int) (width / 1.3), (int) (height / 1.1));
            }
        }
    }

    /**
     * Applies one progress broadcast to the grid, using the DownloadProgress extras for book id,
     * percentage and step text. Only rows currently on screen are searched, so a book scrolled out
     * of view gets no update here and is redrawn from its Book fields later.
     */
    public void updateStoryDownloadProgress(Intent intent) {

        // A missing id or progress defaults to 0.
        int bookId = intent.getIntExtra(DownloadProgress.PARAMETER_ITEM_ID, 0);
        int progress = intent.getIntExtra(DownloadProgress.PARAMETER_PROGRESS, 0);
        String step = intent.getStringExtra(DownloadProgress.PARAMETER_STEP);
        for (int i = 0; i < gridview.getChildCount(); i++) {
            View v = gridview.getChildAt(i);
            // Row views carry the book id that getView assigned.
            if (v.getId() == bookId) {
                TextView txt = (TextView) v.findViewById(R.id.progress_step);
                txt.setText(step);
                ProgressBar pr = (ProgressBar) v.findViewById(R.id.progress_bar);
                pr.setProgress(progress);
                ImageView close = (ImageView) v.findViewById(R.id.cancel_icon);
                close.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
                // The step text is compared with the download-done string. When they match, the
                // row's progress widgets are hidden and every list entry with that id is marked
                // installed.
                if (intent.getStringExtra(DownloadProgress.PARAMETER_STEP).contentEquals(context.getString(R.string.download_done))) {
                    v.findViewById(R.id.progress_step).setVisibility(View.GONE);
                    v.findViewById(R.id.instalation_in_progress).setVisibility(View.GONE);
                    v.findViewById(R.id.cancel_icon).setVisibility(View.GONE);
                    if (books != null) {
                        for (Book st : books) {
                            if (st.getId() == bookId) {
                                st.setInstalled(true);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Shows a long toast with fixed text.
     */
    public void cancelClicked() {
        Toast.makeText(getApplicationContext(), "Cancel Clicked", Toast.LENGTH_LONG).show();
    }


    /**
     * Dismisses the details dialog first so its window is not left attached, then finishes the
     * activity before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (detailsDialog != null)
            detailsDialog.dismiss();
        finish();
        super.onBackPressed();
    }

    /**
     * Reloads the list in the background and then, on the UI thread, sets the installed flag of
     * one book and redraws. Execute it with a single Boolean, which becomes that flag.
     */
    private class GetBooksAndUpdateStatus extends AsyncTask<Boolean, Void, Void> {
        int bookId;
        boolean installationStatus;

        public GetBooksAndUpdateStatus(Integer bookId) {
            this.bookId = bookId;
        }

        protected Void doInBackground(Boolean... isInstalling) {
            try {

                installationStatus = isInstalling[0];
                // The shared list is replaced on the worker thread. A load failure is logged and
                // leaves the previous list in place.
                books =  Book.getAllBooks(context);

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (books != null) {

                    for (Book stry : books) {
                        if (stry.getId() == bookId) {
                            stry.setInstalled(installationStatus);
                        }
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }
    /**
     * Reloads the list, refreshes every book's installed state from storage, then sets the
     * installing flag of one book on the UI thread. Execute it with a single Boolean, which
     * becomes that flag.
     */
    private class GetBooksAndUpdateOnGoing extends AsyncTask<Boolean, Void, Void> {
        int bookId;
        boolean installationStatus;

        public GetBooksAndUpdateOnGoing(Integer bookId) {
            this.bookId = bookId;
        }

        protected Void doInBackground(Boolean... isInstalling) {
            installationStatus = isInstalling[0];
            books = Book.getAllBooks(context);
            try {
                for (Book stry : books) {
                    stry.isStoryInstalled(context);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (books != null) {

                    for (Book stry : books) {
                        if (stry.getId()== bookId) {
                            stry.isInstalling = installationStatus;
                        }
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the three stored settings in the background and puts them into the open settings
     * dialog. Defaults are 50 for background volume, 100 for reading volume and 0 for the font. It
     * also assigns the activity's settings and bgVolume fields.
     */
    private class LoadSettings extends AsyncTask<Void, Void, Void> {

        /**
         * Only usedFontIndex starts at -1. narratorVolume starts at 0, and doInBackground sets
         * both before onPostExecute reads them.
         */
        int narratorVolume, usedFontIndex = -1;
        Dialog settingsDialog;

        public LoadSettings(Dialog settingsDialog) {
            this.settingsDialog = settingsDialog;
        }

        @Override
        protected Void doInBackground(Void... params) {
            settings = getSharedPreferences(Story.APP_PREFS, MODE_PRIVATE);

            // A getInt with -1 as the default tells an absent key apart from a stored one. Only a
            // stored value is read again and used.
            if (settings.getInt("bgVolume", -1) != -1) {
                bgVolume = settings.getInt("bgVolume", 50);
            } else {
                bgVolume = 50;
            }
            if (settings.getInt("narratorVolume", -1) != -1) {
                narratorVolume = settings.getInt("narratorVolume", 100);
            } else {
                narratorVolume = 100;
            }

            // A stored index is accepted only if it is below the number of font files. For
            // example, a stored 5 with four fonts falls back to 0.
            if (settings.getInt("usedFontIndex", -1) != -1 && settings.getInt("usedFontIndex", -1) < fontFiles.length) {
                usedFontIndex = settings.getInt("usedFontIndex", 0);
            } else {
                usedFontIndex = 0;
            }
            return null;
        }

        /**
         * Setting the background slider's progress fires the change listener from showSettings,
         * which applies the stored volume to the running player.
         */
        protected void onPostExecute(final Void unused) {

            Spinner spinr = (Spinner)
                    settingsDialog.findViewById(R.id.usedFont);
            spinr.setSelection(usedFontIndex);
            SeekBar seekBar = (SeekBar) settingsDialog.findViewById(R.id.bgVolume);
            seekBar.setProgress(bgVolume);
            seekBar = (SeekBar) settingsDialog.findViewById(R.id.readingVolume);
            seekBar.setProgress(narratorVolume);
        }
    }

    /**
     * Detects a first run from the PREFERENCE file. 10 is the default for versionRun, meaning it
     * was never stored. On a first run it clears the flag, stores the installed version code and a
     * new random deviceID, and the UI step then shows the age dialog.
     */
    private class CheckFirstRunTask extends AsyncTask<Void, Void, Void> {
        long versionCode;
        boolean isFirstRun;

        protected Void doInBackground(Void... unused) {
            try {

                versionCode = getSharedPreferences(
                        "PREFERENCE",
                        MODE_PRIVATE).getLong(

                        "versionRun", 10);
                isFirstRun = getSharedPreferences(
                        "PREFERENCE",
                        MODE_PRIVATE).getBoolean(

                        "isFirstRun", true);
            } catch (Exception e) {
                // Reached when reading the stored values throws, for example when a key holds a
                // value of another type. The current version code and a new device id are then
                // written directly.
                try {
                    PackageInfo pInfo = getPackageManager()
                            .getPackageInfo(getPackageName(), 0);
                    if (SDK_VERSION >= 28)
                        versionCode = pInfo.getLongVersionCode();
                    else
                        versionCode = pInfo.versionCode;
                    getSharedPreferences(
                            "PREFERENCE",
                            MODE_PRIVATE)
                            .edit().putLong("versionRun", versionCode)
                            .putString("deviceID", UUID.randomUUID().toString()).apply();
                } catch (Exception pmException) {
                    pmException.printStackTrace();
                }
            }
            // For a fresh install, isFirstRun reads true, so the flag is cleared, versionRun and
            // deviceID are written and the age dialog follows. A value of 10 in versionRun also
            // takes this branch, and each pass writes a new deviceID.
            if (isFirstRun || versionCode == 10) {
                getSharedPreferences(
                        "PREFERENCE",
                        MODE_PRIVATE).edit().putBoolean(
                        "isFirstRun", false).apply();
                try {
                    PackageInfo pInfo = getPackageManager()
                            .getPackageInfo(getPackageName(), 0);
                    if (SDK_VERSION >= 28)
                        versionCode = pInfo.getLongVersionCode();
                    else
                        versionCode = pInfo.versionCode;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
                getSharedPreferences(
                        "PREFERENCE",
                        MODE_PRIVATE)
                        .edit()
                        .putLong("versionRun",
                                versionCode)
                        .putString("deviceID",
                                UUID.randomUUID().toString())
                        .apply();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // versionCode now holds the installed version code, so after a fresh install the
            // dialog comes from isFirstRun alone.
            if (isFirstRun || versionCode == 10) {
                showUserAgeDialog();
            }
        }
    }

    /**
     * Loads all books in the background, checks each one's installed state, then attaches the
     * given adapter to the grid. The grid is held weakly so a pending task does not keep it alive
     * after the activity is gone.
     */
    private class SetGridViewBooksTask extends
            AsyncTask<BaseAdapter, Void, ArrayList<Book>> {
        private final WeakReference<GridView> gridViewReference;
        private BaseAdapter adapter;

        public SetGridViewBooksTask(GridView gridView) {
            gridViewReference = new WeakReference<GridView>(gridView);
        }

        protected ArrayList<Book> doInBackground(BaseAdapter... bkAdapter) {
            // The shared field is assigned on the worker thread and the same list is returned.
            // onPostExecute receives it through a parameter that shadows the field.
            books =  Book.getAllBooks(context);
            for (Book stry : books) {
                try {
                    stry.isStoryInstalled(context);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
            // The adapter passed to execute, which is mAdapter in onCreate, is kept for the UI
            // step.
            adapter = bkAdapter[0];
            return books;
        }

        @Override
        protected void onPostExecute(final ArrayList<Book> books) {

            // If there is no list or the grid has been collected, the spinner and grid are left as
            // they are.
            if (gridViewReference != null && books != null) {
                final GridView gridView = gridViewReference.get();
                if (gridView != null) {
                    findViewById(R.id.menu_progress).setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    gridView.setAdapter(adapter);
                }

            }

        }
    }

    /**
     * Deletes a book's files in the background. The book's installed flag becomes the opposite of
     * the result, so a failed delete leaves it installed and shows an error toast. Only a success
     * redraws the grid.
     */
    private class DeleteBookTask extends AsyncTask<Book, Void, Boolean> {
        Book bookInProcess;

        protected Boolean doInBackground(Book... st) {
            bookInProcess = st[0];
            return bookInProcess.deleteBook(context);
        }

        @Override
        protected void onPostExecute(final Boolean isDeleted) {
            bookInProcess.setInstalled(!isDeleted);
            if (!isDeleted) {
                Toast.makeText(context, R.string.cannot_delete, Toast.LENGTH_SHORT).show();
            } else {
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                Toast.makeText(context, R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Calls commit(), which writes to disk synchronously, on a worker thread instead of the UI
     * thread.
     */
    private class CommitSettings extends AsyncTask<Void, Void, Void> {
        SharedPreferences.Editor editor;

        public CommitSettings(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            editor.commit();
            return null;
        }
    }

    /**
     * Loads the pages of one book id off the UI thread. It then opens Story with the focused book
     * and its pages as extras and finishes this activity.
     */
    private class GetBookPagesTask extends AsyncTask<Integer, Void, ArrayList<Page>> {

        protected ArrayList<Page> doInBackground(Integer... bookId) {
            return Page.getBookPages(context, bookId[0]);
        }

        @Override
        protected void onPostExecute(final ArrayList<Page> pages) {

            Intent intent = new Intent(MainMenu.this, Story.class);
            intent.putExtra("book", bookInFocus);
            intent.putParcelableArrayListExtra("pages", pages);
            if (detailsDialog != null) {
                detailsDialog.dismiss();
            }
            startActivity(intent);
            // This activity is finished after starting Story, so it is recreated through onCreate
            // when the user comes back.
            finish();
        }

    }

    /**
     * Decodes an image file from the app's private storage in two passes: first the bounds, then a
     * sampled decode. It scales the result to an exact size, caches it under the file name and
     * sets it on the view if the view still exists.
     */
    private class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String path;
        private BitmapFactory.Options options;
        private int width, height;

        /**
         * The one-argument constructor leaves width and height at 0, which selects the grid-cell
         * size in doInBackground.
         */
        public LoadBitmapTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            options = new BitmapFactory.Options();
        }

        /**
         * Decodes to an explicit size, as for the 50 by 50 profile button.
         */
        public LoadBitmapTask(ImageView imageView, int width, int height) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.width = width;
            this.height = height;
            options = new BitmapFactory.Options();
        }

        protected Bitmap doInBackground(String... picName) {
            Bitmap bm = null;
            FileInputStream fis = null;
            try {
                path = picName[0];
                fis = context.openFileInput(path);

                // The bounds-only pass reads the image size without allocating pixels. It consumes
                // the stream, so the file is opened again before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, options);
                // With no size given, the target is the grid cell: a quarter of the screen width
                // by 0.74 of that. On a 1080-pixel-wide screen that is 270 by 200.
                // Utility.calculateInSampleSize turns the target into the sample size.
                if (width == 0 && height == 0) {
                    options.inSampleSize = Utility.calculateInSampleSize(options, getBaseContext()
                            .getResources().getDisplayMetrics().widthPixels / 4, (int) Math
                            .round((getBaseContext().getResources().getDisplayMetrics().widthPixels / 4 * 0.74)));
                } else
                    options.inSampleSize = Utility.calculateInSampleSize(options, width, height);
                options.inJustDecodeBounds = false;

                fis.close();
                fis = context.openFileInput(path);
                // The sampled bitmap is then scaled to exactly the target size with filtering.
                // Cached covers therefore have the grid-cell size, which the details dialog also
                // reuses.
                if (width == 0 && height == 0)
                    bm = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(fis, null, options), getBaseContext().getResources().getDisplayMetrics().widthPixels / 4,
                            (int) Math.round((getBaseContext().getResources().getDisplayMetrics().widthPixels / 4) * 0.74), true);
                else
                    bm = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(fis, null, options), width,
                            height, true);
                // The cache key is the file name alone, whatever size was decoded.
                addBitmapToMemoryCache(path, bm);

                fis.close();
            } catch (FileNotFoundException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
                // The return inside finally always hands back bm. bm stays null when opening or
                // decoding failed, in which case onPostExecute leaves the view unchanged.
                return bm;
            }
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Resolves a drawable resource off the UI thread and sets it on the view if the view is still
     * alive. The Book arguments passed to execute are ignored.
     */
    private class LoadImageTask extends AsyncTask<Book, Void, Drawable> {
        private final WeakReference<ImageView> imageViewReference;
        private final int resourceId;

        public LoadImageTask(ImageView imageView, int resourceId) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.resourceId = resourceId;
        }

        protected Drawable doInBackground(Book... books) {
            return ContextCompat.getDrawable(context, resourceId);
        }

        @Override
        protected void onPostExecute(final Drawable drawable) {

            if (imageViewReference != null && drawable != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Decodes the night background with a sample size matched to the screen, scales it to the full
     * screen size and sets it as the layout's background. The layout is held weakly.
     */
    private class SetTimeBackground extends AsyncTask<Void, Void, Void> {
        private final WeakReference<RelativeLayout> bgLayoutReference;
        private Bitmap background;

        public SetTimeBackground(RelativeLayout bgLayout) {
            bgLayoutReference = new WeakReference<RelativeLayout>(bgLayout);
        }

        @Override
        protected Void doInBackground(Void... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {

                // The first pass reads only the bounds of the night image.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.night_bg, options);
                options.inSampleSize = Utility.calculateInSampleSize(context.getResources().getDisplayMetrics().widthPixels,
                        context.getResources().getDisplayMetrics().heightPixels);
                options.inJustDecodeBounds = false;
                // The sampled image is stretched to the exact screen width and height. A decode
                // failure is logged and leaves background null.
                background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.night_bg, options),
                        context.getResources().getDisplayMetrics().widthPixels,
                        context.getResources().getDisplayMetrics().heightPixels, true);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (bgLayoutReference != null && bgLayoutReference.get() != null) {
                final RelativeLayout bgLayout = bgLayoutReference.get();
                if (SDK_VERSION >= 16)
                    bgLayout.setBackground(new BitmapDrawable(getResources(),
                            background));
                else
                    bgLayout.setBackground(new BitmapDrawable(getResources(),
                            background));
            }
            super.onPostExecute(unused);
        }

    }

    /**
     * One start-or-stop pass for the music. If a player already exists, the task only releases it.
     * Otherwise it creates the day or night track, requests focus with afChangeListener and, when
     * focus is granted at once, starts looping at the stored volume.
     */
    public class BackgroundSound extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // This branch releases the player and ends without creating a new one, so a later pass
            // is needed to restart music.
            if (mPlayer != null) {
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            } else {
                final Object focusLock = new Object();
                int result;
                // Also assigns the activity's settings field, which the settings save button
                // checks.
                settings = getSharedPreferences(Story.APP_PREFS, MODE_PRIVATE);
                Calendar cal = Calendar.getInstance();
                if (mPlayer != null && !mPlayer.isPlaying()) {
                    if (cal.get(Calendar.HOUR_OF_DAY) >= 18) {
                        mPlayer = MediaPlayer.create(MainMenu.this,
                                R.raw.night_bgm);
                    } else {
                        mPlayer = MediaPlayer.create(MainMenu.this,
                                R.raw.day_bgm);
                    }
                } else if (mPlayer == null) {
                    // From 18:00 the night track is used, earlier the day track.
                    // MediaPlayer.create returns null when it cannot prepare the resource, which
                    // the null checks below allow for.
                    if (cal.get(Calendar.HOUR_OF_DAY) >= 18) {
                        mPlayer = MediaPlayer.create(MainMenu.this,
                                R.raw.night_bgm);
                    } else {
                        mPlayer = MediaPlayer.create(MainMenu.this,
                                R.raw.day_bgm);
                    }
                }

                // API 26+ builds a focus request with game usage and music content, accepts
                // delayed gain and delivers callbacks through mHandler. Older levels use the
                // stream-based request with the same listener.
                if (SDK_VERSION >= 26) {
                    mPlaybackAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();

                    mFocusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .setAudioAttributes(mPlaybackAttributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setOnAudioFocusChangeListener(
                                            afChangeListener,
                                            mHandler)
                                    .build();
                    result = am.requestAudioFocus(mFocusRequest);
                } else {
                    result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }
                synchronized (focusLock) {
                    // A delayed grant starts nothing here. Playback then begins when the listener
                    // receives AUDIOFOCUS_GAIN, which starts the player if it still exists.
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {

                    } else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // Without a saved value the volume defaults to 1, which the curve maps to
                        // 1 - ln(99)/ln(100), about 0.002.
                        if (mPlayer != null) {
                            bgVolume = settings.getInt("bgVolume", 1);
                            float currVolume;
                            final int MAX_VOL = 100;
                            currVolume = (float) Math.min(1, 1 - (Math.log(MAX_VOL - bgVolume) / Math.log(MAX_VOL)));
                            // set player's volume
                            mPlayer.setLooping(true);
                            mPlayer.setVolume(currVolume, currVolume);
                            mPlayer.start();
                        }
                    } else if (result == -1) {
                        destroyPlayer();
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after a pass that was not cancelled and applies the stored volume
         * again. It reads the settings field, which doInBackground assigns only in its creating
         * branch.
         */
        @Override
        protected void onPostExecute(final Void unused) {
            bgVolume = settings.getInt("bgVolume", 1);
            float currentVolume = (float) Math.min(1, 1 - (Math.log(100 - bgVolume) / Math.log(100)));
            if (mPlayer != null)
                mPlayer.setVolume(currentVolume, currentVolume);

        }

        @Override
        protected void onCancelled(final Void unused) {
            // When the task is cancelled through destroyPlayer, the player is released here as
            // well, so mPlayer is null afterwards either way.
            if (mPlayer != null) {
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        }
    }
    /**
     * Sends the rating to the rating web service and, on success, stores the server's updated
     * average locally and shows it. Any failure, including a non-200 reply or a missing JSON key,
     * is reported with a failure toast.
     */
    private class UpdateBookRating extends AsyncTask<String, Integer,Boolean> {
        int intBookId;
        double dblRating;
        double dblUpdatedRating;
        boolean isSuccess  = false;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                    // params[0] is the book id. The rating is read from the details dialog's
                    // rating bar, not from params[1].
                    intBookId = Integer.valueOf(params[0]);
                    Book.getBookById(context,intBookId);
                    RatingBar ratingBar = (RatingBar) detailsDialog.findViewById(R.id.book_userrating);
                    dblRating = ratingBar.getRating();
                    String url = String.format(getString(R.string.book_rating_service), intBookId, dblRating);
                    // The URL template is a string resource with '&' stored escaped. The replace
                    // turns "&amp;" back into '&' before the request.
                    url = url.replace("&amp;", "&");
                    // The connect and read timeouts are both 25 seconds, so an unreachable server
                    // fails the task after that wait.
                    OkHttpClient client = new OkHttpClient();
                    client.setConnectTimeout(25, TimeUnit.SECONDS);
                    client.setReadTimeout(25, TimeUnit.SECONDS);
                    Request request = new Request.Builder()
                            .url(url)
                            .get()
                            .build();
                    Response response = client.newCall(request).execute();
                    // Only status 200 reads and parses the body. Any other status closes the body
                    // and reports failure.
                    if(response.code() == 200) {
                        String resp = response.body().string();
                        JSONObject jResults = new JSONObject(resp);
                        // Both keys must be present. If updatedRating is missing, the JSON call
                        // throws, the catch sets the result to false and the local rating is not
                        // changed.
                        isSuccess = jResults.getBoolean("isSuccess");
                        dblUpdatedRating = jResults.getDouble("updatedRating");
                        Book.updateRating(context, intBookId, dblUpdatedRating);
                    }
                    else
                    {
                        response.body().close();
                        isSuccess = false;
                    }
            } catch (Exception e) {
                Crashlytics.logException(e);
                isSuccess = false;
                e.printStackTrace();
            }
            finally {

                // Returning from finally always gives the current flag, which the catch has
                // already set to false on any exception.
                return isSuccess;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try
            {
                // On success the dialog's bar shows the server's updated rating instead of the
                // value the user picked.
                if (result) {
                    Toast.makeText(context, getString(R.string.rating_update_successful), Toast.LENGTH_SHORT).show();
                    RatingBar userRating = (RatingBar) detailsDialog.findViewById(R.id.book_userrating);
                    userRating.setRating((float) dblUpdatedRating);
                } else {
                    Toast.makeText(context, getString(R.string.rating_update_failed), Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }
            catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }
    /**
     * Decides whether to show the rate prompt. In the background it counts launches and records
     * the first-launch time in the "apprater" preferences. On the UI thread it shows the dialog
     * when forced, or after at least 10 launches and 3 days since the first launch.
     */
    private class CheckAppRater extends AsyncTask<Void, Void, Void> {
        Context mContext;
        Long date_firstLaunch;
        long launch_count;
        Boolean showImmediately;
        /**
         * Three days is 3 * 24 * 60 * 60 * 1000 = 259200000 ms, which fits in an int.
         */
        private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
        private final static int LAUNCHES_UNTIL_PROMPT = 10;//Min number of launches
        private static final String APP_TITLE = "قصص عصافير";// App Name
        private static final String APP_NAME = "com.norvora.qesas";// Package Name
        /**
         * Assigned only when the "dontshowagain" check passes. The dialog buttons write
         * preferences only when it is non-null.
         */
        SharedPreferences.Editor editor;
        public CheckAppRater(Context mContext,boolean showImmediately)
        {
            this.mContext = mContext;
            this.showImmediately= showImmediately;
        }
        @Override
        protected Void doInBackground(Void... params) {

            SharedPreferences prefs = mContext.getSharedPreferences("apprater", MODE_PRIVATE);
            // After the user declines for good, the task returns early, so launch_count stays 0
            // and no automatic prompt appears. A forced prompt still shows, but its buttons do not
            // write anything.
            if (prefs.getBoolean("dontshowagain", false)) {return null ;}

            editor = prefs.edit();

            // Increment launch counter
            launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            // Get date of first launch
            date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            // 0 means no first launch is recorded yet, so the current time becomes the start of
            // the waiting period.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            editor.commit();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Both callers pass this activity. The prompt is skipped while it is finishing, since
            // a dialog cannot be shown on a window that is going away.
            if(mContext instanceof MainMenu) {
                if (((MainMenu) mContext).isFinishing())
                    return;
            }
                if (showImmediately){
                    showRateDialog(mContext);
                }
                // Wait at least n days before opening
                else if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                    // For example, a first launch at time T with the tenth launch at T + 2 days
                    // shows nothing; a launch after T + 3 days shows the prompt.
                    if (System.currentTimeMillis() >= date_firstLaunch +
                            (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                        showRateDialog(mContext);
                    }
                }
        }
        /**
         * Builds the rate dialog with three buttons. Rating or "later" resets the counters, so the
         * prompt can come back after 10 more launches and 3 more days, while "don't rate" stops
         * automatic prompts.
         */
        public void showRateDialog(Context context) {
            final Dialog rateDialog = new Dialog(context,R.style.Story_Dialog);
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.setContentView(R.layout.rating);
            TextView txt = (TextView) rateDialog.findViewById(R.id.rating_title);
            txt.setText("تقييم قصص عصافير");
            txt.setTypeface(Typeface.createFromAsset(context.getAssets(), "norvora.ttf"));
            txt = (TextView) rateDialog.findViewById(R.id.rating_message);
            txt.setText("إذا استمتعت باستخدام قصص عصافير.الرجاء تقييم برنامجنا لن نأخذ أكثر من دقيقة من وقتك، شكراً مقدّماً على دعمك");
            txt.setTypeface(Typeface.createFromAsset(context.getAssets(), "norvora.ttf"));
            rateDialog.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    rateDialog.dismiss();
                }
            });
            Button btn = (Button) rateDialog.findViewById(R.id.btn_rate);
            btn.setText("تقييم قصص عصافير");
            btn.setTypeface(Typeface.createFromAsset(context.getAssets(), "norvora.ttf"));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Tries the market scheme first and the store web page second. If neither
                        // can be opened, a toast is shown.
                        intent.setData(Uri.parse("market://details?id=" + APP_NAME));
                        if (!TryStartActivity(context, intent)) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + APP_NAME));
                            if (!TryStartActivity(context, intent)) {
                                Toast.makeText(context, context.getString(R.string.couldnt_call_market), Toast.LENGTH_SHORT).show();
                            }
                            else
                                if (editor != null) {
                                    // Both counters reset to 0. Because a first-launch time of 0
                                    // is re-recorded on the next check, the waiting period starts
                                    // again.
                                    UpdateAppRaterSettings task = new UpdateAppRaterSettings(MainMenu.this.context);
                                    Bundle params = new Bundle();
                                    params.putLong("launch_count", 0);
                                    params.putLong("date_firstlaunch", 0);
                                    task.execute(params);
                                }

                        } else if (editor != null) {
                            UpdateAppRaterSettings task = new UpdateAppRaterSettings(MainMenu.this.context);
                            Bundle params= new Bundle();
                            params.putLong("launch_count", 0);
                            params.putLong("date_firstlaunch", 0);
                            task.execute(params);
                        }
                        if (rateDialog.isShowing())
                            rateDialog.dismiss();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            });

            btn = (Button) rateDialog.findViewById(R.id.btn_later);
            btn.setText("ذكّرني لاحقاً");
            btn.setTypeface(Typeface.createFromAsset(context.getAssets(), "norvora.ttf"));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing "later" resets the counters the same way as rating does.
                    if (editor != null) {
                        UpdateAppRaterSettings task = new UpdateAppRaterSettings(MainMenu.this.context);
                        Bundle params = new Bundle();
                        params.putLong("launch_count", 0);
                        params.putLong("date_firstlaunch", 0);
                        task.execute(params);
                    }
                    if (rateDialog.isShowing())
                        rateDialog.dismiss();
                }
            });

            btn = (Button) rateDialog.findViewById(R.id.btn_dontrate);
            btn.setText("شكراً، لا أريد تقييم البرنامج");
            btn.setTypeface(Typeface.createFromAsset(context.getAssets(), "norvora.ttf"));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the flag that makes the background check return early on every later
                    // launch.
                    if (editor != null) {
                        UpdateAppRaterSettings task = new UpdateAppRaterSettings(MainMenu.this.context);
                        Bundle params = new Bundle();
                        params.putBoolean("dontshowagain", true);
                        task.execute(params);
                    }
                    if (rateDialog.isShowing())
                        rateDialog.dismiss();
                }
            });
            // The dialog is shown only if it is not already up and the activity is not finishing.
            // Posting through runOnUiThread runs it at once when already on the UI thread.
            if (!rateDialog.isShowing()&&!MainMenu.this.isFinishing()) {


                MainMenu.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rateDialog.show();
                    }
                });

            }
        }

        /**
         * Reports false only when no activity can handle the intent. Other exceptions propagate to
         * the caller's catch.
         */
        private boolean TryStartActivity(Context context, final Intent intent) {
            boolean result = true;
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Crashlytics.logException(e);
                result = false;
            }
            return result;

        }



    }
    /**
     * Copies every key of the given Bundle into the "apprater" preferences with a put matching the
     * value's type (Integer, Long, Boolean or String). Values of other types are skipped, and the
     * changes are committed synchronously on the worker thread.
     */
    private class UpdateAppRaterSettings extends AsyncTask<Bundle, Void, Void> {
        Context mContext;
        public UpdateAppRaterSettings(Context context) {
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(Bundle... params) {
            SharedPreferences prefs = mContext.getSharedPreferences("apprater", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Only the first Bundle passed to execute is read.
            for(String key :  params[0].keySet()) {
                Object value = params[0].get(key);
                if(value instanceof Integer)
                    editor.putInt(key,(Integer)value);
                else if(value instanceof Long)
                    editor.putLong(key,(Long)value);
                else if(value instanceof Boolean)
                    editor.putBoolean(key,(Boolean)value);
                else if(value instanceof String)
                    editor.putString(key,(String)value);
            }
                editor.commit();
            return null;
        }
    }

}
