// Stand-in for the survey SDK's callback (com.pollfish.interfaces.PollfishSurveyCompletedListener):
// called when the user has completed a survey.
package com.pollfish.interfaces;

public interface PollfishSurveyCompletedListener {
	public void onPollfishSurveyCompleted();
}
