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
		long upperunixTimestamp = unixTime;
		TimeZone tz = TimeZone.getDefault();
		Date ourDate = new Date();
		upperunixTimestamp = upperunixTimestamp - tz.getOffset(ourDate.getTime());
		return upperunixTimestamp;
	}
	
	public static long convertUtcToLocalTimestamp(long unixTime)
	{
		long lowerunixTimestamp = unixTime;
		TimeZone tz = TimeZone.getDefault();
		Date ourDate = new Date();
		lowerunixTimestamp = lowerunixTimestamp + tz.getOffset(ourDate.getTime());
		return lowerunixTimestamp;
	}
}
