/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved to the "qesas"
 * preferences, and each push that names a story becomes a notification that opens Splash with that
 * story's book and pages. The story id comes from the data payload, and the title and body from
 * the notification payload. Any exception while building the notification is logged and the push
 * is dropped.
 */
package com.norvora.qesas.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvora.qesas.R;
import com.norvora.qesas.activities.MainMenu;
import com.norvora.qesas.activities.Splash;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.Page;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        SharedPreferences settings = getApplicationContext().getSharedPreferences("qesas", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FCMTOKEN", refreshedToken);
        // commit writes synchronously, so the token is stored before the callback returns.
        editor.commit();

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();

            // If "storyid" is missing or not a number, parsing throws and control goes to the
            // catch block, so no notification is shown.
            int storyUID = Integer.valueOf(remoteMessage.getData().get("storyid"));

            Intent resultIntent = new Intent(this, Splash.class);
            Book book = Book.getBookById(this, storyUID);

            ArrayList<Page> pages = Page.getBookPages(this, storyUID);
            // The book and its pages are looked up locally and passed as extras, with the id also
            // sent as a string.
            resultIntent.putExtra("book", book);
            resultIntent.putExtra("pages", pages);
            resultIntent.putExtra("storyid", String.valueOf(storyUID));
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // The back stack is built from the parent chain declared for MainMenu and placed under
            // the Splash intent.
            stackBuilder.addParentStack(MainMenu.class);
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_ONE_SHOT lets this intent fire only once, whether from the tap or the action
            // button. FLAG_UPDATE_CURRENT gives a waiting one this push's story.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            //create the notifications
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "ASSIGNMENTS");

            // The accent colour is set only from Lollipop on; the small icon is set on every
            // version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.ic_stat_notfications)
                        .setColor(getResources().getColor(R.color.com_facebook_blue));
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_stat_notfications);
            }
            // The sound is addressed by this package and the raw resource's numeric id.
            mBuilder.setSound(Uri.parse("android.resource://com.norvora.qesas/" + R.raw.ting));
            mBuilder.setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .addAction(R.drawable.ic_stat_notfications, title, resultPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Every push uses notification id 0 and request code 0, so a new notification replaces
            // one that is still shown.
            mNotificationManager.notify(0, mBuilder.build());
        } catch (Exception e) {

            Log.e("ERROR", e.getMessage());
        }
    }
}
