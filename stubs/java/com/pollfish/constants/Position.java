// Stand-in for the survey SDK's panel positions (com.pollfish.constants.Position).
package com.pollfish.constants;

public enum Position {
	BOTTOM_LEFT
}
