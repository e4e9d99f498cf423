/*
 * A ViewPager that plays a page-flip sound whenever a page is selected and drives its hosting
 * Story activity. Single taps and reaching the first or last position trigger the activity's
 * button animation, reaching position 0 records a finished reading, and with audio enabled each
 * selected page's audio is played. Pager positions map to Story.pages in reverse order. The
 * constructor requires the context to be a Story, and the sound pool it builds is released when
 * the view is detached.
 */
package com.norvora.qesas.adapters;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.norvora.qesas.R;
import com.norvora.qesas.activities.Story;
import com.norvora.qesas.objects.Page;

public class StoryPager extends ViewPager {

    final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;

    /**
     * onDown returns true so the detector treats the gesture as handled and can go on to confirm
     * single taps.
     */
    GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (_context != null)
                ((Story) _context).createButtonsAnimation();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };
    Context _context;
    GestureDetector gestureDetector;
    OnPageChangeListener pageChangeListener;
    Story _story;
    /**
     * Holds the selected pager position; the Page local in onPageSelected shares this name but is
     * a different variable.
     */
    public int currentPage = 0;
    int flipSoundId;
    SoundPool soundPool;

    public StoryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // API 21+ uses the builder, while older devices use the legacy constructor on the music
        // stream; both allow up to three sounds at once.
        if(SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(3)
                    .build();
        } else {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        }
        flipSoundId = soundPool.load(getContext(), R.raw.page_flip, 1);
        _context = context;
        gestureDetector = new GestureDetector(context, onGestureListener);
        // Throws ClassCastException if the pager is inflated in any context other than Story.
        _story = (Story) _context;
        _story.resetPlayer();

        pageChangeListener = new OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Plays the flip sound at full left and right volume, priority 0, with no looping
                // and at normal rate.
                soundPool.play(flipSoundId, 1, 1, 0, 0, 1);
                currentPage = position;
                if (_story != null) {
                    // The position is reversed into a page index: with 10 pages, pager item 0
                    // looks up index 9 and item 9 looks up index 0.
                    if (Story.pages != null) {

                        // get the current story page
                        Page currentPage = Page.findPage(Story.pages.size() - 1 - getCurrentItem(), Story.pages);
                        // shouldn't be null but just in case
                        if (currentPage != null) {
                            if (position == 0 || position == Story.pages.size() - 1)
                                _story.createButtonsAnimation();
                            // save reading event
                            if (position == 0)
                                _story.trackFinishedStory();
                            // if audio is on, start playing
                            if (Story.useAudio) {
                                _story.playAudio(currentPage);
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        this.addOnPageChangeListener(pageChangeListener);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because && short-circuits, the gesture detector only sees an event when the ViewPager
        // itself handled it, and the event counts as consumed only if both return true.
        if (gestureDetector != null)
            return super.onTouchEvent(event) && gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Story replaces the pager on each start, so a detached pager is not shown again.
        soundPool.release();
        super.onDetachedFromWindow();
    }
}
