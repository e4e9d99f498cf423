/*
 * Drives MainMenu under Robolectric and checks what it leaves behind: toasts, dialogs, started
 * intents, the background player's shadow, and the appPrefs and apprater preference files.
 * Activities come from the AppTest helpers mainMenu, launch and next, and settle is called after
 * actions whose effects are asserted. Dialogs are read as the latest one Robolectric recorded. A
 * test that expects its own dialog therefore first dismisses the age dialog that a first run
 * opens. The rater tests seed the apprater counters before a launch.
 */
package com.norvora.qesas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ActivityChooserModel;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ShareActionProvider;

import com.norvora.qesas.activities.AsyncApplication;
import com.norvora.qesas.activities.MainMenu;
import com.norvora.qesas.activities.Profile;
import com.norvora.qesas.activities.Splash;
import com.norvora.qesas.common.AppRater;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** The main menu's own jobs: rating, settings, music, the user menu, first run and the rater. */
public class MenuTest extends AppTest {

    /**
     * Opens a preference file in private mode. appPrefs holds the settings and apprater holds the
     * rating prompt's counters.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Opens the user menu and chooses an item of it. */
    private PopupMenu userMenu(MainMenu menu, int item) {
        // Each click builds a fresh popup, which Robolectric records as the latest, so the caller
        // gets the menu just opened.
        menu.findViewById(R.id.user_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // An item of 0 only opens the menu so its items can be inspected. Otherwise the item is
        // chosen through the popup's listener, as a tap would choose it.
        if (item != 0) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
            settle();
        }
        return popup;
    }

    /**
     * On a first run the age dialog sits on top. Dismissing it keeps getLatestDialog from
     * returning it instead of the dialog a test is after.
     */
    private void dismissAgeDialog() {
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void aRatingIsSentAndTheBookTakesTheBackendsAverage() {
        MainMenu menu = mainMenu();
        // Rating book 3 in its dialog opens a confirmation, which becomes the latest dialog.
        Dialog book = tapBook(menu, 3);
        ((RatingBar) book.findViewById(R.id.book_userrating)).setRating(3);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // After confirming, the local rating takes the average the backend returns. The bar in the
        // still open book dialog shows that average too.
        assertEquals(app.getString(R.string.rating_update_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(4.0, Book.getBookById(app, 3).getUserRating(), 0); // (5 + 3) / 2
        assertEquals(4f, ((RatingBar) book.findViewById(R.id.book_userrating)).getRating(), 0);
    }

    @Test
    public void settingsAreSavedAndReadBackAndTheMusicFollowsTheSlider() {
        MainMenu menu = mainMenu();
        dismissAgeDialog();
        userMenu(menu, R.id.action_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.bgVolume)).setProgress(90);
        // The player is private to MainMenu, so reflection reads it. Moving the slider to 90 must
        // change its volume at once, before any save.
        ShadowMediaPlayer music = shadowOf((MediaPlayer) ReflectionHelpers.getField(menu, "mPlayer"));
        assertEquals(0.5f, music.getLeftVolume(), 0.001);
        ((SeekBar) settings.findViewById(R.id.readingVolume)).setProgress(40);
        ((Spinner) settings.findViewById(R.id.usedFont)).setSelection(3);
        // Only the save button writes the three keys checked below.
        settings.findViewById(R.id.saveSettingsButton).performClick();
        settle();
        assertEquals(90, prefs("appPrefs").getInt("bgVolume", -1));
        assertEquals(40, prefs("appPrefs").getInt("narratorVolume", -1));
        assertEquals(3, prefs("appPrefs").getInt("usedFontIndex", -1));

        // The menu key opens settings a second time, and the dialog must start from the saved
        // values.
        menu.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(90, ((SeekBar) again.findViewById(R.id.bgVolume)).getProgress());
        assertEquals(40, ((SeekBar) again.findViewById(R.id.readingVolume)).getProgress());
        assertEquals(3, ((Spinner) again.findViewById(R.id.usedFont)).getSelectedItemPosition());
    }

    @Test
    public void theTrackOfTheHourPlaysAtTheStoredVolume() {
        prefs("appPrefs").edit().putInt("bgVolume", 90).commit();
        MainMenu menu = mainMenu();
        MediaPlayer player = ReflectionHelpers.getField(menu, "mPlayer");
        ShadowMediaPlayer music = shadowOf(player);
        // The track follows the hour of day: from 18 on, night_bgm, otherwise day_bgm. So 19:00
        // expects night_bgm and 09:00 expects day_bgm.
        int track = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 18 ? R.raw.night_bgm : R.raw.day_bgm;
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + track)),
                music.getDataSource());
        // The music must be playing and looping, at the 0.5 that the settings test also expects
        // for a stored 90.
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        assertTrue(player.isLooping());
        assertEquals(0.5f, music.getLeftVolume(), 0.001);
    }

    @Test
    public void theUserMenuItemsDoWhatTheySay() {
        MainMenu menu = mainMenu();
        dismissAgeDialog();
        // With one stored reader, the change user item is absent.
        assertNull(userMenu(menu, 0).getMenu().findItem(R.id.action_change_user));

        userMenu(menu, R.id.action_arabi);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.class_title));

        // Choosing share leaves the intent in the ShareActionProvider's chooser model, which is
        // read back through the default history file name.
        PopupMenu popup = userMenu(menu, R.id.action_share);
        assertTrue(popup.getMenu().findItem(R.id.action_share).getActionProvider() instanceof ShareActionProvider);
        Intent share = ActivityChooserModel.get(menu, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.norvora.qesas"));

        userMenu(menu, R.id.action_settings);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.saveSettingsButton));

        // With activity checking on, starting an intent that nothing resolves fails, so the first
        // rate tap shows the fallback toast.
        shadowOf(app).checkActivities(true);
        userMenu(menu, R.id.action_rate);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate).performClick();
        assertEquals(app.getString(R.string.couldnt_call_market), ShadowToast.getTextOfLatestToast());
        // Registering a store activity for the market URI lets the second tap start it. The
        // started intent's data is what gets compared.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norvora.qesas"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        userMenu(menu, R.id.action_rate);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate).performClick();
        assertEquals(market.getData(), shadowOf(app).getNextStartedActivity().getData());
        shadowOf(app).checkActivities(false);

        // Feedback starts a chooser that wraps an ACTION_SEND addressed to the support mailbox.
        userMenu(menu, R.id.action_feedback);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Two more stored readers and a rerun of onCreate make change user appear, and choosing it
        // leads to Splash.
        User.createUser(app, LaunchTest.reader(11, "سارة"));
        User.createUser(app, LaunchTest.reader(12, "علي"));
        ((AsyncApplication) app).onCreate(); // the next start of the app
        userMenu(menu, R.id.action_change_user);
        next(Splash.class);
    }

    @Test
    public void theFirstRunAsksForTheAgeAndLeadsToTheProfileOnlyOnce() {
        MainMenu menu = mainMenu();
        // A first run shows the age dialog. Saving closes it and opens Profile.
        Dialog age = ShadowDialog.getLatestDialog();
        assertTrue(age.isShowing());
        age.findViewById(R.id.save_profile).performClick();
        assertFalse(age.isShowing());
        next(Profile.class);

        // A second launch must add no dialog, so the latest is still the one closed above.
        launch(MainMenu.class, new Intent(app, MainMenu.class));
        assertSame(age, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRaterAsksAfterTenLaunchesAndThreeDays() {
        // 4 * 24 * 3600 * 1000L is 345,600,000 ms, four days back, which is past the three day
        // wait.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        // Seeded at 8, this start counts 9, one short of ten, so no rater appears.
        prefs("apprater").edit().putLong("launch_count", 8).putLong("date_firstlaunch", fourDaysAgo).commit();
        mainMenu();
        dismissAgeDialog();
        assertEquals(9, prefs("apprater").getLong("launch_count", 0));

        // The tenth launch shows the rater. Later resets the count to 0.
        launch(MainMenu.class, new Intent(app, MainMenu.class));
        Dialog rater = ShadowDialog.getLatestDialog();
        assertNotNull(rater.findViewById(R.id.btn_rate));
        rater.findViewById(R.id.btn_later).performClick();
        settle();
        assertEquals(0, prefs("apprater").getLong("launch_count", -1));

        // Seeded at 20, this launch counts 21 and shows the rater. After don't rate sets
        // dontshowagain, the next launch leaves the count at 21.
        prefs("apprater").edit().putLong("launch_count", 20).putLong("date_firstlaunch", fourDaysAgo).commit();
        launch(MainMenu.class, new Intent(app, MainMenu.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dontrate).performClick();
        settle();
        assertTrue(prefs("apprater").getBoolean("dontshowagain", false));
        launch(MainMenu.class, new Intent(app, MainMenu.class));
        assertEquals(21, prefs("apprater").getLong("launch_count", 0));
    }

    @Test
    public void theCommonRaterKeepsTheSameRules() {
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        MainMenu menu = mainMenu();
        dismissAgeDialog();
        // Seeding after the menu's own launch leaves only the direct calls below to move the
        // counters.
        prefs("apprater").edit().clear().putLong("launch_count", 8).putLong("date_firstlaunch", fourDaysAgo).commit();
        Dialog before = ShadowDialog.getLatestDialog();

        // The first call goes from 8 to 9 and shows nothing. The second reaches 10 and shows the
        // rater.
        AppRater.app_launched(menu);
        assertSame(before, ShadowDialog.getLatestDialog());
        AppRater.app_launched(menu);
        Dialog rater = ShadowDialog.getLatestDialog();
        // From AppRater, later clears both the count and the first launch date to 0.
        rater.findViewById(R.id.btn_later).performClick();
        assertEquals(0, prefs("apprater").getLong("launch_count", -1));
        assertEquals(0, prefs("apprater").getLong("date_firstlaunch", -1));

        // Reseeded at 9, one call reaches 10 and prompts. After don't rate, the next call leaves
        // the count at 10.
        prefs("apprater").edit().putLong("launch_count", 9).putLong("date_firstlaunch", fourDaysAgo).commit();
        AppRater.app_launched(menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dontrate).performClick();
        AppRater.app_launched(menu);
        assertTrue(prefs("apprater").getBoolean("dontshowagain", false));
        assertEquals(10, prefs("apprater").getLong("launch_count", 0));
    }
}
