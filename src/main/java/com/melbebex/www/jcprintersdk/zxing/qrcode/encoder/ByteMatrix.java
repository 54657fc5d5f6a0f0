/*
 * Holds a grid of byte cells addressed as (x, y) and stored row by row as bytes[y][x], so each
 * inner array is one row of width cells. Cells are written through the set overloads, which take a
 * byte, an int narrowed by cast, or a boolean stored as 1 or 0, and read back with get. clear
 * fills every cell with one value, and toString prints only the values 0 and 1 and shows any other
 * value as blank.
 */
package com.melbebex.www.jcprintersdk.zxing.qrcode.encoder;

import java.util.Arrays;

/**
 * 二维码图像数据
 */
public final class ByteMatrix {

    /**
     * 图像数据阵列
     */
    private final byte[][] bytes;

    /**
     * 横向数据
     */
    private final int width;

    /**
     * 纵向数据
     */
    private final int height;

    public ByteMatrix(int width, int height) {
        // Rows come first: y picks the row and x the column, so an index outside width or height
        // throws ArrayIndexOutOfBoundsException.
        bytes = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    /**
     * 重置
     */
    public void clear(byte value) {
        for (byte[] aByte : bytes) {
            Arrays.fill(aByte, value);
        }
    }

    /**
     * 获取二维码扫描数据
     */
    public byte get(int x, int y) {
        return bytes[y][x];
    }

    /**
     * Returns the live array, so writes through it change this matrix.
     */
    public byte[][] getArray() {
        return bytes;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }


    public void set(int x, int y, byte value) {
        bytes[y][x] = value;
    }

    public void set(int x, int y, int value) {
        // The cast keeps only the low 8 bits, so 255 is stored as -1 and 256 as 0.
        bytes[y][x] = (byte) value;
    }

    public void set(int x, int y, boolean value) {
        bytes[y][x] = (byte) (value ? 1 : 0);
    }

    @Override
    public String toString() {
        // Sized at two characters per cell.
        StringBuilder result = new StringBuilder(2 * width * height + 2);
        for (int y = 0; y < height; ++y) {
            byte[] bytesY = bytes[y];
            for (int x = 0; x < width; ++x) {
                switch (bytesY[x]) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    default:
                        result.append("  ");
                        break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }


}
