/*
 * Wraps bytes in a framed, XOR-scrambled packet and unwraps it again. encodePacket writes a 3-byte
 * header, a control byte, 4 random bytes, the payload XORed with a rolling 8-byte key, and 2 check
 * bytes, so its output is 10 bytes longer than its input. verifyPacket rebuilds the same key from
 * the packet's random bytes, unscrambles the payload in place and compares the check bytes;
 * decodePacket calls it with PACKET_KEY and copies the payload out. Keys have 16 ints: the first 8
 * seed the rolling key and the last 8 are added at each step. encodeText builds its key from
 * keyStrings through decodeChars, StringDecoder and readInt.
 */
package com.pp.sdk.foundation.codec;

import java.util.Random;

/**
 * 数据包编解码，数据包格式如下： <br>
 * 包头(3字节)|控制位(1字节)|随机因子(4字节)|加密数据|校验码(2字节)
 */
public class PacketCodec {

    // 每个密钥串：Base64(4字节整数)的各字符码，4位十进制一个（与种子异或，种子为\0）
    private static final String[] keyStrings = { "00650065006500650065008100610061", "00650065006500650065010300610061", "00650065006500650065011900610061",
            "00650065006500650066006500610061", "00650065006500650066008100610061", "00650065006500650066010300610061",
            "00650065006500650066011900610061", "00650065006500650067006500610061", "00650065006500650067008100610061",
            "00650065006500650067010300610061", "00650065006500650067011900610061", "00650065006500650068006500610061",
            "00650065006500650068008100610061", "00650065006500650068010300610061", "00650065006500650068011900610061",
            "00650065006500650069006500610061" };
    /**
     * PACKET_KEY refers to this same array, so packets made by encodeDefault are the ones
     * decodePacket accepts.
     */
    public static final int[] DEFAULT_KEY = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    public static final int[] PACKET_KEY = DEFAULT_KEY;

    public static byte[] encodeDefault(byte[] content) {
        // Uses control byte 31 with DEFAULT_KEY.
        return encodePacket(31, content, DEFAULT_KEY);
    }

    /**
     * 解码数据包
     * 
     * @param pkgData
     */
    public static byte[] decodePacket(byte[] pkgData) {
        byte[] buff = null;

        // Verification unscrambles pkgData in place, so the caller's array is changed even when
        // null is returned.
        if (verifyPacket(pkgData, PACKET_KEY) == 0) {
            buff = new byte[pkgData.length - 10];
            // Skips the 8 leading bytes (header, control, random) and drops the last 2 check
            // bytes; e.g. a 15-byte packet yields 5 payload bytes.
            System.arraycopy(pkgData, 8, buff, 0, buff.length);
        }
        return buff;
    }

    /**
    * 编码数据包
    * @param control 1字节的控制位
    * @param plainText 需要编码的原数据
    */
    public static byte[] encodePacket(int control, byte[] plainText,
            int[] key) {
        byte[] outBuffs = null;

        // Only the first 4 random bytes travel in the packet. Bytes 4-7 are derived from them with
        // fixed offsets, so the receiver can rebuild all 8.
        final int randLength = 8;
        //随机产生一段数据作为计算密钥的因子
        byte[] rand = new byte[randLength];
        Random rd = new Random(System.currentTimeMillis());
        int nRand = rd.nextInt();
        rand[0] = (byte) ((nRand >> 24) & 0xFF);
        rand[1] = (byte) ((nRand >> 16) & 0xFF);
        rand[2] = (byte) ((nRand >> 8) & 0XFF);
        rand[3] = (byte) (nRand & 0xFF);
        // The rand bytes are signed, so these sums and the key sums below can be negative.
        // verifyPacket uses the same arithmetic, which keeps both sides in step.
        rand[4] = (byte) ((rand[0] + 87) % 256);
        rand[5] = (byte) ((rand[1] + 29) % 256);
        rand[6] = (byte) ((rand[2] + 171) % 256);
        rand[7] = (byte) ((rand[3] + 148) % 256);

        int nTransInt, nOutIndex = 0, nCheckSum = 0;
        nTransInt = plainText.length;

        outBuffs = new byte[nTransInt + 10];
        // 包头、控制位和随机因子
        outBuffs[nOutIndex++] = (byte) 0x6D;
        outBuffs[nOutIndex++] = (byte) 0x39;
        outBuffs[nOutIndex++] = (byte) 0x30;
        outBuffs[nOutIndex++] = (byte) control;
        outBuffs[nOutIndex++] = rand[0];
        outBuffs[nOutIndex++] = rand[1];
        outBuffs[nOutIndex++] = rand[2];
        outBuffs[nOutIndex++] = rand[3];

        byte[] cipherText = plainText;
        int[] keyInt = new int[8];
        // The key must have at least 16 entries, otherwise these copies throw.
        System.arraycopy(key, 0, keyInt, 0, 8);
        int[] appendKey = new int[8];
        System.arraycopy(key, 8, appendKey, 0, 8);

        for (int i = 0, temp; i < nTransInt; i++) {
            // 每8个字节更新一次密钥
            if (i % 8 == 0) {
                keyInt[0] = (keyInt[0] + appendKey[0] + rand[0]) % 256;
                keyInt[1] = (keyInt[1] + appendKey[1] + rand[1]) % 256;
                keyInt[2] = (keyInt[2] + appendKey[2] + rand[2]) % 256;
                keyInt[3] = (keyInt[3] + appendKey[3] + rand[3]) % 256;
                keyInt[4] = (keyInt[4] + appendKey[4] + rand[4]) % 256;
                keyInt[5] = (keyInt[5] + appendKey[5] + rand[5]) % 256;
                keyInt[6] = (keyInt[6] + appendKey[6] + rand[6]) % 256;
                keyInt[7] = (keyInt[7] + appendKey[7] + rand[7]) % 256;
            }
            int b = cipherText[i] & 0xFF;
            temp = keyInt[i % 8];

            // Only the low 8 bits of the key value matter here, so a negative key entry still
            // scrambles the same way on both sides.
            outBuffs[nOutIndex++] = (byte) ((b ^ temp) & 0XFF);

            // The checksum is the XOR of all plain bytes. An empty payload leaves it 0, and the
            // check bytes are then just the low bytes of key entries 0 and 1, which have not
            // advanced.
            nCheckSum ^= b;

        }
        // 2字节校验码
        outBuffs[nOutIndex++] = (byte) (((keyInt[0] ^ nCheckSum)) & 0xFF);
        outBuffs[nOutIndex++] = (byte) (((nCheckSum ^ keyInt[1])) & 0xFF);

        return outBuffs;
    }

    /**
     * 验证包头，校验码，同时进行解码。解码后的数据放到原buff里面
     * @param cipherText
     * @return 0:验码成功 <br>
     *         -1:cipherText==null;<br>
     *         -2:cipherText长度小于10字节 或者 cipherText的前三个字节不是m90的ascii码<br>
     *         -3:校验码错误<br>
     */
    public static int verifyPacket(byte[] cipherText, int[] packetKey) {
        int ret = 0;

        if (cipherText == null) {// cipherText 为空，返回-1
            ret = -1;
        } else {
            int cipherLen = cipherText.length;
            // Fewer than 10 bytes cannot hold the header, control byte, random bytes and check
            // bytes.
            if (cipherLen < 10 || cipherText[0] != 0x6d || // 长度小于10，即：3字节标志位，1字节为操作控制位，4字节随机因子,2字节校验位
                    cipherText[1] != 0x39 || cipherText[2] != 0x30) {
                ret = -2;
            } else {//现在开始校验校验码2位
                int[] keyInt = new int[8];
                System.arraycopy(packetKey, 0, keyInt, 0, 8);
                int[] appendKey = new int[8];
                System.arraycopy(packetKey, 8, appendKey, 0, 8);

                int i, nCheckSum = 0;
                byte[] rand = new byte[8];
                rand[0] = cipherText[4];
                rand[1] = cipherText[5];
                rand[2] = cipherText[6];
                rand[3] = cipherText[7];
                rand[4] = (byte) ((rand[0] + 87) % 256);
                rand[5] = (byte) ((rand[1] + 29) % 256);
                rand[6] = (byte) ((rand[2] + 171) % 256);
                rand[7] = (byte) ((rand[3] + 148) % 256);

                // The payload starts at index 8, a multiple of 8. Key updates at i % 8 == 0
                // therefore fall on the same payload offsets as in encodePacket, and keyInt[i % 8]
                // picks the same entry.
                for (i = 8; i < cipherLen - 2; i++) {
                    if ((i % 8) == 0) {
                        keyInt[0] = (keyInt[0] + appendKey[0] + rand[0]) % 256;
                        keyInt[1] = (keyInt[1] + appendKey[1] + rand[1]) % 256;
                        keyInt[2] = (keyInt[2] + appendKey[2] + rand[2]) % 256;
                        keyInt[3] = (keyInt[3] + appendKey[3] + rand[3]) % 256;
                        keyInt[4] = (keyInt[4] + appendKey[4] + rand[4]) % 256;
                        keyInt[5] = (keyInt[5] + appendKey[5] + rand[5]) % 256;
                        keyInt[6] = (keyInt[6] + appendKey[6] + rand[6]) % 256;
                        keyInt[7] = (keyInt[7] + appendKey[7] + rand[7]) % 256;
                    }
                    // Overwrites each scrambled byte with its plain value; the two check bytes at
                    // the end stay as they were.
                    cipherText[i] = (byte) ((cipherText[i] ^ keyInt[i % 8]) & 0XFF);
                    // Sign extension of the byte does no harm, since only the low byte is compared
                    // below.
                    nCheckSum ^= cipherText[i];
                }

                if (cipherText[cipherLen - 2] != (byte) ((keyInt[0] ^ nCheckSum) & 0xFF)
                        || cipherText[cipherLen - 1] != (byte) ((nCheckSum ^ keyInt[1]) & 0xFF)) {
                    ret = -3;
                } else {
                    ret = 0;
                }
            }
        }

        return ret;
    }

    public static byte[] encodeText(String text) {
        // Uses control byte 5. getBytes uses the platform default charset, and the key is rebuilt
        // from keyStrings on each call.
        return encodePacket(5, text.getBytes(), parseKeys(keyStrings));
    }

    /**
     * 读取Int数值
     * @param data
     */
    private static int readInt(byte[] data) {
        int intValue = 0;

        for (int i = 0; i < 4; i++) {
            // Reads big-endian: bytes 00 00 01 02 give 258. data needs at least 4 bytes, and a
            // null array left by a failed decode throws here.
            intValue = (intValue << 8)
                    | (int) (data[i] & 0XFF);
        }

        return intValue;
    }

    /**
     * 转换密钥串，成Int数组
     * @param keyStrings
     */
    private static int[] parseKeys(String[] keyStrings) {
        int[] intKey = new int[keyStrings.length];
        for (int i = 0; i < keyStrings.length; i++) {
            // Each key string goes through decodeChars with a NUL seed and then StringDecoder. The
            // first 4 resulting bytes become one key entry, so the key has one entry per string in
            // keyStrings.
            String tmp = "" + decodeChars("" + keyStrings[i], "\0") + "";
            byte[] keyByte = null;
            try {
                keyByte = StringDecoder.decode(tmp);
            }catch (CodecException e) {
                e.printStackTrace();
            }

            intKey[i] = readInt(keyByte);
        }

        return intKey;
    }

    /**
     * 解码指定素材中的字符串
     * 
     * @param str
     * @param seed
     */
    public static String decodeChars(String str, String seed) {

        // Each group of 4 decimal digits becomes one char. Characters left over beyond a multiple
        // of 4 are ignored.
        int number = str.length() / 4;
        char[] data = new char[number];
        StringBuilder sb = new StringBuilder();
        int count = 0, offset = 0;
        for (; count < number; count++, offset++) {
            // The seed is reused cyclically, so it must be non-empty whenever str has at least 4
            // chars.
            if (offset == seed.length()) {
                offset = 0;
            }

            int hex = Integer.parseInt(str.substring(count * 4, count * 4 + 4));
            // E.g. the group "0100" parses to 100, and XORed with a seed char of value 1 it gives
            // char 101. A group that is not digits throws NumberFormatException.
            char ch = (char) ((char) hex ^ seed.charAt(offset));
            data[count] = ch;
        }

        for (int i = 0; i < str.length() / 4; i++) {
            sb.append(data[i]);
        }

        return sb.toString();
    }

}
