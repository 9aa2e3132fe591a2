/*
 * Plain holder for one storage volume: its absolute path, human-readable size strings, and a flag
 * for whether it counts as external.
 */
package com.pp.sdk.foundation.e;

/**
 *<p>SD 卡信息实体类</>
 */
public class SdCardInfo
{
	public String path;
	public String totalSize;
	public String usedSize;
	public String availableSize;
	public Boolean external;

	@Override
	public String toString()
	{
		return "SdCardInfo [path=" + path + ", totalSize=" + totalSize + ", usedSize=" + usedSize + ", availableSize=" + availableSize + ", isExtendsSD=" + external + "]";
	}
}
