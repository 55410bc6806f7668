// Stand-in for the survey SDK's callback (com.pollfish.interfaces.PollfishClosedListener):
// called when the survey panel has been closed.
package com.pollfish.interfaces;

public interface PollfishClosedListener {
	public void onPollfishClosed();
}
