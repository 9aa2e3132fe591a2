/*
 * Shows toasts through one reused static Toast: the first call creates it from the app context,
 * and later calls update its text and duration before showing it again; any failure is printed and
 * swallowed.
 */
package com.pp.sdk.ui.inform;

import android.widget.Toast;

import com.pp.sdk.main.AppRuntime;

public class Toaster {

	protected static Toast toast;

	public static void show(CharSequence text) {
		show(text, Toast.LENGTH_SHORT);
	}

	public static void show(CharSequence text, int duration) {
		try {
			if (toast == null) {
				toast = Toast.makeText(AppRuntime.getAppContext(), text, duration);
			} else {
				toast.setDuration(duration);
				toast.setText(text);
			}
			toast.show();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

}
