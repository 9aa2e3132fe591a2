/*
 * On each start, the Intent's "key_remote_id" code is read on a background executor. Code 1
 * schedules StatLogger.flushAll on the main thread one second later, only if the network is
 * connected; other codes do nothing.
 */
package com.pp.sdk.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.foundation.d.ExecutorProvider;
import com.pp.sdk.stat.core.StatLogger;

/**
 * SDK的后台Service, 按Intent中的"key_remote_id"处理指令
 */
public class TheService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate precedes onStartCommand, so the executor task below finds AppRuntime's Context
        // set.
        AppRuntime.setAppContext(getApplicationContext());
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand is called on the main thread; the work moves to the shared executor.
        ExecutorProvider.getExecutor().execute(new Runnable(){
            @Override
            public void run(){
                // An absent extra yields -1 and falls to the default branch.
                int code = intent.getIntExtra("key_remote_id", -1);
                switch (code) {
                    case 1:
                        //判断联网
                        if (NetworkUtils.isConnected(AppRuntime.getAppContext())) {
                            //当网络链接后，延时一秒执行上报
                            AppRuntime.postDelayed(new Runnable(){

                                @Override
                                public void run() {
                                    // Runs on the main thread through AppRuntime's Handler, not on
                                    // the executor thread.
                                    StatLogger.flushAll();
                                }
                                
                            }, 1000L);
                        }
                        
                        break;

                    default:
                        break;
                }
        
            }
        });
        // If the process is killed, the system restarts the service and redelivers the last
        // Intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind.
        return null;
    }

}
