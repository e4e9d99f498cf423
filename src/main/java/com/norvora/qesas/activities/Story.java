/*
 * Runs one story as a swipeable pager of page fragments, with optional narration, a click sound on
 * each control and a settings dialog. onStart reads the book and its page list from the launching
 * intent into static fields, inflates the layout and wires up the pager and buttons; onStop clears
 * that state again. Narration flows from playAudio into PrepareMedia, which sets the file path in
 * the background and calls prepareAsync; onPrepared then asks for audio focus, and a granted
 * request starts playback. All audio methods share the MediaPlayer and the playerState field, and
 * onResume rebuilds the player that onPause releases.
 */
package com.norvora.qesas.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norvora.qesas.R;
import com.norvora.qesas.adapters.StoryPager;
import com.norvora.qesas.common.Events;
import com.norvora.qesas.common.Params;
import com.norvora.qesas.fragments.StoryPageFragment;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.Page;
import com.norvora.qesas.objects.ReadingEvent;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;

/**
 * The static fields belong to the class rather than the instance, so any class can read book,
 * pages and the two flags, and they keep their values until finalizeStory nulls book and pages.
 */
public class Story extends FragmentActivity {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Compared with 26 to choose between the request-object and listener focus APIs, and with 21
     * to choose how the SoundPool is built.
     */
    final int SDK_VERSION = Build.VERSION.SDK_INT;
    final Object mFocusLock = new Object();
    /**
     * Created with the activity on its main thread; on API 26 and up the focus listener is invoked
     * through it, so focus changes are handled on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Read from the intent in prepareStory. The adapter shows the list in reverse, so pager index
     * 0 holds the last page of the list.
     */
    public static ArrayList<Page> pages;
    public static Book book;
    /**
     * Both start from the book's settings in prepareStory and are flipped by the audio and text
     * buttons; if the intent carries no book they keep whatever values they had before.
     */
    public static boolean useAudio, useText;
    /**
     * startTime is taken in onCreate and endTime in trackFinishedStory; together they bound the
     * reading event that method records.
     */
    Date startTime, endTime;

    /**
     * Both are built in initializePaging and nulled in finalizeStory; the arrow, text and
     * back-button handlers check storyPager for null before using it.
     */
    public StoryPagerAdapter storyPagerAdapter;
    public SharedPreferences settings;
    /**
     * Preferences file read by SetReadingVolume and both read and written by showSettings.
     */
    public static final String APP_PREFS = "appPrefs";
    public StoryPager storyPager;

    /**
     * Built by askForFocus on API 26 and up and needed again by abandonFocus to hand focus back.
     */
    AudioFocusRequest mFocusRequest;
    AudioAttributes mPlaybackAttributes;
    Button backButton, leftButton, rightButton, audioButton, textButton;
    AudioManager am;
    MediaPlayer player;
    /**
     * pausedAt is the playback position in milliseconds saved by pauseAudio for resumeAudio to
     * seek back to; clickSoundId is the SoundPool id of the click sample loaded in onCreate.
     */
    int pausedAt, clickSoundId;
    SoundPool soundPool;
    /**
     * Nulled in onPause and finalizePager; askForFocus and onResume create it again.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * MediaPlayer offers no way to query its state, so this field tracks it by hand; the audio
     * methods check it before calls that throw IllegalStateException in the wrong state. Any code
     * that moves the player between states has to update it too.
     */
    MediaPlayerState playerState;
    /**
     * Set only by pauseAudio, and cleared by resumeAudio or when initPlayer makes a new player; it
     * lets resumeAudio tell a paused track from one that is merely prepared.
     */
    boolean isPaused = false;

    public Dialog settingsDialog;
    /**
     * Starts as this activity and is set to it again in onResume; the click handlers, the dialog
     * and the background tasks use it as their context.
     */
    Context context = this;


    /**
     * Also counts the STARTED state, so it returns true whenever the tracked state says started,
     * even if isPlaying() reports false; a null player counts as not playing.
     */
    public boolean isPlayingAudio() {
        return player != null && (player.isPlaying() || playerState == MediaPlayerState.STARTED);
    }

    /**
     * Acts only in the STARTED state, leaving a paused or prepared player alone. The reset right
     * after stop returns the player to IDLE, where it can take a new data source.
     */
    public void stopAudio() {
        if (player != null &&
                (playerState == MediaPlayerState.STARTED )) {
            player.stop();
            player.reset();
            playerState = MediaPlayerState.IDLE;
        }
    }

    /**
     * Used on transient focus loss. The position is read after pausing and kept together with
     * isPaused so resumeAudio can seek back to it.
     */
    public void pauseAudio() {
        if (player != null &&
                (player.isPlaying() || playerState == MediaPlayerState.STARTED)) {
            player.pause();
            pausedAt = player.getCurrentPosition();
            isPaused = true;
            playerState = MediaPlayerState.PAUSED;
        }
    }

    public void resumeAudio() {
        // After a pause, playback restarts from the stored position. Otherwise start() is called
        // only on a prepared player; a reset or stopped one waits for its next track.
        if (player != null && isPaused) {
            player.seekTo(pausedAt);
            player.start();
            isPaused = false;
            playerState = MediaPlayerState.STARTED;
        } else if (player != null && playerState == MediaPlayerState.PREPARED) {
            player.start();
            playerState = MediaPlayerState.STARTED;
        }
    }

    /**
     * Discards the current player and builds a new one in IDLE, with initPlayer attaching the
     * listeners again. Because the new player already exists when initPlayer runs, isPaused and
     * pausedAt keep their values. Any loaded track is lost and needs another playAudio call.
     */
    public void resetPlayer () {
        try {
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }
            player = new MediaPlayer();
            playerState = MediaPlayerState.IDLE;
            initPlayer();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.log("Exception Caught While trying to play audio:" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 26 and up, focus can be handed back only through the request object askForFocus
     * built, so nothing happens before the first request; older versions hand it back through the
     * listener.
     */
    private void abandonFocus() {
        if (am != null) {
            if (SDK_VERSION >= 26) {
                if (mFocusRequest != null)
                    am.abandonAudioFocusRequest(mFocusRequest);
            } else {
                am.abandonAudioFocus(afChangeListener);
            }
        }
    }

    /**
     * Called from onPrepared once a track is ready. A granted request starts the track through
     * resumeAudio, and a failed one stops it. Because delayed gain is accepted on API 26 and up,
     * the request can also return AUDIOFOCUS_REQUEST_DELAYED, which matches neither branch; the
     * prepared track then waits until the listener receives AUDIOFOCUS_GAIN and calls resumeAudio.
     */
    private void askForFocus() {
        try {
            int focusResult;
            final Object lock = new Object();
            // The listener is null after onPause or finalizePager, so it is rebuilt before being
            // registered.
            if (afChangeListener == null)
                setFocusListener();
            if (SDK_VERSION >= 26) {
                // A new request is built on each call, replacing the one abandonFocus will use
                // later.
                mPlaybackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                mFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(mPlaybackAttributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(afChangeListener, mHandler)
                                .build();
                focusResult = am.requestAudioFocus(mFocusRequest);
            } else {
                focusResult = am.requestAudioFocus(afChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            synchronized (lock) {
                if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    stopAudio();
                } else if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    resumeAudio();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            resetPlayer();
        }
    }

    /**
     * Transient loss pauses the track and keeps its position, regained focus resumes it, and
     * permanent loss stops the track and hands focus back, so no gain follows until askForFocus
     * runs again. Other changes, such as loss where ducking is allowed, are ignored.
     */
    private void setFocusListener() {
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (isPlayingAudio()) {
                        pauseAudio();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    resumeAudio();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    stopAudio();
                    abandonFocus();
                }
            }
        };
    }


    /**
     * Gets the audio service if it is missing and creates a player only when there is none, but
     * attaches both listeners on every call, so calling it on a live player just replaces them.
     * onResume calls it after onPause has released the player, and resetPlayer calls it on a fresh
     * one.
     */
    public void initPlayer(){
        if (am == null) {
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (player == null) {
            player = new MediaPlayer();
            // A new player is idle and has no paused position.
            playerState = MediaPlayerState.IDLE;
            isPaused = false;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // The state must read PREPARED before askForFocus runs, because resumeAudio starts
                // a player that is not paused only in that state.
                playerState = MediaPlayerState.PREPARED;
                askForFocus();
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // The player is reset to IDLE right away instead of staying in the
                // playback-complete state, so the next playAudio can set a data source without a
                // stop; focus is handed back until the next track asks for it.
                player.reset();
                playerState = MediaPlayerState.IDLE;
                abandonFocus();
            }
        });

    }

    /**
     * A page without an audio URI does nothing here, so any current track keeps playing. Otherwise
     * a running track is stopped on the main thread, and the loading itself goes to a new
     * PrepareMedia task.
     */
    public void playAudio(Page page) {
        if (page.getAudioURI() != null) {
            try {
                if (player != null &&
                        (player.isPlaying() || playerState == MediaPlayerState.STARTED)) {
                    player.stop();
                    player.reset();
                    playerState = MediaPlayerState.IDLE;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e("PLAYER ERROR", "ILLEGALSTATE EXCEPTION");
            }

            // AsyncTask.execute runs tasks one at a time on a shared serial executor, so quick
            // page turns queue their loads in order.
            new PrepareMedia().execute(page.getAudioURI());
        }
    }

    /**
     * Releases the player and drops the reference without changing playerState; stopAudio,
     * pauseAudio, resumeAudio and isPlayingAudio then do nothing until initPlayer creates another
     * player.
     */
    public void finalizeAudio() {
        try {
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MEDIA PLAYER:%@", e.getMessage());
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Pairs with onPause: the player and focus listener released there are rebuilt here, and the
     * narrator volume is read again, so a value saved in the settings dialog takes effect on the
     * next resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        context = this;
        initPlayer();
        setFocusListener();
        new SetReadingVolume().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from a stopped state inflates the layout again and
        // rebuilds the pager from the intent extras, replacing the static state that onStop's
        // finalizeStory cleared.
        prepareStory();
    }

    @Override
    protected void onStop() {
        super.onStop();
        finalizeStory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Focus is given back, the focus listener dropped and the player released here. onResume
        // creates both again, and the next track asks for focus again.
        abandonFocus();
        afChangeListener = null;
        finalizeAudio();
    }

    @Override
    protected void onDestroy() {
        // Releases the pool that onCreate built, before the superclass tears the activity down.
        soundPool.release();
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializing click sound
        if (SDK_VERSION >= 21) {
            // Up to three click sounds can overlap; the older constructor below sets the same
            // limit on the music stream.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(3)
                    .build();
        } else {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        }
        // Loading is asynchronous; the returned id is what every click handler passes to play.
        clickSoundId = soundPool.load(context, R.raw.click, 1);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        startTime = new Date();
    }

    /**
     * stopAudio in finalizePager needs a live player, so it runs before finalizeAudio releases it.
     * This can run twice, from the back button and again from onStop; the second pass finds the
     * player already null.
     */
    private void finalizeStory() {
        finalizePager();
        finalizeAudio();
        book = null;
        pages = null;
        storyPagerAdapter = null;
        storyPager = null;
    }

    /**
     * Drops the focus listener first, so a later askForFocus builds a new one, then stops any
     * running track.
     */
    public void finalizePager() {
        afChangeListener = null;
        stopAudio();
    }

    /**
     * Loads a track in two halves: doInBackground stops any running track and sets the data source
     * off the main thread, and onPostExecute starts asynchronous preparation on the main thread,
     * whose completion fires onPrepared.
     */
    private class PrepareMedia extends AsyncTask<String, Void, Void> {
        String audioPath;

        @Override
        protected Void doInBackground(String... audioURIs) {
            try {
                if (player != null) {
                    if (player.isPlaying() || playerState == MediaPlayerState.STARTED) {
                        player.stop();
                        player.reset();
                        playerState = MediaPlayerState.IDLE;
                    }
                    audioPath = audioURIs[0];
                    // The URI is treated as a path relative to the app's internal files directory;
                    // for example "s1/p2.mp3" becomes the files directory followed by
                    // "/s1/p2.mp3".
                    player.setDataSource(context.getFilesDir() + "/" + audioPath);
                    playerState = MediaPlayerState.INITIALIZED;
                }
            } catch (Exception e) {
                // On failure the player is replaced by a fresh IDLE one, so onPostExecute takes
                // its retry branch.
                e.printStackTrace();
                Crashlytics.log("ERROR: ON PLAYING AUDIO IN STORY");
                resetPlayer();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void V) {

            try {
                if (player != null && playerState == MediaPlayerState.INITIALIZED) {
                    player.prepareAsync();
                } else {
                    // With no player, or a state other than INITIALIZED, a fresh player receives
                    // the same path and starts preparing; the state is set to PREPARED as soon as
                    // prepareAsync returns, and onPrepared sets it again when loading ends.
                    resetPlayer();
                    player.setDataSource(context.getFilesDir() + "/" + audioPath);
                    player.prepareAsync();
                    playerState = MediaPlayerState.PREPARED;
                }
            } catch (IllegalStateException e) {
                // Any failure here leaves a fresh IDLE player with no track loaded.
                e.printStackTrace();
                if (player != null)
                    resetPlayer();
            } catch (Exception e) {
                e.printStackTrace();
                resetPlayer();
            }
        }

    }
    /**
     * Reads the narrator volume from preferences off the main thread and applies it to the player
     * on the main thread; it runs once per onResume, on whichever player exists at that moment.
     */
    private class SetReadingVolume extends AsyncTask<Void, Void, Integer> {

        public SetReadingVolume() {

        }

        @Override
        protected Integer doInBackground(Void... Voids) {
            // Retrieve user prefs to set reading volume
            Integer narratorVolume;
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
                // Defaults to full volume (100) when the key was never saved; a failure falls back
                // to 0, which the mapping below turns into silence.
                narratorVolume = sharedPreferences.getInt("narratorVolume", 100);
            } catch(Exception e) {
                e.printStackTrace();
                narratorVolume = 0;
                if (!isFinishing()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_other), Toast.LENGTH_LONG).show();
                }
            }
            return narratorVolume;
        }

        @Override
        protected void onPostExecute(Integer narratorVolume) {
            try {
                // Maps the 0..100 slider value onto a logarithmic gain. For example, 0 gives 0.0,
                // 50 gives about 0.15, 90 gives 0.5 and 99 gives 1.0; 100 is held at 1.0.
                float volume = (float) Math.min(1.0, 1.0 - Math.log(100 - narratorVolume) / Math.log(100));
                // setVolume is called only when a player exists and the tracked state is one of
                // those listed; if it throws, the player is replaced by a fresh one.
                if (player != null &&
                        (playerState == MediaPlayerState.IDLE
                                || playerState == MediaPlayerState.INITIALIZED
                                || playerState == MediaPlayerState.STOPPED
                                || playerState == MediaPlayerState.PREPARED
                                || playerState == MediaPlayerState.STARTED
                                || playerState == MediaPlayerState.PAUSED
                                || playerState == MediaPlayerState.PLAYBACK_COMPLETE))
                    player.setVolume(volume, volume);
            } catch (Exception e) {
                resetPlayer();
            }
        }

    }

    /**
     * An intent with no extras throws here and ends in the toast, leaving the content view unset.
     * setContentView must come before the other two calls because both look up views in that
     * layout. The adapter also calls this when pages has been cleared, which inflates the layout
     * again and replaces the pager and adapter.
     */
    private void prepareStory() {

        try {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            book = (Book) extras.get("book");
            pages = getIntent().getParcelableArrayListExtra("pages");

            // A null book leaves the two flags as they were.
            if (book != null) {
                useAudio = book.getAudioOn();
                useText = book.getTextOn();
            }
            setContentView(R.layout.story_pager);
            initializePaging();
            setButtonsHandlers();

        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.error_other), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The button backgrounds are set from the two flags first, so they match the state each
     * handler then flips; every handler plays the click sound before acting.
     */
    private void setButtonsHandlers() {
        //Set initial states for text and audio buttons
        if(useAudio) {
            Drawable image = getResources().getDrawable(R.drawable.audioon_button);
            findViewById(R.id.audio_button).setBackground(image);
        } else {
            Drawable image = getResources().getDrawable(R.drawable.audiooff_button);
            findViewById(R.id.audio_button).setBackground(image);
        }
        if(useText) {
            Drawable image = getResources().getDrawable(R.drawable.texton_button);
            findViewById(R.id.text_button).setBackground(image);
        } else {
            Drawable image = getResources().getDrawable(R.drawable.textoff_button);
            findViewById(R.id.text_button).setBackground(image);
        }

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                soundPool.play(clickSoundId, 1,1,0, 0, 1);
                //Exit the story and return to main menu activity
                View progressView = ((Activity) context).findViewById(R.id.activity_progress);
                if (progressView != null)
                progressView.setVisibility(View.VISIBLE);
                // The exit event is logged only while a book is loaded; its page number is the
                // pager index, which counts from the last page because the adapter reverses the
                // list.
                if (Story.book != null) {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(Story.book.getId()));
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, Story.book.getName());
                    if (Story.this.storyPager != null)
                        params.putInt(Params.PAGE_NUMBER, Story.this.storyPager.getCurrentItem());
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Story");
                    mFirebaseAnalytics.logEvent(Events.EXIT_STORY, params);
                }
                // FLAG_ACTIVITY_CLEAR_TOP reuses a MainMenu already in the task and closes
                // whatever sits above it; finalizeStory then runs at once instead of waiting for
                // onStop.
                Intent intent = new Intent(Story.this, MainMenu.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                finalizeStory();
            }
        });

        findViewById(R.id.left_arrow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With five pages the pager opens at index 4, showing pages.get(0); a tap moves to
                // index 3, which shows pages.get(1). At index 0 nothing happens.
                soundPool.play(clickSoundId, 1,1,0, 0, 1);
                // Left arrow forwards to the next page from right to left
                if (storyPager != null && storyPager.getCurrentItem() - 1 >= 0)
                    storyPager.setCurrentItem(storyPager.getCurrentItem() - 1);
            }
        });

        findViewById(R.id.right_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the index up by one, toward the first page of the list; from index 3 of
                // five pages it goes to index 4, which shows pages.get(0).
                soundPool.play(clickSoundId, 1,1,0, 0, 1);
                // Right arrow backs to the previous page from left to right
                if (storyPager != null && pages != null && storyPager.getCurrentItem() + 1 <= pages.size())
                    storyPager.setCurrentItem(storyPager.getCurrentItem() + 1);
            }
        });

        findViewById(R.id.audio_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning audio off stops a running track; turning it on starts nothing here.
                soundPool.play(clickSoundId, 1,1,0, 0, 1);

                // If audio is on, toggle mute
                if(useAudio) {
                    Drawable image = getResources().getDrawable(R.drawable.audiooff_button);
                    findViewById(R.id.audio_button).setBackground(image);
                    stopAudio();
                    useAudio = false;
                } else
                    // If audio is off, set it to to audio on
                {
                    Drawable image = getResources().getDrawable(R.drawable.audioon_button);
                    findViewById(R.id.audio_button).setBackground(image);

                    useAudio = true;
                }
            }
        });

        findViewById(R.id.text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches set the same adapter on the pager again so its page fragments are
                // rebuilt; the current index is saved first and restored afterwards so the reader
                // stays on the same page.
                soundPool.play(clickSoundId, 1,1,0, 0, 1);

                //If text is on, set it to hide the text
                if(useText) {
                    Drawable image = getResources().getDrawable(R.drawable.textoff_button);
                    findViewById(R.id.text_button).setBackground(image);

                    useText = false;
                    if (storyPager != null) {
                        int r = storyPager.getCurrentItem();

                        storyPager.setAdapter(storyPagerAdapter);
                        storyPager.setCurrentItem(r);
                    }
                //If text is off, set it to show the text
                } else {
                    Drawable image = getResources().getDrawable(R.drawable.texton_button);
                    findViewById(R.id.text_button).setBackground(image);

                    useText = true;
                    if (storyPager != null) {
                        int r = storyPager.getCurrentItem();
                        storyPager.setAdapter(storyPagerAdapter);
                        storyPager.setCurrentItem(r);
                    }
                }
            }
        });

    }

    /**
     * Shows the controls, then fades them: they fade in over one second, the fade-out starts at
     * three seconds and lasts one, and at about four seconds onAnimationEnd hides all five. The
     * arrows appear only where a neighbouring page exists; with five pages and currentPage 4, the
     * right arrow stays gone and the left one is shown. book must be non-null whenever storyPager
     * is, because these checks dereference it.
     */
    public void createButtonsAnimation() {
        backButton    =   (Button) this.findViewById(R.id.back_button);
        leftButton  =   (Button) this.findViewById(R.id.left_arrow);
        rightButton  =   (Button) this.findViewById(R.id.right_arrow);
        audioButton   = (Button) this.findViewById(R.id.audio_button);
        textButton = (Button) this.findViewById(R.id.text_button);

        backButton.setVisibility(View.VISIBLE);
        if(storyPager != null && storyPager.currentPage  < book.getNumberOfPages() - 1)
            rightButton.setVisibility(View.VISIBLE);
        else
            rightButton.setVisibility(View.GONE);
        if(storyPager != null && storyPager.currentPage > 0)
            leftButton.setVisibility(View.VISIBLE);
        else
            leftButton.setVisibility(View.GONE);

        audioButton.setVisibility(View.VISIBLE);
        textButton.setVisibility(View.VISIBLE);

        AnimationSet fadeAnimations = new AnimationSet(true);
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(1000);
        fadeOutAnimation.setStartOffset(3000);
        fadeOutAnimation.setDuration(1000);

        fadeAnimations.addAnimation(fadeInAnimation);
        fadeAnimations.addAnimation(fadeOutAnimation);
        // Fill before and after hold the start and end alpha outside the run, until onAnimationEnd
        // sets the buttons to GONE.
        fadeAnimations.setFillBefore(true);
        fadeAnimations.setFillAfter(true);
        fadeAnimations.setFillEnabled(true);
        fadeAnimations.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) { }

            @Override
            public void onAnimationEnd(Animation arg0) {

                // Hides every control, arrows included, whether or not it was animated; the next
                // call to this method makes them visible again.
                backButton  .setVisibility(View.GONE);
                leftButton  .setVisibility(View.GONE);
                rightButton .setVisibility(View.GONE);
                audioButton .setVisibility(View.GONE);
                textButton  .setVisibility(View.GONE);
                backButton.clearAnimation();
                audioButton.clearAnimation();
                textButton.clearAnimation();

            }

        });

        backButton.setAnimation(fadeAnimations);
        if(storyPager != null && storyPager.currentPage > 0)
            leftButton  .setAnimation(fadeAnimations);
        if(storyPager != null && storyPager.currentPage < book.getNumberOfPages() - 1)
            rightButton.setAnimation(fadeAnimations);
        audioButton.setAnimation(fadeAnimations);
        textButton.setAnimation(fadeAnimations);

        backButton.startAnimation(fadeAnimations);
        if(storyPager != null && storyPager.currentPage > 0)
            leftButton  .startAnimation(fadeAnimations);
        if(storyPager != null && storyPager.currentPage < book.getNumberOfPages() - 1)
            rightButton.startAnimation(fadeAnimations);
        audioButton.startAnimation(fadeAnimations);
        textButton.startAnimation(fadeAnimations);
    }

    /**
     * A reading event with the onCreate start time and the current end time is stored only when
     * the application has a current user; the analytics event is logged either way. book must be
     * loaded.
     */
    public void trackFinishedStory() {
        // Track currentUser who finished the story
        endTime = new Date();
        if (((AsyncApplication) getApplication()).currentUser != null) {
            int currentUserId = ((AsyncApplication) getApplication()).currentUser.getUserId();
            ReadingEvent.createEntry(context, currentUserId, book.getId(), startTime, endTime);
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Story");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, book.getName());
        mFirebaseAnalytics.logEvent(Events.FINISH_STORY, params);
    }


    //Show dialog when user clicks on the menu key.
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the settings dialog and is still passed to the superclass; other keys
        // go only to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                showSettings();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each value is read first with -1 as a not-saved marker, so a missing key gives the dialog's
     * own defaults: 50 for both volumes and font index 0. Saving writes all three back to the same
     * preferences file.
     */
    protected void showSettings() {

        int bgVolume, narratorVolume, usedFontIndex;

        settings = getSharedPreferences(APP_PREFS, MODE_PRIVATE);

        if (settings.getInt("bgVolume", -1) != -1)
            bgVolume = settings.getInt("bgVolume", 50);
        else
            bgVolume = 50;

        if (settings.getInt("narratorVolume", -1) != -1)
            narratorVolume = settings.getInt("narratorVolume", 50);
        else
            narratorVolume = 50;

        if (settings.getInt("usedFontIndex", -1) != -1)
            usedFontIndex = settings.getInt("usedFontIndex", 0);
        else
            usedFontIndex = 0;

        // Built with the app theme and no title; the close button dismisses it without saving.
        settingsDialog = new Dialog(context, R.style.AppTheme);
        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setContentView(R.layout.settings_dialog);
        settingsDialog.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPool.play(clickSoundId, 1,1,0, 0, 1);
                if (settingsDialog != null)
                    settingsDialog.dismiss();
            }
        });

        SeekBar bgVolumeSeekBar = (SeekBar) settingsDialog.findViewById(R.id.bgVolume);
        // Both sliders run from 0 to 100, the range SetReadingVolume maps to a gain.
        bgVolumeSeekBar.setMax(100);
        bgVolumeSeekBar.setProgress(bgVolume);

        SeekBar narratorVolumeSeekBar = (SeekBar) settingsDialog.findViewById(R.id.readingVolume);
        narratorVolumeSeekBar.setMax(100);
        narratorVolumeSeekBar.setProgress(narratorVolume);

        TextView bgVolumeLabel = (TextView)settingsDialog.findViewById(R.id.bgVolumeLabel);
        // The label font is loaded from the app assets each time the dialog opens.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "norvora.ttf");
        bgVolumeLabel.setTypeface(myTypeface);

        TextView readingVolumeLabel = (TextView)settingsDialog.findViewById(R.id.readingVolumeLabel);
        readingVolumeLabel.setTypeface(myTypeface);

        TextView usedFontLabel = (TextView)settingsDialog.findViewById(R.id.usedFontLabel);
        usedFontLabel.setTypeface(myTypeface);

        Button saveSettingsButton = (Button)settingsDialog.findViewById(R.id.saveSettingsButton);
        saveSettingsButton.setTypeface(myTypeface);

        //Add font chooser
        ArrayList<String> fonts = new ArrayList<>();
        // The saved value is the selected position in this four-entry list, not the label, so the
        // order of the entries fixes what each stored index means.
        fonts.add("خط ميرياد");
        fonts.add("خط عصافير");
        fonts.add("خط النسخ");
        fonts.add("خط الرقعة");
        ArrayAdapter fontListAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, fonts);
        fontListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner usedFontSpinner = (Spinner) settingsDialog.findViewById(R.id.usedFont);
        usedFontSpinner.setAdapter(fontListAdapter);
        usedFontSpinner.setSelection(usedFontIndex);

        Button saveSettings = (Button)settingsDialog.findViewById(R.id.saveSettingsButton);
        saveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Set sound feedback
                soundPool.play(clickSoundId, 1,1,0, 0, 1);

                int bgVolume = ((SeekBar) settingsDialog.findViewById(R.id.bgVolume)).getProgress();
                int narratorVolume = ((SeekBar) settingsDialog.findViewById(R.id.readingVolume)).getProgress();
                int usedFontIndex = ((Spinner) settingsDialog.findViewById(R.id.usedFont)).getSelectedItemPosition();


                // commit writes synchronously on the main thread. Within this class only
                // narratorVolume is read back, by SetReadingVolume on the next onResume; the
                // background volume and font index are only stored here.
                SharedPreferences.Editor editor = settings.edit();

                // Set background volume
                editor.putInt("bgVolume", bgVolume);

                // Set narrator volume
                editor.putInt("narratorVolume", narratorVolume);

                // Set default used font
                editor.putInt("usedFontIndex", usedFontIndex);

                // Apply changes
                editor.commit();

                settingsDialog.dismiss();
                Toast.makeText(context, getString(R.string.settings_saved_successfully), Toast.LENGTH_SHORT).show();

            }
        });

        // The dialog is shown only while the activity is not finishing, so no window is added for
        // an activity that is closing.
        if (!isFinishing()) {settingsDialog.show();}
    }

    @Override
    public void onBackPressed() {
        // Logs the same exit event as the back button but without its null checks, so book and
        // storyPager must be set; MainMenu starts without CLEAR_TOP, and the static story state is
        // cleared later by onStop.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(book.getId()));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, book.getName());
        params.putInt(Params.PAGE_NUMBER, storyPager.getCurrentItem());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Story");
        mFirebaseAnalytics.logEvent(Events.EXIT_STORY, params);
        startActivity(new Intent(this, MainMenu.class));
        finish();
    }

    private void initializePaging() {

        /** Getting a reference to ViewPager from the layout */
        storyPagerAdapter = new StoryPagerAdapter(getSupportFragmentManager());
        // Opening on the last index shows pages.get(0), the first page of the list, because the
        // adapter reverses indices; with five pages that is index 4.
        storyPager = (StoryPager) findViewById(R.id.story_pager_pager);
        storyPager.setAdapter(storyPagerAdapter);
        // Keep only 1 fragment open on the left and right sides (when page is flipping).
        storyPager.setOffscreenPageLimit(1);
        if (pages != null)
            storyPager.setCurrentItem(pages.size() - 1);


    }

    /**
     * The Adapter which renders the pages in their respective Fragments
     *
     */
    private class StoryPagerAdapter extends FragmentStatePagerAdapter {

        public StoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Index i shows pages.get(size - 1 - i): with five pages, index 0 shows the fifth page
            // and index 4 the first. If finalizeStory has cleared pages while the pager still
            // requests items, prepareStory reloads them from the intent first.
            if (pages != null)
                return StoryPageFragment.newInstance(pages.get(pages.size() - 1 - index));
            else {
                prepareStory();
                return StoryPageFragment.newInstance(pages.get(pages.size() - 1 - index));
            }
        }

        @Override
        public int getCount() {
            // Uses the same reload as getItem when pages is null; the count is the list size.
            if (pages != null)
                return pages.size();
            else {
                prepareStory();
                return pages.size();
            }
        }


    }


}
