/*
 * Process-wide holder of the application Context and a Handler on the main Looper. The Context
 * stays null until setAppContext runs; TheService.onCreate sets it. Every post path ends in the
 * same Handler.
 */
package com.pp.sdk.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 作为SDK的应用运行环境，封装一些常用变量、操作等
 * 
 */
public final class AppRuntime {

    private static Context appContext;
    /**
     * Bound to the main Looper, so posted Runnables run on the main thread whichever thread posts
     * them.
     */
    private static Handler mainHandler = new Handler(
            Looper.getMainLooper());

    /**
     * 当前应用进程的全局Context
     * 
     * @return AppContext
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 设置当前应用环境的全局Context
     * 
     * @param context
     *            全局Context
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void post(Runnable run) {
        // A zero delay queues the Runnable behind messages already pending; it never runs inline.
        postDelayed(run, 0L);
    }
    
    public static void postDelayed(Runnable run, long delayMs) {
        mainHandler.postDelayed(run, delayMs);
    }

    public static void removeCallbacks(Runnable run) {
        mainHandler.removeCallbacks(run);
    }
    
    /**
     * 返回应用主线程的Handler，可用于异步操作
     * @return 应用主线程的Handler
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }
}
