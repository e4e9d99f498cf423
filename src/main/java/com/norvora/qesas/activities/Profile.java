/*
 * Shows the active user's profile page (age, a reading log list and a reading chart loaded into a
 * WebView), or an editable profile form when the application has no current user; the same form is
 * reused to edit the current user or add a new one. onCreate picks the layout from the
 * application's currentUser, and switchToEditProfile and addNewUserProfile swap in the form and
 * set userToEdit. saveProfile copies the fields into userToEdit and hands it to
 * UserCreationUpdate, while postProfileSave takes the saved user, stores it locally and restarts
 * the activity. Picture selection runs from selectImage through the permission callback to
 * onActivityResult, which writes a JPEG into app files storage and keeps only its file name on
 * userToEdit; LoadBitmapTask reads such a name back off the main thread. One SoundPool plays the
 * click sound for every button and is released in onDestroy.
 */
package com.norvora.qesas.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.norvora.qesas.R;
import com.norvora.qesas.adapters.LogAdapter;
import com.norvora.qesas.common.Events;
import com.norvora.qesas.common.Utility;
import com.norvora.qesas.objects.ReadingEvent;
import com.norvora.qesas.objects.User;
import com.norvora.qesas.webservices.UserCreationUpdate;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements OnTouchListener so that touching the date-of-birth field plays the click sound and
 * opens the date picker.
 */
public class Profile extends Activity implements View.OnTouchListener {

    /**
     * Permission request codes matched in onRequestPermissionsResult; they form a numbering
     * separate from the activity result codes below.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    public static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 0;
    /**
     * Activity result codes checked in onActivityResult to tell a camera capture from a gallery
     * pick.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int SELECT_FILE = 2;
    /**
     * Read once and used to choose the SoundPool constructor.
     */
    final int SDK_VERSION = Build.VERSION.SDK_INT;
    /**
     * The user being shown or edited: currentUser in the profile view, or a fresh User when adding
     * one. saveProfile writes the form into it, and onActivityResult sets its picture file name.
     */
    private User userToEdit;
    /**
     * Set in setDateOfBirthField and also used by the picker's date-set callback, so that method
     * must run before any date is picked.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Built in setDateOfBirthField, then shown by onTouch and by the date field's focus listener.
     */
    private DatePickerDialog dobDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Context context = this;
    /**
     * Shared by every click handler; clickSoundId is the handle returned when the click sound was
     * loaded.
     */
    SoundPool soundPool;
    int clickSoundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SoundPool.Builder is only available from API 21; older devices use the constructor with
        // 3 streams on the music stream.
        if (SDK_VERSION >= 21) {
            soundPool = new SoundPool.Builder().setMaxStreams(3).build();
        } else {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        }
        // The sound loads asynchronously, so the id comes back at once and a play call made before
        // loading finishes can be silent.
        clickSoundId = soundPool.load(this, R.raw.click, 1);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // An active user selects the read-only profile page; without one, the form for creating a
        // profile is shown instead.
        if (((AsyncApplication) this.getApplication()).currentUser != null) {
            // Any exception while building the page is reported to Crashlytics, and the page keeps
            // whatever was set up before the failure.
            try {

                userToEdit = ((AsyncApplication) this.getApplication()).currentUser;
                setContentView(R.layout.activity_user_profile);
                // The switch-users button only appears when the application is in multi-user mode.
                if (!((AsyncApplication) this.getApplication()).multiUserSetup) {
                    View view = findViewById(R.id.switch_users_button);
                    view.setVisibility(View.GONE);
                }
                TextView textView = (TextView) findViewById(R.id.user_age);
                textView.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
                textView = (TextView) findViewById(R.id.user_fullname);
                textView.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));
                textView = (TextView) findViewById(R.id.readingLogLabel);
                textView.setTypeface(Typeface.createFromAsset(getAssets(), "norvora.ttf"));

                // A null or empty picture name skips loading, so the layout's default image stays.
                if (userToEdit.getProfilePic() != null && !userToEdit.getProfilePic().equals("")) {
                    new LoadBitmapTask((ImageView) findViewById(R.id.profile_pic), this.getApplicationContext()).execute(userToEdit.getProfilePic());
                }


                String userBirthDate = userToEdit.getBirthDate();
                // Age in whole years from the stored birth date to today, with both passed as
                // yyyy-MM-dd strings.
                long userAgeYears = Utility.getDateDifferenceInYears(userBirthDate, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

                // This user's reading events, looked up by user id, back the log list below.
                ArrayList<ReadingEvent> readingEventList = ReadingEvent.getReadingLog(this.getApplicationContext(), userToEdit.getUserId());
                LogAdapter logAdapter = new LogAdapter(this, R.layout.log_list_item, readingEventList);

                // The chart page only loads when the network is available; otherwise a
                // no-connection notice takes its place.
                if (Utility.isNetworkAvailable(this.getApplicationContext())) {
                    findViewById(R.id.reading_chart_loading).setVisibility(View.VISIBLE);
                    findViewById(R.id.no_connection).setVisibility(View.GONE);

                    // The value from getReadLastMonth is sent as the r query parameter of the
                    // chart request.
                    int daysSinceCreation = ReadingEvent.getReadLastMonth(this.getApplicationContext(), userToEdit.getUserId());
                    WebView webView = (WebView) findViewById(R.id.reading_chart);
                    // Kept invisible until onPageFinished makes it visible, so the chart does not
                    // appear half-drawn.
                    webView.setVisibility(View.INVISIBLE);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    // Each %Ns specifier inserts the value's string form, so uid 42 with a value
                    // of 30 gives uid=42&r=30 in the query.
                    webView.loadUrl(String.format("https://stats.example/caller.php?page=user&task=readStats&format=json&uid=%1s&r=%2s", userToEdit.getUserId(), daysSinceCreation));
                } else {
                    findViewById(R.id.reading_chart).setVisibility(View.GONE);
                    findViewById(R.id.reading_chart_loading).setVisibility(View.GONE);
                    findViewById(R.id.no_connection).setVisibility(View.VISIBLE);
                }
                ListView listView = (ListView) findViewById(R.id.reading_log_list);
                // The empty view is shown instead of the list when the user has no reading events.
                listView.setEmptyView(findViewById(R.id.empty_view));
                listView.setAdapter(logAdapter);

                // Gives the list a fixed height equal to all its rows, so every entry is laid out
                // at once rather than scrolled inside the list.
                setListViewHeightBasedOnChildren(listView, this.getApplicationContext());

                TextView fullname = (TextView) findViewById(R.id.user_fullname);
                fullname.setText(userToEdit.getFirstName() + " " + userToEdit.getLastName());

                TextView age = (TextView) findViewById(R.id.user_age);
                // The age is passed with a leading space, so an age of 9 fills the label's
                // placeholder with " 9".
                age.setText(String.format(getString(R.string.user_age_label), " " + String.valueOf(userAgeYears)));

                mFirebaseAnalytics.logEvent(Events.OPEN_PROFILE, null);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        } else {
            // No current user: the form opens blank with the date picker starting at today, and
            // loadUserProfile finds userToEdit null and creates a new User.
            setContentView(R.layout.activity_profile);

            prepareProfile(false);
            loadUserProfile();
            mFirebaseAnalytics.logEvent(Events.OPEN_READING_LOG, null);
        }
    }

    /**
     * Opens Splash on top without finishing this activity.
     */
    public void switchUser(View view) {
        startActivity(new Intent(this, Splash.class));
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        mFirebaseAnalytics.logEvent(Events.SWITCH_USER, null);
    }

    /**
     * prepareProfile(true) reads the birth date from userToEdit before the next line reassigns it;
     * this works because onCreate has already set it to currentUser.
     */
    public void switchToEditProfile(View view) {
        setContentView(R.layout.activity_profile);
        prepareProfile(true);
        userToEdit = ((AsyncApplication) this.getApplication()).currentUser;
        loadUserProfile();
    }

    /**
     * A fresh User has no id yet, so saving it goes through the create branch of postProfileSave;
     * the date picker starts at today.
     */
    public void addNewUserProfile(View view) {
        setContentView(R.layout.activity_profile);
        prepareProfile(false);
        userToEdit = new User();
    }

    /**
     * Sets up the date picker, applies the custom font and fills the country spinner with display
     * names. The spinner positions must line up with the countr_codes array, because
     * loadUserProfile and saveProfile map between the two by index.
     */
    private void prepareProfile(boolean textEditable) {

        setDateOfBirthField(textEditable);

        TextView textView = (TextView) findViewById(R.id.profile_title);
        textView.setTypeface(Typeface.createFromAsset(this.getAssets(), "norvora.ttf"));

        textView = (EditText) findViewById(R.id.first_name);
        textView.setTypeface(Typeface.createFromAsset(this.getAssets(), "norvora.ttf"));
        textView.requestFocus();
        textView = (EditText) findViewById(R.id.last_name);
        textView.setTypeface(Typeface.createFromAsset(this.getAssets(), "norvora.ttf"));
        textView = (EditText) findViewById(R.id.email_address);
        textView.setTypeface(Typeface.createFromAsset(this.getAssets(), "norvora.ttf"));
        textView = (EditText) findViewById(R.id.date_of_birth);
        textView.setTypeface(Typeface.createFromAsset(this.getAssets(), "norvora.ttf"));

        Button button = (Button) findViewById(R.id.saveSettingsButton);
        button.setTypeface(Typeface.createFromAsset(this.getAssets(), "norvora.ttf"));

        Spinner spinnerCountry = (Spinner) findViewById(R.id.country);
        ArrayAdapter countriesListAdapter = ArrayAdapter.createFromResource(this,
                R.array.countries_list, R.layout.norvora_spinner);
        spinnerCountry.setAdapter(countriesListAdapter);
    }

    /**
     * Copies userToEdit into the form fields and starts the picture load. The country code is
     * found in countr_codes and its index is selected in the display-name spinner; a code missing
     * from the list gives an index of -1.
     */
    private void loadUserProfile() {
        if (userToEdit != null) {
            EditText editText = (EditText) findViewById(R.id.first_name);
            editText.setText(userToEdit.getFirstName());
            editText = (EditText) findViewById(R.id.last_name);
            editText.setText(userToEdit.getLastName());
            editText = (EditText) findViewById(R.id.email_address);
            editText.setText(userToEdit.getEmail());
            editText = (EditText) findViewById(R.id.date_of_birth);
            editText.setText(userToEdit.getBirthDate());
            Spinner spinnerCountry = (Spinner) findViewById(R.id.country);
            List<String> arrayList = Arrays.asList(getResources().getStringArray(R.array.countr_codes));
            spinnerCountry.setSelection(arrayList.indexOf(userToEdit.getCountry()));

            if (userToEdit.getProfilePic() != null && !userToEdit.getProfilePic().equals("")) {
                new LoadBitmapTask((ImageView) findViewById(R.id.profile_pic), this.getApplicationContext()).execute(userToEdit.getProfilePic());
            }
        } else {
            // Gives saveProfile a blank object to fill when there is no user yet.
            userToEdit = new User();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a MainMenu already in the task and removes the activities
     * above it, including this one; the progress view covers the transition.
     */
    public void backToMainMenu(View view) {
        soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
        findViewById(R.id.menu_progress).setVisibility(View.VISIBLE);
        Intent mainMenuActivity = new Intent(this, MainMenu.class);
        mainMenuActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainMenuActivity);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    /**
     * Measures every row, sums their heights, then adds one divider and 20dp of padding per row.
     * For example, 3 rows of 100px with a 2px divider give 300 + 6 + dpToPx(60). A null adapter
     * leaves the height untouched.
     */
    private static void setListViewHeightBasedOnChildren(ListView listView, Context context) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }
        // UNSPECIFIED mode lets each row take its natural width; during onCreate the list has not
        // been laid out, so getWidth() is 0 in any case.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the convert view, so the adapter may reuse one
            // view for every measurement.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        // Adds 20dp per row on top of the measured heights, so a list of 5 rows gains 100dp.
        int paddingDP = listAdapter.getCount() * 20;
        int paddingPx = Utility.dpToPx(paddingDP, context);
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount())) + paddingPx;

        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
    }

    /**
     * A true argument parses userToEdit's birth date as the picker's starting date. A null or
     * unparsable value is logged, and the picker keeps today, because updateDate starts as new
     * Date().
     */
    private void setDateOfBirthField(boolean loadProfile) {
        View viewById = findViewById(R.id.date_of_birth);
        ((EditText) viewById).setOnTouchListener(this);
        viewById.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dobDialog.show();
                }
            }
        });

        // Locale.US keeps the digits and separators in yyyy-MM-dd fixed whatever the device locale
        // is.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance(Locale.US);
        if (loadProfile) {

            String userToEditDob = userToEdit.getBirthDate();
            Date updateDate = new Date();
            try {
                updateDate = dateFormatter.parse(userToEditDob);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            calendar.setTime(updateDate);
        }

        try {
            // The picker and Calendar.set both use zero-based months (0 is January), so the chosen
            // date passes through unchanged; the time of day left in newDate is dropped by the
            // date-only format.
            dobDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance(Locale.US);
                    newDate.set(year, monthOfYear, dayOfMonth);
                    EditText dobField = (EditText) findViewById(R.id.date_of_birth);
                    dobField.setText(dateFormatter.format(newDate.getTime()));
                }

            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        } catch (IllegalArgumentException e) {
            // If the picker cannot be built with the computed date, the error is logged and
            // dobDialog is not replaced.
            Crashlytics.logException(e);
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * The camera entry is added only on devices that report a camera, which shifts the item
     * positions; this is why the click handler compares labels instead of indexes.
     */
    public void selectImage(View view) {
        try {
            soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
            // Captured when the dialog opens and used to name the gallery target below.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            ArrayList<CharSequence> dialogList = new ArrayList<>();

            boolean hasCamera = getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (hasCamera) {

                dialogList.add(getString(R.string.take_photo));
            }

            dialogList.add(getString(R.string.pick_from_gallery));
            dialogList.add(getString(R.string.cancel));

            final CharSequence[] items = dialogList.toArray(new CharSequence[dialogList.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.add_photo));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                    // A missing camera permission is requested first; once it is granted,
                    // onRequestPermissionsResult starts the capture itself, so the user does not
                    // have to choose again.
                    if (items[item].equals(getString(R.string.take_photo))) {

                        if (ContextCompat.checkSelfPermission(Profile.this, Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(Profile.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                        } else {
                            if (ContextCompat.checkSelfPermission(Profile.this, Manifest.permission.CAMERA)
                                    == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(intent, REQUEST_CAMERA);
                            }
                        }

                    } else if (items[item].equals(getString(R.string.pick_from_gallery))) {
                        // Same flow for storage: request first, and on success
                        // onRequestPermissionsResult opens the gallery picker.
                        if (ContextCompat.checkSelfPermission(Profile.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(Profile.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_STORAGE);
                        } else {
                            if (ContextCompat.checkSelfPermission(Profile.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                Uri imageFolder = Uri.parse(getApplicationContext().getFilesDir().toURI().toString()  + "userpp_" + timeStamp + ".jpg");
                                Intent intent = new Intent(Intent.ACTION_PICK, imageFolder);
                                intent.setType("image/*");
                                // The chooser result comes back to onActivityResult under
                                // SELECT_FILE.
                                startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
                            }
                        }
                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            // Any failure while building the dialog ends in a toast, and the picture is left as it
            // was.
            Crashlytics.logException(e);
            Toast.makeText(getApplicationContext(), R.string.unable_to_set_profile_picture, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs a network connection. First name, last name and date of birth must be non-empty
     * (matches("") is only true for an empty string), but email may be blank. The country is the
     * code at the spinner's position in countr_codes.
     */
    public void saveProfile(View view) {
        soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
        if (Utility.isNetworkAvailable(getApplicationContext())) {
            String firstName = ((EditText) findViewById(R.id.first_name)).getText().toString();
            String lastName = ((EditText) findViewById(R.id.last_name)).getText().toString();
            String emailAddress = ((EditText) findViewById(R.id.email_address)).getText().toString();
            String dateOfBirth = ((EditText) findViewById(R.id.date_of_birth)).getText().toString();
            String[] countries = getResources().getStringArray(R.array.countr_codes);
            String country = countries[((Spinner) findViewById(R.id.country)).getSelectedItemPosition()].trim();
            if (!firstName.matches("") && !lastName.matches("") && !dateOfBirth.matches("")) {
                userToEdit.setFirstName(firstName);
                userToEdit.setLastName(lastName);
                userToEdit.setEmail(emailAddress);
                userToEdit.setBirthDate(dateOfBirth);
                userToEdit.setCountry(country);
                // The activity is passed to the request along with the filled user; the local
                // database is only touched in postProfileSave.
                new UserCreationUpdate(getApplicationContext(), this, userToEdit).execute();
            } else {
                Toast.makeText(getApplicationContext(), R.string.fill_fields, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On success it stamps a login time, creates or updates the local user, then restarts this
     * activity so onCreate rebuilds the page from currentUser.
     */
    public void postProfileSave(User savedUser) {
        // A null user means the request failed, so the server has not stored the profile.
        if (savedUser == null) {
            Toast.makeText(getApplicationContext(), R.string.failed_to_create_profile, Toast.LENGTH_LONG).show();
            return;
        }

        // getTimeInstance formats only the time of day, in the default locale's style.
        DateFormat dfrmt = DateFormat.getTimeInstance();
        // getTimeZone returns GMT for any ID it does not recognize, so the stamp is in GMT either
        // way.
        dfrmt.setTimeZone(TimeZone.getTimeZone("gmt"));
        savedUser.setLogindate(dfrmt.format(new Date()));

        // A nonzero id with no local record creates the user and makes it current. Id 0 goes to
        // the failure toast, and any other id updates the existing record; for example, id 0 fails
        // the first test because of the != 0 check and lands in the second branch.
        if (!(User.userExists(getApplicationContext(), savedUser.getUserId())) && savedUser.getUserId() != 0) {
            User.createUser(getApplicationContext(), savedUser);
            ((AsyncApplication) this.getApplication()).currentUser = savedUser;
            mFirebaseAnalytics.logEvent(Events.CREATE_PROFILE, null);
        } else if (savedUser.getUserId() == 0) {
            Toast.makeText(getApplicationContext(), R.string.failed_to_create_profile, Toast.LENGTH_LONG).show();
            return;
        } else {
            User.updateUser(getApplicationContext(), savedUser);
        }
        Toast.makeText(getApplicationContext(), R.string.settings_saved_successfully, Toast.LENGTH_LONG).show();
        findViewById(R.id.menu_progress).setVisibility(View.VISIBLE);
        // finish followed by startActivity(getIntent()) relaunches the same screen, and with
        // currentUser now set it opens the profile page.
        finish();
        startActivity(getIntent());
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * Each request asks for a single permission, so only the first grant result is checked; an
     * empty array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the gallery launch from selectImage, now that storage access has
                    // been granted.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    Uri imageFolder = Uri.parse(getApplicationContext().getFilesDir().toURI().toString() + "userpp_" + timeStamp + ".jpg");
                    Intent intent = new Intent(Intent.ACTION_PICK, imageFolder);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.you_cannot_proceed_without_permission), Toast.LENGTH_LONG).show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the camera launch from selectImage, now that camera access has been
                    // granted.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.you_cannot_proceed_without_permission), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * A cancelled or failed result leaves everything unchanged. The timestamp in fileName gives
     * each new picture its own file in app storage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String fileName = "user_pp_" + timeStamp + ".jpg";
            if (resultCode == RESULT_OK) {
                if (requestCode == REQUEST_CAMERA) {
                    // With no output URI on the capture intent, the camera returns a small bitmap
                    // in the "data" extra, which is saved as a JPEG at quality 90.
                    Bundle extra = data.getExtras();
                    Bitmap bitmapImage = (Bitmap) extra.get("data");

                    File file = new File(getApplicationContext().getFilesDir(), fileName);

                    try {
                        file.createNewFile();
                        FileOutputStream fileOutputStream;
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                        byte[] bitmapData = byteArrayOutputStream.toByteArray();

                        fileOutputStream = new FileOutputStream(file);
                        try {
                            fileOutputStream.write(bitmapData);
                        } finally {
                            fileOutputStream.close();
                        }
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        // The outer handler tells the user and keeps the current picture.
                        throw e;
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        throw e;
                    }
                    // Only the bare file name is stored; LoadBitmapTask opens it with
                    // openFileInput, which resolves names inside the same files directory.
                    userToEdit.setProfilePic(fileName);
                    ((ImageView) findViewById(R.id.profile_pic)).setImageBitmap(bitmapImage);

                } else if (requestCode == SELECT_FILE) {
                    Uri selectedImageUri = data.getData();
                    String[] projection = {MediaStore.MediaColumns.DATA};
                    String selectedImagePath = null;
                    // Resolves the picked content URI to a file path through its DATA column,
                    // reading the first row.
                    CursorLoader cursorLoader = new CursorLoader(this, selectedImageUri, projection, null, null, null);
                    Cursor cursor = cursorLoader.loadInBackground();

                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();

                    selectedImagePath = cursor.getString(column_index);
                    cursor.close();
                    Bitmap bitmapImage;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // A bounds-only decode fills in the dimensions without allocating pixels.
                    BitmapFactory.decodeFile(selectedImagePath, options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    int scale = 1;

                    // The sample size doubles while both halved dimensions stay at 200 or more.
                    // For a 1600x1200 image: scale 1 passes (800, 600), scale 2 passes (400, 300),
                    // and scale 4 fails (200, 150), so scale 4 decodes to 400x300.
                    while (imageWidth / scale / 2 >= 200 && imageHeight / scale / 2 >= 200)
                        scale *= 2;

                    options.inSampleSize = scale;
                    options.inJustDecodeBounds = false;
                    bitmapImage = BitmapFactory.decodeFile(selectedImagePath, options);
                    // Resolves to the same path as getFilesDir().
                    File dir = new File(getApplicationContext().getFilesDir().toURI().getPath());

                    File file = new File(dir, fileName);
                    // An existing file with the same name is removed before writing.
                    if (file.exists()) {
                        file.delete();
                    }

                    FileOutputStream out;
                    try {
                        out = new FileOutputStream(file);
                        try {
                            // Re-encoded at JPEG quality 100 into the app's own copy, so the
                            // profile never depends on the original gallery file.
                            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        // Rethrown so the outer handler shows the toast, and the profile keeps its
                        // old picture name.
                        throw e;
                    }

                    userToEdit.setProfilePic(fileName);
                    ((ImageView) findViewById(R.id.profile_pic)).setImageBitmap(bitmapImage);
                }
            }
        } catch (Exception e) {
            // Covers missing intent data, cursor and decode failures; the user gets a toast and
            // userToEdit is not changed.
            Crashlytics.logException(e);
            Toast.makeText(getApplicationContext(), R.string.unable_to_set_profile_picture, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads a picture by file name from app storage in two passes: a bounds decode to choose a
     * sample size, then a real decode scaled to an exact target size. A weak reference keeps the
     * task from holding the ImageView alive.
     */
    private class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private BitmapFactory.Options options;
        private int width;
        private int height;
        private Context context;
        private String path;

        /**
         * With width and height left at 0, doInBackground sizes the image from the screen width.
         */
        public LoadBitmapTask(ImageView imageView, Context c) {
            imageViewReference = new WeakReference<>(imageView);
            options = new BitmapFactory.Options();
            context = c;
        }

        /**
         * A nonzero width or height makes doInBackground sample toward and scale to exactly width
         * x height.
         */
        public LoadBitmapTask(ImageView imageView, int width, int height, Context c) {
            imageViewReference = new WeakReference<>(imageView);
            this.width = width;
            this.height = height;
            options = new BitmapFactory.Options();
            context = c;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;

            FileInputStream fis = null;
            try {
                path = params[0];
                // Initialize the file input stream
                fis = context.openFileInput(path);
                // Decode the image dimensions (without allocating memory)
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, options);
                // Extract the real image sample size and calculate the scaled size corresponding to it.
                if (width != 0 || height != 0) {
                    options.inSampleSize = Utility.calculateInSampleSize(options, width, height);
                } else {
                    // The target is a quarter of the screen width, with a height of 0.74 times
                    // that; a 1080px-wide screen gives 270x200 (199.8 rounded).
                    int preferredWidth = Profile.this.getBaseContext().getResources().getDisplayMetrics().widthPixels / 4;
                    int imageWidth = Profile.this.getBaseContext().getResources().getDisplayMetrics().widthPixels / 4;

                    double preferredHeight = imageWidth * 0.74;

                    options.inSampleSize = Utility.calculateInSampleSize(options, preferredWidth, (int) Math.round(preferredHeight));
                }
                // Decode the image again for real, with a concrete size.
                options.inJustDecodeBounds = false;
                // The bounds pass has consumed the stream, so the file is reopened before the real
                // decode.
                fis.close();
                fis = context.openFileInput(path);

                if (width != 0 || height != 0) {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                    // createScaledBitmap forces the exact target size, so the image's own aspect
                    // ratio is not kept.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                } else {

                    bitmap = BitmapFactory.decodeStream(fis, null, options);

                    int preferredWidth = Profile.this.getBaseContext().getResources().getDisplayMetrics().widthPixels / 4;
                    int imageWidth = Profile.this.getBaseContext().getResources().getDisplayMetrics().widthPixels / 4;

                    double preferredHeight = imageWidth * 0.74;

                    bitmap = Bitmap.createScaledBitmap(bitmap, preferredWidth, (int) Math.round(preferredHeight), true);
                }
                fis.close();
            } catch (FileNotFoundException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (Exception e) {

                Crashlytics.logException(e);
                e.printStackTrace();
            } finally {
                // The stream may already have been closed on the success path; calling close again
                // on a FileInputStream has no effect.
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The ImageView may be gone by the time decoding finishes; in that case, or when the
            // result is null, nothing is set.
            if (imageViewReference != null && result != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(result);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the loaded sound and its streams before the activity is destroyed.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
        dobDialog.show();
        return false;
    }
}
