/*
 * Writes engine messages under the tag IDTK, with each level mapped to the matching
 * android.util.Log priority.
 */
package com.ideateca.core.util;

/**
 * The engine's log, written through android.util.Log.
 */
public class Log
{
	private static final String TAG = "IDTK";

	public enum LogLevel
	{
		IDTK_LOG_DEBUG(android.util.Log.DEBUG),
		IDTK_LOG_INFO(android.util.Log.INFO),
		IDTK_LOG_WARNING(android.util.Log.WARN),
		IDTK_LOG_ERROR(android.util.Log.ERROR);

		private final int priority;

		LogLevel(int priority)
		{
			this.priority = priority;
		}
	}

	public static void log(LogLevel level, String message)
	{
		// String.valueOf logs a null message as the text null.
		android.util.Log.println(level.priority, TAG, String.valueOf(message));
	}
}
