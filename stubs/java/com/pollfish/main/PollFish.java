// Stand-in for the survey SDK (com.pollfish.main.PollFish): it has no surveys, so it never offers
// one and calls none of the activity's survey callbacks; a test may call them as the SDK would.
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;

public class PollFish {

	public static void init(Activity activity, String apiKey, Position position, int padding) {
	}

	public static void hide() {
	}

	public static void show_forced_slide() {
	}
}
