package com.norvora.qesas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvora.qesas.activities.AsyncApplication;
import com.norvora.qesas.activities.MainMenu;
import com.norvora.qesas.activities.Story;
import com.norvora.qesas.objects.Page;
import com.norvora.qesas.objects.ReadingEvent;
import com.norvora.qesas.objects.User;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGestureDetector;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Reading a downloaded story in Story. */
public class StoryTest extends AppTest {

    private Story openStory(int bookId) throws Exception {
        MainMenu menu = mainMenu();
        install(menu, bookId);
        ShadowDialog.getLatestDialog().findViewById(R.id.readforme).performClick();
        settle();
        return next(Story.class);
    }

    /** The view of the page with this number, as the pager shows it. */
    private static View pageView(Story story, int number) {
        for (Fragment f : story.getSupportFragmentManager().getFragments()) {
            Page page = f.getArguments().getParcelable("page");
            if (page.getPageNumber() == number && f.getView() != null) return f.getView();
        }
        throw new AssertionError("page " + number + " is not shown");
    }

    private static ShadowMediaPlayer narration(Story story) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(story, "player"));
    }

    private void move(Story story, int arrow) {
        story.findViewById(arrow).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        settle();
    }

    @Test
    public void theStoryOpensOnItsFirstPageInTheChosenFont() throws Exception {
        app.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit().putInt("usedFontIndex", 3).commit();
        Story story = openStory(2);

        assertEquals(2, story.storyPager.getCurrentItem());
        View first = pageView(story, 0);
        assertEquals("1", ((TextView) first.findViewById(R.id.page_number)).getText());
        TextView text = first.findViewById(R.id.page_text);
        assertEquals("استيقظ سامي باكراً، فاليوم رحلة إلى البحر.", text.getText());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, story.getResources().getDisplayMetrics()),
                text.getTextSize(), 0.01);
        assertNotNull(((ImageView) first.findViewById(R.id.page_image)).getDrawable());
    }

    @Test
    public void narrationPlaysOnAPageChangeOnlyWhenAudioIsOnAndOnATapOfTheText() throws Exception {
        Story story = openStory(1);
        String files = app.getFilesDir() + "/";

        move(story, R.id.left_arrow);
        assertEquals(DataSource.toDataSource(files + "a1_p2.wav"), narration(story).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, narration(story).getState());

        story.findViewById(R.id.audio_button).performClick();
        move(story, R.id.right_arrow);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, narration(story).getState());

        pageView(story, 0).findViewById(R.id.page_text).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(DataSource.toDataSource(files + "a1_p1.wav"), narration(story).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, narration(story).getState());

        story.findViewById(R.id.text_button).performClick();
        settle();
        assertEquals(View.GONE, pageView(story, 0).findViewById(R.id.page_text).getVisibility());
        story.findViewById(R.id.text_button).performClick();
        settle();
        assertEquals(View.VISIBLE, pageView(story, 0).findViewById(R.id.page_text).getVisibility());
    }

    @Test
    public void narrationIsLeftInAStateThePlayerAllowsAfterItsEndAFocusLossAndAPause() throws Exception {
        // as on a device, a call in a state that does not allow it puts the player in its error state
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Story story = openStory(1);
        move(story, R.id.left_arrow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the track plays to its end
        assertFalse(story.isPlayingAudio());

        move(story, R.id.right_arrow);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // another app plays, then gives focus back
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.IDLE, narration(story).getState());

        move(story, R.id.left_arrow);
        assertTrue(story.isPlayingAudio());
        controller.pause().resume(); // another app takes the screen for a moment
        assertFalse(story.isPlayingAudio());
    }

    @Test
    public void theNarratorVolumeGoesToEachNewPlayer() throws Exception {
        Story story = openStory(1);
        assertEquals(1f, narration(story).getLeftVolume(), 0); // unset counts as 100

        app.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit().putInt("narratorVolume", 90).commit();
        controller.pause().resume();
        settle();
        assertEquals(0.5f, narration(story).getLeftVolume(), 0.001);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPageWhoseImageDoesNotDecodeStillOpens() throws Exception {
        MainMenu menu = mainMenu();
        install(menu, 3);
        Files.write(new File(app.getFilesDir(), "i3_p1.webp").toPath(), new byte[]{'R', 'I', 'F', 'F'});
        ShadowDialog.getLatestDialog().findViewById(R.id.readforme).performClick();
        settle();
        Story story = next(Story.class);
        assertEquals("1", ((TextView) pageView(story, 0).findViewById(R.id.page_number)).getText());
    }

    @Test
    public void arrowsTurnOnePageAndTheLastPageLogsOneReading() throws Exception {
        User reader = LaunchTest.reader(21, "سارة");
        User.createUser(app, reader);
        ((AsyncApplication) app).currentUser = reader;
        Story story = openStory(2);

        move(story, R.id.right_arrow); // already on the first page
        assertEquals(2, story.storyPager.getCurrentItem());
        move(story, R.id.left_arrow);
        assertEquals(1, story.storyPager.getCurrentItem());
        assertEquals(0, ReadingEvent.getReadingLog(app, 21).size());
        move(story, R.id.left_arrow);
        move(story, R.id.left_arrow); // already on the last page
        assertEquals(0, story.storyPager.getCurrentItem());
        assertEquals(1, ReadingEvent.getReadingLog(app, 21).size());
        assertEquals(2, ReadingEvent.getReadingLog(app, 21).get(0).getBookId());

        for (int id : new int[]{R.id.back_button, R.id.audio_button, R.id.text_button}) {
            story.findViewById(id).setVisibility(View.GONE);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0);
        story.storyPager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        story.storyPager.dispatchTouchEvent(up);
        // Robolectric's gesture detector takes the touches but leaves confirming the tap to the test
        GestureDetector detector = ShadowGestureDetector.getLastActiveDetector();
        assertEquals(up, shadowOf(detector).getOnTouchEventMotionEvent());
        ((GestureDetector.OnDoubleTapListener) shadowOf(detector).getListener()).onSingleTapConfirmed(up);
        assertEquals(View.VISIBLE, story.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.VISIBLE, story.findViewById(R.id.audio_button).getVisibility());
    }

    @Test
    public void theMenuKeyOpensSettingsThatAreSaved() throws Exception {
        Story story = openStory(3);
        story.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());

        ((SeekBar) settings.findViewById(R.id.bgVolume)).setProgress(30);
        ((SeekBar) settings.findViewById(R.id.readingVolume)).setProgress(60);
        ((Spinner) settings.findViewById(R.id.usedFont)).setSelection(2);
        settings.findViewById(R.id.saveSettingsButton).performClick();

        SharedPreferences prefs = app.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        assertEquals(30, prefs.getInt("bgVolume", -1));
        assertEquals(60, prefs.getInt("narratorVolume", -1));
        assertEquals(2, prefs.getInt("usedFontIndex", -1));
    }

    @Test
    public void backReturnsToTheMenu() throws Exception {
        Story story = openStory(3);
        story.onBackPressed();
        assertTrue(story.isFinishing());
        next(MainMenu.class);
        assertTrue(new File(app.getFilesDir(), "i3_p1.webp").exists());
    }
}
