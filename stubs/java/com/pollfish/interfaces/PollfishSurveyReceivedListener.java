// Stand-in for the survey SDK's callback (com.pollfish.interfaces.PollfishSurveyReceivedListener):
// called when a survey is on offer.
package com.pollfish.interfaces;

public interface PollfishSurveyReceivedListener {
	public void onPollfishSurveyReceived();
}
