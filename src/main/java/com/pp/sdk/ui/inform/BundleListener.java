/*
 * Declares a one-method callback that is handed an updated Bundle of arguments.
 */
package com.pp.sdk.ui.inform;

import android.os.Bundle;

public interface BundleListener {
	void onArgsChanged(Bundle arguments);
}
