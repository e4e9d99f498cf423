/*
 * Background task that sends each event returned by ReadingEvent.getUnsyncedEntries to a GET
 * endpoint built from the sync_service resource template, and calls ReadingEvent.markAsSynced only
 * for events whose request reports success. Events that fail stay unmarked, and the task returns
 * nothing to the caller.
 */
package com.norvora.qesas.webservices;

import android.content.Context;
import android.os.AsyncTask;

import com.norvora.qesas.R;
import com.norvora.qesas.objects.ReadingEvent;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ActivityUpdate extends AsyncTask<Void,Void, Void> {

	Context context;
	ArrayList<ReadingEvent> entries;

	public ActivityUpdate(Context context) {
		this.context = context; 
	}

	@Override
	protected Void doInBackground(Void... v) {
		entries = ReadingEvent.getUnsyncedEntries(context);
		for(ReadingEvent event : entries){
			if(syncActivity(event))
				ReadingEvent.markAsSynced(context, event);
		}

		return null;
	}

	private boolean syncActivity(ReadingEvent event) {
		String response;
		
		try{
			// "HH" formats hours as 00-23, so midnight is written as 00.
			String serviceUrl = String.format(context.getString(R.string.sync_service), 
					event.getReaderId(), event.getBookId(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(event.getStartTime()), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(event.getEndTime()) );

			// Only spaces are percent-encoded, for example the space between the date and the time
			// in each formatted timestamp; other characters pass through unchanged.
			serviceUrl = serviceUrl.replace(" ", "%20");

			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(25, TimeUnit.SECONDS);
			client.setReadTimeout(25, TimeUnit.SECONDS);
			Request request = new Request.Builder()
			.url(serviceUrl)  
			.get()      
			.build();
			
			Response responseCopy = client.newCall(request).execute();
			
			response = responseCopy.body().string();
			JSONObject jsonObj = null;
			
			// An empty body, a missing success key or a success of 0 all give false. A network or
			// JSON parse error goes to the catch and also gives false.
			if(response.length()>0){
				jsonObj = new JSONObject(response);
				return (jsonObj.has("success") && jsonObj.getInt("success")!=0);
			}			 
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
}
