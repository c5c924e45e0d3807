/*
 * Orders slide paths by the integer file name between the last slash and the last dot, so
 * .../2.jpg sorts before .../10.jpg.
 */
package com.dorvifen.webspace;

import java.util.Comparator;

public class SlidePathComparator implements Comparator<String> {

	@Override
	public int compare(String path1, String path2) {
		int file1, file2;
		
		// A name that isn't an integer makes parseInt throw NumberFormatException.
		file1 = Integer.parseInt(path1.substring(path1.lastIndexOf("/") + 1, path1.lastIndexOf(".")));		
		file2 = Integer.parseInt(path2.substring(path2.lastIndexOf("/") + 1, path2.lastIndexOf(".")));		
		
		return (file1 < file2) ? -1 : (file1 > file2) ? 1 : 0;
	}

}
