/*
 * Finds storage volumes by calling the StorageManager's getVolumePaths method through reflection,
 * drops unusable or duplicate paths, and turns each remaining mount point into an SdCardInfo with
 * formatted sizes. refresh runs the whole chain (collectMountPoints, then buildVolumeInfos, then
 * the pass that sets the external flag) and caches the list in a static field. getVolumes returns
 * that cached list, and gives null until refresh has run once.
 */
package com.pp.sdk.foundation.e;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.format.Formatter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SdCardScanner extends Environment
{
	private static final File[] voldConfigFiles =
	{
			new File(getRootDirectory(), "etc/vold.fstab"),
			new File(getRootDirectory(), "etc/vold.conf")
	};

	/**
	 * Written only in refresh's finally block, so after the first refresh it is never null and is
	 * the same list object that refresh returned.
	 */
	private static List<SdCardInfo> volumes = null;
	
	/**
	 * Obtain a list of available SD card
	 * 
	 * @return SD card list on the phone, null before the first refresh
	 */
	public static List<SdCardInfo> getVolumes()
	{
		return volumes;
	}

	/**
	 * scan and refresh the SD card information
	 * @param context {@link android.content.Context}
	 * @return return the refresh results of the SD card list,cannot be null
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static List<SdCardInfo> refresh(Context context)
	{
		List<SdCardInfo> result = null;
		try
		{
			result = buildVolumeInfos(context, getMountPoints(context));

			if (result != null && result.size() >= 1)
			{
				// A single volume gets the platform's removable check for primary storage. With
				// several volumes, the flag comes from comparing paths with the primary path, and
				// the unflagged volumes keep external as null because buildVolumeInfos never sets
				// it.
				if (result.size() == 1)
				{
					SdCardInfo sdCardInfo = result.get(0);
					sdCardInfo.external = isExternalStorageRemovable();
				} else
				{
					String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					// only the first volume that is not the primary storage is marked as external
					for (SdCardInfo sdCardInfo : result)
					{
						if (!sdCardPath.equals(sdCardInfo.path))
						{
							sdCardInfo.external = true;
							break;
						}
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// Any exception yields an empty list. If the failure came before buildVolumeInfos
			// returned, result is still null and a new list is made; otherwise the partly
			// processed list is emptied.
			if (result == null)
				result = new ArrayList<SdCardInfo>();
			else
				result.clear();
		} finally
		{
			volumes = result;
		}

		return result;
	}
	
	private static List<SdCardInfo> buildVolumeInfos(Context context, List<File> mountPointList)
	{
		List<SdCardInfo> result = new ArrayList<SdCardInfo>();

		for (File mountPoint : mountPointList)
		{
			SdCardInfo sdCardInfo = new SdCardInfo();
			StatFs statFs = new StatFs(mountPoint.getPath());
			long bs = statFs.getBlockSize();

			// Byte counts are block counts times block size; for example, 1000 blocks of 4096
			// bytes give 4096000 bytes, and used is total minus available.
			long total = statFs.getBlockCount() * bs;
			long available = statFs.getAvailableBlocks() * bs;
			long used = total - available;

			sdCardInfo.totalSize = Formatter.formatFileSize(context, total);
			sdCardInfo.availableSize = Formatter.formatFileSize(context, available);
			sdCardInfo.usedSize = Formatter.formatFileSize(context, used);
			sdCardInfo.path = mountPoint.getAbsolutePath();
			result.add(sdCardInfo);
		}

		return result;
	}
	
	private static final List<File> getMountPoints(Context context)
	{
		return collectMountPoints(context);
	}
	
	@SuppressWarnings("unchecked")
	private static final List<File> collectMountPoints(Context context)
	{
		List<File> volumes = new ArrayList<File>();

		try
		{
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Method methodGetVolumePaths = sm.getClass().getMethod("getVolumePaths");
			// If the reflective lookup or invoke fails, the catch below returns whatever paths
			// were added before the failure, possibly none.
			String[] paths = (String[]) methodGetVolumePaths.invoke(sm);
			for (String path : paths)
			{
				File volumePath = new File(path);
				if (shouldSkipVolume(volumes, volumePath))
					continue;

				volumes.add(volumePath);
			}
			return volumes;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return volumes;
	}
	
	private static final boolean shouldSkipVolume(List<File> existingVolumes, File volumePath)
	{
		if (volumePath == null || existingVolumes == null)
			return true;

		if (!volumePath.exists())
			return true;

		if (!volumePath.isDirectory() || !volumePath.canRead())
			return true;

		if (volumePath.getTotalSpace() <= 0)
			return true;

		if ("tmp".equalsIgnoreCase(volumePath.getName()))
			return true;

		if (existingVolumes.contains(volumePath))
			return true;

		// Paths with identical free and usable space are treated as the same storage under
		// different names, so only the first one seen is kept.
		for (File vol : existingVolumes)
		{
			if (vol.getFreeSpace() == volumePath.getFreeSpace() && vol.getUsableSpace() == volumePath.getUsableSpace())
				return true;
		}

		return false;
	}
}
