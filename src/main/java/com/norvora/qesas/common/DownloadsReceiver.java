/*
 * Forwards each progress broadcast to the main menu. It must be registered with a MainMenu
 * context, or the cast throws.
 */
package com.norvora.qesas.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvora.qesas.activities.MainMenu;

public class DownloadsReceiver extends BroadcastReceiver  {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().contentEquals(DownloadProgress.DOWNLOAD_PROGRESS_BROADCAST)) {
			((MainMenu) context).updateStoryDownloadProgress(intent);
		}
	}
}
