/*
 * Static helpers that read device, network, telephony and screen data from system services and
 * Build fields, plus count and size formatting and a file opener. getUuid creates a random id
 * once, stores it in the pp_device preferences and caches it in a static field; initUuid and
 * getUtdid go through it. getUtdid and getAid depend on AppRuntime's application context.
 * getDeviceIdSafe, getSubscriberIdSafe and getMacAddress return null on any Throwable.
 */
package com.pp.sdk.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.pp.sdk.main.AppRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceInfo {

    private static String uuid;

    /**
     * Synchronized, so two first calls cannot create two different ids; apply writes to disk in
     * the background while the cached field already holds the value.
     */
    public static synchronized String getUuid(Context context) {
        if (uuid == null) {
            android.content.SharedPreferences prefs = context.getSharedPreferences("pp_device", 0);
            uuid = prefs.getString("uuid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString("uuid", uuid).apply();
            }
        }
        return uuid;
    }

    public static void initUuid(Context context) {
        // Called for its side effect of loading or creating the id early.
        getUuid(context);
    }

    public static String getExtInfo(Context context) {
        // Produces text such as model=X1&rom=30&net=WIFI&screen=1080x2340; the values are not
        // URL-encoded.
        return "model=" + Build.MODEL + "&rom=" + Build.VERSION.SDK_INT + "&net=" + getNetworkTypeName(context)
                + "&screen=" + getScreenSize();
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Returns the type name of the active network, such as WIFI or MOBILE, or an empty string
        // when no network is active.
        return info == null ? "" : info.getTypeName();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getDeviceIdSafe(Context context) {
        try {
            return telephony(context).getDeviceId();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getSubscriberIdSafe(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getDeviceModelSafe() {
        return Build.MODEL;
    }

    public static String getMccSafe(Context context) {
        String op = telephony(context).getNetworkOperator();
        // The operator string begins with the 3-digit country code followed by the network code,
        // so 31026 gives 310; null or shorter input gives null.
        return op == null || op.length() < 3 ? null : op.substring(0, 3);
    }

    public static String getOperatorNameSafe(Context context) {
        return telephony(context).getNetworkOperatorName();
    }

    public static String getMacAddress(Context context) {
        try {
            return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getPhoneTypeName(Context context) {
        // Maps getPhoneType() to a name by index: 0 NONE, 1 GSM, 2 CDMA, 3 SIP.
        return new String[]{"NONE", "GSM", "CDMA", "SIP"}[telephony(context).getPhoneType()];
    }

    public static String getScreenSize() {
        // Resources.getSystem() supplies the system display metrics without needing any Context.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getUtdid() {
        return getUuid(AppRuntime.getAppContext());
    }

    public static String getAid() {
        return Settings.Secure.getString(AppRuntime.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSerialNoSafe() {
        return Build.SERIAL;
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static String formatCount(Context context, int count) {
        // Counts below 10000 come back as plain digits; larger counts are divided by 10000 and
        // shown with one decimal and 万, so 123456 gives 12.3万.
        return count < 10000 ? String.valueOf(count) : String.format("%.1f万", count / 10000f);
    }

    /**
     * @return [0]为cpu名称
     */
    public static String[] getCpuInfo() {
        // Build.HARDWARE is kept as the answer when /proc/cpuinfo cannot be read or has no
        // matching line.
        String[] info = {Build.HARDWARE};
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            for (String line; (line = reader.readLine()) != null; ) {
                // The first line starting with Hardware or model name wins, and the text after its
                // colon is trimmed, so "Hardware\t: foo" gives foo.
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    info[0] = line.substring(line.indexOf(':') + 1).trim();
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem is the device's total RAM in bytes.
        return info.totalMem;
    }

    public static int getMcc(Configuration conf) {
        return conf.mcc;
    }

    public static int getMnc(Configuration conf) {
        return conf.mnc;
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 用系统应用打开文件
     */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        // The MIME type comes from the file name's extension, so a.apk maps to
        // application/vnd.android.package-archive; an unknown extension gives a null type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application context,
        // start the viewer.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
