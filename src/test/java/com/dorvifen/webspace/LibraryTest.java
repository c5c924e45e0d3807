/*
 * Robolectric tests for the video library, the favorites download queue, the favorites editor and
 * the slideshow. Downloads share their state through two SharedPreferences files and through one
 * folder per title under BWW in the external files directory. "Downloads" holds queue_count,
 * is_downloading and numbered entries such as "1title"; "Favorites" maps each title to its order
 * index, and the title plus "-group" to its group. Tests queue work by broadcast, idle the main
 * looper so the receiver runs, then poll with waitFor until the finished notification appears.
 * Remote addresses come from the bww.host system property, with "/V2" replaced by a file path.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.dorvifen.webspace.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Activity.MODE_PRIVATE);
	}

	/**
	 * Folder names use the title as stored, so "Getting Started" appears as "Getting+Started".
	 */
	private static File folder(String title) {
		return new File(app().getExternalFilesDir(null), "BWW/" + title);
	}

	/** Opens the Library tab and waits for the first language's videos. */
	private static LibraryActivity openLibrary(MainTabActivity tabs) throws Exception {
		tabs.getTabHost().setCurrentTabByTag("library");
		// child returns the activity hosted under the tab tag. The wait ends once the first
		// language's videos fill the adapter.
		final LibraryActivity library = child(tabs, "library");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter(library).getCount() > 0;
			}
		});
		return library;
	}

	private static LibraryListAdapter adapter(LibraryActivity library) {
		return (LibraryListAdapter) ((ListView) library.findViewById(R.id.videoList)).getAdapter();
	}

	private static View row(LibraryActivity library, int position) {
		// Rows are built fresh with no recycled view, so each call reflects the adapter's current
		// state.
		return adapter(library).getView(position, null, (ListView) library.findViewById(R.id.videoList));
	}

	private static void press(View row, int id) {
		// performClick returns true only when a click listener ran, so a button without one fails
		// here. Idling afterwards runs whatever the click posted.
		assertTrue(row.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}

	private static String text(View row, int id) {
		View view = row.findViewById(id);
		// Hidden views read as null, so an absent group header compares equal to null in the
		// expected table.
		return shown(view) ? ((TextView) view).getText().toString() : null;
	}

	/** Waits until the download worker has emptied the queue. */
	private static void waitForDownloads() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The worker's last step is the finished notification; until then it may take
				// a newly queued item itself.
				return prefs("Downloads").getInt("queue_count", 0) == 0 && !prefs("Downloads").getBoolean("is_downloading", false)
						&& lastNotification().equals("Webspace: Downloads finished");
			}
		});
	}

	private static void waitForNotification(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lastNotification().equals(text);
			}
		});
	}

	private static String lastNotification() {
		// Reads all notifications posted to the shadow NotificationManager and takes the last one
		// as "title: text", e.g. "Webspace: Downloads finished". With none posted it returns "",
		// which matches no awaited text.
		List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		if (all.isEmpty())
			return "";
		Notification last = all.get(all.size() - 1);
		return last.extras.getString(Notification.EXTRA_TITLE) + ": " + last.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void libraryShowsGroupsFetchesThumbnailsFiltersByLanguageAndOpensVideos() throws Exception {
		final LibraryActivity library = openLibrary(login());
		final LibraryListAdapter adapter = adapter(library);
		assertEquals(3, adapter.getCount());
		// Each pair is a row's title and its group header. The null for row 1 shows that a header
		// appears only on the first row of a group, so Success Stories sits under Business Basics.
		String[][] rows = { { "Getting Started", "Business Basics" }, { "Success Stories", null }, { "Product Overview", "Products" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(rows[i][0], text(row(library, i), R.id.favoriteTitle));
			assertEquals(rows[i][1], text(row(library, i), R.id.headerView));
		}
		// Done when every row has its thumbnail and the app's request queue has drained.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < adapter.getCount(); i++)
					if (adapter.getItem(i).thumbnail == null)
						return false;
				return library.app.requestQueue.isEmpty();
			}
		});

		((Spinner) library.findViewById(R.id.languageDropdown)).setSelection(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == 2;
			}
		});
		assertEquals("Primeros Pasos", text(row(library, 0), R.id.favoriteTitle));
		assertEquals("Productos", text(row(library, 1), R.id.favoriteTitle));

		ListView list = (ListView) library.findViewById(R.id.videoList);
		// A video row opens ACTION_VIEW on the remote high-quality file.
		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertTrue(play.getDataString().endsWith("/files/video/1-high.mp4"));

		((Spinner) library.findViewById(R.id.languageDropdown)).setSelection(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == 3;
			}
		});
		// Row 2 is a slideshow, so it opens SlideshowFlipActivity with all 11 slide URLs.
		list.performItemClick(null, 2, 0);
		SlideshowFlipActivity slideshow = started(SlideshowFlipActivity.class);
		assertEquals(11, slideshow.getIntent().getStringArrayExtra("slideshow_urls").length);
	}

	@Test
	public void addButtonDownloadsAFavoriteAndDeleteRemovesIt() throws Exception {
		LibraryActivity library = openLibrary(login());
		View row = row(library, 0);
		// While the download runs, the row trades its add button for a progress bar.
		press(row, R.id.addButton);
		assertFalse(shown(row.findViewById(R.id.addButton)));
		assertTrue(shown(row.findViewById(R.id.progressBar)));
		waitForDownloads();

		File folder = folder("Getting+Started");
		assertTrue(new File(folder, "thumbnail.png").isFile());
		// The video must be about 64 KiB, within a 100-byte tolerance.
		assertEquals(65536, new File(folder, "video.mp4").length(), 100);
		// The first favorite gets index 0, and its group is stored under the title plus "-group".
		assertEquals(0, prefs("Favorites").getInt("Getting+Started", -1));
		assertEquals("Business Basics", prefs("Favorites").getString("Getting+Started-group", null));

		// The slideshow's slides come into slides/ in order.
		press(row(library, 2), R.id.addButton);
		waitForDownloads();
		// Slides are named by their number, so 11 slides end at 10.png; the slideshow becomes
		// favorite 1.
		assertTrue(new File(folder("Product+Overview"), "slides/10.png").isFile());
		assertEquals(1, prefs("Favorites").getInt("Product+Overview", -1));

		// A new row is built because the add button has become a delete button.
		row = row(library, 0);
		assertTrue(shown(row.findViewById(R.id.deleteButton)));
		press(row, R.id.deleteButton);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(folder.exists());
		assertFalse(prefs("Favorites").contains("Getting+Started"));
		// Deleting favorite 0 moves the remaining one from index 1 to index 0.
		assertEquals(0, prefs("Favorites").getInt("Product+Overview", -1));
		assertTrue(shown(row.findViewById(R.id.addButton)));
	}

	@Test
	public void failedDownloadShowsErrorAndStaysQueued() throws Exception {
		online(true);
		// Nothing listens one port above the stand-in, and the stand-in has nothing at /missing.png.
		String nowhere = System.getProperty("bww.host").replace(System.getProperty("stub.port"), String.valueOf(Integer.getInteger("stub.port") + 1));
		// Two failures are tried in turn: a connection that cannot be made and a file the service
		// lacks. Both must end the same way.
		for (String thumbnail : new String[] { nowhere + "/thumb.png", System.getProperty("bww.host").replace("/V2", "/missing.png") }) {
			// Clearing the queue state and the notifications first keeps a previous round's error
			// notification from satisfying the wait.
			prefs("Downloads").edit().clear().commit();
			((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			queue("Failed", thumbnail);
			waitForNotification("Download error: Please check your internet connection and try again.");
			assertFalse(prefs("Downloads").getBoolean("is_downloading", true));
			// The failed item stays queued as entry 1 and is not made a favorite.
			assertEquals("Failed", prefs("Downloads").getString("1title", null));
			assertFalse(prefs("Favorites").contains("Failed"));
		}
	}

	private static void queue(String title, String thumbnail) {
		// The video URL is the thumbnail URL with ".png" replaced by ".mp4", e.g. files/Clip.png
		// gives files/Clip.mp4.
		send(new Intent(BackgroundDownloadReceiver.ADD_TO_QUEUE).putExtra("title", title).putExtra("group", "Group")
				.putExtra("thumbnail_url", thumbnail).putExtra("video_url", thumbnail.replace(".png", ".mp4")));
	}

	private static void send(Intent intent) {
		// Broadcasts are delivered on the main looper, so idling it runs the receiver before the
		// call returns.
		app().sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Slide URLs are numbered from 0, so slides(11) ends at 10.png and slides(1)[0] is the 0.png
	 * slide used as a thumbnail.
	 */
	private static String[] slides(int count) {
		String[] urls = new String[count];
		for (int i = 0; i < count; i++)
			urls[i] = System.getProperty("bww.host").replace("/V2", "/files/slides/deck/" + i + ".png");
		return urls;
	}

	/**
	 * Downloads favorites as the library's add button does, one at a time: videos, and a
	 * slideshow named Deck.
	 */
	private static void download(String... titles) throws Exception {
		online(true);
		for (String title : titles) {
			if (title.equals("Deck"))
				send(new Intent(BackgroundDownloadReceiver.ADD_TO_QUEUE).putExtra("title", title).putExtra("group", "Slides")
						.putExtra("thumbnail_url", slides(1)[0]).putExtra("slideshow_urls", slides(11)));
			else
				queue(title, System.getProperty("bww.host").replace("/V2", "/files/" + title + ".png"));
			// Waiting after each title keeps the downloads sequential, so favorites get their
			// indexes in argument order.
			waitForDownloads();
		}
	}

	@Test
	public void queuedDownloadsCanBeCancelledOneOrAllAndResumed() throws Exception {
		online(true);
		String files = System.getProperty("bww.host").replace("/V2", "/files/");
		// While a download runs, new items only join the queue.
		prefs("Downloads").edit().putBoolean("is_downloading", true).commit();
		for (String title : new String[] { "First", "Second", "..%2F..%2Fescape", "../escape", "Third" })
			queue(title, files + title.length() + ".png");
		assertEquals(5, prefs("Downloads").getInt("queue_count", 0));

		// Cancelling "Second" compacts the numbered entries: the third entry moves to 2 and
		// "Third" moves from 5 to 4, so entries stay numbered from 1 without gaps.
		app().sendBroadcast(new Intent(BackgroundDownloadReceiver.CANCEL_DOWNLOAD).putExtra("title", "Second"));
		ShadowLooper.idleMainLooper();
		assertEquals(4, prefs("Downloads").getInt("queue_count", 0));
		assertEquals("..%2F..%2Fescape", prefs("Downloads").getString("2title", null));
		assertEquals("Third", prefs("Downloads").getString("4title", null));
		// A video whose file name has no extension, on a host whose address has dots.
		send(new Intent(BackgroundDownloadReceiver.ADD_TO_QUEUE).putExtra("title", "Dotless").putExtra("group", "Group")
				.putExtra("thumbnail_url", files + "dotless.png").putExtra("video_url", files + "clip"));

		// Resume in a new process: the queue left from before is downloaded, and a title that
		// would leave the download folder is dropped.
		((BWWApplication) app()).onCreate();
		// DOWNLOAD_FAVORITE starts the worker on the queue left in the preferences.
		app().sendBroadcast(new Intent(BackgroundDownloadReceiver.DOWNLOAD_FAVORITE));
		ShadowLooper.idleMainLooper();
		waitForDownloads();
		assertTrue(prefs("Favorites").contains("First"));
		// The encoded "%2F" title is kept as a literal name, while "../escape" is dropped and
		// nothing named escape appears in the files directory.
		assertTrue(prefs("Favorites").contains("..%2F..%2Fescape"));
		assertTrue(prefs("Favorites").contains("Third"));
		assertFalse(prefs("Favorites").contains("../escape"));
		assertFalse(new File(app().getExternalFilesDir(null), "escape").exists());
		// getFavorites gives each favorite's video path, so the Dotless video is found there and
		// checked for size.
		for (Favorite favorite : EditFavoritesActivity.getFavorites(app()))
			if (favorite.title.equals("Dotless"))
				assertEquals(65536, new File(favorite.videoPath).length(), 100);
		assertTrue(prefs("Favorites").contains("Dotless"));

		prefs("Downloads").edit().putBoolean("is_downloading", true).commit();
		queue("Later", files + "later.png");
		// CANCEL_ALL_DOWNLOADS empties the queue while is_downloading is set.
		app().sendBroadcast(new Intent(BackgroundDownloadReceiver.CANCEL_ALL_DOWNLOADS));
		ShadowLooper.idleMainLooper();
		assertEquals(0, prefs("Downloads").getInt("queue_count", 0));
		// shouldCancel is a static field, which outlives this test in the same JVM. Setting it
		// back to false keeps it from reaching later downloads.
		org.robolectric.util.ReflectionHelpers.setStaticField(BackgroundDownloadReceiver.class, "shouldCancel", false);
	}

	@Test
	public void favoritesListDownloadsInOrderPlaysThemAndCancelsQueuedOnes() throws Exception {
		MainTabActivity tabs = login();
		tabs.getTabHost().setCurrentTabByTag("favorites");
		FavoritesActivity favorites = child(tabs, "favorites");
		// Clip and then Deck take indexes 0 and 1, which fixes the row order checked below.
		download("Clip", "Deck");
		ListView list = (ListView) favorites.findViewById(R.id.favoritesList);
		assertEquals(2, list.getAdapter().getCount());
		View deckRow = list.getAdapter().getView(1, null, list);
		assertEquals("Deck", text(deckRow, R.id.favoriteTitle));
		assertEquals("Slides", text(deckRow, R.id.favoriteGroup));

		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A downloaded video plays from its local file as a file URI.
		assertEquals("file://" + new File(folder("Clip"), "video.mp4").getPath(), play.getDataString());
		list.performItemClick(null, 1, 0);
		String[] paths = started(SlideshowFlipActivity.class).getIntent().getStringArrayExtra("slideshow_urls");
		assertEquals(11, paths.length);
		// Local slide paths come in numeric order, so 10.png is last rather than right after
		// 1.png, where text sorting would put it.
		assertTrue(paths[2].endsWith("/slides/2.png"));
		assertTrue(paths[10].endsWith("/slides/10.png"));

		// Queued downloads, the head's progress, and a cancel each.
		prefs("Downloads").edit().putBoolean("is_downloading", true).commit();
		queue("Waiting", "unused.png");
		queue("Next", "unused.png");
		// REFRESH_DOWNLOAD sets the progress shown on the head of the queue, while later rows hide
		// their bar.
		send(new Intent(BackgroundDownloadReceiver.REFRESH_DOWNLOAD).putExtra("percentage", 40));
		ListView downloads = (ListView) favorites.findViewById(R.id.downloadsList);
		assertEquals(2, downloads.getAdapter().getCount());
		View head = downloads.getAdapter().getView(0, null, downloads);
		assertEquals(40, ((android.widget.ProgressBar) head.findViewById(R.id.progressBar)).getProgress());
		assertFalse(shown(downloads.getAdapter().getView(1, null, downloads).findViewById(R.id.progressBar)));
		// Cancelling row 1 removes "Next" and leaves "Waiting".
		press(downloads.getAdapter().getView(1, null, downloads), R.id.cancelButton);
		assertEquals(1, downloads.getAdapter().getCount());
		assertEquals("Waiting", text(downloads.getAdapter().getView(0, null, downloads), R.id.favoriteTitle));

		shadowOf(favorites).clickMenuItem(R.id.editFavorites);
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EditFavoritesActivity.class.getName(), edit.getComponent().getClassName());
		// RESULT_ADD_FAVORITE from the editor switches the tab host to the library.
		shadowOf(favorites).callOnActivityResult(0, EditFavoritesActivity.RESULT_ADD_FAVORITE, null);
		assertEquals("library", tabs.getTabHost().getCurrentTabTag());
	}

	/**
	 * Titles are single letters, so the joined string reads as the list order, e.g. "ABCD".
	 */
	private static String titles(EditFavoritesActivity editor) {
		ListView list = (ListView) editor.findViewById(R.id.favoritesList);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.append(((Favorite) list.getAdapter().getItem(i)).title);
		return titles.toString();
	}

	private static void clickRow(EditFavoritesActivity editor, int position, int id) {
		ListView list = (ListView) editor.findViewById(R.id.favoritesList);
		press(list.getAdapter().getView(position, null, list), id);
	}

	@Test
	public void editorMovesDeletesKeepsEditsAcrossRotationAndSaves() throws Exception {
		download("A", "B", "C", "D");
		ActivityController<EditFavoritesActivity> controller = Robolectric.buildActivity(EditFavoritesActivity.class).setup();
		EditFavoritesActivity editor = controller.get();
		assertEquals("ABCD", titles(editor));
		// Moving row 0 down swaps A and B; moving row 2 up then swaps A and C, giving BCAD.
		clickRow(editor, 0, R.id.moveDownButton);
		assertEquals("BACD", titles(editor));
		clickRow(editor, 2, R.id.moveUpButton);
		assertEquals("BCAD", titles(editor));
		// Moving the first row up and the last row down change nothing.
		clickRow(editor, 0, R.id.moveUpButton);
		clickRow(editor, 3, R.id.moveDownButton);
		assertEquals("BCAD", titles(editor));
		clickRow(editor, 1, R.id.deleteButton);
		assertEquals("BAD", titles(editor));
		// A delete only changes the list, and C's folder remains until the edits are saved.
		assertTrue(folder("C").exists());

		// A drag drops the first row on the lower half of the last.
		ListView list = (ListView) editor.findViewById(R.id.favoritesList);
		int[] last = new int[2];
		list.getChildAt(2).getLocationInWindow(last);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// The drop point is three quarters of the way down the last row, in window coordinates,
		// with x one pixel inside. A drop on a row's lower half places the dragged row after it,
		// so B goes after D.
		float y = last[1] + list.getChildAt(2).getHeight() * 3 / 4;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, last[0] + 1, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, last[0] + 1, y, 0));
		assertEquals("ADB", titles(editor));
		clickRow(editor, 2, R.id.moveUpButton);
		assertEquals("ABD", titles(editor));
		clickRow(editor, 2, R.id.deleteButton);
		assertEquals("AB", titles(editor));

		// Recreating the activity keeps the unsaved edits.
		controller.recreate();
		editor = controller.get();
		assertEquals("AB", titles(editor));
		shadowOf(editor).clickMenuItem(R.id.save);
		assertTrue(editor.isFinishing());
		// Saving writes the new order as indexes 0 and 1 and removes both deleted favorites along
		// with their folders.
		assertEquals(0, prefs("Favorites").getInt("A", -1));
		assertEquals(1, prefs("Favorites").getInt("B", -1));
		assertFalse(prefs("Favorites").contains("D"));
		assertFalse(prefs("Favorites").contains("C"));
		assertFalse(folder("D").exists());
		assertFalse(folder("C").exists());

		EditFavoritesActivity again = Robolectric.buildActivity(EditFavoritesActivity.class).setup().get();
		assertEquals("AB", titles(again));
		shadowOf(again).clickMenuItem(R.id.addFavorite);
		// The add menu item finishes the editor with RESULT_ADD_FAVORITE.
		assertEquals(EditFavoritesActivity.RESULT_ADD_FAVORITE, shadowOf(again).getResultCode());
	}

	@Test
	public void dragInAScrolledEditorDropsWhereTheFingerIs() throws Exception {
		// Twenty favorites, Fa to Ft, are stored with indexes 0 to 19 and given folders, with no
		// download.
		for (int i = 0; i < 20; i++) {
			folder("F" + (char) ('a' + i)).mkdirs();
			prefs("Favorites").edit().putInt("F" + (char) ('a' + i), i).commit();
		}
		EditFavoritesActivity editor = Robolectric.buildActivity(EditFavoritesActivity.class).setup().get();
		ListView list = (ListView) editor.findViewById(R.id.favoritesList);
		// Scrolling to position 2 makes child 0 show position 2, so each child index is the
		// position minus 2.
		list.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getFirstVisiblePosition());
		// The last shown row, whose position is past the count of shown rows, is dropped on the
		// upper half of the second shown row.
		int last = list.getLastVisiblePosition();
		View target = list.getChildAt(1);
		int[] at = new int[2];
		target.getLocationInWindow(at);
		// The long click names list position last but the view at child last - 2. The drop on the
		// upper half of Fd, at position 3, puts the dragged row before it.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(last - 2), last, 0);
		float y = at[1] + target.getHeight() / 4;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0] + 1, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 1, y, 0));
		// If the last shown position were 9, the titles would start FaFbFcFjFd.
		assertTrue(titles(editor).startsWith("FaFbFcF" + (char) ('a' + last) + "Fd"));
	}

	@Test
	public void slideshowDownloadsRemoteSlidesInOrderAndPagesThrough() throws Exception {
		online(true);
		// Remote slide URLs are downloaded into BWW/Cache, and the gallery fills once all 11 are
		// there.
		final SlideshowFlipActivity slideshow = Robolectric.buildActivity(SlideshowFlipActivity.class,
				new Intent().putExtra("slideshow_urls", slides(11))).setup().get();
		final BWWGallery gallery = (BWWGallery) slideshow.findViewById(R.id.gallery);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gallery.getAdapter().getCount() == 11;
			}
		});
		assertFalse(slideshow.isLocal);
		assertTrue(((String) gallery.getAdapter().getItem(10)).endsWith("/BWW/Cache/10.png"));
		assertTrue(new File((String) gallery.getAdapter().getItem(3)).isFile());

		// Previous on the first slide stays at 0.
		click(slideshow, R.id.previousSlideButton);
		assertEquals(0, gallery.getSelectedItemPosition());
		click(slideshow, R.id.nextSlideButton);
		click(slideshow, R.id.nextSlideButton);
		assertEquals(2, gallery.getSelectedItemPosition());
		click(slideshow, R.id.previousSlideButton);
		assertEquals(1, gallery.getSelectedItemPosition());

		View toolbar = slideshow.findViewById(R.id.toolbarLayout);
		// Tapping the shown slide hides the toolbar, and tapping again brings it back.
		gallery.performItemClick(gallery.getSelectedView(), 1, 0);
		assertFalse(shown(toolbar));
		gallery.performItemClick(gallery.getSelectedView(), 1, 0);
		assertTrue(shown(toolbar));
		click(slideshow, R.id.backButton);
		assertTrue(slideshow.isFinishing());

		// Local slides are shown at once, with no download.
		String[] local = { folder("Deck").getPath() + "/slides/0.png", folder("Deck").getPath() + "/slides/1.png" };
		SlideshowFlipActivity offline = Robolectric.buildActivity(SlideshowFlipActivity.class, new Intent().putExtra("slideshow_urls", local)).setup().get();
		assertTrue(offline.isLocal);
		assertEquals(2, ((BWWGallery) offline.findViewById(R.id.gallery)).getAdapter().getCount());

		// A slide that the service doesn't have is left out, not shown as its error reply.
		String[] gap = { slides(1)[0], System.getProperty("bww.host").replace("/V2", "/missing.png"), slides(3)[2] };
		final BWWGallery partial = (BWWGallery) Robolectric.buildActivity(SlideshowFlipActivity.class,
				new Intent().putExtra("slideshow_urls", gap)).setup().get().findViewById(R.id.gallery);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return partial.getAdapter().getCount() == 2;
			}
		});
		assertTrue(((String) partial.getAdapter().getItem(1)).endsWith("/BWW/Cache/2.png"));
	}

	@Test
	public void downloadQueueRunsAtMostFiveThumbnailTasksAndSkipsRepeats() throws Exception {
		LibraryActivity library = openLibrary(login());
		DownloadQueue queue = new DownloadQueue();
		GetThumbnailTask[] tasks = new GetThumbnailTask[7];
		// The queue runs at most five tasks: the first five start at once and the rest wait.
		for (int i = 0; i < 7; i++) {
			LibraryVideo video = new LibraryVideo();
			video.thumbnailUrl = "unused";
			tasks[i] = new GetThumbnailTask(library.app, adapter(library), video);
			queue.add(tasks[i]);
		}
		assertTrue(tasks[4].isRunning);
		assertFalse(tasks[5].isRunning);
		// Two tasks for the same video raise the size only from 7 to 8, so the repeat is not
		// queued.
		queue.add(new GetThumbnailTask(library.app, adapter(library), adapter(library).getItem(0)));
		queue.add(new GetThumbnailTask(library.app, adapter(library), adapter(library).getItem(0)));
		assertEquals(8, queue.size());
		// Removing a task frees a slot: the sixth task starts and the seventh still waits.
		queue.remove(0);
		assertTrue(tasks[5].isRunning);
		assertFalse(tasks[6].isRunning);
		// Clearing the queue cancels the tasks that were running.
		queue.clear();
		assertTrue(tasks[5].isCancelled());
	}

	@Test
	public void slidePathsSortByNumberAndFavoritesByIndex() {
		java.util.List<String> paths = new java.util.ArrayList<String>(java.util.Arrays.asList("/a/10.png", "/a/9.png", "/a/0.png"));
		// Slide paths sort by their number, so 9.png comes before 10.png, unlike plain string
		// order.
		java.util.Collections.sort(paths, new SlidePathComparator());
		assertEquals(java.util.Arrays.asList("/a/0.png", "/a/9.png", "/a/10.png"), paths);

		Favorite first = new Favorite(), second = new Favorite();
		first.index = 1;
		second.index = 2;
		// Favorites compare by index: 1 comes before 2, and each compares equal to itself.
		assertTrue(new FavoriteComparator().compare(first, second) < 0);
		assertTrue(new FavoriteComparator().compare(second, first) > 0);
		assertEquals(0, new FavoriteComparator().compare(first, first));
	}

	@Test
	public void languageFilterMatchesWholeLanguageIgnoringCaseAndEmptyShowsNothing() throws Exception {
		LibraryActivity library = openLibrary(login());
		final LibraryListAdapter adapter = adapter(library);
		// Only a whole language name matches, in any case: "SPANISH" gives 2 videos and "english"
		// 3, while the prefix "span" and the empty string give none.
		String[] languages = { "SPANISH", "span", "english", "" };
		final int[] counts = { 2, 0, 3, 0 };
		for (int i = 0; i < languages.length; i++) {
			final int count = counts[i];
			// Filtering completes after filter() returns, so each count is polled.
			adapter.getSearchFilter().filter(languages[i]);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return adapter.getCount() == count;
				}
			});
		}
	}
}
