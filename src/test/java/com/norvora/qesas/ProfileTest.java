/*
 * Drives the Profile activity, both as the reader form and as the profile view, against the test
 * backend, whose users map records what was sent. The tests open the form with no current reader
 * and the view once currentReader has stored a reader and made it current. Buttons without ids are
 * found by their visible label through tap. Assertions read the stored users, the backend's copy,
 * toasts and the next started activity. Tests that stop the backend start it again on
 * Backend.PORT, and the photo flows go through the photo dialog, a granted permission and a faked
 * activity result.
 */
package com.norvora.qesas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvora.qesas.activities.AsyncApplication;
import com.norvora.qesas.activities.MainMenu;
import com.norvora.qesas.activities.Profile;
import com.norvora.qesas.activities.Splash;
import com.norvora.qesas.backend.Backend;
import com.norvora.qesas.common.Utility;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.ReadingEvent;
import com.norvora.qesas.objects.User;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** Reader profiles: the form, the profile view with its reading log, pictures and switching. */
public class ProfileTest extends AppTest {

    /**
     * The application is an AsyncApplication, and the tests read and set its currentUser field
     * directly.
     */
    private AsyncApplication application() {
        return (AsyncApplication) app;
    }

    private void fillForm(Profile form, String first, String last) {
        ((EditText) form.findViewById(R.id.first_name)).setText(first);
        ((EditText) form.findViewById(R.id.last_name)).setText(last);
        ((EditText) form.findViewById(R.id.email_address)).setText("reader+1@mail.example");
        // Focusing the birth date opens a DatePickerDialog. 20 May 2016 set there is stored as
        // 2016-05-20, because Calendar.MAY is month 4 counted from 0.
        form.findViewById(R.id.date_of_birth).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2016, Calendar.MAY, 20);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The country spinner follows the order of countr_codes, so the index of EG there selects
        // that entry.
        String[] codes = form.getResources().getStringArray(R.array.countr_codes);
        ((Spinner) form.findViewById(R.id.country)).setSelection(Arrays.asList(codes).indexOf("EG"));
    }

    /**
     * Returns the same activity, so a launch can be saved in one expression.
     */
    private Profile save(Profile form) {
        form.findViewById(R.id.saveSettingsButton).performClick();
        settle();
        return form;
    }

    /** A stored reader who reads now. */
    private User currentReader(int id) {
        // The reader is stored locally and made current, so a launched Profile shows this reader.
        User reader = LaunchTest.reader(id, "سارة");
        User.createUser(app, reader);
        application().currentUser = reader;
        return reader;
    }

    @Test
    public void aNewProfileIsCreatedWithTheIdTheBackendGives() {
        MainMenu menu = mainMenu();
        // With no current reader, the profile button opens an empty form.
        menu.findViewById(R.id.profile_button).performClick();
        Profile form = next(Profile.class);
        assertNotNull(form.findViewById(R.id.first_name));

        fillForm(form, "ليلى", "سعيد");
        // The backend answers with id 1, and the reader is then stored under it and made current.
        // The profile view follows.
        save(form);

        assertEquals(1, application().currentUser.getUserId());
        User stored = User.getUser(app, 1);
        assertEquals("ليلى", stored.getFirstName());
        assertEquals("2016-05-20", stored.getBirthDate());
        assertEquals("EG", stored.getCountry());
        assertEquals("ليلى", backend.users.get(1).get("fname"));
        assertEquals("reader+1@mail.example", backend.users.get(1).get("email"));
        Profile view = next(Profile.class);
        assertEquals("ليلى سعيد", ((TextView) view.findViewById(R.id.user_fullname)).getText());
    }

    @Test
    public void theFormAsksForNameAndBirthDateAndNeedsTheBackend() throws Exception {
        // Launched with no current reader, Profile shows the form.
        Profile form = launch(Profile.class, new Intent(app, Profile.class));
        ((EditText) form.findViewById(R.id.first_name)).setText("ليلى");
        // With only a first name filled, saving shows fill_fields and sends nothing.
        save(form);
        assertEquals(app.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.users.isEmpty());

        fillForm(form, "ليلى", "سعيد");
        // With the backend stopped, the save fails with failed_to_create_profile.
        backend.stop();
        save(form);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.failed_to_create_profile)));
        // An answer without an id counts as a failure: there is no success toast, the form stays
        // open and nothing is stored.
        form.postProfileSave(new User()); // an answer without an id
        assertFalse(ShadowToast.showedToast(app.getString(R.string.settings_saved_successfully)));
        assertFalse(form.isFinishing());
        assertTrue(User.getStoredUsers(app).isEmpty());

        // Offline, saving a fresh form shows no_internet.
        offline();
        save(launch(Profile.class, new Intent(app, Profile.class)));
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Starts the backend again on its port, undoing the stop above.
        backend.start(Backend.PORT);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theProfileViewShowsNameAgeReadingLogAndChart() throws Exception {
        User reader = currentReader(21);
        // Seven years and ten more days back gives an age of 7. The extra days make sure this
        // year's birthday has already passed.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -7);
        born.add(Calendar.DAY_OF_YEAR, -10);
        reader.setBirthDate(new SimpleDateFormat("yyyy-MM-dd").format(born.getTime()));
        // Book 3 and its cover file in the files directory give the log row a title and an image.
        Book.createBook(app, 3, "النجمة الحائرة", "book_3.png", 2, 5.0, 14, "", "", "", 0, 0, 1);
        Files.copy(new File("stubs/backend/data/books/3/cover.png").toPath(), new File(app.getFilesDir(), "book_3.png").toPath());
        Date end = new Date();
        // A single event of 90,000 ms, shown as 1.5 minutes, that ends now so its date is today's.
        ReadingEvent.createEntry(app, 21, 3, new Date(end.getTime() - 90000), end);

        Profile view = launch(Profile.class, new Intent(app, Profile.class));
        assertEquals("سارة حسن", ((TextView) view.findViewById(R.id.user_fullname)).getText());
        assertEquals("العمر: 7 سنة", ((TextView) view.findViewById(R.id.user_age)).getText());
        ListView log = view.findViewById(R.id.reading_log_list);
        assertEquals(1, log.getAdapter().getCount());
        // The row is built from the adapter directly, so its measured height can be compared with
        // the list's.
        View row = log.getAdapter().getView(0, null, log);
        settle();
        row.measure(0, 0); // the list is as tall as its row, its divider and 20 dp
        // Under the xxhdpi qualifier, dp and px differ, so the expected sum adds 20 dp after
        // conversion to pixels.
        assertEquals(row.getMeasuredHeight() + log.getDividerHeight() + Utility.dpToPx(20, app), log.getLayoutParams().height);
        assertEquals("النجمة الحائرة", ((TextView) row.findViewById(R.id.item_title)).getText());
        assertEquals("مدة القراءة: 1.5 دقيقة", ((TextView) row.findViewById(R.id.item_read_duration)).getText());
        assertTrue(((TextView) row.findViewById(R.id.item_read_date)).getText().toString()
                .contains(new SimpleDateFormat("dd-MM-yyyy").format(end)));
        assertNotNull(((ImageView) row.findViewById(R.id.item_book_cover)).getDrawable());
        // The chart is a WebView whose last loaded URL must carry reader id 21.
        String chart = shadowOf((WebView) view.findViewById(R.id.reading_chart)).getLastLoadedUrl();
        assertTrue(chart, chart.contains("uid=21&r= 1"));

        // Offline, the view shows no_connection and hides the chart.
        offline();
        view = launch(Profile.class, new Intent(app, Profile.class));
        assertEquals(View.VISIBLE, view.findViewById(R.id.no_connection).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.reading_chart).getVisibility());
    }

    @Test
    public void anEditedProfileIsStoredUnderItsOwnId() throws Exception {
        currentReader(21);
        // The edit label turns the view into a form filled from reader 21, whose country is JO.
        Profile view = launch(Profile.class, new Intent(app, Profile.class));
        tap(view, "تعديل");
        assertEquals("سارة", ((EditText) view.findViewById(R.id.first_name)).getText().toString());
        assertEquals("JO", view.getResources().getStringArray(R.array.countr_codes)[((Spinner) view.findViewById(R.id.country)).getSelectedItemPosition()]);

        ((EditText) view.findViewById(R.id.first_name)).setText("سارا");
        // An edit keeps id 21: the local record is replaced rather than added to, and the
        // backend's copy changes as well.
        save(view);
        assertEquals("سارا", User.getUser(app, 21).getFirstName());
        assertEquals(1, User.getStoredUsers(app).size());
        assertEquals("سارا", backend.users.get(21).get("fname"));

        // With the backend stopped, a further edit fails and the local name keeps its last saved
        // value.
        backend.stop();
        ((EditText) view.findViewById(R.id.first_name)).setText("سارو");
        save(view);
        assertEquals(app.getString(R.string.failed_to_create_profile), ShadowToast.getTextOfLatestToast());
        assertEquals("سارا", User.getUser(app, 21).getFirstName());
        // Restarts the backend stopped above.
        backend.start(Backend.PORT);
    }

    @Test
    public void anotherProfileIsAddedAndBecomesTheReader() {
        currentReader(21);
        Profile view = launch(Profile.class, new Intent(app, Profile.class));
        // The new reader label opens an empty form even though a reader is current.
        tap(view, "قارئ جديد");
        assertEquals("", ((EditText) view.findViewById(R.id.first_name)).getText().toString());

        fillForm(view, "علي", "حسن");
        save(view);
        // The save adds a second stored reader and makes it current, under the id it was stored
        // with.
        assertEquals(2, User.getStoredUsers(app).size());
        assertEquals("علي", application().currentUser.getFirstName());
        assertEquals(application().currentUser.getUserId(), User.getUser(app, application().currentUser.getUserId()).getUserId());
    }

    @Test
    public void switchingReadersGoesBackToSplashWhenThereAreSeveral() {
        currentReader(21);
        Profile view = launch(Profile.class, new Intent(app, Profile.class));
        // With one stored reader, the switch button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.switch_users_button).getVisibility());

        User.createUser(app, LaunchTest.reader(22, "علي"));
        // After a second reader and a rerun of onCreate, currentUser is set again to reader 21.
        // The switch button shown then leads to Splash.
        application().onCreate(); // the next start of the app
        application().currentUser = User.getUser(app, 21);
        view = launch(Profile.class, new Intent(app, Profile.class));
        view.findViewById(R.id.switch_users_button).performClick();
        next(Splash.class);
    }

    @Test
    public void aPhotoFromTheCameraOrTheGalleryBecomesTheStoredPicture() throws Exception {
        currentReader(21);
        // The package manager reports a camera for the take photo path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Profile form = launch(Profile.class, new Intent(app, Profile.class));
        tap(form, "تعديل");

        // Choosing take photo requests the camera permission. Once it is granted,
        // ACTION_IMAGE_CAPTURE is started for a result.
        chooseInPhotoDialog(form, R.string.take_photo);
        Intent capture = grant(form, Manifest.permission.CAMERA, Profile.MY_PERMISSIONS_REQUEST_CAMERA);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture result carries a 40 by 40 bitmap in the data extra.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        save(form);
        String photo = User.getUser(app, 21).getProfilePic();
        // The stored name starts with user_pp_. Deleting the file proves it exists and leaves the
        // files directory clear for the gallery step.
        assertTrue(photo, photo.startsWith("user_pp_") && new File(app.getFilesDir(), photo).delete());

        // The view follows the save. Editing again leads to the gallery choice, which needs
        // storage read permission and starts a chooser.
        form = next(Profile.class);
        tap(form, "تعديل");
        chooseInPhotoDialog(form, R.string.pick_from_gallery);
        Intent chooser = grant(form, Manifest.permission.READ_EXTERNAL_STORAGE, Profile.MY_PERMISSIONS_REQUEST_READ_STORAGE);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // the gallery hands back one of its pictures, a file on the device
        Uri picked = Uri.parse("content://gallery.example/images/7");
        File picture = new File("stubs/backend/data/books/1/cover.png").getAbsoluteFile();
        // The picked URI resolves to a one row cursor where every column index is 0 and every
        // string is the stub picture's path. Observer registration and close do nothing.
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public int getCount() { return 1; }
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return picture.getPath(); }
            @Override public void registerContentObserver(ContentObserver observer) { }
            @Override public void close() { }
        });
        // Saving after the gallery result stores a user_pp_ name whose file exists.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        save(form);
        photo = User.getUser(app, 21).getProfilePic();
        assertTrue(photo, photo.startsWith("user_pp_") && new File(app.getFilesDir(), photo).exists());
    }

    @Test
    public void backOpensTheMenu() {
        // The back label leads to MainMenu.
        Profile form = launch(Profile.class, new Intent(app, Profile.class));
        tap(form, "رجوع");
        next(MainMenu.class);
    }

    /** The system's permission dialog: the app asked for it, the reader grants it. */
    private Intent grant(Profile form, String permission, int requestCode) {
        // The app must have asked for this permission. The grant goes to the shadow application
        // and to Profile's callback, and the activity that callback starts for a result is
        // returned.
        assertEquals(permission, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        form.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(form).getNextStartedActivityForResult().intent;
    }

    private void chooseInPhotoDialog(Profile form, int label) {
        // The profile picture opens a list dialog. The item whose text equals the label's string
        // is clicked, and if there is none the test fails.
        form.findViewById(R.id.profile_pic).performClick();
        settle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < dialog.getItems().length; i++) {
            if (dialog.getItems()[i].equals(app.getString(label))) {
                dialog.clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(label));
    }

    /** Taps the button that shows this label. */
    private static void tap(Activity activity, String label) {
        // Gathers every view in the window showing the label. Exactly one must match, so a tap
        // never lands on the wrong button.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals("buttons labelled " + label, 1, found.size());
        found.get(0).performClick();
    }
}
