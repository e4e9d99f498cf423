/*
 * Backs a list of reading-log rows: each ReadingEvent is shown with its book's title in a bundled
 * asset font, its start time, how long the session lasted, and a cover thumbnail. Books are looked
 * up once in the constructor and matched back to events by id when rows are built. Covers are
 * decoded off the main thread by LoadBitmapTask, which samples and scales the stored image file
 * down to a quarter of the screen width and puts the result in an LRU cache keyed by file path.
 * The cache exists only on API 12 and later, and both cache methods check the same version before
 * touching it.
 */
package com.norvora.qesas.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvora.qesas.R;
import com.norvora.qesas.common.Utility;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.ReadingEvent;
import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LogAdapter extends ArrayAdapter<ReadingEvent> {
    private final Context context;
    private final ArrayList<ReadingEvent> logEntries;
    /**
     * Filled once in the constructor with one lookup per event, in event order, so getBook can
     * find a row's book without querying again.
     */
    private final ArrayList<Book> books;

    /**
     * textViewResourceId goes only to the superclass; getView inflates its own row layout.
     */
    public LogAdapter(Context context, int textViewResourceId, ArrayList<ReadingEvent> logEntries) {
        super(context, textViewResourceId, logEntries);
        this.context = context;
        this.logEntries = logEntries;
        this.books = new ArrayList<>();
        for(ReadingEvent event : logEntries) {
            Book book = Book.getBookById(context, event.getBookId());
            books.add(book);
        }

        // Use 1/8th of the maximum heap (in kilobytes) for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;

        // The cache is created only on API 12+; mMemoryCache stays null below that, which is why
        // both cache methods repeat this version check. With a 256 MB heap the limit is 262144 KB
        // / 8 = 32768 KB.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * Linear scan of the books list built in the constructor; returns the first book whose id
     * matches, or null when none does.
     */
    private Book getBook(int bookId) {
        if(books != null) {
            for (Book book : books) {
                if (book.getId() == bookId) return book;
            }
        }
        return null;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row on each call rather than reusing convertView, then fills in the
        // title, duration and date and starts an asynchronous cover load.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ReadingEvent logEntry = null;
        Book book = null;

        if (getItem(position) != null) {
            logEntry = getItem(position);
            book = getBook(logEntry.getBookId());
        }

        View rowView = inflater.inflate(R.layout.log_list_item, parent, false);

        ImageView coverImageView = (ImageView) rowView.findViewById(R.id.item_book_cover);

        TextView titleView = (TextView) rowView.findViewById(R.id.item_title);
        // The font is read from the app's assets each time a row is built.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "norvora.ttf");
        titleView.setTypeface(myTypeface);

        TextView dateView = (TextView) rowView.findViewById(R.id.item_read_date);
        TextView durationView = (TextView) rowView.findViewById(R.id.item_read_duration);

        // calculate reading duration
        float duration = Utility.getDateDifferenceInMinutes(logEntry.getEndTime(), logEntry.getStartTime());
        // Duration is a float number of minutes: 2.5 uses the minutes format, while 0.5 is
        // converted to 30 seconds for the seconds format. Exactly 1 minute takes the seconds
        // branch and shows 60.
        if (duration > 1) {
            durationView.setText(String.format(context.getString(R.string.reading_duration), duration));
        } else {
            durationView.setText(String.format(context.getString(R.string.reading_duration_secs), duration * 60));
        }

        if (book != null) {
            // SERIAL_EXECUTOR runs cover loads one at a time in submission order; the cover value
            // is a file name opened through openFileInput.
            new LoadBitmapTask(coverImageView).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, book.getCover());
        }

        if (book != null) {
            titleView.setText(book.getName());
        }
        // The pattern gives day-month-year, then a quoted literal, then 12-hour time with an AM/PM
        // marker that the next step replaces.
        String dateStr = new SimpleDateFormat("dd-MM-yyyy 'الساعة' hh:mm a").format(logEntry.getStartTime());
        // Replace 12 hour am/pm with arabic equivalent
        dateStr = dateStr.replace("AM", "\u0635\u0628\u0627\u062d\u0627\u064b").replace("PM", "\u0645\u0633\u0627\u0621\u064b");

        dateView.setText(String.format(context.getString(R.string.reading_time), dateStr));
        return rowView;
    }

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Stores a bitmap only if the key has no entry yet, so the first bitmap decoded for a path is
     * the one kept; does nothing below API 12.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
    }

    /**
     * Returns null below API 12, when the key is absent, or when the lookup throws; exceptions are
     * reported to Crashlytics rather than passed on.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                return mMemoryCache.get(key);
            else
                return null;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak so that a pending task does not keep a row's ImageView alive; the reference may be
         * cleared by the time decoding ends.
         */
        private final WeakReference<ImageView> imageViewReference;
        private String path;
        private BitmapFactory.Options options;
        /**
         * Target size in pixels; both zero means doInBackground uses the screen-based default
         * size.
         */
        private int width = 0, height = 0;

        public LoadBitmapTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
            options = new BitmapFactory.Options();
        }

        public LoadBitmapTask(ImageView imageView, int width, int height) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
            options = new BitmapFactory.Options();
            this.width = width;
            this.height = height;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap output = null;
            FileInputStream in = null;
            try {
                // The stream is read twice: the bounds-only pass consumes it, so it is closed and
                // reopened before the real decode.
                path = params[0];
                in = context.openFileInput(path);
                // First check how large the image is.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                // Calculate sample size to reduce image in memory.
                if (width == 0 && height == 0) {
                    // The default target is a quarter of the screen width, with a height of 0.74
                    // of that. For a 1080-pixel-wide screen, 1080 / 4 = 270 by integer division,
                    // and 270 * 0.74 = 199.8 rounds to 200, giving 270 by 200.
                    options.inSampleSize = Utility.calculateInSampleSize(options,
                            context.getResources().getDisplayMetrics().widthPixels / 4,
                            (int) Math.round((context.getResources().getDisplayMetrics().widthPixels / 4 * 0.74)));
                } else {
                    options.inSampleSize = Utility.calculateInSampleSize(options, width, height);
                }
                // Must be reset, or the next decode would again return only bounds and no bitmap.
                options.inJustDecodeBounds = false;
                in.close();
                in = context.openFileInput(path);
                // Decode with the set reduced sample.
                if (width == 0 && height == 0) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                    // inSampleSize only shrinks by a whole factor, so the sampled bitmap is then
                    // scaled to the exact target size with filtering.
                    output = Bitmap.createScaledBitmap(bitmap,
                            context.getResources().getDisplayMetrics().widthPixels / 4,
                            (int) Math.round((context.getResources().getDisplayMetrics().widthPixels / 4 * 0.74)), true);
                } else {
                    output = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeStream(in, null, options),
                            width,
                            height,
                            true);
                }
                // Cached under the file path, the same string the task was started with.
                addBitmapToMemoryCache(path, output);
                in.close();

            } catch (FileNotFoundException e) {
                // Any failure leaves output null, so onPostExecute leaves the ImageView unchanged.
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (Exception e1) {
                Crashlytics.logException(e1);
                e1.printStackTrace();
            } finally {
                // Closes the stream left open when an exception skipped the close above.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            }
            return output;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap output) {
            // Runs on the main thread; sets the bitmap only if decoding succeeded and the view has
            // not been collected.
            if (imageViewReference != null && output != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(output);
                }
            }
        }
    }
}
