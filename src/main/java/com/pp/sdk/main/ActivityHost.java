/*
 * Contract for an activity host: dialogs shown or hidden by int id, view taps and long presses
 * with a Bundle, window access, finishing, launching another activity.
 */
package com.pp.sdk.main;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

public interface ActivityHost {
    
    //dialog
    boolean presentDialog(int dialogId, Bundle bundle);
    void hideDialog(int dialogId);

    //view
    boolean handleViewLongPress(View view, Bundle bundle);
    void onViewAction(View view, Bundle bundle);
    void finish();

    //设置System UI
    Window getWindow();

    void launchTargetActivity(Class<?> target, Bundle bundle);
    
}
