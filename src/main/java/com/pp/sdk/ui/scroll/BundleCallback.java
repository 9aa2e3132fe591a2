/*
 * Declares two callbacks that each take a view and a Bundle; onHandleView returns a boolean.
 */
package com.pp.sdk.ui.scroll;

import android.os.Bundle;
import android.view.View;

public interface BundleCallback {

	void onBindView(View view, Bundle bundle);

	boolean onHandleView(View view, Bundle bundle);

}
