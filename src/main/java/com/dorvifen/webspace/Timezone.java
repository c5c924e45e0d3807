package com.dorvifen.webspace;

/**
 * Holds a time zone's id, display name and offset as public fields.
 */
public class Timezone {
	public int TimezoneID;
	public String DisplayName;
	public int TimezoneOffset;
}
