/*
 * Downloads slide image URLs one after another on a background thread into an app cache folder.
 * Each saved file's path goes to an ImageAdapter on the UI thread as soon as it is written, so the
 * adapter's list grows in URL order while downloads continue.
 */
package com.dorvifen.webspace;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadSlidesTask extends AsyncTask<String, String, Void> {
	private Context context;
	private String cachePath;
	private ImageAdapter adapter;

	public DownloadSlidesTask(ImageAdapter adapter, Context context) {
		this.adapter = adapter;
		
		// Store the presentation slides in the app's external files directory.
    	cachePath = context.getExternalFilesDir(null).getPath() + "/BWW/Cache";
    	
    	// mkdirs creates both BWW and Cache as needed; folders that already exist are left as they
    	// are.
    	File cacheFolder = new File(cachePath);
    	cacheFolder.mkdirs();
	}

	@Override
	protected Void doInBackground(String... params) {
		for(int i = 0; i < params.length; i++) {
			// Files are named by position plus the extension of the URL's file name, e.g. a third
			// URL ending in "slide.png" is saved as 2.png, so a later run writes to the same
			// names.
			String imagePath = cachePath + "/" + i + BackgroundDownloadReceiver.extension(params[i]);
			if (downloadFile(params[i], imagePath)) {
				// Only successful downloads are published, so a failed slide leaves no entry and
				// later paths move up one place in the adapter's list.
				publishProgress(imagePath);
			}
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Runs on the UI thread, so the adapter's list can be changed and redrawn here.
		adapter.imageFilePaths.add(values[0]);
		adapter.notifyDataSetChanged();
	}
	
	private boolean downloadFile(String urlString, String outputPath) {
		boolean result = false;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 30000;
			// Only the connection timeout is set, at 30 seconds; no read timeout is set here.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet get = new HttpGet(urlString);
			HttpResponse response = httpclient.execute(get);
			// An error reply, such as not found, is a failed download and not the slide.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return result;

			File file = new File(outputPath);
			FileOutputStream fileOutput = new FileOutputStream(file);
			InputStream inputStream = response.getEntity().getContent();

			//create a buffer...
			byte[] buffer = new byte[1024];
			int bufferLength = 0; //used to store a temporary size of the buffer

			// Copies in 1 KB chunks until read reports the end of the stream.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
			
			//close the output stream when complete //
			fileOutput.close();
			
			// Reached only after an OK reply's whole body was written and the file closed; any
			// exception leaves the result false.
			result = true;
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
