package com.dorvifen.webspace;

import android.os.AsyncTask;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Worker of BWWAsyncActivity.makeRequest: posts the params map as a JSON body to the request URL
 * while the activity's progress dialog shows, then hands the reply's JSONObject, or null when the
 * request or its parsing failed, to onRequestCompleted on the UI thread.
 */
public class BetterAsyncTask extends AsyncTask<HashMap, Void, JSONObject> {
	private BWWAsyncActivity activity;
	private String request;

	public BetterAsyncTask(BWWAsyncActivity activity, String request) {
		this.activity = activity;
		this.request = request;
	}

	@Override
	protected void onPreExecute() {
		activity.progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(HashMap... params) {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpPost post = new HttpPost(request);
			StringEntity body = new StringEntity(new JSONObject(params[0]).toString(), "UTF-8");
			body.setContentType("application/json; charset=utf-8");
			post.setEntity(body);

			HttpResponse response = httpclient.execute(post);
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		activity.progressDialog.dismiss();
		activity.onRequestCompleted(request, result);
	}
}
