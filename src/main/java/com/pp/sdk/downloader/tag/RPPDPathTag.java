/*
 * Builds absolute storage paths for downloads. The root can be the primary external storage, a
 * secondary card found through StorageUtils, or the app's internal files directory. Directory
 * constants sit under a segment named after the app's package. Each SD-based getter reads the
 * primary root again on every call, so results follow the card's current state. Most getters
 * return null when the root they need is missing, but getSystemDPath hands back its input and
 * getDataDownloadDPath does no check. Getters that place a file keep only the last name of the
 * path they are given.
 */
package com.pp.sdk.downloader.tag;

import android.os.Environment;
import android.text.TextUtils;

import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.foundation.e.SdCardInfo;
import com.pp.sdk.foundation.e.StorageUtils;
import com.pp.sdk.main.AppRuntime;

import java.io.File;
import java.util.List;

/**
 * <B>文件路径管理类</B><BR/><BR/>
 * 包括: downloader路径，pp数据路径，本地迁移路径，网络下载路径
 */
public class RPPDPathTag implements RPPDResTypeTag {

	/**
	 * Evaluated when the class is first used, so AppRuntime's app context must already be
	 * reachable then; a package of com.example.app gives /com.example.app and a DOWNLOADER of
	 * /com.example.app/downloader.
	 */
	private static final String PP = "/" + AppRuntime.getAppContext().getPackageName();
	public static final String DOWNLOADER = PP + "/downloader";
	@Deprecated
	private static final String TMP = DOWNLOADER + "/tmp";
	@Deprecated
	private static final String SNAP = DOWNLOADER + "/snap";
	private static final String APK = DOWNLOADER + "/apk";
	private static final String WEB = DOWNLOADER + "/web";

	// 后缀
	public static final String SUFFIX_APK = ".apk";
	public static final String SUFFIX_AUP = ".aup";
	public static final String SUFFIX_PHP = ".php";
	public static final String SUFFIX_TP = ".tp";

	/**
	 * 获取 SD 卡 根目录
	 * @return
	 */
	public static String getSDPath() {

        return StorageUtils.getExternalStoragePath();
	}

    /**
     * 获取 非主 SD 卡 根目录
     *
     * @return
     */
    public static String getOtherSDPath() {
        List<SdCardInfo> sds = StorageUtils.getSdCardInfos(AppRuntime.getAppContext(), false);
        // With fewer than two entries there is no second card to choose, so the result is null.
        if (sds.size() < 2) {
            return null;
        } else {
            // The first non-empty entry is tried, and a path lying under the primary root is
            // passed over. For example, with primary /storage/emulated/0 and entries
            // [/storage/emulated/0, /storage/ABCD], the first entry starts with the primary root,
            // so /storage/ABCD is returned.
            String path = sds.get(0).path;
            if(TextUtils.isEmpty(path)) {
                path = sds.get(1).path;
                if(TextUtils.isEmpty(path)) {
                    return null;
                } else {
                    if(path.startsWith(getSDPath())) {
                        return null;
                    } else {
                        return path;
                    }
                }
            } else {
                if(path.startsWith(getSDPath())) {
                    return sds.get(1).path;
                } else {
                    return path;
                }
            }
        }
    }

	/**
	 * 获取DOWNLOADER路径.
	 * @return sdPath + DOWNLOADER : 如果SD卡能够正常使用; null : 如果SD卡出现问题;
	 */
	public static String getDownloaderDirPath() {

		String sdPath = getSDPath();

		if (!TextUtils.isEmpty(sdPath)) {

			return sdPath + DOWNLOADER;
		} else {

			return null;
		}
	}


	/**
	 * 获取SNAP路径
	 * @return sdPath + SNAP : 如果SD卡能够正常使用; null: 如果SD卡出现问题;
	 * @Deprecated 暂时废弃掉.
	 */
	@Deprecated
	public static String getSnapDirPath() {

		String sdPath =  getSDPath();

		if (!TextUtils.isEmpty(sdPath)) {

			return sdPath + SNAP;
		} else {

			return null;
		}
	}

	/**
	 * 获取TMP路径
	 * @return sdPath + TMP : 如果SD卡能够正常使用; null: 如果SD卡出现问题;
	 * @Deprecated 暂时废弃掉.
	 */
	@Deprecated
	public static String getTmpDirPath() {

		String sdPath = getSDPath();

		if (!TextUtils.isEmpty(sdPath)) {

			return sdPath + TMP;
		} else {

			return null;
		}
	}

	public static String getWebDirPath() {

		String sdPath =  getSDPath();

		if (!TextUtils.isEmpty(sdPath)) {

			return sdPath + WEB;
		} else {

			return null;
		}
	}

	/**
	 * 获取各type下存放安装包临时的地址<br/>
	 * 应用和游戏存放 APK; 其他存放 TMP
	 * @param type 资源类型
	 * @param taskInfo , 保留参数, 暂时没用.
	 * @return
	 */
	public static String getResTypeDirPath(int type, RPPDTaskInfo taskInfo) {

		String sdPath = getSDPath();
		if (!(TextUtils.isEmpty(sdPath))) {

			// Only the app and game types get the APK directory; every other type falls through to
			// the TMP directory below.
			switch (type) {

			case D_RES_TYPE_APP :
			case D_RES_TYPE_GAME : {

                return sdPath + APK;
			}
			default : {

				break;
			}
			}
		}

		return sdPath + TMP;
	}

	/**
	 * 获取文件在SD卡/Download目录下的存放路径.
	 * @param filePathStr 要存储文件的路径.即其实获取获取对应文件在Download下的路径;
	 * @return 文件在SD卡/Download目录下的存放路径;
	 */
	public static String getSystemDPath(String filePathStr) {

		String sdPath = getSDPath();
		if (!TextUtils.isEmpty(sdPath)) {

			StringBuilder sb = new StringBuilder();
			// Only the file name of filePathStr is kept: /x/y/a.apk with root /sdcard gives
			// /sdcard/Download/a.apk.
			sb.append(sdPath).append(File.separator).append(Environment.DIRECTORY_DOWNLOADS)
			.append(File.separator).append(new File(filePathStr).getName());
			return sb.toString();
		}

		// With no primary root, the input path comes back unchanged rather than null.
		return filePathStr;
	}

	/**
	 * 获取文件在辅助SD卡/Download目录下的存放路径.
	 * @param filePathStr 要存储文件的路径.即其实获取获取对应文件在/Download下的路径;
	 * @return 文件辅助在SD卡/Download目录下的存放路径;
	 */
	public static String getOtherSDDPath(String filePathStr) {

		String otherSDPath = getOtherSDPath();
        // Unlike getSystemDPath, a missing secondary card gives null instead of the input.
        if (TextUtils.isEmpty(otherSDPath)) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(otherSDPath).append(File.separator).append(Environment.DIRECTORY_DOWNLOADS)
                    .append(File.separator).append(new File(filePathStr).getName());
            return sb.toString();
        }
    }

    /**
     * 获取文件在辅助SD卡/AppExternalFiles目录下的存放路径.
     * @param filePathStr 要存储文件的路径.即其实获取获取对应文件在/AppExternalFiles下的路径;
     * @return 文件辅助在SD卡/AppExternalFiles目录下的存放路径;
     */
    public static String getOtherSDDataPath(String filePathStr) {

        String otherSDPath = getOtherSDPath();
        if (TextUtils.isEmpty(otherSDPath)) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            // The app external files path is appended straight after the card root with no
            // separator before it; a separator and the file name follow.
            sb.append(otherSDPath).append(StorageUtils.getAppExternalFilesPath()).append(File.separator).append(new File(filePathStr).getName());
            return sb.toString();
        }
    }

	/**
	 *  获取文件在应用私有目录下的存放路径.
	 *  @see #getSystemDPath(String)
	 */
	public static String getDataDownloadDPath(String filePathStr) {

		// Internal storage needs no card, so there is no empty-root check and any input is mapped
		// into the files directory by name.
		return AppRuntime.getAppContext().getFilesDir().getAbsolutePath()
                + File.separator
				+ new File(filePathStr).getName();
	}
}
