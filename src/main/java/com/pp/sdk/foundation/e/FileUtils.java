/*
 * Static helpers that split path strings at the platform separator, read text lines and delete,
 * copy or move files and directories. createParentDirs builds on getParentPath, and
 * copyFileOrDirectory and moveFile call it before writing. copyFileOrDirectory and
 * deleteRecursively recurse over directory children. Most failures come back as false, null or an
 * empty list, with the stack trace printed rather than thrown.
 */
package com.pp.sdk.foundation.e;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件操作类.
 */
public class FileUtils {
	
	/**
	 * 按行读取文件.
	 * @param path 文件路径
	 * @param charset 字符集
	 */
	public static List<String> readLines(String path, String charset) {
		List<String> result = new ArrayList<String>();
		File file = new File(path);
		// A missing path or a directory gives an empty list, not null.
		if (!file.exists() || file.isDirectory()) {
			return result;
		}
		BufferedReader br = null;
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file), charset);
			br = new BufferedReader(isr);
			String line = null;
			while ( (line = br.readLine()) != null ) {
				result.add(line);
			}
		} catch (IOException e) {
			// An unknown charset also lands here; lines read before an error stay in the returned
			// list.
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取不带扩展名的文件名称(具体的文件名称).
	 * @param path 文件路径
	 */
	public static String getFileNameWithoutExtension(String path) {
		return removeExtension(getFileName(path));
	}

	/**
	 * 截取文件路径的不带扩展名的文件路径(包括文件所在路径).
	 * @param path 文件路径
	 */
	public static String removeExtension(String path) {
		if (!TextUtils.isEmpty(path)) {
			// The whole string is searched, so a dot in a directory name counts too: "a.b/c" gives
			// "a", and "x.tar.gz" gives "x.tar".
			int dotIndex = path.lastIndexOf(".");
			if (dotIndex != -1) {
				return path.substring(0, dotIndex);
			}
		}
		return path;
	}

	/**
	 * 截取文件路径中的文件名(含扩展名).
	 * @param path 文件路径
	 */
	public static String getFileName(String path) {
		if (!TextUtils.isEmpty(path)) {
			// With no separator the whole string is the name; a trailing separator gives an empty
			// name, as "/sdcard/dir/" gives "".
			int slashIndex = path.lastIndexOf(File.separator);
			if (slashIndex != -1) {
				return path.substring(slashIndex + 1);
			}
		}
		return path;
	}
	
	/**
	 * 获取文件父路径.
	 * @param path 文件路径
	 */
	public static String getParentPath(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			// An existing directory is returned unchanged, as its own path. Anything else is cut
			// at the last separator: "/a/b.txt" gives "/a", while "b.txt" and "/b.txt" both give
			// "".
			if (!file.exists() || !file.isDirectory()) {
				int slashIndex = path.lastIndexOf(File.separator);
				if (slashIndex == -1) {
					path = "";
				} else {
					path = path.substring(0, slashIndex);
				}
			}
		}
		return path;
	}
	
	/**
	 * 获取文件后缀名, 不含文件名中的"."号.
	 * @param path 文件路径
	 */
	public static String getExtension(String path) {
		if (!TextUtils.isEmpty(path)) {
			//剔除?后面的参数 xx?id=0
			int lastQuestionIndex = path.lastIndexOf("?");
			if (lastQuestionIndex != -1) {
				path = path.substring(0, lastQuestionIndex);
			}
			
			// Example: "/h/f.apk?id=0" is first cut to "/h/f.apk", then the text after the dot
			// gives "apk".
			int dotIndex = path.lastIndexOf(".");
			int slashIndex = path.lastIndexOf(File.separator);
			if (dotIndex == -1) {
				path = "";
			} else if (slashIndex >= dotIndex) {
				//点号在最后一个路径分隔符之前, 文件名本身没有后缀
				path = "";
			} else {
				path = path.substring(dotIndex + 1);
			}
		}
		return path;
	}
	
	/**
	 * 创建文件父路径.
	 * @param path 文件路径
	 * @return 是否创建成功(文件父路径已存在则返回true)
	 */
	public static boolean createParentDirs(String path) {
		String parentPath = getParentPath(path);
		// An empty parent, as for a bare name or a root-level path, counts as failure.
		if (TextUtils.isEmpty(parentPath)) {
			return false;
		}
		File file = new File(parentPath);
		if (file.exists() && file.isDirectory()) {
			return true;
		}
		// mkdirs returns false when creation fails, including when a non-directory already has
		// that path.
		return file.mkdirs();
	}

	/**
	 * 判断文件是否存在
	 * @param path 文件路径地址
	 * @return 是否存在
	 */
	public static boolean exists(String path) {
		return TextUtils.isEmpty(path) ? false : new File(path).exists();
	}
	
	/**
	 * 删除文件或文件夹.
	 * @param path 文件路径
	 */
	public static boolean deleteRecursively(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		
		// 文件不存在删除成功
		if (!file.exists()) {
			return true;
		}
		
		//文件是文件直接删除
		if (file.isFile()) {
			return file.delete();
		} 
		
		try {
			// 循环删除所有子文件
			File[] files = file.listFiles();
			// listFiles gives null on an I/O error; then only the directory itself is deleted.
			if(files != null)
			{
				boolean isAllChildDeleted = true;
				for (File child : files) {
					if (!deleteRecursively(child.getAbsolutePath())) {
						isAllChildDeleted = false;
						// Stops at the first child that fails, leaving the remaining children and
						// the directory in place.
						break;
					}
				}
				if (!isAllChildDeleted) {
					return false;
				}
			}
			return file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies in 8 KB chunks and overwrites newPath; on failure the partial target is deleted and
	 * false returned.
	 */
	private static boolean copyFile(String oldPath, String newPath) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			int byteread = 0;
			inStream = new FileInputStream(oldPath);
			fs = new FileOutputStream(newPath);
			byte[] buffer = new byte[1024 * 8];
			while ((byteread = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteread);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			new File(newPath).delete();
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/***
	 * 复制文件或者文件夹到指定的位置
	 * 
	 * @param oldPath
	 *            要复制的文件或者文件夹 源
	 * @param newPath
	 *            要复制后的文件夹
	 * @return 是否复制成功
	 */
	public static boolean copyFileOrDirectory(String oldPath, String newPath) {
		if (!exists(oldPath)) {
			return false;
		}

		// Only newPath's parent is created. A directory target appears only as the parent of its
		// copied children, so an empty source directory creates no target directory.
		if (!createParentDirs(newPath)) {
			return false;
		}

		File oldFile = new File(oldPath);
		if (oldFile.isFile()) {
			return copyFile(oldPath, newPath);
		} else {
			File[] childs = oldFile.listFiles();
			if (childs == null) {
				return true;
			}
			for (File child : childs) {
				// The first failing child stops the copy, and anything already copied is left in
				// place.
				if (!copyFileOrDirectory(oldPath + File.separator + child.getName(), newPath + File.separator + child.getName())) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * 移动文件.
	 */
	public static boolean moveFile(String oldPath, String newPath) {
		try {
			File oldFile = new File(oldPath);
			if (!oldFile.exists()) {
				return false;
			}
			File newFile = new File(newPath);
			if (newFile.exists()) {
				// The result of delete is ignored, so a non-empty target directory stays and
				// renameTo then fails.
				newFile.delete();
			}
			if (!createParentDirs(newPath)) {
				return false;
			}
			// renameTo reports failure by returning false rather than throwing, for example when
			// moving between file systems.
			return oldFile.renameTo(newFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 读取文件的第一行值.
	 */
	public static String readFirstLine(File file) {
		if (!file.exists()) {
			return null;
		}
		String firstLine = null;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line = br.readLine();
			// An empty first line gives null, as do an empty file and a read error.
			if (line != null && line.length() > 0) {
				firstLine = line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return firstLine;
	}
}
