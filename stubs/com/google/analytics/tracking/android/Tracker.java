// Stand-in for Google Analytics v2's Tracker (com.google.analytics.tracking.android), which cannot
// be had. Events go nowhere.
package com.google.analytics.tracking.android;

public class Tracker {

	public void trackEvent(String category, String action, String label, Long value) {
	}
}
