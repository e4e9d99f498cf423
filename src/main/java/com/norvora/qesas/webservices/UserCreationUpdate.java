package com.norvora.qesas.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norvora.qesas.R;
import com.norvora.qesas.activities.Profile;
import com.norvora.qesas.objects.User;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Sends the profile to the server and returns the same User, or null when the request fails. Its
 * id is replaced only when the server assigns one.
 */
public class UserCreationUpdate extends AsyncTask<String, Void, User> {

	private User userToProcess;
	private Context context;
	private Activity activity;

	public UserCreationUpdate(Context context, Activity activity, User user){
		this.userToProcess = user;
		this.context  = context;
		this.activity = activity;
	}

	@Override
	protected User doInBackground(String... src) {

		SharedPreferences p = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		// With no stored "deviceID", a new random UUID is used on every call and is not saved
		// here.
		String deviceID = p.getString("deviceID", UUID.randomUUID().toString());
		String response;

		
		try{
			// The names, email, country and birth date are URL-encoded.
			String serviceUrl = String.format(context.getString(R.string.user_update_service), URLEncoder.encode(userToProcess.getFirstName(), "utf-8"),
					URLEncoder.encode(userToProcess.getLastName(), "utf-8"), URLEncoder.encode(userToProcess.getEmail(), "utf-8"), URLEncoder.encode(userToProcess.getCountry(), "utf-8"),
					URLEncoder.encode(userToProcess.getBirthDate(), "utf-8"), String.valueOf(userToProcess.getUserId()), deviceID);
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(25, TimeUnit.SECONDS);
			client.setReadTimeout(25, TimeUnit.SECONDS);
			Request request = new Request.Builder()
			.addHeader("Accept-Charset", "UTF-8")
			.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
		    .url(serviceUrl).get().build();
			Response responseCopy = client.newCall(request).execute();				
			response = responseCopy.body().string();
			JSONObject jsonObj = null;

			if(response.length()>0){
				jsonObj = new JSONObject(response);
				// A missing or zero "userid" leaves the current id unchanged.
				if(jsonObj.has("userid") && jsonObj.getInt("userid") != 0)
					userToProcess.setUserId(jsonObj.getInt("userid"));
			}


		}
		catch(Exception e){
			e.printStackTrace();
			// A network or parse failure hands the caller null, not the unchanged user.
			return null;
		}

		return userToProcess;
	}

	/**
	 * The activity must be a Profile.
	 */
	@Override
	protected void onPostExecute(User result) {
		((Profile) activity).postProfileSave(result);
	}	
}
