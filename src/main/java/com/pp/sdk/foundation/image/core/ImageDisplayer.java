/*
 * Defines how a load shows its drawable on a view and posts or cancels runnables. It also reports
 * the paused and early-exit states and the pause lock object.
 */
package com.pp.sdk.foundation.image.core;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 在加载过程中向外界传递回调和状态的接口。
 */
public interface ImageDisplayer {

    void display(View view, Drawable drawable, ImageConfig config);

    void post(Runnable runnable);

    void cancel(Runnable runnable);

    boolean isPaused();

    boolean isExitingEarly();

    Object getPauseLock();

}
