/*
 * Wraps PackageManager lookups, app launch, install and uninstall intents, icon loading and
 * signature hashing behind static helpers that catch their own exceptions. Failures come back as
 * null, 0, false or an empty list instead of being thrown, so callers must check results. Icons of
 * uninstalled archives are read first through hidden framework classes by reflection, with
 * getArchiveIcon as the fallback. installApk may call ChmodUtils to make a private file readable
 * before handing it to the system installer.
 */
package com.pp.sdk.foundation.system;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pp.sdk.main.AppRuntime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class PackageUtils {

    public static List<PackageInfo> getInstalledPackages(Context packageContext) {
        List<PackageInfo> packages;
        try {
            // GET_SIGNATURES fills each PackageInfo.signatures; any Throwable, errors included,
            // yields an empty list rather than null.
            packages = packageContext.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        } catch (Throwable e) {
            e.printStackTrace();
            packages = new ArrayList<PackageInfo>();
        }
        return packages;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 return basic fields only; an unknown package leaves the result null.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public static PackageInfo getPackageInfoWithSignature(Context context,
            String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            Log.w("SPPPackageUtils", "NameNotFoundException at getPackageInfoWithSignature");
        }
        return packageInfo;
    }

    public static int getVersionCode(Context context) {
        // 0 stands for an unknown version when the app's own package cannot be looked up;
        // SettingStore compares its stored code against this value.
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static PackageInfo getArchivePackageInfo(Context context, String packagePath) {
        PackageInfo archiveInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            archiveInfo = pm.getPackageArchiveInfo(packagePath, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return archiveInfo;
    }

    public static long getLastUpdateTime(Context context, String packageName) {
        return getLastUpdateTime(getPackageInfo(context, packageName));
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getLastUpdateTime(PackageInfo p) {
        if (p != null) {
            // lastUpdateTime exists from API 9; older releases fall back to the modification time
            // of the installed APK, and a null PackageInfo gives 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                return p.lastUpdateTime;
            }
            File file = new File(p.applicationInfo.sourceDir);
            if (file != null) {
                return file.lastModified();
            }
        }
        return 0L;
    }

    private static Method sizeInfoMethod = null;

    static {
        try {
            // Looked up once by reflection because getPackageSizeInfo is not part of the public
            // SDK; the field stays null if the lookup throws.
            sizeInfoMethod = PackageManager.class.getMethod(
                    "getPackageSizeInfo", String.class,
                    IPackageStatsObserver.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap getAppIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Bitmap mainIcon = null;
        try {
            Drawable appIcon = pm.getApplicationIcon(packageName);
            // The cast throws for icons that are not a BitmapDrawable, which the catch turns into
            // null; the copy hands the caller its own immutable ARGB_8888 bitmap.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) appIcon;
            mainIcon = bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mainIcon;
    }

    public static Bitmap getApkIcon(Context context, String path) {
        Bitmap icon = null;
        // A missing file returns null at once, without trying the getArchiveIcon fallback.
        if (!new File(path).exists()) {
            return null;
        }
        try {
            // Parses the APK through the hidden PackageParser class and builds Resources over a
            // fresh AssetManager pointed at the file, so the icon loads without installing it; any
            // exception on this path, such as a changed constructor or method signature, falls
            // back to getArchiveIcon.
            String PARSER_PACKAGE_NAME = "android.content.pm.PackageParser";

            Class<?> pkgParserCls = Class.forName(PARSER_PACKAGE_NAME);
            Constructor<?> pkt = pkgParserCls.getConstructor(String.class);
            Object pkg = pkt.newInstance(path);

            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            java.lang.reflect.Method parsePackageMethod = pkgParserCls.getDeclaredMethod("parsePackage", File.class, String.class,
                    DisplayMetrics.class, int.class);
            Object obj = parsePackageMethod.invoke(pkg, new File(path), path, metrics, 0);
            Field appInfoFd = obj.getClass().getDeclaredField("applicationInfo");
            ApplicationInfo info = (ApplicationInfo) appInfoFd.get(obj);

            String ASSET_MANAGER_CLASS = "android.content.res.AssetManager";
            String addAssetMethodName = "addAssetPath";
            Class<?> assetMagCls = Class.forName(ASSET_MANAGER_CLASS);
            Constructor<?> assetMagCst = assetMagCls.getConstructor((Class[]) null);
            Object assetMag = assetMagCst.newInstance((Object[]) null);
            java.lang.reflect.Method assetMethod = assetMagCls.getDeclaredMethod(addAssetMethodName, String.class);
            assetMethod.invoke(assetMag, path);

            Class<?> resCls = Resources.class;
            Constructor<?> resCst = resCls.getConstructor(assetMag.getClass(), AppRuntime
                    .getAppContext().getResources().getDisplayMetrics()
                    .getClass(), context.getResources().getConfiguration()
                    .getClass());
            Object resObj = resCst.newInstance(assetMag, AppRuntime.getAppContext()
                    .getResources().getDisplayMetrics(), context
                    .getResources().getConfiguration());
            // A zero icon id means the manifest names no icon, so null is returned with no
            // fallback.
            if (info.icon != 0) {
                Drawable iconDrawable = ((Resources) resObj)
                        .getDrawable(info.icon);
                icon = ((BitmapDrawable) iconDrawable).getBitmap();
            }
        } catch (Exception e) {
            e.printStackTrace();
            icon = getArchiveIcon(context, path);
        }
        return icon;
    }

    public static Bitmap getArchiveIcon(Context context, String path) {
        Bitmap icon = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (info == null) {
                return null;
            }
            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing both source paths at the archive lets loadIcon resolve the icon from the
            // uninstalled file.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;
            Drawable drawable = appInfo.loadIcon(pm);
            icon = ((BitmapDrawable) drawable).getBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    public static int getAppType(PackageInfo pinfo) {
        // 1 for a system app, 0 otherwise.
        return ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) ? 1 : 0;
    }

    public static int getInstallLocation(PackageInfo pinfo) {
        // 2 when installed on external storage, 1 otherwise.
        return (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ? 2
                : 1;
    }

    public static boolean isArchiveValid(Context context, String packagePath) {
        return getArchivePackageInfo(context, packagePath) != null;
    }

    /**
     * Checks whether the given package name is installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // An unknown package throws NameNotFoundException, which the empty catch turns into
            // false.
            if (context.getPackageManager().getApplicationInfo(packageName, 0) != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Launches the main activity of the given package name.
     */
    public static boolean launchApp(Context context, String packageName) {
        boolean result = true;
        try {
            // A package without a launcher activity gives a null intent, so setFlags throws and
            // the method returns false; NEW_TASK lets a non-Activity context start it.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static byte[] getSignatureMd5(PackageInfo packageInfo) {
        byte[] digest = null;
        // Only the first signer is hashed; null comes back with no signatures or when MD5 or X.509
        // support is unavailable.
        if (packageInfo != null && packageInfo.signatures != null
                && packageInfo.signatures.length > 0) {
            MessageDigest mdg = null;
            CertificateFactory cf = null;
            try {
                mdg = MessageDigest.getInstance("MD5");
                cf = CertificateFactory.getInstance("X.509");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                Signature signature = packageInfo.signatures[0];
                Certificate cert = cf.generateCertificate(new ByteArrayInputStream(signature
                        .toByteArray()));
                X509Certificate x509 = (X509Certificate) cert;
                // The digest covers the certificate's signature bytes from getSignature(), not its
                // whole encoded form, and yields 16 bytes; a parse failure leaves it null.
                digest = mdg.digest(x509.getSignature());
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (StackOverflowError e) {
                e.printStackTrace();
            }
        }
        return digest;
    }

    /**
     * 安装apk
     */
    public static boolean installApk(Context context, String apkFilePath) {
        boolean result = true;
        try {
            // Files under getFilesDir() are private to this app, so they get mode 644 for the
            // installer to read them; the chmod result is not checked.
            if (apkFilePath.startsWith(context.getFilesDir().getAbsolutePath())) {
                // private file fix read permission
                ChmodUtils.chmodRecursive(apkFilePath, "644", false);
            }
            Intent intent = buildInstallIntent(apkFilePath);
            context.startActivity(intent);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public static Intent buildInstallIntent(String apkFilePath) {
        Uri intentUri = Uri.fromFile(new File(apkFilePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(intentUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 卸载apk
     */
    public static boolean uninstallApp(Context context, String packageName) {
        boolean result = true;
        try {
            // ACTION_DELETE on a package: Uri asks the system to show its uninstall prompt; true
            // only means that prompt was started, not that the app was removed.
            Uri intentUri = Uri.fromParts("package", packageName, null);
            Intent intentUninstall = new Intent(Intent.ACTION_DELETE, intentUri);
            intentUninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentUninstall);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
