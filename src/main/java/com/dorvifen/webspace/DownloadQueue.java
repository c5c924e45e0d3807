/*
 * A list of thumbnail tasks that also throttles them. Each add or remove may start one
 * not-yet-running task, chosen within the first five positions, and clear cancels everything
 * queued.
 */
package com.dorvifen.webspace;

import java.util.ArrayList;

public class DownloadQueue extends ArrayList<GetThumbnailTask> {
	private static final long serialVersionUID = 177033999066533940L;
	private static final int MAX_CONCURRENT_DOWNLOADS = 5;
	
	@Override
	public boolean add(GetThumbnailTask object) {
		// Duplicates, by equals, are ignored; true is returned either way.
		if (!super.contains(object)) {
			super.add(object);
			checkToDequeue();
		}
		return true;
	}
	
	@Override
	public void clear() {
		// Every task is cancelled, started or not, before the list is emptied.
		for (GetThumbnailTask task: this) {
			task.cancel(true);
		}
		super.clear();
	}

	@Override
	public GetThumbnailTask remove(int index) {
		GetThumbnailTask task = super.remove(index);
		checkToDequeue();
		
		return task;
	}
	
	@Override
	public boolean remove(Object object) {
		boolean isModified = super.remove(object);
		checkToDequeue();
		
		return isModified;
	}

	/**
	 * Starts at most one task: the last element while five or fewer are queued, otherwise the one
	 * at index 4; e.g. with seven queued, removing index 0 shifts the former sixth task into index
	 * 4 and starts it.
	 */
	private void checkToDequeue() {
		if (size() > 0) {
			if (size() <= MAX_CONCURRENT_DOWNLOADS) {
				if (!get(size() - 1).isRunning)
					get(size() - 1).execute();
			}
			else {
				if (!get(MAX_CONCURRENT_DOWNLOADS - 1).isRunning)
					get(MAX_CONCURRENT_DOWNLOADS - 1).execute();
			}
		}
	}
}
