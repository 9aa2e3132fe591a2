package com.pp.sdk.foundation.codec;

public class XorCipher {

	/**
	 * 与一个字节异或操作
	 * 
	 * @param data
	 *            要加密的字节
	 * @param xor
	 *            与数据进行异或的数值
	 */
	public static byte[] xorBytes(byte[] data, byte xor) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ xor);
		}
		return result;
	}

	/**
	 * 依次用密钥的每个字节对数据进行异或运算
	 * 
	 * @param data
	 *            要加密的数据
	 * @param key
	 *            密钥
	 */
	public static byte[] xorWithKey(byte[] data, byte[] key) {
		for (byte b : key) {
			data = xorBytes(data, b);
		}
		return data;
	}

	/**
	 * 解密字符串的便利方法
	 * 
	 * @param data
	 *            要解密的字符串数据
	 * @param key
	 *            密钥
	 */
	public static String decryptString(String data, String key) {
		String ret = null;
		try {
			byte[] src = xorWithKey(StringDecoder.decode(data), key.getBytes("utf-8"));
			ret = new String(src, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
