/*
 * Bitmap helpers for scaling, either by copying the nearest source pixel or through a Matrix with
 * filtering, and for writing a bitmap out as a JPEG. The public flex turns target sizes into scale
 * factors and hands them to the private flex, which does the pixel copy. No state is shared
 * between calls.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonBitmapUtil {


    /**
     * Nearest-neighbour scaling: each new pixel (x, y) copies old pixel ((int)(x / scaleX),
     * (int)(y / scaleY)), so when a 100-pixel width is halved to 50, new column 10 takes old
     * column 20. A zero or negative scale returns null, and the result is always ARGB_8888.
     */
    private static Bitmap flex(Bitmap bitmap, float scaleX, float scaleY) {
        if (scaleX <= 0 || scaleY <= 0) {
            return null;
        }
        // 首先通过xy比例 计算得到原图
        float scaleX0 = 1f / scaleX;
        float scaleY0 = 1f / scaleY;
        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        // Truncates: a scale of 0.333 on 100 pixels gives 33.
        int newWidth = (int) (oldWidth * scaleX);
        int newHeight = (int) (oldHeight * scaleY);
        // xy锁放前的旧像素数组 和 xy缩放后的新像素数组
        int[] oldPixels = new int[oldWidth * oldHeight];
        int[] newPixels = new int[newWidth * newHeight];
        // 由像素数组 根据旧图
        bitmap.getPixels(oldPixels, 0, oldWidth, 0, 0, oldWidth, oldHeight);
        //填充数据到新图
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                int curNewXy = y * newWidth + x;
                int curOldXy = (int) (y * scaleY0) * oldWidth + (int) (x * scaleX0);
                newPixels[curNewXy] = oldPixels[curOldXy];
            }
        }
        // 由像素数组 根据新图
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(newPixels, 0, newWidth, 0, 0, newWidth, newHeight);
        return newBitmap;
    }

    /**
     * newSize is the target height; a zero target gives a scale of 0, so the private flex returns
     * null.
     */
    public static Bitmap flex(Bitmap bitmap, int newWidth, int newSize) {
        int oldWidth = bitmap.getWidth();
        int oldSize = bitmap.getHeight();
        float scaleX = (float) newWidth / (float) oldWidth;
        float scaleY = (float) newSize / (float) oldSize;
        return flex(bitmap, scaleX, scaleY);
    }


    private static int[] getHistogram(int width, int size, int[] pixels) {
        int[] histogram = new int[256];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < width; x++) {
                histogram[(pixels[y * width + x] & 0xff0000) >> 16]++;
            }
        }
        return histogram;
    }


    public static int getThreshValue(Bitmap bitmap, int width, int size) {
        return 127;
    }

    //--------------------------------灰度直方图求出最佳阈值
    private static int getThreshold(int width, int size, int[] data) {
        int L, T;
        double N, S0, S1, N0, N1, T0, T1, s0, s1, Sk, NN0, NN1;
        double[] RS = new double[256];

        N = width * size;
        for (T = 0; T < 256; T++) {
            N0 = 0;
            S0 = 0;
            for (L = 0; L < T; L++) {
                N0 = N0 + data[L];
                S0 = S0 + data[L] * L;
            }
            T0 = N0 / N;//灰度小于T的像素所占图像的比例
            if ((N0 - 0.0) <= 0.000001f) {
                s0 = 0;
            } else {
                s0 = S0 / N0;//灰度小于T的像素的平均灰度值
            }
            Sk = 0;
            for (L = 0; L < T; L++) {
                Sk = Sk + Math.pow(L - s0, 2.0) * data[L];
            }
            if ((N0 - 0.0) <= 0.000001f) {
                NN0 = 0;
            } else {
                NN0 = Sk / N0;
            }
            N1 = 0;
            S1 = 0;
            for (L = T; L < data.length; L++) {
                N1 = N1 + data[L];
                S1 = S1 + data[L] * L;
            }
            T1 = N1 / N;//灰度不小于T的像素所占图像的比例
            if ((N1 - 0.0) <= 0.000001f) {
                s1 = 0;
            } else {
                s1 = S1 / N1;//灰度不小于T的像素的平均灰度值
            }
            Sk = 0;
            for (L = T; L < data.length; L++) {
                Sk = Sk + Math.pow(L - s1, 2.0) * data[L];
            }
            if ((N1 - 0.0) <= 0.000001f) {
                NN1 = 0;
            } else {
                NN1 = Sk / N1;
            }
            RS[T] = T0 * NN0 + T1 * NN1;
        }
        // 类内方差最小的灰度即为阈值
        double minRS = RS[0];
        int threshold = 0;
        for (T = 1; T < 256; T++) {
            if (minRS > RS[T]) {
                minRS = RS[T];
                threshold = T;
            }
        }
        return threshold;

    }



    /**
     * Scales through createBitmap with a Matrix and the filter flag on, so pixels are blended
     * rather than copied from the nearest source pixel as in flex.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int newWidth, int newHeight) {  //修改图片尺寸
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float size = (float) newWidth / (float) w;
        matrix.postScale(size, (float) newHeight / h);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

    }


    /**
     * Writes a JPEG at quality 100 to a fixed path on external storage, replacing any file already
     * there; an IOException is printed and not rethrown.
     */
    public static void saveBitmap(Bitmap bitmap) { //保存图片
        try {
            File file = new File("/sdcard/123.jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
