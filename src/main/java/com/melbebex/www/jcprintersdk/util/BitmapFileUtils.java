package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

public class BitmapFileUtils {
    private static final String TAG = "BitmapFileUtils";

    /**
     * Cut position tags for getTrimming and getTrimmingData. Any other value means no crop.
     */
    public static int CUTTING_POSITION_LEFT = 1;//左裁剪
    public static int CUTTING_POSITION_RIGHT = 2;//右裁剪
    public static int CUTTING_POSITION_BOTH_SIDES = 3;//两侧裁剪

    /**
     * Widths are in millimetres. This class only defines them. Callers must convert them to pixels
     * before passing them in as maxLabelWidth.
     */
    public static int MAX_LABEL_WIDTH_B3 = 74;//B3最大出纸宽度74mm
    public static int MAX_LABEL_WIDTH_B21 = 48;//B21最大出纸宽度48mm
    public static int MAX_LABEL_WIDTH_D11 = 12;//D11最大出纸宽度12mm
    public static int MAX_LABEL_WIDTH_B3S = 72;//B3S最大出纸宽度72mm
    public static int MAX_LABEL_WIDTH_B11_B50 = 48;//B11 B50最大出纸宽度48mm
    public static int MAX_LABEL_WIDTH_P1 = 56;//P1最大出纸宽度56mm
    public static int MAX_LABEL_WIDTH_T2S = 104;//T2s最大出纸宽度104mm

    /**
     *  根据图像库生成的打印数据生成位图
     * @param originalPath 图片路径
     * @param option 打印选项
     * @return Bitmap
     */
    public static Bitmap genBitmap(String originalPath, String option) {
        ImageParam image = JcImageSdkApi.generatePrintData(originalPath, option);
        if (null != image && null != image.data &&
                image.channels > 0 && image.width > 0 && image.height > 0) {
            // Only the first channel of each pixel is used, as a grey level. A data length that is
            // not a multiple of channels drops the leftover bytes. Bitmap.createBitmap needs
            // width*height to equal pixels.length.
            int[] pixels = new int[image.data.length / image.channels];

            for (int i = 0; i < pixels.length; i++) {
                int value = ByteUtil.byte2int(image.data[i * image.channels]);
                pixels[i] = Color.rgb(value, value, value);
            }
            return Bitmap.createBitmap(pixels,
                    image.width,
                    image.height,
                    Bitmap.  Config.ARGB_8888);
        }
        LogFileUtils.w(TAG, "图像库生成打印数据不合法");
        return null;
    }

    /**
     *  图片阈值处理，处理失败时返回原位图
     * @param jcBitmap 位图
     * @param base64Data 数据
     * @return Bitmap {@link Bitmap}
     */
    private static Bitmap getBitmapBase64(Bitmap jcBitmap, String base64Data) {
        Bitmap commitBitmap = null;
        // Thresholds at 127. If decoding the result fails, the input bitmap is returned without
        // the margin or crop applied.
        byte[] bitmapBytes = JcImageSdkApi.thresholdImageProcess(base64Data, false, 1f, 127, true);
        commitBitmap = Base64BitmapUtil.base64ToBitmap(new String(bitmapBytes));
        if (commitBitmap != null)
            return commitBitmap;
        return jcBitmap;
    }

    /**
     * 计算裁剪的偏移量
     *
     * @param labelType       旋转角度
     * @param bitmapWidth     原图片宽
     * @param bitmapHeight    原图片高
     * @param cuttingPosition 裁剪位置  tag
     * @param maxLabelWidth   出纸口可打印的最大宽度
     * @return 像素偏移量
     */
    public static int getTrimming(int labelType, int bitmapWidth, int bitmapHeight, int cuttingPosition, int maxLabelWidth) {
        int trimming = 0;
        if (cuttingPosition == CUTTING_POSITION_BOTH_SIDES) {
            // At 90 or 270 degrees the height lies across the printhead, so height is compared
            // instead of width.
            if (labelType == 90 || labelType == 270) {//转向
                if (bitmapHeight <= maxLabelWidth) {
                    return trimming;
                } else
                    trimming = (int) Math.ceil((bitmapHeight - maxLabelWidth) / 2f);//向上取整
            } else {//未转向
                if (bitmapWidth <= maxLabelWidth) {   //判断图片宽度和标签可打印宽度
                    return trimming;
                } else
                    trimming = (int) Math.ceil((bitmapWidth - maxLabelWidth) / 2f);
            }
        } else if (labelType == 90 || labelType == 270) {//转向
            // One-sided cuts trim only when the image is wider than the limit, so a result of 0
            // means no crop.
            if (bitmapHeight > maxLabelWidth) {
                trimming = bitmapHeight - maxLabelWidth;
            }
        } else if (bitmapWidth > maxLabelWidth)//左右裁剪情况下，只有超出可打印宽度才进行裁剪预览
            trimming = bitmapWidth - maxLabelWidth;
        return trimming;
    }

    /**
     * 获取裁剪裁剪预览位图
     *
     * @param labelType       旋转角度
     * @param bitmapWidth     原图片宽
     * @param bitmapHeight    原图片高
     * @param bitmap          源位图
     * @param marginLeft      左边距
     * @param marginRight     右边距
     * @param marginTop       上边距
     * @param marginBottom    下边距
     * @param ratio           标签尺寸范围
     * @param normal_pixel    每毫米的像素数
     * @param cuttingPosition 裁剪位置  tag
     * @return Bitmap 裁剪出纸口的位图
     */
    public static Bitmap getTrimmingData(int labelType, int bitmapWidth, int bitmapHeight, Bitmap bitmap, int marginLeft, int marginRight, int marginTop, int marginBottom, float ratio, int normal_pixel, int cuttingPosition) {
        if (bitmap == null)
            return null;
        byte[] bitmapBytes = JcImageSdkApi.imageMarginPro(Base64BitmapUtil.bitmapToBase64(bitmap), marginLeft, marginRight, marginTop, marginBottom);
        String base64Data = new String(bitmapBytes);
        // ratio is truncated and then increased by one, so 47.5 with 8 pixels per millimetre gives
        // (47+1)*8 = 384 pixels.
        int maxLabelWidth = ((int) ratio + 1) * normal_pixel;//标签最大宽度
        int trimming = getTrimming(labelType, bitmapWidth, bitmapHeight, cuttingPosition, maxLabelWidth);
        // An image no wider than the limit gives 0 for every cut position.
        if (trimming == 0)    //未超出出纸口的情况下不裁剪
        {
            return getBitmapBase64(bitmap, base64Data);
        }
        if (cuttingPosition == CUTTING_POSITION_RIGHT) {
            // imageCrop's third and fifth arguments receive the trim. A left cut passes it as the
            // third argument, a right cut as the fifth, and both sides pass it as both.
            bitmapBytes = JcImageSdkApi.imageCrop(base64Data, 0, 0, 0, trimming);
        } else if (cuttingPosition == CUTTING_POSITION_LEFT) {
            bitmapBytes = JcImageSdkApi.imageCrop(base64Data, 0, trimming, 0, 0);
        } else if (cuttingPosition == CUTTING_POSITION_BOTH_SIDES) {
            bitmapBytes = JcImageSdkApi.imageCrop(base64Data, 0, trimming, 0, trimming);
        } else {
            //未知裁剪位置时不裁剪
            return getBitmapBase64(bitmap, base64Data);
        }
        String commitBitmapData = new String(bitmapBytes);
        return getBitmapBase64(bitmap, commitBitmapData);
    }
}
