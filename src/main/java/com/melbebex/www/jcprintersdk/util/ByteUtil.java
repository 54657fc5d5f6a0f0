/*
 * Conversions between bytes, ints, hex and bit strings, plus a two-level black-and-white filter
 * for bitmaps and an MD5 digest. The bit-string path is the one the packet code uses:
 * getString(byte[]) writes each 0/1 byte as a digit, splits the text into 8-character groups
 * through getString(String), getStrList and substring (which zero-pads the last group), and parses
 * each group as a binary number. No state is kept apart from the constant group size.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ByteUtil {
    private static final int SPLIT_LENGTH = 8;

    public static int byte2int(byte b) {
        return b & 255;
    }

    /**
     * Reads the last four or fewer bytes as a big-endian unsigned number: {1, 2} gives 258; null
     * gives 0, and bytes before the last four are ignored.
     */
    public static int byteArray2Int(byte[] bs) {
        int i = 0;
        if (null == bs) {
            return 0;
        }
        int result = 0;
        while (i < Math.min(4, bs.length)) {
            result += (bs[(bs.length - 1) - i] & 0xFF) << (i * 8);
            i++;
        }
        return result;
    }

    /**
     * Builds binary text: each byte becomes 8 zero-padded digits, so 5 gives "00000101".
     */
    public static String conver2HexStr(byte[] bs) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bs.length; i++) {
            buffer.append(String.format("%8s",Integer.toBinaryString(bs[i]&0xFF)).replace(' ','0'));//int ->bin
        }
        return buffer.toString();
    }



    /**
     * Two lower-case hex digits per byte, treating bytes as unsigned: {10, -1} gives "0aff".
     */
    public static String convertRFIDBytesToString(byte[] buffer) {
        StringBuilder builder = new StringBuilder();
        for (byte aBuffer : buffer) {
            builder.append(String.format(Locale.getDefault(),"%02x", ByteUtil.byte2int(aBuffer)));
        }
        return builder.toString();
    }


    /**
     * The length must be a multiple of 4 and below 256 characters, otherwise
     * NumberFormatException; each two hex digits make one byte, so "0a1B" gives {10, 27}, and a
     * non-hex pair also throws NumberFormatException from parseInt.
     */
    public static byte[] convertRFIDStringToBytes(String rfidDataHex) {
        if (rfidDataHex.length() % 4 != 0)
            throw new NumberFormatException();
        if (rfidDataHex.length() >= 256)
            throw new NumberFormatException();
        byte[] bytes = new byte[rfidDataHex.length() / 2];
        for (int i = 0; i < rfidDataHex.length(); i += 2) {
            String s = rfidDataHex.substring(i, i + 2);
            bytes[i / 2] = (byte) Integer.parseInt(s, 16);
        }
        return bytes;
    }


    /**
     * Works on a mutable ARGB_8888 copy, leaving the source bitmap as it was; a weighted gray of
     * 0.3R + 0.59G + 0.11B above 95 becomes white, anything else black, and alpha is kept, so pure
     * red gives 76 and turns black.
     */
    public static Bitmap getBinaryzationBitmap(Bitmap originBitmap) {
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();
        Bitmap index = originBitmap.copy(Bitmap.Config.ARGB_8888, true);//获取带铺的图
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                //分别取出R,G,B的值
                int localRGB = index.getPixel(x, y);
                int alpha = localRGB & 0xff000000;
                int red = (localRGB & 0x00ff0000) >> 16;
                int green = (localRGB & 0x0000ff00) >> 8;
                int blue = (localRGB & 0x000000ff);

                int gray = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                gray = gray > 0x5f ? 0x0ff : 0x0;
                alpha = alpha | (gray << 16) | (gray << 8) | gray;
                index.setPixel(x, y, alpha);
            }
        }
        return index;
    }

    /**
     * Big-endian bytes of the int's hex form, using only as many bytes as it needs: 300 is "12c",
     * padded to "012c", giving {1, 44}; 0 gives {0}, and a negative value gives four bytes.
     */
    public static byte[] getHexByOctal(int octalContent) {
        // 将一个int转为十六进制
        String hex = Integer.toHexString(octalContent);// toHexString--转换成十六进制
        // 1001--1110 9位--》00001001 11101110 两字节
        // 如果十六进制字符串长度不为偶数，需要处理
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;// 补全高位
        }
        // 根据两个字符一位转变byte的原则进行分割，得到byte[]
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int start = i * 2;
            String s = hex.substring(start, start + 2);
            bytes[i] = (byte) Integer.parseInt(s, 16);// 带16的参数的parseInt会将一个十六进制字符串变成int
        }
        return bytes;
    }

    /**
     * Returns the 16-byte digest; throws NoSuchAlgorithmException when the platform has no MD5
     * provider.
     */
    public static byte[] getMd5(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");//拿到一个MD5转换器（如果想要SHA1参数换成"SHA1"）
        messageDigest.update(data, 0, data.length);//输入的字符串进行转换
        byte[] digest = messageDigest.digest();
        return digest;
    }

    private static List<String> getStrList(String inputString, int length) {
        List<String> list = new ArrayList<>();
        for (int index = 0; index < length; index++) {
            String childStr = substring(inputString, index * SPLIT_LENGTH, (index + 1)
                    * SPLIT_LENGTH);
            list.add(childStr);
        }
        return list;
    }

    /**
     * The group count rounds up: 20 characters make 3 groups, the last padded by substring; an
     * empty string gives an empty list.
     */
    private static List<String> getString(String inputString) {
        int length = inputString.length();
        int unit = length / SPLIT_LENGTH;
        int mode = length % SPLIT_LENGTH;
        if (mode != 0) {
            unit++;
        }
        return getStrList(inputString, unit);
    }

    /**
     * Each byte must be 0 or 1, since its decimal text is read as one bit: {1, 0, 1} becomes
     * "101", padded to "10100000", giving [160], with the first byte as the highest bit.
     */
    public static List<Integer> getString(byte[] b) {
        //1）每八位 反向 就是按位分割的byte[]，是一个byte[]
        StringBuilder builder = new StringBuilder();
        for (byte value : b) {
            builder.append(value);
        }
        //2)将一长串bitString转成每八位一组bitString 装进list中
        List<String> groups = getString(builder.toString());
        // 3）将每八位String拿出来变成十进制 并记录在byte[]中
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            list.add(Integer.parseInt(groups.get(i), 2));
        }
        return list;
    }

    //将int转成一个byte[]
    public static byte[] int2ByteArray(int integer) {
        // android也用的大端
        byte[] bytes = new byte[4];
        // Element 0 is the highest byte and element 3 the lowest: 300 gives {0, 0, 1, 44}.
        bytes[0] = (byte) ((integer >> 24) & 0xFF);
        bytes[1] = (byte) ((integer >> 16) & 0xFF);
        bytes[2] = (byte) ((integer >> 8) & 0xFF);
        bytes[3] = (byte) (integer & 0xFF);
        return bytes;
    }

    /**
     * Packs exactly 8 pixels with the first in the highest bit; a pixel sets its bit only when it
     * equals -1, that is all 32 bits set.
     */
    public static byte pixelsToByte(int[] pixels) {
        if (pixels.length != 8)
            throw new IllegalArgumentException("number of pixels must be 8");

        byte b = 0;
        for (int p : pixels)
            b = (byte) ((b << 1) | (p == -1 ? 1 : 0));

        return b;
    }

    /**
     * Returns null when start is past the end. A short final piece is right-padded with zeros to 8
     * characters, so its bits keep their places: "101" becomes "10100000".
     */
    private static String substring(String src, int start_idx, int end_idx) {
        int length = src.length();
        if ((start_idx > length)) {
            return null;
        }
        if ((end_idx <= length)) {
            return src.substring(start_idx, end_idx);
        }
        StringBuilder builder = new StringBuilder(src.substring(start_idx, length));
        int len = SPLIT_LENGTH - src.substring(start_idx, length).length();
        for (int i = 0; i < len; i++) {
            builder.append("0");
        }
        return builder.toString();
    }


    /**
     * Each byte has its top 24 bits forced on, so toHexString always gives 8 digits and
     * substring(6) keeps the last two: 10 gives "0a"; null gives an empty string.
     */
    public static String toHex(byte... bs) {
        StringBuilder builder = new StringBuilder();

        if (bs == null) return builder.append("").toString();

        for (byte b : bs) {
            builder.append(Integer.toHexString(b & 0xFF | 0xFFFFFF00).substring(6));
        }

        return builder.toString();
    }

    /**
     * Same two-digit form, each prefixed with 0x and joined by ", ": {10, -1} gives "0x0a, 0xff";
     * null or empty input gives an empty string.
     */
    public static String toHexLog(byte[] bs) {
        StringBuilder builder = new StringBuilder();

        if (bs == null || bs.length == 0) {
            return builder.append("").toString();
        }

        builder.append("0x" + Integer.toHexString(bs[0] & 0xFF | 0xFFFFFF00).substring(6));

        for (int i = 1; i < bs.length; i++) {
            builder.append(", ").append("0x" + Integer.toHexString(bs[i] & 0xFF | 0xFFFFFF00).substring(6));
        }

        return builder.toString();
    }
}
