package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.util.HashMap;

/**
 * Printer Api.
 */

public final class JCPrintApi extends BasePrintApi {
    private static JCPrintApi jcPrint;

    /**
     * Returns printType when the label may be printed and -2 when it may not. The check runs only
     * when isVer() is true; otherwise printType passes through unchanged.
     */
    private int antiCounterfeit(final int printType) {
        if (isVer()) {
            try {
                HashMap<String, Object> rfidParameter = getPrinterRfidParameter();
                int state = (int) rfidParameter.get("RfidDefaultState");
                int count = 0;
                // States -1, -2 and -3 count as "not ready". Each retry waits 500 ms, so the loop
                // blocks the calling thread for at most about 1.5 s.
                while (state == -1 || state == -3 || state == -2) {
                    // retry up to three times while the RFID state is not ready
                    SystemClock.sleep(500);
                    rfidParameter = getPrinterRfidParameter();
                    state = (int)rfidParameter.get("RfidDefaultState");
                    count = count + 1;
                    // Once three polls have run, count is 3 even if the last poll returned a ready
                    // state.
                    if (count >= 3) {
                        break;
                    }
                }
                // Because count must be below 3, reaching the third retry always gives -2. For
                // example, states -1, -1, -1, 0 give count 3 and return -2. Ready states also need
                // used metres below total metres, so 50 of 50 returns -2.
                if (count < 3 && state != -1 && state != -3 && state != -2 && (int) rfidParameter.get("RfidUsedPaperMetres") < (int) rfidParameter.get("RfidAllPaperMetres")) {
                    return printType;
                }else {
                    return -2;
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return printType;
    }

    private JCPrintApi(final Callback callBack) {
        super(callBack);
    }

    /**
     * Double-checked lazy singleton. Only the first caller's callBack reaches the constructor;
     * later calls return the same instance and do not use their callBack.
     */
    public static JCPrintApi getInstance(final Callback callBack) {
        if (jcPrint == null) {
            synchronized (JCPrintApi.class) {
                if (jcPrint == null) {
                    jcPrint = new JCPrintApi(callBack);
                }
            }
        }
        return jcPrint;
    }

    /**
     * start print any task of list
     */
    public void startPrintJob(final int printId, final int totalCopies, final int printQuantityPerPage, final PrintCallback printCallBack) {
        // The result of antiCounterfeit replaces printId, so a failed paper check starts the job
        // with -2 as its id.
        startJob(antiCounterfeit(printId), totalCopies, printQuantityPerPage , printCallBack);
    }

    /**
     * cancel task of list
     */
    @Override
    public boolean cancelJob() {
        return super.cancelJob();
    }

    /**
     * commit imageData on the executor
     */
    public void commitImageData(final int printId, final Bitmap bitmap, final int printDirection, final int fillMode, final int printBatchNum, final int printDensity,
                                final int printVolume, final int printMode, final int printSpeed, final String printMachineVersion) {
        // The work runs later on executorService, so this method returns before commitData has
        // run. The bitmap and arguments are captured as they are at submission time.
        executorService.execute(() -> {
            SdkLogger.c(BasePrintApi.class.getSimpleName(), "commitData", "SDK测试-线程池调用");
            jcPrinter.commitData(printId, bitmap, printDirection, fillMode, printBatchNum, printDensity, printVolume, printMode, printSpeed, printMachineVersion);
        });
    }

    /**
     * Create template.
     *
     * @param width        Tag width (mm)
     * @param height       Tag Height (mm)
     * @param distanceType Distance measurement type(0:mm, 1:inches, 2:dot(8 points per mm))
     * @param repeatType   Spacing type(0: no spacing, 1: equal width spacing, 2: equal height spacing)
     */
    public void drawEmptyLabel(final float width, final float height, final int distanceType, final String repeatType) {
        // Starts a new drawing board. The drawLabel* calls that follow add elements to it, and
        // generateLabelJson serializes it, so this call comes first.
        JcImageSdkApi.InitDrawingBoard(width, height, distanceType, repeatType);
    }

    /**
     * Barcode element.
     *
     * @param codeType       type of bar code
     * @param barCodeContent bar code content
     * @param x              X-direction position coordinates
     * @param y              Y-direction position coordinates
     * @param width          Bar code block width(mm)
     * @param height         Bar height(mm)
     * @param lineWidth      Linewidth(0-5)
     * @param isShowContent  Is the barcode content displayd (rotate with the barcode)(0:no, 1:yes)
     * @param rotateDegree   Rotation
     * @param isTransparency Is it transparent (0, 1)
     */
    public void drawLabelBarCode(final float x, final float y, final float width, final float height, final int codeType, final String barCodeContent, final float lineWidth, final int isShowContent, final float rotateDegree, final int isTransparency) {
        // Arguments are passed straight through to the image SDK with no range checking here.
        // Values outside the documented ranges are handled by JcImageSdkApi.
        JcImageSdkApi.DrawLableBarCode(x, y, width, height, codeType, barCodeContent, lineWidth, isShowContent, rotateDegree, isTransparency);
    }

    /**
     * Graphical element.
     *
     * @param x                X-direction position coordinates
     * @param y                Y-direction position coordinates
     * @param width            Width (MM)
     * @param height           Height (MM)
     * @param graphicType      Graphic type
     * @param fillType         0:Is it transparent 1:Fill part of it
     * @param lineWidth        Border thickness
     * @param rotateDegree     Rotation angle
     * @param colorValue       Color value
     * @param graphicLineStyle Line Style
     */
    public void drawLabelGraph(final float x, final float y, final float width, final float height, final int graphicType, final int fillType, final float lineWidth, final float rotateDegree, final int colorValue, final float[] graphicLineStyle) {
        JcImageSdkApi.DrawLableGraph(x, y, width, height, graphicType, fillType, lineWidth, rotateDegree, colorValue, graphicLineStyle);
    }

    /**
     * Image element.
     *
     * @param imagePath           File path
     * @param x                   X-direction position coordinates
     * @param y                   Y-direction position coordinates
     * @param width               Image Width (mm)
     * @param height              Image Height (mm)
     * @param rotateDegree        Rotation angle (0,90,180,270)
     * @param grayLevel           Brightness value (-100 ~ 100)
     * @param quantizationMethods 0: Simple quantification 1: Error diffusion quantification
     */
    public void drawLabelImage(final String imagePath, final float x, final float y, final float width, final float height, final int rotateDegree, final int grayLevel, final float quantizationMethods) {
        JcImageSdkApi.DrawLableImage(imagePath, x, y, width, height, rotateDegree, grayLevel, quantizationMethods);
    }

    /**
     * Line element.
     *
     * @param x1                 Start point X-direction position coordinates
     * @param y1                 Start point Y-direction position coordinates
     * @param x2                 Termination point X direction position coordinates
     * @param y2                 Termination point Y direction position coordinates
     * @param lineWidth          Line width
     * @param lineAheadEndArrows Apex arrow position (0 // no arrow, 1 // head, 2 // tail, 3 // both arrow)
     * @param colorValue         Color value
     */
    public void drawLabelLine(final float x1, final float y1, final float x2, final float y2, final int lineWidth, final int lineAheadEndArrows, final float[] colorValue) {
        JcImageSdkApi.DrawLableLine(x1, y1, x2, y2, lineWidth, lineAheadEndArrows, colorValue);
    }

    /**
     * Two-dimensional code element.
     *
     * @param x               X-direction position coordinates
     * @param y               Y-direction position coordinates
     * @param width           Two-dimensional code Width (mm)
     * @param height          Qr code height (mm)
     * @param textContent     Qr code text content
     * @param correctionLevel Error correction level(0-4)
     * @param maskChoice      Mask selection (0-7)
     */
    public void drawLabelQrCode(final float x, final float y, final float width, final float height, final String textContent, final int correctionLevel, final int maskChoice) {
        JcImageSdkApi.DrawLableQrCode(x, y, width, height, textContent, correctionLevel, maskChoice);
    }

    /**
     * Text element.
     *
     * @param x               X-direction position coordinates
     * @param y               Y-direction position coordinates
     * @param width           Text box width(mm)
     * @param height          Text box height(mm)
     * @param textContent     content(用户字符)
     * @param fontName        Font name
     * @param fontSize        Font size
     * @param rotateDegree    Rotation angle (0, 90, 180)
     * @param colorValue      Color value
     * @param horizontalStyle Horizontal alignment type(0,1,2)left,center,right
     * @param verticalStyle   Vertical alignment type(0,1,2)top,center,bottom
     * @param wordSpace       Char space
     * @param lineSpace       Line space
     * @param fontStyle       Font style flags
     */
    public void drawLabelText(final float x, final float y, final float width, final float height, final String textContent, final String fontName, final float fontSize, final int rotateDegree, final int colorValue, final int horizontalStyle, final int verticalStyle, final float wordSpace, final float lineSpace, final boolean[] fontStyle) {
        JcImageSdkApi.DrawLableText(x, y, width, height, textContent, fontName, fontSize, rotateDegree, colorValue, horizontalStyle, verticalStyle, wordSpace, lineSpace, fontStyle);
    }

    /**
     * Generate the label json.
     *
     * @return byte[] array
     */
    public byte[] generateLabelJson(){
        // Returns the board built by the preceding drawEmptyLabel and drawLabel* calls.
        return JcImageSdkApi.GenerateLableJson();
    }
}
