/*
 * Parses an encoded settings string and, on success, fills SdkConfig.tag, testName and code. The
 * argument is used as the encoded text itself. verifyChecksum checks its last 4 chars against an
 * MD5 of the rest, decryptSettings decodes it into a key version and a payload, and decryptValue
 * unscrambles the payload with XorCipher.
 */
package com.pp.sdk.foundation.codec;

import android.text.TextUtils;

import com.pp.sdk.task.SdkConfig;

public class SettingsLoader {
	
	public static boolean loadSettings(String filePath) {
		if(filePath != null) {
			try {
				// Any exception, including too-short input or a non-numeric code field, is caught
				// below and gives false.
				String props = decryptSettings(filePath);
		 		if(!TextUtils.isEmpty(props)) {
		 			boolean res = props.startsWith("");
		 			if(res) {
		 				String[] p = props.split("");
		 				if(p.length == 3) {
		 					SdkConfig.tag = p[0];
		 					SdkConfig.testName = p[1];
		 					// tag and testName are set before this parse, so a bad third field
		 					// still changes them.
		 					SdkConfig.code = Integer.valueOf(p[2]);
		 					return true;
		 				}
		 			}
		 		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
 		return false;
	}
	
	private static String decryptSettings(String data) throws CodecException {
		String ret = null;
		data = verifyChecksum(data);
		if(data != null) {
			String[] arr;
			
			String temp = new String(StringDecoder.decode(data));
			if(temp != null) {
				arr = temp.split("");
				if(arr.length == 2) {
					try {	//检验密钥版本	
						int keyVer = Integer.parseInt(arr[0]);	
						ret = decryptValue(arr[1], keyVer);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}		
				}
			}
		}
		return ret;
	}
	
	private static String verifyChecksum(String dataWithChecksum) {
		int len = dataWithChecksum.length();
		// Input shorter than 4 chars throws here.
		String checksum = dataWithChecksum.substring(len - 4, len);
		String data = dataWithChecksum.substring(0, len - 4);
		
		String hash = DigestUtil.digest(data);
		if(hash != null) {
			// The checksum must equal the first 4 hex chars of the MD5 of the remaining text.
			if(checksum.equals(hash.substring(0, 4))) {
				return data;
			}
		}
		return null;
	}

	private static String decryptValue(String data, int keyVersion)
			throws CodecException {
		String key = new String(StringDecoder.decode(""));
		String ret = null;
		// Only key version 10 is handled. Others return null, which loadSettings treats as
		// failure.
		switch (keyVersion) {
		case 10:
			ret = XorCipher.decryptString(data, key);
			break;
		}
		return ret;
	}
}
