/*
 * Drives a progress bar and a step label from progress broadcasts. The extra holds the remaining
 * percentage, so the bar is set to 100 minus it: a remaining 75 shows 25, and a missing extra
 * counts as 0 and fills the bar.
 */
package com.norvora.qesas.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

public class NotificationDownloadReceiver extends BroadcastReceiver {
    TextView progressMessage;
    ProgressBar progressBar;
    public NotificationDownloadReceiver(ProgressBar p, TextView m){
        progressBar = p;
        progressMessage = m;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().contentEquals(DownloadProgress.DOWNLOAD_PROGRESS_BROADCAST)) {
            // The item id is not read, so progress for any item updates this bar.
            int progress = intent.getIntExtra(DownloadProgress.PARAMETER_PROGRESS, 0);
            String message = intent.getStringExtra(DownloadProgress.PARAMETER_STEP);
            progressBar.setProgress(100 - progress);
            progressMessage.setText(message);
        }
    }
}
