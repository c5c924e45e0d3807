package com.dorvifen.webspace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Fetches one library video's thumbnail. app.requestQueue starts it and drops repeats: tasks for
 * the same video are equal. When done it sets the thumbnail, redraws the list and leaves the
 * queue, which starts the next one.
 */
public class GetThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
	public boolean isRunning;
	private BWWApplication app;
	private LibraryListAdapter adapter;
	private LibraryVideo video;

	public GetThumbnailTask(BWWApplication app, LibraryListAdapter adapter, LibraryVideo video) {
		this.app = app;
		this.adapter = adapter;
		this.video = video;
	}

	@Override
	protected void onPreExecute() {
		isRunning = true;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclient.execute(new HttpGet(video.thumbnailUrl));
			return BitmapFactory.decodeStream(response.getEntity().getContent());
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		app.requestQueue.remove(this);
		// A failed fetch leaves the row blank; redrawing would only queue it again at once.
		if (result != null) {
			video.thumbnail = result;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GetThumbnailTask && ((GetThumbnailTask) o).video == video;
	}

	@Override
	public int hashCode() {
		return video.hashCode();
	}
}
