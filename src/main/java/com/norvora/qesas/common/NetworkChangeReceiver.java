/*
 * On each broadcast it receives, shows a long toast saying whether the device has an active,
 * connected network. A null active network counts as offline. Any exception, such as a missing
 * connectivity service, is printed instead of thrown.
 */
package com.norvora.qesas.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.norvora.qesas.R;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
            		.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
                Toast.makeText(context, context.getString(R.string.yes_network), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
