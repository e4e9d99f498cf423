/*
 * Decides on each app launch whether to ask the user to rate the app, and shows that request as a
 * custom dialog. app_launched counts launches and stores the first-launch time in a private
 * preferences file. Once both thresholds are met it calls showRateDialog, passing its own editor
 * before committing it. The dialog's buttons write to that same editor and commit it: most reset
 * the counters so the wait starts over, and one sets a flag that ends all future prompts.
 */
package com.norvora.qesas.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvora.qesas.R;

public class AppRater {
    private final static String APP_TITLE = "قصص عصافير";// App Name
    private final static String APP_NAME = "com.norvora.qesas";// App Name
    private final static int DAYS_UNTIL_PROMPT = 3;// Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 10;// Min number of launches

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the user has declined for good, nothing is counted or written any more.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no start time is stored yet. That holds on the very first launch, or after a
        // dialog button reset it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // The dialog does not block, so this commit runs while it is still open and saves the new
        // count. A later button press commits again on the same editor and overwrites
        // launch_count.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext,R.style.Story_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rating);

        TextView t = (TextView) dialog.findViewById(R.id.rating_title);
        t.setText("تقييم قصص عصافير");
        t.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "norvora.ttf"));

        TextView m = (TextView) dialog.findViewById(R.id.rating_message);
        m.setText("إذا استمتعت باستخدام قصص عصافير.الرجاء تقييم برنامجنا لن نأخذ أكثر من دقيقة من وقتك، شكراً مقدّماً على دعمك");
        m.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "norvora.ttf"));

        // Closing counts like "later": both counters go to zero, so the next launch restarts the
        // count at 1 with a new start time.
        dialog.findViewById(R.id.close_dialog).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null editor, every button only dismisses the dialog and stores
                        // nothing.
                        if (editor != null) {
                            editor.putLong("launch_count", 0);
                            editor.putLong("date_firstlaunch", 0);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
        final Button btn_rate = (Button) dialog.findViewById(R.id.btn_rate);
        btn_rate.setText("تقييم قصص عصافير");
        btn_rate.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "norvora.ttf"));
        btn_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                    // The store app's market scheme is tried first. If no activity handles it, the
                    // same intent is retried with the web store page.
                    rateIntent.setData(Uri.parse("market://details?id=" + APP_NAME));

                    // Counters reset only when an activity actually opened, so a failed attempt
                    // leaves the prompt due again on the next launch.
                    if (TryStartActivity(mContext, rateIntent)) {
                        if (editor != null) {
                            editor.putLong("launch_count", 0);
                            editor.putLong("date_firstlaunch", 0);
                            editor.commit();
                        }
                    } else {
                        rateIntent.setData(Uri
                                .parse("https://play.google.com/store/apps/details?id=" + APP_NAME));
                        if (TryStartActivity(mContext, rateIntent)) {
                            if (editor != null) {
                                editor.putLong("launch_count", 0);
                                editor.putLong("date_firstlaunch", 0);
                                editor.commit();
                            }
                        } else {
                            // Neither target was found. The toast reports it, but the dialog is
                            // still dismissed below.
                            Toast.makeText(
                                    mContext,
                                    mContext.getString(R.string.couldnt_call_market),
                                    Toast.LENGTH_SHORT).show();

                        }
                    }

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                } catch (Exception e) {
                    // Exceptions other than a missing activity land here and are only printed, so
                    // the dialog stays open.
                    e.printStackTrace();
                }
            }
        });

        final Button btn_later = (Button) dialog.findViewById(R.id.btn_later);
        btn_later.setText("ذكّرني لاحقاً");
        btn_later.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "norvora.ttf"));
        btn_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putLong("launch_count", 0);
                    editor.putLong("date_firstlaunch", 0);
                    editor.commit();
                }

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        Button btn_dontrate = (Button) dialog.findViewById(R.id.btn_dontrate);
        btn_dontrate.setText("شكراً، لا أريد تقييم البرنامج");
        btn_dontrate.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "norvora.ttf"));
        btn_dontrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // Sets the permanent opt-out that app_launched checks first; the counters are
                    // left as they are.
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Returns false only when no activity can handle the intent; other exceptions reach the
     * caller.
     */
    private static boolean TryStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
