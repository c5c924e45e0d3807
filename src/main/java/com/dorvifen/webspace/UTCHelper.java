/*
 * Shifts millisecond timestamps between local time and UTC by the default zone's offset at the
 * current moment, not at the given time. With an offset of +3,600,000 ms, local 7,200,000 becomes
 * UTC 3,600,000.
 */
package com.dorvifen.webspace;

import java.util.Date;
import java.util.TimeZone;

public class UTCHelper {

	public static long convertLocalTimestampToUtc(long unixTime)
	{
		TimeZone tz = TimeZone.getDefault();
		return unixTime - tz.getOffset(new Date().getTime());
	}
	
	public static long convertUtcToLocalTimestamp(long unixTime)
	{
		TimeZone tz = TimeZone.getDefault();
		return unixTime + tz.getOffset(new Date().getTime());
	}
}
