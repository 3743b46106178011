/*
 * Formats the current local time as a 24-hour hours:minutes string, such as 09:05, with one shared
 * formatter.
 */
package org.obsatix.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeHelper {
	private static SimpleDateFormat sHHmmFormat = new SimpleDateFormat("HH:mm");
		
	public static String GetCurrentHHmm(){
		return sHHmmFormat.format(new Date(System.currentTimeMillis()));
	}
}
