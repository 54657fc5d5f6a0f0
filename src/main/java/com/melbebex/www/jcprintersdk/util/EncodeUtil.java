/*
 * Turns text into Android bitmaps of linear barcodes and QR codes using the bundled zxing writers.
 * createBarcode formats the content, asks the type's one-dimensional writer for the barcode's
 * module count, and encodes either at the requested width or at the next multiple of that count.
 * It then paints set bits black on a transparent background and scales the result horizontally
 * back to the target width. Finally it hands the bitmap to showEan13Content or showContent to add
 * readable digits, which processingContent derives. createQrCode encodes a QR matrix and
 * optionally overlays a logo through addLogo, and the two getters expose the same width
 * measurements; no mutable state is shared between calls.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextPaint;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.zxing.BarcodeFormat;
import com.melbebex.www.jcprintersdk.zxing.EncodeHintType;
import com.melbebex.www.jcprintersdk.zxing.MultiFormatWriter;
import com.melbebex.www.jcprintersdk.zxing.WriterException;
import com.melbebex.www.jcprintersdk.zxing.common.BitMatrix;
import com.melbebex.www.jcprintersdk.zxing.oned.CodaBarWriter;
import com.melbebex.www.jcprintersdk.zxing.oned.Code128Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.Code39Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.Code93Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.EAN13Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.EAN8Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.ITFWriter;
import com.melbebex.www.jcprintersdk.zxing.oned.UPCEWriter;
import com.melbebex.www.jcprintersdk.zxing.qrcode.QRCodeWriter;
import com.melbebex.www.jcprintersdk.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods and constants, so calls are independent of each other and of call
 * order.
 */
public class EncodeUtil {
    /**
     * CODE_128
     */
    private static final int CODE_128 = 20;
    /**
     * UPC_A
     */
    private static final int UPC_A = 21;
    /**
     * UPC_E
     */
    private static final int UPC_E = 22;
    /**
     * EAN_13
     */
    private static final int EAN_13 = 23;
    /**
     * EAN_8
     */
    private static final int EAN_8 = 24;
    /**
     * CODE_39
     */
    private static final int CODE_39 = 25;

    /**
     * CODE_93
     */
    private static final int CODE_93 = 26;
    /**
     * CODABAR
     */
    private static final int CODABAR = 27;
    /**
     * ITF
     */
    private static final int ITF = 28;

    /**
     * 以下条码内容为该长度时，显示的内容需要补充校验位
     */
    private static final int UPC_A_NEED_FILL_LENGTH = 11;
    /**
     * processingContent compares the display content's length against these; for example, a
     * 7-character UPC_E string gets BarCodeUtil's check digit appended, giving 8 characters, while
     * any other length is shown unchanged.
     */
    private static final int UPC_E_NEED_FILL_LENGTH = 7;
    private static final int EAN_13_NEED_FILL_LENGTH = 12;
    private static final int EAN_8_NEED_FILL_LENGTH = 7;


    /**
     * Creates barcode bitmap.
     *
     * @param content           The content.
     * @param type              The barcode type.
     * @param width             The width of barcode, in pixels.
     * @param heightRealControl The height of barcode, in pixels.
     * @param textPaintSize     The size of the text.
     * @param textHeight        The max height of text.
     * @param textPosition      text position           0：下 1：上  2：无
     * @return the bitmap
     */
    public static Bitmap createBarcode(String content, int type, int width, int heightRealControl,
                                       int textPaintSize, int textHeight, int textPosition) {
        // Passes an empty display string, so the display check in the main overload rejects it and
        // the text drawn is always the processed raw content.
        return createBarcode(content, "", type, width, heightRealControl, textPaintSize, textHeight, textPosition);
    }

    /**
     * Creates barcode bitmap.
     *
     * @param content           The barcode content which you need encoded .
     * @param contentForDisplay The barcode content which you not need encoded but you want to display.
     * @param type              The barcode type.
     * @param width             The width of barcode, in pixels.
     * @param heightRealControl The height of barcode, in pixels.
     * @param textPaintSize     the text size you want to setting,  if textSize is 0,don't display the content of barcode
     * @param textPosition      text position  0：下   1：上  2：无
     * @return the bitmap
     */
    public static Bitmap createBarcode(String content, String contentForDisplay, int type, int width, int heightRealControl,
                                       int textPaintSize, int textHeight, int textPosition) {
        // Returns null in three cases: a zero width or height, a WriterException from any writer,
        // or a null from the text-drawing helpers. Callers must therefore handle null.
        try {
            int needFillGap = 0;
            // Formatting happens before every measurement and encoding, so the module count, the
            // encoded bars and the displayed text all use the formatted value, not the caller's
            // string.
            content = BarCodeUtil.barcodeContentFormat(type, content);
            Map<EncodeHintType, Object> hst = new HashMap<>(3);
            hst.put(EncodeHintType.CHARACTER_SET, "uft-8");
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // A zero margin keeps quiet-zone columns out of the matrix, so the module count
            // measured below corresponds directly to the matrix width that gets scaled.
            hst.put(EncodeHintType.MARGIN, 0);
            //如果宽或高为0则直接返回
            if (heightRealControl == 0 || width == 0) {
                return null;
            }
            //显示文字时，条码高度需要减掉字体的高度
            float height = textPosition == 2 ? heightRealControl : (heightRealControl - textHeight);
            // EAN_13 always keeps the full height because showEan13Content cuts the digit windows
            // out of the bars instead of stacking text below them.
            if (type == EAN_13) {
                //无边框高度即为设置高度,不需要减掉字体高度
                height = heightRealControl;
            } else if (height <= 0) {
                //显示条码内容导致的高度剩余小于0时，将无边框的高度设为设置的高度
                height = heightRealControl;
            }
            //是否需要先生成放大的条码，再缩放成目标宽度
            boolean needViewTransform = true;
            BitMatrix matrix = null;
            switch (type) {
                //UPC_A的条码，需要生成无边框的条码，然后换算成标准条码
                case UPC_A:
                    //用于计算换算比例,生成的无边框条码仍然需要增加0
                    // Get standard length of codeCanvas
                    int codeCanvas = new EAN13Writer().encode("0" + content).length;
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = (width / codeCanvas + 1) * codeCanvas;
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.UPC_A, needWidth, (int) height, hst);
                    } else {
                        //如果是标准的，则不需要转换,生成的即使有边框尺寸
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.UPC_A, width, heightRealControl, hst);
                        needViewTransform = false;
                    }
                    break;
                case UPC_E:
                    // Get the standard length of codeCanvas
                    codeCanvas = new UPCEWriter().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = (width / codeCanvas + 1) * codeCanvas;
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.UPC_E, needWidth, (int) height, hst);
                    } else {
                        //如果是标准的，则不需要转换
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.UPC_E, width, (int) height, hst);
                        needViewTransform = false;
                    }
                    break;
                case ITF:
                    // Get the standard length of codeCanvas
                    codeCanvas = new ITFWriter().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = (width / codeCanvas + 1) * codeCanvas;
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.ITF, needWidth, (int) height, hst);
                    } else {
                        //如果是标准的，则不需要转换
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.ITF, width, (int) height, hst);
                        needViewTransform = false;
                    }
                    break;
                case EAN_8:
                    // Get the standard length of codeCanvas
                    codeCanvas = new EAN8Writer().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = (width / codeCanvas + 1) * codeCanvas;
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_8, needWidth, (int) height, hst);
                    } else {
                        //如果是标准的，则不需要转换
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_8, width, (int) height, hst);
                        needViewTransform = false;
                    }
                    break;
                case EAN_13:
                    // Get the standard length of codeCanvas
                    codeCanvas = new EAN13Writer().encode(content).length;
                    //条码部分占总宽度的95/106
                    needFillGap = (int) (width * 95 / 106.0);
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = (width / codeCanvas + 1) * codeCanvas;
                        // Uses heightRealControl here, which equals height for EAN_13 because of
                        // the earlier override.
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_13, needWidth, heightRealControl, hst);
                    } else {
                        //如果是标准的，则不需要转换
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_13, needFillGap, heightRealControl, hst);
                        needViewTransform = false;
                    }
                    break;
                case CODE_128:
                    // Get the standard length of codeCanvas
                    codeCanvas = new Code128Writer().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = getNeedGenerateBarcodeWidth(width, codeCanvas);
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, needWidth, (int) height, hst);
                    } else {
                        //如果是标准的，则不需要转换
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, (int) height, hst);
                        needViewTransform = false;
                    }
                    break;
                case CODE_39:
                    // Get the standard length of codeCanvas
                    codeCanvas = new Code39Writer().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = (width / codeCanvas + 1) * codeCanvas;
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_39, needWidth, (int) height, hst);
                    } else {
                        //如果是标准的，则不需要转换
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_39, width, (int) height, hst);
                        needViewTransform = false;
                    }
                    break;

                case CODE_93:
                    // Get the standard length of codeCanvas
                    codeCanvas = new Code93Writer().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = (width / codeCanvas + 1) * codeCanvas;
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_93, needWidth, (int) height, hst);
                    } else {
                        //如果是标准的，则不需要转换
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_93, width, (int) height, hst);
                        needViewTransform = false;
                    }
                    break;

                case CODABAR:
                    // Get the standard length of codeCanvas
                    codeCanvas = new CodaBarWriter().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = (width / codeCanvas + 1) * codeCanvas;
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODABAR, needWidth, (int) height, hst);
                    } else {
                        //如果是标准的，则不需要转换
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODABAR, width, (int) height, hst);
                        needViewTransform = false;
                    }
                    break;
                default:
                    // Get the standard length of codeCanvas
                    codeCanvas = new Code128Writer().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, codeCanvas)) {
                        //获取需要扩大的宽度
                        int needWidth = (width / codeCanvas + 1) * codeCanvas;
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, needWidth, (int) height, hst);
                    } else {
                        //如果是标准的，则不需要转换
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, (int) height, hst);
                        needViewTransform = false;
                    }
                    break;
            }
            // The bitmap width comes from the matrix the writer returns, not from the width that
            // was requested, so scaling is based on the actual module layout.
            int autoBitmapWidth = 0;
            if (matrix != null) {
                //获取当前生成条码的宽度
                autoBitmapWidth = matrix.getWidth();
            }
            // Java zero-fills the array, so unset modules stay fully transparent (ARGB 0) rather
            // than white; only set bits become opaque black.
            int[] pixels = new int[autoBitmapWidth * (int) height];
            for (int y = 0; y < (int) height; y++) {
                for (int x = 0; x < autoBitmapWidth; x++) {
                    if (matrix == null) {
                        return null;
                    }
                    if (matrix.get(x, y)) {
                        pixels[y * autoBitmapWidth + x] = 0xff000000;
                    }
                }
            }
            // Bitmap.createBitmap rejects a zero width or height, so a matrix of width 0 would
            // fail here with an unchecked exception, which the WriterException catch does not
            // cover.
            Bitmap bitmap = Bitmap.createBitmap(autoBitmapWidth, (int) height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, autoBitmapWidth, 0, 0, autoBitmapWidth, (int) height);
            if (needViewTransform) {
                Matrix viewTransform = new Matrix();
                // EAN_13 scales to the bar-only width; for example, 380 columns scaled to
                // needFillGap 190 gives a factor of 0.5, while other types scale straight to
                // width.
                int contentWidth = type == EAN_13 ? needFillGap : width;
                //按目标宽度与生成宽度之比横向缩放
                viewTransform.postScale(contentWidth / (float) autoBitmapWidth, 1);
                // Filtering is enabled, so scaling by a non-integer factor can produce grey edge
                // pixels between the black bars and the transparent gaps.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, autoBitmapWidth, (int) height, viewTransform, true);
                //处理UPC_A,UPC_E和EAN_13中的文字显示
                String rawContent = processingContent(content, type, content.length());
                if (type == EAN_13) {
                    bitmap = showEan13Content(bitmap, rawContent, width, heightRealControl, textPaintSize, textHeight);
                } else if (textPaintSize > 0) {
                    // A non-blank contentForDisplay replaces the derived text for every type
                    // except EAN_13, which always shows the derived digits.
                    if (contentForDisplay != null && !"".equals(contentForDisplay.trim())) {
                        bitmap = showContent(type, bitmap, contentForDisplay, heightRealControl, textPaintSize, textHeight, textPosition);
                    } else {
                        bitmap = showContent(type, bitmap, rawContent, heightRealControl, textPaintSize, textHeight, textPosition);
                    }
                }
            } else {
                //处理UPC_A,UPC_E和EAN_13中的文字显示
                String rawContent = processingContent(content, type, content.length());
                if (type == EAN_13) {
                    bitmap = showEan13Content(bitmap, rawContent, width, heightRealControl, textPaintSize, textHeight);
                } else if (textPaintSize > 0) {
                    if (contentForDisplay != null && !"".equals(contentForDisplay.trim())) {
                        bitmap = showContent(type, bitmap, contentForDisplay, heightRealControl, textPaintSize, textHeight, textPosition);
                    } else {
                        bitmap = showContent(type, bitmap, rawContent, heightRealControl, textPaintSize, textHeight, textPosition);
                    }
                }
            }
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }

    /**
     * 不是标准的宽度处理
     */
    private static boolean isNotMultiplesOfStandardWidth(int width, int codeWidth) {
        // True only when the width is larger than the module count and not a multiple of it. For
        // example, (300, 95) gives true; (190, 95), (95, 95) and (60, 95) give false and are
        // encoded at the given width.
        return width > codeWidth && width % codeWidth != 0;
    }

    /**
     * 获取执行生成条码的宽度
     * 返回的值是需要生成的条码宽度必须为标准的整数倍
     */
    private static int getNeedGenerateBarcodeWidth(int width, int standardCodeWidth) {
        // Returns the smallest multiple of standardCodeWidth that is strictly greater than width,
        // for example (250, 67) gives 4 * 67 = 268.
        return (width / standardCodeWidth + 1) * standardCodeWidth;
    }

    /**
     * draw EAN-13 content
     *
     * @param bitmap     the linear bitmap
     * @param barcodeNum the content need draw
     * @param reqWidth   the total width required
     * @param height     the height required
     * @param textSize   paint textSize
     * @param heightText the content max height
     * @return the bitmap
     */
    private static Bitmap showEan13Content(Bitmap bitmap, String barcodeNum, int reqWidth, int height, int textSize, int heightText) {
        // Reads characters 0 to 12 below, so barcodeNum needs at least 13 characters;
        // processingContent supplies that length for 12-digit input.
        if (TextUtils.isEmpty(barcodeNum) || bitmap == null)
            return null;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);//关闭抗锯齿
        paint.setDither(false);
        paint.setHinting(Paint.HINTING_ON);
        // 这个是用户画空心/实心图形的方式
        // Paint.Style.FILL方式为填充要画的图形
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        // allBitmapWidth is the bar-only width (needFillGap); width2 is the final canvas width,
        // including the gap at the left for the first digit.
        int allBitmapWidth = bitmap.getWidth();
        int width2 = reqWidth;
        // If the requested width is narrower than the bars, the canvas is widened to bars * 100 /
        // 95. For example, 190 bars with reqWidth 150 gives 200 and a 10-pixel first-digit gap.
        if (width2 - allBitmapWidth < 0) {
            width2 = allBitmapWidth * 100 / 95;
        }

        // draw the first number in the left of barcode
        String firstNum = barcodeNum.substring(0, 1);
        // noinspection SuspiciousNameCombination
        int firstNumGap = width2 - allBitmapWidth;

        paint.setTextSize(textSize);
        int fristNumWith = (int) paint.measureText(firstNum);
        // Shrinks the text size one unit at a time until the first digit fits the gap; the smaller
        // textSize carries into the height and width loops below, so each loop can only shrink
        // further.
        while (fristNumWith > firstNumGap) {
            paint.setTextSize(--textSize);
            fristNumWith = (int) paint.measureText(firstNum);
        }

        // 正常绘制不会超出imageWidth的文字
        // 按EAN-13的95个模块计算：起始符3个，每组6位数字42个，中间分隔符5个
        double leftBlindAreaSize = allBitmapWidth * 0.031578947368421054;
        double rightBlindAreaSize = 0.05263157894736842 * allBitmapWidth;
        double ean13SingleTextWidth = 0.4421052631578947 * allBitmapWidth;
        double ean13AllTextWidth = allBitmapWidth * 0.8842105263157894;

        ///当字体高度超出限制高度的时候，调小字体大小
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        // Keeps the text within heightText by reducing the size until bottom minus top fits; the
        // resulting textHeight also sets the height of the windows cut out of the bars.
        while (fontHeight > heightText) {
            paint.setTextSize(--textSize);
            fontMetrics = paint.getFontMetrics();
            fontHeight = fontMetrics.bottom - fontMetrics.top;
        }
        //限制数字的总宽度不超过两组数字区域的宽度
        String ean13NumNoCheckNum = barcodeNum.substring(1, barcodeNum.length() - 1);
        int ean13NumNoCheckNumWidth = (int) paint.measureText(ean13NumNoCheckNum);
        while (ean13NumNoCheckNumWidth > ean13AllTextWidth) {
            paint.setTextSize(--textSize);
            fontMetrics = paint.getFontMetrics();
            ean13NumNoCheckNumWidth = (int) paint.measureText(barcodeNum);
        }
        // The baseline sits one descent above the bottom edge, so descenders end exactly at the
        // bottom of the final bitmap.
        float textGap = (height - fontMetrics.descent);
        float textHeight = (int) (fontMetrics.bottom - fontMetrics.top);

        //1.先去掉竖条字体所在的矩形，没有此段代码，字体容易与图像重合
        Canvas canvasOfCheckBitmap = new Canvas(bitmap);
        // DST_OUT erases destination pixels wherever the rectangle is drawn, making the bars
        // transparent under each digit group; this modifies the passed bitmap in place.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.FILL);
        float textTop = bitmap.getHeight() - textHeight;
        // The first window spans the left group from the left guard to guard plus one group width;
        // with 190 bar pixels, that is x 6 to 90 in the bottom textHeight rows.
        canvasOfCheckBitmap.drawRect((float) leftBlindAreaSize, textTop, (float) (leftBlindAreaSize + ean13SingleTextWidth), bitmap.getHeight(), paint);

        // The second window starts after the centre guard; with 190 bar pixels, that is x 100 to
        // 184. The guard bars between the windows stay full height.
        canvasOfCheckBitmap.drawRect((float) (leftBlindAreaSize + ean13SingleTextWidth + rightBlindAreaSize), bitmap.getHeight() - textHeight, (float) (leftBlindAreaSize + ean13SingleTextWidth * 2 + rightBlindAreaSize), bitmap.getHeight(), paint);

        //计算开始字体的位置

        Bitmap finalBitmap = Bitmap.createBitmap(width2, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);

        // SRC_OVER must be restored here, otherwise the digits drawn next would erase pixels
        // instead of painting them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setColor(Color.parseColor("#000000"));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(firstNum, (float) (firstNumGap / 2.0), textGap, paint);
        // Bars are shifted right by the gap, so every x used for the groups below adds
        // firstNumGap.
        canvas.drawBitmap(bitmap, firstNumGap, 0, null);
        // Centres digits 1 to 6 over the left window. With gap 22 and 190 bar pixels this is 22 +
        // 6 + 42 = 70.
        canvas.drawText(barcodeNum.substring(1, 7), (float) (firstNumGap + leftBlindAreaSize + ean13SingleTextWidth / 2.0), textGap, paint);
        // Centres digits 7 to 12 over the right window. With the same numbers this is 22 + 6 + 126
        // + 10 = 164.
        canvas.drawText(barcodeNum.substring(7, 13), (float) (firstNumGap + leftBlindAreaSize + ean13SingleTextWidth * 3.0 / 2.0 + rightBlindAreaSize), textGap, paint);
        return finalBitmap;
    }

    /**
     * draw text
     *
     * @param barcodeType   the barcode type
     * @param bitmap        bitmap need show the context
     * @param text          the text you want to dispaly
     * @param height        the total height include barcode and text
     * @param textSize      paint textSize
     * @param maxTextHeight the text max height
     * @param textPosition  text position
     * @return the bitmap
     */
    private static Bitmap showContent(int barcodeType, Bitmap bitmap, String text, int height, int textSize, int maxTextHeight, int textPosition) {
        // Returns null for empty text, which makes createBarcode return null as well.
        if (TextUtils.isEmpty(text) || bitmap == null)
            return null;
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(false);//关闭抗锯齿
        textPaint.setDither(false);
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        //计算条码无边框的宽度和高度, 用于确定标准文字的显示位置
        int width = bitmap.getWidth();
        //upca 和ena13 文字在有边框之内显示
        if ((barcodeType == EAN_13 || barcodeType == UPC_E || barcodeType == UPC_A)) {
            //防止文字显示在条码顶部
            if (textPosition == 1) {
                // For UPC and EAN types, a request for text above the bars is moved below them.
                textPosition = 0;
            }
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        // Reduces the text size one unit at a time until the full font height fits maxTextHeight.
        while (textHeight > maxTextHeight) {
            textPaint.setTextSize(--textSize);
            fontMetrics = textPaint.getFontMetrics();
            textHeight = fontMetrics.bottom - fontMetrics.top;
        }
        float textWidth = (int) textPaint.measureText(text);
        //文字基线
        float textBaseLine = height - fontMetrics.descent;
        //超长省略
        if (textWidth > width) {
            // Cuts the text to the bitmap width and ends it with an ellipsis, so centred text
            // cannot spill past either edge.
            text = TextUtils.ellipsize(text, textPaint, width, TextUtils.TruncateAt.END).toString();
        }
        // The new bitmap starts transparent; every branch copies the bars into it, and only the
        // first two add text.
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(newBitmap);
        if (textPosition == 0) {
            //绘制画笔
            canvas.drawBitmap(bitmap, 0, 0, null);
            textPaint.setTextAlign(Paint.Align.CENTER);
            //居中显示文字
            canvas.drawText(text, width / 2f, textBaseLine, textPaint);
        } else if (textPosition == 1) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            //居中显示文字
            canvas.drawText(text, width / 2f, -fontMetrics.ascent, textPaint);
            //绘制画笔
            canvas.drawBitmap(bitmap, 0, maxTextHeight, null);

        } else if (textPosition == 2) {
            //不显示文字，只绘制条码
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.save();
        canvas.restore();
        return newBitmap;
    }

    /**
     * 获取生成二维码的标准宽度
     *
     * @param content content
     * @return standardCodeWidth
     */
    public static int getQrCodeStandardWidth(String content) {
        // Returns 0 for null or empty content and also when encoding fails, because the exception
        // is only printed.
        if (null == content)
            return 0;
        if (TextUtils.isEmpty(content))
            return 0;
        int standardCodeWidth = 0;
        try {
            Map<EncodeHintType, Object> hst = new HashMap<>(3);
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hst.put(EncodeHintType.MARGIN, 0);
            // Uses a 200 by 200 request with level H and margin 0, and reports the width of the
            // matrix that comes back.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200, hst);
            standardCodeWidth = matrix.getWidth();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return standardCodeWidth;
    }

    /**
     * 获取生成线性码的标准宽度
     *
     * @param content content
     * @param type    type
     * @return standard code width
     */
    public static int getBarCodeStandardWidth(String content, int type) {
        // Returns 0 for null or empty content; unlike createBarcode, it does not format the
        // content first, so callers must pass already-formatted content to get matching widths.
        if (null == content)
            return 0;
        if (TextUtils.isEmpty(content))
            return 0;
        int standardCodeWidth;
        switch (type) {
            case UPC_A:
                // Get standard length of codeCanvas
                standardCodeWidth = new EAN13Writer().encode("0" + content).length;
                break;
            case UPC_E:
                // Get the standard length of codeCanvas
                standardCodeWidth = new UPCEWriter().encode(content).length;
                break;
            case ITF:
                // Get the standard length of codeCanvas
                standardCodeWidth = new ITFWriter().encode(content).length;
                break;
            case EAN_8:
                // Get the standard length of codeCanvas
                standardCodeWidth = new EAN8Writer().encode(content).length;
                break;
            case EAN_13:
                standardCodeWidth = new EAN13Writer().encode(content).length;
                break;
            case CODE_128:
                // Get the standard length of codeCanvas
                standardCodeWidth = new Code128Writer().encode(content).length;
                break;
            case CODE_39:
                // Get the standard length of codeCanvas
                standardCodeWidth = new Code39Writer().encode(content).length;
                break;

            case CODE_93:
                // Get the standard length of codeCanvas
                standardCodeWidth = new Code93Writer().encode(content).length;
                break;

            case CODABAR:
                // Get the standard length of codeCanvas
                standardCodeWidth = new CodaBarWriter().encode(content).length;
                break;
            default:
                // Get the standard length of codeCanvas
                standardCodeWidth = new Code128Writer().encode(content).length;
                break;
        }
        // The result is the length of the module array the writer returns, the same value
        // createBarcode uses as codeCanvas.
        return standardCodeWidth;
    }

    /**
     * 处理条码要显示的内容：按长度补充校验位，或为Codabar补充起止符
     */
    private static String processingContent(String content, int type, int contentSize) {
        String barcodeNumTemp;
        switch (type) {
            case UPC_A:
                //11位内容需要补充校验位
                if (contentSize == UPC_A_NEED_FILL_LENGTH) {
                    barcodeNumTemp = content;
                    return barcodeNumTemp + BarCodeUtil.getCheckNumber(type, content);
                }
                break;
            case UPC_E:
                if (contentSize == UPC_E_NEED_FILL_LENGTH) {
                    barcodeNumTemp = content;
                    return barcodeNumTemp + BarCodeUtil.getCheckNumber(type, content);
                }
                break;
            case EAN_13:
                if (contentSize == EAN_13_NEED_FILL_LENGTH) {
                    barcodeNumTemp = content;
                    return barcodeNumTemp + BarCodeUtil.getCheckNumber(type, content);
                }
                break;
            case EAN_8:
                if (contentSize == EAN_8_NEED_FILL_LENGTH) {
                    barcodeNumTemp = content;
                    return barcodeNumTemp + BarCodeUtil.getCheckNumber(type, content);
                }
                break;
            // Code 39 content is shown unchanged.
            case CODE_39:
                break;
            case CODABAR:
                int len = content.length();
                // A single character is wrapped in A on both sides, for example "5" becomes "A5A".
                if (len == 1) {
                    return "A" + content + "A";
                }
                //取第一个字符
                String first = content.substring(0, 1);
                //取最后一个字符
                String last = content.substring(len - 1, len);
                // When the first and last characters match and are among A, B, C, D, T, N, * or E,
                // the pair is treated as start and stop characters.
                if (first.equals(last) && first.matches("[ABCDTN*E]")) {
                    String middle = content.substring(1, len - 1);
                    // T, N, * and E are mapped to A, B, C and D, for example "T123T" becomes
                    // "A123A"; A to D pairs fall to the default branch and are returned unchanged.
                    switch (first) {
                        case "T":
                            return "A" + middle + "A";
                        case "N":
                            return "B" + middle + "B";
                        case "*":
                            return "C" + middle + "C";
                        case "E":
                            return "D" + middle + "D";
                        default:
                            return content;
                    }
                }
                // Content without a matching start and stop pair is wrapped in A, for example
                // "1234" becomes "A1234A".
                return "A" + content + "A";
            default:
                return content;
        }
        // Reached when a UPC or EAN length does not match its fill length, or for Code 39; the
        // content is then returned unchanged.
        return content;
    }

    /**
     * Creates QR bitmap.
     *
     * @param content    The content
     * @param logoBitmap The logo bitmap
     * @return the bitmap
     */
    public static Bitmap createQrCode(String content, int qrCodeSize, Bitmap logoBitmap) {
        try {
            // 内容为空时返回空
            if (content == null || "".equals(content)) {
                // Returns null for null or empty content and for a WriterException.
                return null;
            }
            Map<EncodeHintType, Object> hst = new HashMap<>(3);
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // This uses error correction level L, while getQrCodeStandardWidth measures with level
            // H, so the two can disagree about the module layout of the same content.
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hst.put(EncodeHintType.MARGIN, 0);
            // 图像数据转换，使用了矩阵转换
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize, hst);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Only set modules are written; the rest stay zero, so the background is
                        // transparent rather than white.
                        pixels[y * width + x] = 0xff000000;
                    }
                }
            }
            Bitmap qrCodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            qrCodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            //针对扩大有白边的处理
            if (qrCodeSize > width) {
                Bitmap noBoderBitmap = CommonBitmapUtil.flex(qrCodeBitmap, qrCodeSize, qrCodeSize);
                //生成二维码之后，在二维码中添加logo
                return logoBitmap != null ? addLogo(noBoderBitmap, logoBitmap) : noBoderBitmap;
            } else {
                //生成二维码之后，在二维码中添加logo
                return logoBitmap != null ? addLogo(qrCodeBitmap, logoBitmap) : qrCodeBitmap;
            }
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds logo to QR bitmap.
     *
     * @param qrBitmap The qr bitmap
     * @param logoBm   The logo bitmap
     * @return the qr bitmap with logo
     */
    private static Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBm) {
        if (qrBitmap == null) {
            return null;
        }
        if (logoBm == null) {
            return qrBitmap;
        }
        // 二维码的宽高
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();
        // logo大小为二维码整体大小的1/5
        int logoWidth = logoBm.getWidth();
        int logoHeight = logoBm.getHeight();
        // 二维码宽高为0返回空，logo宽高为0返回原二维码
        if (qrWidth == 0 || qrHeight == 0) {
            return null;
        } else if (logoWidth == 0 || logoHeight == 0) {
            return qrBitmap;
        }
        Bitmap resultBitmap = null;
        // logo放大了多少倍
        float logoScale = 1.0f * qrWidth / 5 / logoWidth;
        // 新建一个二维码大小相同的bitmap
        resultBitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(resultBitmap);
            // 先将二维码画入
            canvas.drawBitmap(qrBitmap, 0, 0, null);
            // 然后以中心点缩放画布
            canvas.scale(logoScale, logoScale, qrWidth / 2, qrHeight / 2);
            // 画logo
            canvas.drawBitmap(logoBm, (qrWidth - logoWidth) / 2, (qrHeight - logoHeight) / 2, null);
        } catch (Exception e) {
            // Any drawing failure discards the partially drawn result and returns null.
            resultBitmap = null;
            e.getStackTrace();
        }
        return resultBitmap;
    }
}
