/*
 * Fire-and-forget background request that registers a device token by putting it into the
 * device_token_service template and sending a GET. Failures are logged to Crashlytics and logcat,
 * and the task returns nothing.
 */
package com.norvora.qesas.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvora.qesas.R;
import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

public class RegisterToken extends AsyncTask<Void, Void, Void> {
	Context context;
	String deviceToken;	
	
	public RegisterToken(Context context, String deviceToken){
		this.context = context;
		this.deviceToken = deviceToken;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		try{
			String serviceUrl = String.format(context.getString(R.string.device_token_service), deviceToken); 
			// Only spaces are percent-encoded; the token is otherwise inserted as is.
			serviceUrl = serviceUrl.replace(" ", "%20");
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(25, TimeUnit.SECONDS);
			client.setReadTimeout(25, TimeUnit.SECONDS);
			Request request = new Request.Builder().url(serviceUrl).get().build();
			// The response is never read, but closing its body releases the connection.
			client.newCall(request).execute().body().close();
				
		}
		catch(Exception e){
			Crashlytics.logException(e);
			Log.e("CONN ERROR", "Error Registering Device Token");
		}
		
		return null;
	}
}
