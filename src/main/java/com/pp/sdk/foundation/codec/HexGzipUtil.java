/*
 * Converts bytes to uppercase hex, and compresses or inflates GZIP data in memory. toHex and the
 * two GZIP methods are independent. compressGzip encodes text as UTF-8 before deflating, and
 * decompressGzip reads the whole stream back into one byte array.
 */
package com.pp.sdk.foundation.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 16进制转换及GZIP压缩、解压
 */
public class HexGzipUtil {
    /**
     * 把二进制数据转成16进制字符串
     */
    public static String toHex(byte[] bin) {
        String hex = "";

        // Null and empty input both give an empty string rather than null.
        if (bin == null || bin.length == 0)
            return hex;

        StringBuilder sb = new StringBuilder(bin.length * 2);

        for (byte b : bin) {
            // Masking with 0xff maps negative bytes to 0-255. A value below 16, e.g. 0x07, prints
            // as "7" and is padded to "07".
            String high16 = Integer.toHexString(b & 0xff);

            if (high16.length() == 1) {
                sb.append('0');
            }
            sb.append(high16);
        }

        hex = sb.toString().toUpperCase();
        return hex;
    }

    /**
     * 把字符串按UTF-8编码后进行GZIP压缩
     */
    public static byte[] compressGzip(String str) throws IOException {
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
    	gzipOutputStream.write(str.getBytes("utf-8"));
    	gzipOutputStream.flush();
    	// Closing the GZIP stream writes its trailer. The buffer is read only after this, so the
    	// output is complete.
    	gzipOutputStream.close();
    	
    	byte[] result = byteArrayOutputStream.toByteArray();
    	byteArrayOutputStream.close();
		return result;
    }

    /**
     * 解压GZip数据，相当于以下命令
     * gunzip gziped-data
     */
    public final static byte[] decompressGzip(byte[] data) {
        GZIPInputStream zin = null;
        ByteArrayOutputStream result = null;
        try {
            zin = new GZIPInputStream(new ByteArrayInputStream(data));
            // The initial capacity is a guess of half the input size; the stream grows as needed.
            result = new ByteArrayOutputStream(data.length / 2);
            byte[] buffer = new byte[8192];
            while (true) {
                // Reads in 8 KB chunks until the stream reports -1 at the end of the data.
                int readed = zin.read(buffer, 0, buffer.length);
                if (readed == -1) {
                    break;
                }
                result.write(buffer, 0, readed);
            }
            return result.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zin != null) {
                    zin.close();
                }
                if (result != null) {
                    result.close();
                }
            } catch (IOException e1) {
            }

        }
        return null;
    }
}
