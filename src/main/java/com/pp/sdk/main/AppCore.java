/*
 * Holds the single application-wide core object and runs its start-up through two hooks that
 * subclasses override. attach stores this object as the instance that getInstance returns, runs
 * onPreInit, and then works out which process it is running in from the running-process list. It
 * runs onPostInit only outside the download process, then marks the object initialized.
 * processType and processTag are static and are shared by all code in the process.
 */
package com.pp.sdk.main;

import android.app.ActivityManager;
import android.content.Context;

public class AppCore {
    
    public static int processType;
    private static String processTag ="";
    
    protected static AppCore instance;
    protected boolean initialized;
    
    public final void attach(Context context) {
        // Set before either hook runs, so onPreInit and onPostInit can already reach this object
        // through getInstance.
        instance = this;
        onPreInit(context);
        processType = getProcessType(context);
        // 下载进程(2)中不执行后续初始化
        if (processType!=2){
            onPostInit(context);
        }
        // Set to true in the download process as well, even though onPostInit was skipped there.
        initialized = true;
    }
    
    /**
     * @return 1: 主进程, 2: ":download"进程, 0: 其他
     */
    private static int getProcessType(Context context) {
        int currentPid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo pinfo : am
                .getRunningAppProcesses()) {
            // Only the entry whose pid matches this process is examined. A name equal to the
            // package name gives 1, and the package name plus ":download" gives 2 (a.b gives
            // a.b:download). Any other name breaks out and yields 0, and so does finding no
            // matching pid.
            if (pinfo.pid == currentPid) {
                if (context.getPackageName().equals(pinfo.processName)){
                    return 1;
                } else if ((context.getPackageName() +":"+"download").equals(pinfo.processName)) {
                    return 2;
                }
                break;
            }
        }
        return 0;
    }

    protected void onPostInit(Context context) {
    }
    
    protected void onPreInit(Context context) {
    }
    
    public static AppCore getInstance(){
        return instance;
    }
    
    public static boolean isInitialized() {
        return getInstance().initialized;
    }

    public static boolean setProcessTag(String processTag) {
        AppCore.processTag = processTag;
        return true;
    }
    
    public static String getProcessTag() {
        return processTag;
    }

    /**
     * 前台Activity停止后延时触发的空闲回调, 默认不做处理
     */
    public void onIdleTimeout() {
    }
}
