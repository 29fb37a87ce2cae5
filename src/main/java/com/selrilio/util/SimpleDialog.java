/*
 * Each loading call builds and shows a new cancelable dialog holding only a spinner and returns it
 * for the caller to dismiss; the singleton keeps no state.
 */
package com.selrilio.util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * The loading dialog shown while a request runs.
 */
public class SimpleDialog {
	private static SimpleDialog instance;

	public static synchronized SimpleDialog instance() {
		if (instance == null) {
			instance = new SimpleDialog();
		}
		return instance;
	}

	public Dialog loading(Activity activity) {
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(new ProgressBar(activity));
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}
}
