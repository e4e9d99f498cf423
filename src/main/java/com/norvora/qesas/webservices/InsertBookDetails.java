/*
 * Fetches the page list for the book id passed to execute, builds a Page for each JSON entry whose
 * order is not yet stored, and saves them in one Page.createPages call. That call's result becomes
 * the task result. onPostExecute then either cancels the download through the activity or
 * broadcasts the done step and finalizes it. The progress intent is shared: the background step
 * sets a database step extra on it, and onPostExecute overwrites that extra before sending the
 * intent's only broadcast.
 */
package com.norvora.qesas.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.norvora.qesas.R;
import com.norvora.qesas.activities.IDownloadReceiver;
import com.norvora.qesas.common.DownloadProgress;
import com.norvora.qesas.objects.Book;
import com.norvora.qesas.objects.Page;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a book's page list and stores the pages that are not already in the database.
 * onPostExecute reports completion, or a cancelled download when the pages could not be stored.
 */
public class InsertBookDetails  extends AsyncTask<Integer, Void, Boolean>{

	Context context;
	Book book;
	Intent progressIntent;
	Activity activity;

	public InsertBookDetails(Activity activity, Context context, Intent progressIntent){
		this.activity = activity;
		this.context = context;
		this.progressIntent = progressIntent;		
	}

	@Override
	protected Boolean doInBackground(Integer... src) {
		// The book id must be the first execute argument; this read sits outside the try.
		int bookId = src[0];
		String response;
		// The book is loaded before any network work so that onPostExecute can pass it on in both
		// the cancel path and the finalize path.
		book = Book.getBookById(context, bookId);
		ArrayList<Page> pageList = new ArrayList<Page>();
			
		try{
			String serviceUrl = String.format(context.getString(R.string.book_pages_service), String.valueOf(bookId));
			// Turns any "&amp;" in the resource template back into a literal "&" so the query
			// parameters stay separate.
			serviceUrl = serviceUrl.replace("&amp;", "&");
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(25, TimeUnit.SECONDS);
			client.setReadTimeout(25, TimeUnit.SECONDS);
			Request request = new Request.Builder().url(serviceUrl).get().build();
			Response responseCopy = client.newCall(request).execute();				
			response = responseCopy.body().string();
			JSONObject jsonObj;
			JSONArray pagesArray = new JSONArray(response);

			progressIntent.putExtra(DownloadProgress.PARAMETER_STEP, context.getString(R.string.updating_database));
			for (int i = 0; i < pagesArray.length(); i++) { 
				jsonObj = pagesArray.getJSONObject(i);


				int order = jsonObj.getInt("order");
				// Only the file name after the last slash is kept, prefixed with i and the book
				// id. For example, img/p1.jpg for book 7 becomes i7_p1.jpg.
				String _imagePath = getImageURI(jsonObj.getString("image-path"), bookId);
				String _audioPath  = getAudioURI(jsonObj.getString("audio-path"), bookId);

				
				// Pages already stored for this book and order are skipped, so running the task
				// again adds only the missing pages.
				if (!Page.pageExists(context, bookId, order)) {
					Page newPage = new Page(bookId, order, jsonObj.getString("script"),
							_imagePath, _audioPath, jsonObj.getString("highlight-timing"));  
					pageList.add(newPage);
				}
			}

			// Any exception, including a missing JSON key, skips this call and returns false, so
			// no pages from a partly parsed list are saved.
			return Page.createPages(context, pageList);

		}
		catch(Exception e){
			e.printStackTrace();
		}


		return false;
	}

	private String getImageURI(String downloadedURI, int bookId){
		return "i" + String.valueOf(bookId) + "_" + downloadedURI.substring(downloadedURI.lastIndexOf("/")+1);
	}

	private String getAudioURI(String downloadedURI, int bookId){
		// The placeholder - has no slash, so lastIndexOf gives -1 and substring(0) returns -
		// unchanged, without the a prefix.
		if(!downloadedURI.equals("-"))
			return "a" + String.valueOf(bookId) + "_" +  downloadedURI.substring(downloadedURI.lastIndexOf("/")+1);
		return downloadedURI.substring(downloadedURI.lastIndexOf("/")+1);
	}	


	/**
	 * Runs on the UI thread. The activity must implement IDownloadReceiver.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// On failure nothing is broadcast; the activity is told to cancel with the generic error
		// string.
		if (!result) {
			((IDownloadReceiver) activity).cancelDownload(book, context.getString(R.string.error_other));
			return;
		}

		progressIntent.putExtra(DownloadProgress.PARAMETER_STEP, context.getString(R.string.download_done));
		context.sendBroadcast(progressIntent);
		((IDownloadReceiver) activity).finalizeDownload(book);
	}
}
