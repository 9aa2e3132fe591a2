/*
 * Thin static wrappers over android.util.Log: the one-argument methods log under the fixed tag
 * LOG_TAG, the tag-taking ones pass the caller's tag through, and the Trace methods and
 * three-argument e write a message followed by one error entry per stack frame.
 */
package com.calraria.babyshuzi;

import android.util.Log;

public class LogUtil {

    public static final String LOG_TAG = "bs";
    
    public static void d(String tag, String msg)
    {
    	Log.d(tag, msg);
    }

   
    public static void i(String msg)
    {
    	Log.i(LOG_TAG,msg);
    }
    public static void e(String msg)
    {
    	Log.e(LOG_TAG,msg);
    }
    public static void d(String msg)
    {
    	Log.d(LOG_TAG,msg);
    }
    public static void Trace(String message,StackTraceElement[] AStackTraceElement)
    {
    	Log.e(LOG_TAG,message);
    	// Each frame becomes its own error entry, formatted as class-method-line.
    	for(StackTraceElement se : AStackTraceElement)
    	{
    		
    		Log.e(LOG_TAG,se.getClassName()+"-"+se.getMethodName()+"-"+se.getLineNumber());
    	}
    }
    public static  void  Trace(Exception e)
    {
    	// String.valueOf renders a null exception message as the text "null".
    	Log.e(LOG_TAG,String.valueOf(e.getMessage()));
		StackTraceElement[] st = e.getStackTrace();
		for (StackTraceElement s1:st){
				
			Log.e(LOG_TAG,s1.getClassName()+" "+s1.getMethodName()+","+s1.getLineNumber());
		}
    
    }
    public static void e(String tag, String msg)
    {
    	Log.e(tag, msg);
    }
    public static void e(String tag, String msg,Throwable tr)
    {
    	Log.e(LOG_TAG,msg);
		StackTraceElement[] st = tr.getStackTrace();
		for (StackTraceElement s1:st){
				
			Log.e(LOG_TAG,s1.getClassName()+" "+s1.getMethodName()+","+s1.getLineNumber());
		}
    }
    public static void i(String tag, String msg)
    {
    	Log.i(tag, msg);
    }

    public static void w(String tag, String msg)
    {
    	Log.w(tag, msg);
    }
}
