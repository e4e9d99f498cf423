/*
 * Shows one story page: a page number, the page text in a font the user picked, and a full-screen
 * image read from app-private storage. newInstance stores the page as a parcelable argument,
 * onCreate reads it back, and onCreateView fills the view from it and starts the background tasks.
 * One task reads the font preference off the main thread and then sets the typeface and size. Two
 * image tasks decode the same file, one heavily downsampled as a quick preview and one sized from
 * the display, and each sets the image when it finishes. Tapping the text passes the page to the
 * hosting Story activity for audio.
 */
package com.norvora.qesas.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvora.qesas.R;
import com.norvora.qesas.activities.Story;
import com.norvora.qesas.common.Utility;
import com.norvora.qesas.objects.Page;
import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class StoryPageFragment extends Fragment {

    public static final String APP_PREFS = "appPrefs";
    /**
     * These two arrays run in parallel and are indexed by the saved usedFontIndex preference, so
     * index 1 pairs norvora.ttf with 18 sp; a stored index at or beyond fontFiles.length falls
     * back to 0.
     */
    public static String[] fontFiles = {"myriad.otf", "norvora.ttf", "nasekh.otf", "amro_rekaa.ttf"};
    public static float[] fontSizes = {20f, 18f, 20f, 22f};

    Page page;
    /**
     * This is the host activity's base context, set in onCreate and used by the background tasks
     * for preferences, assets and file reads, so it must be set before onCreateView starts them.
     */
    Context context;

    /**
     * The page goes into the arguments bundle so it outlives fragment re-creation, and onCreate
     * reads it back under the same "page" key.
     */
    public static StoryPageFragment newInstance(Page page) {
        StoryPageFragment fragment = new StoryPageFragment();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments an empty Page is used instead.
        page = getArguments() != null ? getArguments().getParcelable("page") : new Page();
        context = getActivity().getBaseContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.story_page, container, false);

        TextView pageNumber = (TextView) rootView.findViewById(R.id.page_number);
        TextView pageText = (TextView) rootView.findViewById(R.id.page_text);

        if (page != null) {
            // Page numbers start at zero in the data, so page 0 is shown as 1.
            pageNumber.setText(String.valueOf(page.getPageNumber() + 1));
        }
        //apply the used font
        new SetUsedFont(pageText).execute();

        pageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fragment may already be detached when the tap arrives, so the activity is
                // checked before it is cast to Story.
                if (getActivity() != null && page != null) {
                   ((Story) StoryPageFragment.this.getActivity()).playAudio(page);
                }
            }
        });

        pageText.setText(page.getText());

        // Story.useText is a static flag shared by every page; when it is off the text is both
        // transparent and GONE, so it takes no space and gets no taps.
        if (Story.useText) {
            pageText.setAlpha(0.8f);
            pageText.setVisibility(View.VISIBLE);
        } else {
            pageText.setAlpha(0f);
            pageText.setVisibility(View.GONE);
        }

        ImageView pageImage = (ImageView) rootView.findViewById(R.id.page_image);
        LoadImageTask coarseImageTask = new LoadImageTask(pageImage);
        // A sample size of 24 is rounded down by BitmapFactory to 16, so the preview decodes about
        // a sixteenth of each dimension and is then stretched to the screen.
        coarseImageTask.sampleSize = 24;
        coarseImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page.getImageURI().replace(".jpg", ".webp"));
        // This task reads the same file into the same view, but with the default sampleSize of -1;
        // both tasks set the view when done, so whichever ends last stays shown.
        LoadImageTask fullImageTask = new LoadImageTask(pageImage);
        fullImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page.getImageURI().replace(".jpg", ".webp"));



        return rootView;
    }

    /**
     * Preferences are read in doInBackground and applied in onPostExecute, so settings is always
     * set before it is read.
     */
    private class SetUsedFont extends AsyncTask<Void, Void, Void> {

        TextView pageText;
        SharedPreferences settings;


        public SetUsedFont(TextView textView) {
            this.pageText = textView;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            settings = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            int usedTypeFaceIndex = 0;

            // For example, a stored index of 5 is not below 4, so the index stays 0 and myriad.otf
            // at 20 sp is used.
            if (settings.getInt("usedFontIndex", 0) < fontFiles.length) {
                usedTypeFaceIndex = settings.getInt("usedFontIndex", 0);
            }

            if (usedTypeFaceIndex > fontSizes.length - 1 || usedTypeFaceIndex > fontFiles.length - 1)
                return;

            pageText.setTypeface(Typeface.createFromAsset(context.getAssets(), fontFiles[usedTypeFaceIndex]));

            // Size in sp follows the system font scale.
            pageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizes[usedTypeFaceIndex]);

        }
    }

    /**
     * Decodes a bitmap from an app-private file in two passes and stretches it to the display
     * size. It holds the view only weakly, so an unfinished task does not keep a destroyed page's
     * view alive.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {


        private final WeakReference<ImageView> imageViewReference;
        private String path;

        /**
         * A value of -1 means the sample size is computed from the display; any other value is
         * used as given.
         */
        public int sampleSize = -1;

        public LoadImageTask(ImageView imageView) {

            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap out = null;

            //create a bitmap factory options object
            BitmapFactory.Options options = new BitmapFactory.Options();

            //open the input steam
            FileInputStream fis = null;

            try {

                // Any "jpg" left anywhere in the name also becomes "webp".
                path = params[0].replace("jpg", "webp");
                fis = context.openFileInput(path);

                // The first pass reads only the header into the options and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, options);

                //calculate inSampleSize
                if (sampleSize == -1 )options.inSampleSize = Utility.calculateInSampleSize(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
                else options.inSampleSize = sampleSize;

                options.inJustDecodeBounds = false;

                //decode file
                fis.close();
                // The bounds pass used up the first stream, so the real decode needs a fresh one.
                fis = context.openFileInput(path);
                // The result is then stretched to exactly the display's pixel width and height, so
                // the image's aspect ratio is not kept.
                out = BitmapFactory.decodeStream(fis, null, options);

                //scale image; a file that does not decode gives no bitmap
                if (out != null)
                    out = Bitmap.createScaledBitmap(out, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels, true);

                fis.close();

            } catch (OutOfMemoryError e) {
                //retry with a smaller sample size
                Crashlytics.logException(e);
                e.printStackTrace();
                System.gc();

                // The retry reopens the file and decodes at a fixed sample size of 4, whatever
                // value failed.
                try {

                    fis.close();
                    fis = context.openFileInput(path);

                    //change the sample size
                    options.inSampleSize = 4;

                    //decode the file
                    out = BitmapFactory.decodeStream(fis, null, options);

                    //scale image
                    out = Bitmap.createScaledBitmap(out, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels, true);

                    fis.close();

                } catch (Exception e1) {
                    Crashlytics.logException(e1);
                    e1.printStackTrace();

                }

            } catch (FileNotFoundException e) {

                Crashlytics.logException(e);
                e.printStackTrace();


            } catch (IOException e) {
                //closing the stream failed, return whatever was decoded
            } finally {
                // Any stream still referenced is closed here; closing a FileInputStream that is
                // already closed has no effect.
                if (fis != null) {
                    try {

                        fis.close();
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();

                    }
                }
            }

            return out;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A null bitmap, from a missing file or a failed decode, leaves the current image in
            // place, so a failed full decode keeps the preview.
            if (imageViewReference != null && bitmap != null) {

                final ImageView imageView = imageViewReference.get();

                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }


            }
        }
    }
}
