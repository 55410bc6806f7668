/*
 * Holds app-wide static state (context, lock flag, launch counter, update server URL, local
 * storage path) and persists it in one private SharedPreferences file. mContext must be set before
 * LoadSettings or SaveSettings is called.
 */
package com.sytario.net.free;

import android.content.Context;
import android.content.SharedPreferences;

class Global{
	Global(){};
	
	public static Context mContext; 

	public static boolean isLocked = true;

	public static long LaunchCounter = 0;
	public static final long MaxLaunchCounter = 3;
	
	public static String UpdateURL = "http://www.lessons-server.example/drawing";

	public static String LocalPath = "";

	private static SharedPreferences settings;
	private static final String PREFS_NAME = "H2D_PREFS";
	
	public static void LoadSettings()
	{
		// Mode 0 is MODE_PRIVATE; each missing key falls back to the field's current value, or to
		// fixed defaults for the counter and lock.
		settings = mContext.getSharedPreferences(PREFS_NAME, 0);
		LaunchCounter = settings.getLong("LaunchCounter", 0);
		isLocked = settings.getBoolean("ItemsLock", true);
		UpdateURL = settings.getString("UpdateURL", UpdateURL);
		LocalPath = settings.getString("LocalPath", LocalPath);
	}
	
	public static void SaveSettings()
	{
		settings = mContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LaunchCounter", LaunchCounter);
		editor.putBoolean("ItemsLock", isLocked);
		editor.putString("UpdateURL", UpdateURL);
		editor.putString("LocalPath", LocalPath);

		// commit writes synchronously, so the values are on disk when this returns.
		editor.commit();
	}

}
