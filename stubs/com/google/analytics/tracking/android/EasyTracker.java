/*
 * Stand-in for Google Analytics' EasyTracker, which no registry here serves. Analytics is a
 * tracking service and is not rebuilt: this only lets MainActivity's calls run, and tracks nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
