/*
 * DialogCallback plus show, cancel and dismiss hooks that InformDialog forwards when implemented.
 */
package com.pp.sdk.ui.inform;

import android.content.DialogInterface;

public interface DialogLifecycleCallback extends DialogCallback {
	void onShow(DialogInterface dialog);

	void onCancel(DialogInterface dialog);

	void onDismiss(DialogInterface dialog);
}
