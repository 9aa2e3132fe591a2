/*
 * Serializable callback with separate positive and negative click handlers, each given the Dialog
 * and a Bundle.
 */
package com.pp.sdk.ui.inform;

import android.app.Dialog;
import android.os.Bundle;

import java.io.Serializable;

public interface DialogCallback extends Serializable {
    void onPositiveClick(Dialog dialog, Bundle arguments);

    void onNegativeClick(Dialog dialog, Bundle arguments);
}
