package com.dorvifen.webspace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BackgroundDownloadReceiver extends BroadcastReceiver{	
	public static final String ADD_TO_QUEUE = "com.abt.bbw.ADD_TO_QUEUE";
	public static final String DOWNLOAD_FAVORITE = "com.abt.bbw.DOWNLOAD_FAVORITE";
	public static final String CANCEL_DOWNLOAD = "com.abt.bww.CANCEL_DOWNLOAD";
	public static final String CANCEL_ALL_DOWNLOADS = "com.abt.bww.CANCEL_ALL_DOWNLOADS";
	public static final String REFRESH_FAVORITES = "com.abt.bww.REFRESH_FAVORITES";
	public static final String REFRESH_DOWNLOAD = "com.abt.bww.REFRESH_DOWNLOAD";
	/**
	 * This is static because every broadcast creates a new receiver instance, while the running
	 * worker thread belongs to an earlier one. It is volatile, so the worker sees a cancel set on
	 * the main thread, and each item starts with it cleared, so a cancel that came after the last
	 * read does not stop the next download.
	 */
	private static volatile boolean shouldCancel = false; //false unless user cancels download
	private Notification downloadNotification;
	final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences downloadPrefs = context.getSharedPreferences("Downloads", Context.MODE_PRIVATE);
	
		/*Get action from intent*/
		if(intent.getAction().equals(ADD_TO_QUEUE)){ //download requested
			if(context.getExternalFilesDir(null) == null){
				Log.i("Webspace","External storage not available!");
				showDownloadErrorNotification(context);
			}else{ //add to download queue
				Log.i("BWWDownloader","New download request");
				//get current queue size
				int queue_size = downloadPrefs.getInt("queue_count", 0);
				// The new entry takes the slot after the current last one, so numbering starts at
				// 1.
				queue_size++;
				SharedPreferences.Editor editor = downloadPrefs.edit();
				//add new video to queue
				if(intent.hasExtra("title") && intent.hasExtra("group") && intent.hasExtra("thumbnail_url")){
					editor.putString(queue_size + "title", intent.getStringExtra("title")); //used to identify the video
					editor.putString(queue_size + "group", intent.getStringExtra("group"));
					editor.putString(queue_size + "thumbnail_url", intent.getStringExtra("thumbnail_url"));
					if(intent.hasExtra("slideshow_urls")){ //slideshow download request
						String[] urls = intent.getStringArrayExtra("slideshow_urls");
						// Slide URLs are joined with commas and split again in the worker. A URL
						// that contains a comma would be split into pieces. An empty array would
						// throw here.
						String slide_urls = urls[0];
						for(int i = 1; i < urls.length; i++){
							slide_urls = slide_urls + "," + urls[i];
						}
						editor.putString(queue_size + "slideshow_urls", slide_urls);
					}else{ //video download request
						editor.putString(queue_size + "video_url", intent.getStringExtra("video_url"));
					}
					editor.putInt("queue_count", queue_size);
					editor.commit();
					Toast.makeText(context, "Added to download queue", Toast.LENGTH_SHORT).show();

					if(downloadPrefs.getBoolean("is_downloading", false) == false){
						downloadNextFavorite(context); //start download
					}
				}else{
					Toast.makeText(context, "Unable to add video to download queue.", Toast.LENGTH_SHORT).show();				
				}
			}
			context.sendBroadcast(new Intent(REFRESH_FAVORITES)); //tell favorites view to refresh
		}else if(intent.getAction().equals(DOWNLOAD_FAVORITE)){ //start downloads
			if(downloadPrefs.getBoolean("is_downloading", false) == false){
				downloadNextFavorite(context);
			}
		}else if(intent.getAction().equals(CANCEL_DOWNLOAD)){
			String title = intent.getStringExtra("title");
			//Check to see if 1title = title, if it does then cancel download
			if(downloadPrefs.getString("1title", "").equals(title)){
				//First download in queue, check to see if it is currently in progress
				if(downloadPrefs.getBoolean("is_downloading", false)){
					shouldCancel = true;
				}else{ //not downloading, but still in queue. Just need to remove from list
					removeDownload(context,1);
					context.sendBroadcast(new Intent(REFRESH_FAVORITES));
				}
			}else{
				//not first in queue, just need to remove from shared prefs
				int queue_size = downloadPrefs.getInt("queue_count", 0);
				// Starts at 2 because slot 1 was already checked above. Only the first entry with
				// a matching title is removed.
				for(int i = 2; i <= queue_size; i++){
					if(downloadPrefs.getString(i + "title", "").equals(title)){
						removeDownload(context, i);
						context.sendBroadcast(new Intent(REFRESH_FAVORITES));
						break;
					}
				}
			}
		}else if(intent.getAction().equals(CANCEL_ALL_DOWNLOADS)){
			// Clearing the prefs also sets queue_count to 0, so the running worker's while
			// condition fails after its current item. shouldCancel makes the current transfer stop
			// at its next read.
			shouldCancel = true;
			SharedPreferences.Editor editor = downloadPrefs.edit();
			editor.clear();
			editor.commit();
		}
	}
	
	private void downloadNextFavorite(final Context context){
		new Thread(new Runnable(){
			public void run(){
				SharedPreferences downloadPrefs = context.getSharedPreferences("Downloads", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = downloadPrefs.edit();
				SharedPreferences favoritesPrefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
				SharedPreferences.Editor favoritesEditor = favoritesPrefs.edit();
	
				boolean skipToNext;
				if(downloadPrefs.getInt("queue_count", 0) > 0){
					// The loop runs until the queue is empty, always working on slot 1. Each pass
					// either removes the head or returns, so progress depends on removeDownload
					// shrinking queue_count.
					while(downloadPrefs.getInt("queue_count", 0) > 0){
						skipToNext = false;
						// "is_downloading" is the single flag that keeps the receiver from
						// starting a second worker thread. Every path out of an item, including
						// early returns on error, resets it to false, otherwise later ADD_TO_QUEUE
						// and DOWNLOAD_FAVORITE broadcasts would never start a download.
						if(downloadPrefs.getBoolean("is_downloading", false) == false){
							// Cleared so showDownloadNotification builds a fresh notification with
							// this item's title. The progress updates in downloadFile depend on
							// this field being non-null.
							downloadNotification = null;
							shouldCancel = false;
							editor.putBoolean("is_downloading", true);
							editor.commit();
							//First item in the list, download
							String title = downloadPrefs.getString("1title", "");
							String group = downloadPrefs.getString("1group", "");
							String thumbnailURL = downloadPrefs.getString("1thumbnail_url", "");
							String videoURL = null;
							String[] slideshowArray = null;
							if(downloadPrefs.contains("1slideshow_urls")){
								slideshowArray = downloadPrefs.getString("1slideshow_urls", "").split(",");
							}else{
								videoURL = downloadPrefs.getString("1video_url", "");
							}
							
							// A title already in favorites has been downloaded before, so it is
							// dequeued without fetching anything. is_downloading is cleared so the
							// next loop pass can take the new head.
							if(favoritesPrefs.contains(title)){
								//duplicate title
								removeDownload(context,1);
								editor.putBoolean("is_downloading", false);
								editor.commit();
							}else{
								//Show download started notification
								try {
									showDownloadNotification(context,URLDecoder.decode(title,"UTF-8")); //pops up notification in status bar
								} catch (UnsupportedEncodingException e2) {
									e2.printStackTrace();
								}
								context.sendBroadcast(new Intent(REFRESH_FAVORITES));
								
								String baseFilePath = context.getExternalFilesDir(null).getPath() + "/BWW";
								String webFilePath = baseFilePath + "/" + title;
								File webFileDirectory = new File(webFilePath);
								// The title goes straight into the path, so a title like "../x"
								// would leave the download directory. The item is dropped and the
								// loop moves on to the next queue entry instead of stopping.
								if(!isInsideDirectory(new File(baseFilePath), webFileDirectory)){
									//title does not name a folder inside the download directory
									removeDownload(context,1);
									editor.putBoolean("is_downloading", false);
									editor.commit();
									context.sendBroadcast(new Intent(REFRESH_FAVORITES));
									continue;
								}
						    	webFileDirectory.mkdirs();
						    	
						    	//Download thumbnail
						    	if(downloadFile(context, thumbnailURL, webFilePath + "/thumbnail" + extension(thumbnailURL), false) == false){
						    		editor.putBoolean("is_downloading", false);
									editor.commit();
									if(shouldCancel == false){
										showDownloadErrorNotification(context);
										// On a real failure the whole worker stops and the failed
										// item stays at the head of the queue, so the next
										// DOWNLOAD_FAVORITE retries it. The "complete"
										// notification is not shown in this case.
										return;
									}else{
										Log.i("BWWDownloader","Canceling Download");
										// Cancelling deletes the partial folder, dequeues the head
										// and resets shouldCancel. This way the next item is not
										// cancelled straight away.
										cancelCurrentDownload(context, webFilePath);
										skipToNext = true;
									}
						    	}
						    	
						    	if(!skipToNext){
									if(slideshowArray != null){
										//create slides directory
										File slidesDir = new File(webFilePath + "/slides");
										slidesDir.mkdirs();
										for(int i = 0; i < slideshowArray.length; i++){
											// Slides are saved as "0.ext", "1.ext" and so on, in
											// array order.
											if(!downloadFile(context,slideshowArray[i],webFilePath + "/slides/" + i + extension(slideshowArray[i]),true,i,slideshowArray.length)){
							    		
												editor.putBoolean("is_downloading", false);
												editor.commit();
												if(shouldCancel == false){
													showDownloadErrorNotification(context);
													return;
												}else{
													Log.i("BWWDownloader","Canceling Download");
													cancelCurrentDownload(context, webFilePath);
													skipToNext = true;
												}
											}
										}
									}else{
										if(downloadFile(context, videoURL, webFilePath + "/video" + extension(videoURL), true) == false){
											editor.putBoolean("is_downloading", false);
											editor.commit();
											if(shouldCancel == false){
												showDownloadErrorNotification(context);
												return;
											}else{
												Log.i("BWWDownloader","Canceling Download");
												cancelCurrentDownload(context, webFilePath);
												skipToNext = true;
											}
										}
									}
						    	}
						    	
						    	if(!skipToNext){
						    		//Finished download, remove from download list
						    		removeDownload(context, 1);
						    		
						    		// Every completed favorite writes two keys, title -> position
						    		// and title + "-group" -> group, so half the key count is the
						    		// number of favorites so far. With 6 keys, the new favorite
						    		// gets position 3. This only holds if nothing else is stored
						    		// in "Favorites".
						    		int location = (favoritesPrefs.getAll().size()) / 2;
						    		favoritesEditor.putInt(title, location);
						    		favoritesEditor.putString(title + "-group", group);
						    		favoritesEditor.commit();
						    	}

						    	editor.putBoolean("is_downloading", false);
						    	editor.commit();
						    	context.sendBroadcast(new Intent(REFRESH_FAVORITES));
							}						
						}
					}
					//finished downloading, show finished notification
					showDownloadsCompleteNotification(context);
				}
			}
		}).start();
	}
	
	/**
	 * Downloads file from urlString and saves it to filePathSave if its parent directory exists
	 * @param context
	 * @param urlString - String representation of file to download
	 * @param filePathSave - path the file is written to
	 * @param showProgressBar - whether to update the download notification with the progress
	 * @return false if the download failed or was cancelled, otherwise true
	 */
	private boolean downloadFile(Context context, String urlString, String filePathSave, boolean showProgressBar){		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int timeoutConnection = 30000; //30 seconds
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		//setup download request 
		HttpGet getFile = new HttpGet(urlString);
		
		try{
			HttpResponse response = httpclient.execute(getFile); //download file
			// An error reply, such as not found, is a failed download and not the file.
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return false;
			}
			
			File f = new File(filePathSave);
			// If the directory is missing, nothing is written and the download has failed.
			if(f.getParentFile().isDirectory()){ //only write if the target directory exists
				FileOutputStream fileOutput = new FileOutputStream(f);
		    	InputStream inputStream = response.getEntity().getContent();
		    	long totalSize = response.getEntity().getContentLength();
		    	int downloadedSize = 0;
		    	
		        byte[] buffer = new byte[1024];
		        int bufferLength = 0; //bytes downloaded
		        int percentage = 0;
		        int lastRefreshPercentage = 0;
		        while ( (bufferLength = inputStream.read(buffer)) > 0 ) { 
		        	if(showProgressBar == true && totalSize > 0){
		        		// The notification is refreshed only when percentage/5 changes, which is
		        		// about once per 5%. For example, 12% maps to bucket 2 and 15% to bucket
		        		// 3. Content length of -1 (unknown) turns progress off.
		        		percentage = (int) ((double)downloadedSize/totalSize * 100);
		        		if((percentage/5) != lastRefreshPercentage){
		        			//Update notification
				            downloadNotification.contentView.setProgressBar(R.id.notification_progress, 100, percentage, false);
				            mNotificationManager.notify(1,downloadNotification);
							//Update UI
							Intent i = new Intent(REFRESH_DOWNLOAD);
							i.putExtra("percentage", percentage);
							i.putExtra("video_path", urlString);
							context.sendBroadcast(i);
		        			
		        			lastRefreshPercentage = percentage/5;
		        		}
		        	}
		        	//Check to see if download is being cancelled
		        	if(shouldCancel == true){
		        		fileOutput.close();
		        		return false;
		        	}
		        	
		        	fileOutput.write(buffer, 0, bufferLength); //write bytes downloaded to file
		        	downloadedSize += bufferLength; //increase total downloaded
		        }
		        fileOutput.close();
			}else{
				return false;
			}
		}catch(Exception e){
			//failed
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Downloads one slide from urlString and saves it to filePathSave if its parent directory exists
	 * @param context
	 * @param urlString - String representation of file to download
	 * @param filePathSave - path the file is written to
	 * @param showProgressBar - whether to update the download notification with the slide progress
	 * @param slideNum - index of the slide being downloaded
	 * @param totalSlides - number of slides in the slideshow
	 * @return false if the download failed or was cancelled, otherwise true
	 */
	private boolean downloadFile(Context context, String urlString, String filePathSave, boolean showProgressBar, int slideNum, int totalSlides){
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int timeoutConnection = 30000; //30 seconds
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		//setup download request 
		HttpGet getFile = new HttpGet(urlString);
		
		try{
			HttpResponse response = httpclient.execute(getFile); //download file
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return false;
			}
			File f = new File(filePathSave);
			if(f.getParentFile().isDirectory()){ //only write if the target directory exists
				FileOutputStream fileOutput = new FileOutputStream(f);
		    	InputStream inputStream = response.getEntity().getContent();
		    	int percentage;
		        byte[] buffer = new byte[1024];
		        int bufferLength = 0; //bytes downloaded
		        if(showProgressBar == true && totalSlides > 0){
		        	// Progress is counted per slide rather than per byte. For slide 3 of 10 it
		        	// shows 30%, and a slideshow never reaches 100% here.
		        	percentage = (int) (((float)slideNum/totalSlides) * 100);
		        	
		        	//Update notification
		            downloadNotification.contentView.setProgressBar(R.id.notification_progress, 100, percentage, false);
		            mNotificationManager.notify(1,downloadNotification);
					//Update UI
					Intent i = new Intent(REFRESH_DOWNLOAD);
					i.putExtra("percentage", percentage);
					i.putExtra("video_path", urlString);
					context.sendBroadcast(i);
		        }
		        while ( (bufferLength = inputStream.read(buffer)) > 0 ) { 
		        	//Check to see if download is being cancelled
		        	if(shouldCancel == true){
		        		fileOutput.close();
		        		return false;
		        	}		        	
		        	fileOutput.write(buffer, 0, bufferLength); //write bytes downloaded to file
		        }
		        fileOutput.close();
			}else{
				return false;
			}
		}catch(Exception e){
			//failed
			e.printStackTrace();
			return false;
		}
		return true;
	}	
	
	/**
	 * The queue is stored as numbered keys "1title".."Ntitle" plus "queue_count". Removing
	 * position p shifts every later entry down one slot, so slot 1 is always the head. For
	 * example, with queue_count 3 and p = 1, slot 2 moves to 1, slot 3 moves to 2, and the count
	 * becomes 2.
	 */
	private void removeDownload(Context context, int position){
		SharedPreferences downloadPrefs = context.getSharedPreferences("Downloads", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = downloadPrefs.edit();
		
		//Remove current item from list
		editor.remove(position + "title");
		editor.remove(position + "group");
		editor.remove(position + "thumbnail_url");
		editor.remove(position + "slideshow_urls");
		editor.remove(position + "video_url");
		editor.commit();
		
		//Move up all following items to compensate for deletion
		int queue_size = downloadPrefs.getInt("queue_count",0);
		for(int i = (position+1); i <= queue_size; i++){
			editor.putString((i-1) + "title", downloadPrefs.getString(i + "title", ""));
			editor.putString((i-1) + "group", downloadPrefs.getString(i + "group", ""));
			editor.putString((i-1) + "thumbnail_url", downloadPrefs.getString(i + "thumbnail_url", ""));
			// An entry has either slideshow_urls or video_url, never both. Only the key that
			// exists is copied, and both keys are cleared from the old slot below, so a slot that
			// gets reused never keeps a stale URL of the other kind.
			if(downloadPrefs.contains(i + "slideshow_urls")){
				editor.putString((i-1) + "slideshow_urls", downloadPrefs.getString(i + "slideshow_urls", ""));
			}else{
				editor.putString((i-1) + "video_url", downloadPrefs.getString(i + "video_url", ""));
			}
			editor.commit();
			//remove current item from list
			editor.remove(i + "title");
			editor.remove(i + "group");
			editor.remove(i + "thumbnail_url");
			editor.remove(i + "slideshow_urls");
			editor.remove(i + "video_url");
			editor.commit();
		}
		// The count is read after the shifting commits. The default of 1 is only used when the key
		// is missing, in which case the count becomes 0.
		editor.putInt("queue_count",downloadPrefs.getInt("queue_count",1)-1);
		editor.commit();
	}
	
	/**
	 * The extension of the URL's last path segment, with its dot. A segment without one gives a
	 * lone dot, since the favorites' readers take a saved file's name up to its last dot.
	 */
	static String extension(String url){
		String name = url.substring(url.lastIndexOf("/") + 1);
		return name.contains(".") ? name.substring(name.lastIndexOf(".")) : ".";
	}
	
	/**
	 * Resolves both paths to canonical form before comparing, so ".." segments and symlinks in the
	 * title cannot place the target outside base. The trailing separator keeps a sibling such as
	 * "BWW2" from matching "BWW", and it also means base itself does not count as inside. Any
	 * IOException is treated as outside.
	 */
	private boolean isInsideDirectory(File base, File target){
		try{
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		}catch(IOException e){
			return false;
		}
	}
	
	private void cancelCurrentDownload(Context context, String webFilePath){
		deleteFolder(webFilePath); //delete current working directory	
		removeDownload(context, 1);
		shouldCancel = false;
	}
	
	/* Notification Methods */
	
	/**
	 * Shows an ongoing download notification with a progress bar. Tapping it cancels all downloads.
	 * @param context
	 */
	private void showDownloadNotification(Context context, String title){	
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = android.R.drawable.stat_sys_download;
		CharSequence tickerText = "Downloading " + title;
		long when = System.currentTimeMillis();

		Context mainContext = context.getApplicationContext();
		CharSequence contentTitle = "Webspace - Downloading " + title;
		CharSequence contentText = "";
		Intent notificationIntent = new Intent(CANCEL_ALL_DOWNLOADS); //Cancel all downloads
		// Tapping the ongoing notification sends CANCEL_ALL_DOWNLOADS back to this receiver.
		PendingIntent cancelIntent = PendingIntent.getBroadcast(mainContext, 0, notificationIntent, 0);
		
		// The existing notification is reused so that progress updates keep changing the same
		// RemoteViews.
		if(downloadNotification == null){
			downloadNotification = new Notification(icon, tickerText, when);
			downloadNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			downloadNotification.contentIntent = cancelIntent;
			downloadNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_download);
			downloadNotification.contentView.setTextViewText(R.id.notification_text, contentTitle);
			downloadNotification.contentView.setTextViewText(R.id.notification_subtext, contentText);
			downloadNotification.contentView.setProgressBar(R.id.notification_progress, 100, 0, true);
		}
		// All notifications share id 1, so each one replaces the one before.
		mNotificationManager.notify(1,downloadNotification);
	}
	
	/**
	 * Creates a notification that displays the downloads were cancelled 
	 * @param context
	 */
	private void showDownloadCancelledNotification(Context context){		
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = android.R.drawable.stat_sys_download_done;
		CharSequence tickerText = "Downloads cancelled";
		long when = System.currentTimeMillis();

		Context mainContext = context.getApplicationContext();
		CharSequence contentTitle = "Downloads cancelled";
		Intent notificationIntent = new Intent(mainContext, MainTabActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mainContext, 0, notificationIntent, 0);
		
		NotificationCompat.Builder mBuilder;
		Notification myNotification;	
		mBuilder = new NotificationCompat.Builder(context)
			.setAutoCancel(false)
			.setTicker(tickerText)
			.setContentTitle(contentTitle)
			.setSmallIcon(icon)
			.setWhen(when)
			.setContentIntent(contentIntent);
		myNotification = mBuilder.build();
		mNotificationManager.notify(1,myNotification);
		downloadNotification = null;
	}
	
	/**
	 * Creates a notification that tells the user the downloads are finished
	 * @param context
	 */
	private void showDownloadsCompleteNotification(Context context){		
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = android.R.drawable.stat_sys_download_done;
		CharSequence tickerText = "Downloads finished";
		long when = System.currentTimeMillis();

		Context mainContext = context.getApplicationContext();
		CharSequence contentTitle = "Webspace";
		CharSequence contentText = "Downloads finished";
		Intent notificationIntent = new Intent(mainContext, MainTabActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mainContext, 0, notificationIntent, 0);
		
		NotificationCompat.Builder mBuilder;
		Notification myNotification;	
		mBuilder = new NotificationCompat.Builder(context)
			.setAutoCancel(false)
			.setTicker(tickerText)
			.setContentTitle(contentTitle)
			.setSmallIcon(icon)
			.setContentText(contentText)
			.setWhen(when)
			.setContentIntent(contentIntent);
		myNotification = mBuilder.build();
		mNotificationManager.notify(1,myNotification);
		downloadNotification = null;
	}
	
	/**
	 * Creates a notification that displays a download error
	 * @param context
	 */
	private void showDownloadErrorNotification(Context context){		
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = android.R.drawable.stat_sys_warning; 
		CharSequence tickerText = "Unable to complete download";
		long when = System.currentTimeMillis();

		Context mainContext = context.getApplicationContext();
		CharSequence contentTitle = "Download error";
		CharSequence contentText = "Please check your internet connection and try again.";
		Intent notificationIntent = new Intent(mainContext, MainTabActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mainContext, 0, notificationIntent, 0);
		
		NotificationCompat.Builder mBuilder;
		Notification myNotification;	
		mBuilder = new NotificationCompat.Builder(context)
			.setAutoCancel(false)
			.setTicker(tickerText)
			.setContentTitle(contentTitle)
			.setSmallIcon(icon)
			.setContentText(contentText)
			.setWhen(when)
			.setContentIntent(contentIntent);
		myNotification = mBuilder.build();
		mNotificationManager.notify(1,myNotification);
		downloadNotification = null;
	}
	
	/**
	 * Removes the download notification from the notification bar.
	 */
	@SuppressWarnings("unused")
	private void dismissDownloadNotification(Context context){
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
    }
		
	/**
	 * Deletes the folder at path together with all files and subfolders in it
	 * @param path
	 */
	private void deleteFolder(String path){
		File dir = new File(path);
		// listFiles returns null when the path is not a directory or cannot be read, and this loop
		// would then throw. Files are deleted before the folder because delete fails on a
		// non-empty directory.
		for(File curFile: dir.listFiles()){
			if(curFile.isDirectory()){
				deleteFolder(curFile.getPath());
			}else{
				curFile.delete();
			}
		}
		dir.delete();
	}
}
