/*
 * Builds framed command packets for a printer link and runs request-and-reply exchanges over a raw
 * InputStream/OutputStream pair, retrying and sorting each reply. Most public senders compose or
 * pick a frame (55 55, command byte, length byte, payload, XOR checksum, AA AA), then hand it to
 * one of several retry loops. Those loops clear stale input, write through writeData, poll with
 * waitResponse and read with readData. The loops differ in which reply bytes count as success and
 * in how they report: int codes, returned byte arrays, or a thrown JCPrinter.PrinterException. All
 * state is static: the retry count sRepeatRequestCounts, the poll limit TIME_OUT and sendDataLock,
 * which some senders hold for a whole exchange.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.PrinterCommands;
import com.melbebex.www.jcprintersdk.SdkLogger;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSend {
    private static final String TAG = "DataSend";
    /**
     * Monitor held by printEndInstructionSend, the V3 and V4 print-start senders,
     * printWaitPageNumber, the density setter and the heartbeat exchange, so that exchanges
     * holding it never overlap. readData and writeData lock on DataSend.class instead, so they
     * only serialise single reads and writes.
     */
    public final static Object sendDataLock = new Object();
    /**
     * Declared volatile, so a write from one thread is visible to reads on other threads without
     * further locking.
     */
    public static volatile boolean sCancelJob = false;
    /**
     * Shared attempt count for most retry loops below, defaulting to 10. Being public and mutable,
     * one assignment changes the retry budget of every exchange that reads it. One matcher uses a
     * fixed 15 instead, and the heartbeat uses 1.
     */
    public static int sRepeatRequestCounts = 10;
    /**
     * Poll limit used by waitResponse and by the inner read loops. At 10 ms per poll, 50 polls
     * give roughly half a second of waiting per attempt.
     */
    private static final int TIME_OUT = 50;

    /**
     * Sends ALLOW_PRINT_CLEAR through the PrintCallback retry loop. It returns 0 when the reply
     * holds ALLOW_PRINT_CLEAR_RESPONSE, -3 on a printing-state reply, and 5632 once every attempt
     * is used up. Only an IOException becomes -1; a PrinterException thrown for a parsed error
     * reply passes straight out to the caller.
     */
    public static int  allowPrintClearInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, buf, PrinterCommands.ALLOW_PRINT_CLEAR, PrinterCommands.ALLOW_PRINT_CLEAR_RESPONSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Refines two general codes into command-specific ones, keyed on the exact bytes that were
     * sent. For example, 5632 after PAGE_START becomes 5637 and 1536 after PAGE_END becomes 1544.
     * Any other code, or any command outside CANCEL_PRINT, PAGE_START, PAGE_END and PRINT_END,
     * comes back unchanged.
     */
    private static int appendErrorState(int errorState, byte[] writeData) {
        if (1536 == errorState) {
            // Arrays.equals needs an exact, full-length match, so a frame that only contains one
            // of these commands does not trigger the mapping.
            if (Arrays.equals(PrinterCommands.CANCEL_PRINT, writeData)) {
                return 1542;
            }
            if (Arrays.equals(PrinterCommands.PAGE_START, writeData)) {
                return 1543;
            }
            if (Arrays.equals(PrinterCommands.PAGE_END, writeData)) {
                return 1544;
            }
            if (Arrays.equals(PrinterCommands.PRINT_END, writeData)) {
                return 1545;
            }
        }
        if (5632 == errorState) {
            if (Arrays.equals(PrinterCommands.CANCEL_PRINT, writeData)) {
                return 5641;
            }
            if (Arrays.equals(PrinterCommands.PAGE_START, writeData)) {
                return 5637;
            }
            if (Arrays.equals(PrinterCommands.PAGE_END, writeData)) {
                return 5638;
            }
            if (Arrays.equals(PrinterCommands.PRINT_END, writeData)) {
                return 5640;
            }
        }
        return errorState;
    }

    /**
     * Cancels the job through the refuse-aware loop using the shared retry count. It returns 0 on
     * CANCEL_PRINT_RESPONSE and -3 on a printing-state reply. Running out of attempts returns
     * 5641, because appendErrorState maps 5632 for CANCEL_PRINT. An IOException gives -1, while a
     * parsed error reply is thrown as a mapped PrinterException.
     */
    public static int cancelPrintInstructionSend(final OutputStream outputStream, final InputStream inputStream) {
        byte[] buf = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    sRepeatRequestCounts, outputStream, inputStream, buf,
                    PrinterCommands.CANCEL_PRINT, PrinterCommands.CANCEL_PRINT_RESPONSE,
                    PrinterCommands.CANCEL_PRINT_REFUSE);

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 读取之前先溢出流中未被读取的数据
     *
     * @param inputStream 输入流
     * @param buf         数组
     * @throws IOException 抛出异常
     */
    public static void clearStream(InputStream inputStream, byte[] buf) throws IOException {
        // Callers pass their own receive buffer, so after this call that buffer holds either
        // leftover bytes or zeros, and the retry loops then reuse it.
        int bufLen = buf.length;
        if (inputStream == null)
            return;
        if (inputStream.available() > 0) {
            // A single read takes at most buf.length bytes; anything beyond that stays in the
            // stream and can be seen by the next read.
            readData(inputStream, buf);
            byte[] badData = new byte[]{(byte) 0xAA, (byte) 0xAA};
            byte[] head = new byte[]{(byte) 0x55, (byte) 0x55};
            // Leftover bytes are kept only when both the 55 55 head and the AA AA tail appear
            // somewhere in the buffer. A partial fragment is wiped, so a later match test cannot
            // hit on it.
            if (!(DataCheck.isContainData(buf, head) && DataCheck.isContainData(buf, badData))) {
                for (int i = 0; i < bufLen; i++) {
                    buf[i] = 0;
                }
            }
        } else {
            // With nothing waiting, the buffer is zeroed as well. After this method, buf therefore
            // holds either data carrying both frame markers or nothing but zeros.
            for (int i = 0; i < bufLen; i++) {
                buf[i] = 0;
            }
        }
    }

    /**
     * Wraps an arbitrary payload in a command-0x70 frame. The checksum is the XOR of the command
     * byte, the length byte and every payload byte. For example, payload {01, 02} gives 55 55 70
     * 02 01 02 71 AA AA, because 0x70 ^ 0x02 ^ 0x01 ^ 0x02 = 0x71.
     */
    private static byte[] generateVariableInstructionData(byte[] rawData) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int rawDataLen = rawData.length;
        byte checkSum;
        bos.write(0x55);
        bos.write(0x55);
        bos.write(0x70);
        checkSum = (byte) (0x70 ^ rawDataLen);
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so the length byte
        // carries rawData.length modulo 256. The checksum on the line above uses the same
        // truncated value.
        bos.write(rawDataLen);
        for (byte rawByte : rawData) {
            checkSum = (byte) (checkSum ^ rawByte);
            bos.write(rawByte);
        }
        bos.write(checkSum);
        bos.write(0xAA);
        bos.write(0xAA);
        return bos.toByteArray();
    }

    /**
     * Single-reply exchange that returns the first reply read into a 20-byte buffer, with no check
     * on its content. If no reply arrives within sRepeatRequestCounts attempts, the result is
     * whatever clearStream left in the buffer. An IOException is turned into PrinterException 5632
     * rather than a return value.
     */
    public static byte[] getConnectData(OutputStream outputStream,
                                               InputStream inputStream) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, buf,
                    PrinterCommands.CONNECT);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Requests printer info type 13 through the 15-attempt prefix matcher. dstData and
     * compareLength decide which reply counts as the answer, and printing-state or busy replies
     * are returned as well. On an IOException the method returns the untouched 20-byte buffer.
     */
    public static byte[] getPrinterBluetoothAddress(final OutputStream outputStream,
                                                    final InputStream inputStream,
                                                    byte[] dstData, int compareLength,
                                                    Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(13), dstData, compareLength, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Uses the frame-assembling overload, so the 80-byte buffer is filled across several reads
     * until one complete 55 55 … AA AA frame is present. It returns that buffer when the frame
     * holds PRINTER_INFO_RESPONSE, a printing-state reply or a busy reply; otherwise it returns
     * the buffer zeroed.
     */
    public static byte[] getPrinterInformation(final OutputStream outputStream,
                                               final InputStream inputStream,
                                               Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[80];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    PrinterCommands.GET_PRINTER_INFO,
                    PrinterCommands.PRINTER_INFO_RESPONSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Printer info type 14, read through the same 15-attempt prefix matcher as the other typed
     * getters. An IOException yields the original 20-byte buffer.
     */
    public static byte[] getPrinterPrintMode(final OutputStream outputStream,
                                             final InputStream inputStream,
                                             byte[] dstData, int compareLength,
                                             Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(14), dstData, compareLength, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Frame-assembling request for RFID_SUCCESS_TIMES_RESPONSE into a 20-byte buffer. A reply
     * frame longer than 20 bytes can never be completed in this buffer.
     */
    public static byte[] getPrinterRfidSuccessTimes(final OutputStream outputStream,
                                                    final InputStream inputStream,
                                                    Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    PrinterCommands.GET_RFID_SUCCESS_TIMES,
                    PrinterCommands.RFID_SUCCESS_TIMES_RESPONSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Returns the first reply to GET_PRINTER_STATUS in a 40-byte buffer, without checking what it
     * holds. An IOException becomes PrinterException 5632.
     */
    public static byte[] getPrinterStatusData(final OutputStream outputStream, final InputStream inputStream) {
        byte[] buf = new byte[40];
        try {
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, buf, PrinterCommands.GET_PRINTER_STATUS);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Frame-assembling request whose result is a 20-byte buffer holding VOLUME_LEVEL_RESPONSE, a
     * printing-state or busy frame, or zeros.
     */
    public static byte[] getVolumeLevel(final OutputStream outputStream, final InputStream inputStream, Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    PrinterCommands.GET_VOLUME_LEVEL,
                    PrinterCommands.VOLUME_LEVEL_RESPONSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Trace-only helper. It logs the reply when the command sent contains PAGE_END, PRINT_END or
     * PAGE_START, and does nothing for any other command.
     */
    private static void logReceiveData(byte[] receiveData, byte[] writeData) {
        if (DataCheck.isContainData(writeData, PrinterCommands.PAGE_END)) {
            SdkLogger.trace(TAG, "logReceiveData", "SDK-功能测试-清除缓存-页结束收到指令:" + ByteUtil.toHexLog(receiveData));
        }
        if (DataCheck.isContainData(writeData, PrinterCommands.PRINT_END)) {
            SdkLogger.trace(TAG, "logReceiveData", "SDK-功能测试--清除缓存-总结束收到指令:" + ByteUtil.toHexLog(receiveData));
        }
        if (DataCheck.isContainData(writeData, PrinterCommands.PAGE_START)) {
            SdkLogger.trace(TAG, "logReceiveData", "SDK-功能测试-清除缓存-页开始收到指令:" + ByteUtil.toHexLog(receiveData));
        }
    }

    /**
     * 发送取消打印并获取页数
     *
     * @return data
     */
    public static byte[] printCancelInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {

        byte[] buf = new byte[30];
        try {
            // The result is the 30-byte reply when it holds the page-number, printing-state, busy
            // or other-page-number response, and a zeroed buffer in every other case. null appears
            // only when an IOException escapes.
            return repeatRequestAndCheck(outputStream, inputStream, buf, PrinterCommands.CANCEL_PRINT, PrinterCommands.CANCEL_PAGE_NUMBER_RESPONSE);
        } catch (IOException e) {
            SdkLogger.log(TAG, "printCancelInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 总结束
     *
     * @return 5632：数据通信异常
     */
    public static int printEndInstructionSend(int pageRepeatRequestCounts, final OutputStream outputStream, final InputStream inputStream) {
        byte[] buf = new byte[30];
        try {
            // The lock spans both the drain and the exchange, so no other locked exchange can
            // write a command or consume a reply in between.
            synchronized (sendDataLock) {
                byte[] inData = new byte[100];
                // Drains up to 100 stale bytes before PRINT_END is sent, so an older reply is less
                // likely to be compared against PRINT_END_RESPONSE.
                clearStream(inputStream, inData);
                return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                        pageRepeatRequestCounts, outputStream, inputStream, buf,
                        PrinterCommands.PRINT_END, PrinterCommands.PRINT_END_RESPONSE,
                        PrinterCommands.PRINT_END_REFUSE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            SdkLogger.log(TAG, "printEndInstructionSend", "IOException:" + e.getMessage() + "返回通讯异常");
            // Unlike the page-level senders, which return -1, an IOException here reports 5632,
            // the same code used when the printer never answers.
            return 5632;
        }
    }
    /**
     * 发送总结束并获取页数
     *
     * @return data
     */
    public static byte[] printEndInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {

        byte[] buf = new byte[30];
        try {
            // Same classification as the cancel variant, but the success pattern is
            // PRINT_END_PAGE_NUMBER_RESPONSE. At most one non-empty unmatched reply is seen before
            // the zeroed buffer is returned.
            return repeatRequestAndCheck(outputStream, inputStream, buf, PrinterCommands.PRINT_END, PrinterCommands.PRINT_END_PAGE_NUMBER_RESPONSE);
        } catch (IOException e) {
            e.printStackTrace();
            SdkLogger.log(TAG, "printEndInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
        }
        return null;
    }

    public static int printMarginTopInstructionSend(int marginTop, final OutputStream outputStream,
                                                    final InputStream inputStream, PrintCallback callback) {
        byte[] buf = new byte[30];
        try {
            // Splits the margin into two big-endian bytes; for example, 300 gives h = 1 and l = 44
            // (0x2C). Two bytes carry 0 to 65535.
            byte h = (byte) (marginTop / 256);
            byte l = (byte) (marginTop % 256);
            // Frame with command 0x1E and length 2. 0x1C is the precomputed 0x1E ^ 0x02, so the
            // checksum still covers command, length and both payload bytes.
            byte[] data = new byte[]{0x55, 0x55, 0x1E, 0x02, h, l, (byte) (0x1C ^ h ^ l), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, callback, buf,
                    data, PrinterCommands.MARGIN_TOP_RESPONSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * PAGE_END with a caller-chosen attempt count. Exhausting the attempts returns 5638 through
     * appendErrorState, and an IOException returns -1.
     */
    public static int printPageEndInstructionSend(int pageRepeatRequestCounts, final OutputStream outputStream, final InputStream inputStream) {
        byte[] buf = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    pageRepeatRequestCounts, outputStream, inputStream, buf,
                    PrinterCommands.PAGE_END, PrinterCommands.PAGE_END_RESPONSE,
                    PrinterCommands.PAGE_END_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int printPageHeightInstructionSend(int printHeight, final OutputStream outputStream,
                                                     final InputStream inputStream, PrintCallback callback) {
        byte[] buf = new byte[30];
        try {
            // Big-endian split of the page height; for example, 600 gives h = 2 and l = 88.
            byte h = (byte) (printHeight / 256);
            byte l = (byte) (printHeight % 256);
            // 0x11 is 0x13 ^ 0x02, folding command and length into the XOR checksum for this
            // two-byte payload.
            byte[] data = new byte[]{0x55, 0x55, 0x13, 0x02, h, l, (byte) (0x11 ^ h ^ l), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, callback, buf,
                    data, PrinterCommands.PAGE_HEIGHT_RESPONSE);
        } catch (IOException e) {
            // IOException is reported as 5632 here instead of the -1 that the margin and
            // page-count senders return.
            return 5632;
        }
    }

    public static int printPageNumberInstructionSend(int repeatNumber, int dataRepeatNum, final OutputStream outputStream,
                                                     final InputStream inputStream, PrintCallback callback) {
        byte[] buf = new byte[30];
        try {
            byte rH = (byte) (repeatNumber / 256);
            byte rL = (byte) (repeatNumber % 256);
            byte dLH = (byte) (dataRepeatNum / 256);
            byte dLL = (byte) (dataRepeatNum % 256);
            // Command 0x05 with a four-byte payload; 0x01 is 0x05 ^ 0x04. For example,
            // repeatNumber 2 and dataRepeatNum 1 give bytes 00 02 00 01 and checksum 0x01 ^ 0x02 ^
            // 0x01 = 0x02.
            byte[] data = new byte[]{0x55, 0x55, 0x05, 0x04, rH, rL, dLH, dLL, (byte) (0x01 ^ rH ^ rL ^ dLH ^ dLL), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, callback, buf,
                    data, PrinterCommands.PAGE_COUNT_RESPONSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * PAGE_START with the shared retry count. A refused attempt waits 500 ms before the next try,
     * and exhaustion returns 5637 through appendErrorState.
     */
    public static int printPageStartInstructionSend(final OutputStream outputStream,
                                                    final InputStream inputStream) {

        byte[] buf = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    sRepeatRequestCounts, outputStream, inputStream, buf,
                    PrinterCommands.PAGE_START, PrinterCommands.PAGE_START_RESPONSE,
                    PrinterCommands.PAGE_START_REFUSE);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * Identical to the overload above except that the caller supplies the attempt count.
     */
    public static int printPageStartInstructionSend(final OutputStream outputStream,
                                                    final InputStream inputStream, int pageRepeatRequestCounts) {

        byte[] buf = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    pageRepeatRequestCounts, outputStream, inputStream, buf,
                    PrinterCommands.PAGE_START, PrinterCommands.PAGE_START_RESPONSE,
                    PrinterCommands.PAGE_START_REFUSE);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * Refuse-aware exchange whose exhaustion code is -4, which keeps "never answered" apart from
     * -1 (refused). Result codes are 0 for compareCommand, -1 for errorCommand, -3 for printing
     * state and -2 for busy.
     */
    public static int printRepeatRequestAndTimeoutWithRefuseProcessing(
            final OutputStream outputStream, final InputStream inputStream,
            byte[] inData, byte[] sendCommand, byte[] compareCommand,
            byte[] errorCommand, Callback callback, boolean isElectricityChangePrintIng) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, inData);
            writeData(outputStream, sendCommand);
            if (waitResponse(inputStream)) {
                // The reply array is sized to the bytes available at that moment, so a reply still
                // arriving may be cut short. Later attempts clear into this new array rather than
                // the caller's.
                inData = new byte[inputStream.available()];
                readData(inputStream, inData);
                if (isElectricityChangePrintIng) {
                    // Battery-change processing sees every reply before classification, including
                    // replies that end up matching nothing.
                    DataProcess.electricityChangeProcess(inData, callback);
                }
                // The tests run in a fixed order, so a reply holding both the success and the
                // refuse pattern counts as success.
                if (DataCheck.isContainData(inData, compareCommand)) {
                    return 0;
                }
                if (DataCheck.isContainData(inData, errorCommand)) {
                    return -1;
                }
                if (DataCheck.isContainData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                    return -3;
                }
                if (DataCheck.isContainData(inData, PrinterCommands.BUSY_RESPONSE)) {
                    return -2;
                }
                resetBytes(inData);
            }
        }
        return -4;
    }

    /**
     * Either returns 0 or throws. Busy or any unmatched reply leads to PrinterException 2306,
     * silence leads to 5635, and an IOException is rethrown as 5888.
     */
    public static int printStartInstructionSend(final OutputStream outputStream,
                                                final InputStream inputStream) {

        byte[] buf = new byte[30];
        try {
            return sendPrintStart(outputStream, inputStream, buf, PrinterCommands.PRINT_START);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5888);
        }
    }

    public static int printStartInstructionSendV3(final OutputStream outputStream,
                                                  final InputStream inputStream, int batchSize) {
        synchronized (sendDataLock) {
            byte[] buf = new byte[30];
            try {
                byte bs_h = (byte) (batchSize / 256);
                byte bs_l = (byte) (batchSize % 256);
                // Command 0x01 with length 2 carrying the batch size big-endian; 0x03 is 0x01 ^
                // 0x02. For example, batchSize 1 gives 00 01 and checksum 0x02.
                byte[] data = new byte[]{0x55, 0x55, 0x01, 0x02, bs_h, bs_l, (byte) (bs_h ^ bs_l ^ 0x03), (byte) 0xAA, (byte) 0xAA};
                return sendPrintStart(outputStream, inputStream, buf, data);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
    }

    public static int printStartInstructionSendV4(final OutputStream outputStream, final InputStream inputStream
            , int batchSize, int type) {
        synchronized (sendDataLock) {
            byte[] buf = new byte[30];
            try {
                byte bs_h = (byte) (batchSize / 256);
                byte bs_l = (byte) (batchSize % 256);
                // Fourteen-byte frame: head, command 0x01, length 7, batch size in two bytes, four
                // zero bytes, the type byte, checksum and tail.
                byte[] data = new byte[14];
                data[0] = 0x55;
                data[1] = 0x55;
                data[2] = 0x01;
                data[3] = 0x07;
                data[4] = bs_h;
                data[5] = bs_l;
                data[6] = 0x00;
                data[7] = 0x00;
                data[8] = 0x00;
                data[9] = 0x00;
                data[10] = (byte) type;
                // 0x6 is 0x01 ^ 0x07, and the four zero payload bytes drop out of the XOR, so only
                // the batch bytes and type remain. For example, batchSize 3 and type 1 give 0x06 ^
                // 0x00 ^ 0x03 ^ 0x01 = 0x04.
                data[11] = (byte) (bs_h ^ bs_l ^ 0x6 ^ type);
                data[12] = (byte) 0xAA;
                data[13] = (byte) 0xAA;
                return sendPrintStart(outputStream, inputStream, buf, data);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
    }

    /**
     * @param repeatNum 重复次数
     * @return 异常
     */
    public static int printTimesInstructionSend(int repeatNum, final OutputStream outputStream,
                                                final InputStream inputStream, PrintCallback callback) {
        // The quantity frame is built by DataGenerator. Its reply is judged by the PrintCallback
        // loop: 0 on PRINT_QUANTITY_RESPONSE, -3 on printing state, 5632 on exhaustion.
        byte[] data = DataGenerator.generateSendPrintQuantity(repeatNum);
        byte[] buf = new byte[30];
        try {
            return repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, callback, buf,
                    data, PrinterCommands.PRINT_QUANTITY_RESPONSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 直接获取总页数
     *
     * @return 总页数
     */
    public static byte[] printWaitPageNumber(final OutputStream outputStream, final InputStream inputStream) {

        byte[] buf = new byte[30];
        try {
            synchronized (sendDataLock) {
                // One send and one read under the lock, with no retry. On an IOException the
                // 30-byte buffer is returned as it stands.
                return requestPagerNumber(outputStream, inputStream, buf, PrinterCommands.GET_PRINT_PAGE_NUMBER, PrinterCommands.PRINT_PAGE_NUMBER_RESPONSE);
            }
        } catch (IOException e) {
            SdkLogger.log(TAG, "printWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
        }
        return buf;
    }

    public static int printerAntiSetterSend(int setNum, final OutputStream outputStream,
                                            final InputStream inputStream, Callback callback) {
        byte param = (byte) setNum;
        // Command 0x2F with a single parameter byte; 0x2E is 0x2F ^ 0x01. The (byte) cast keeps
        // only the low eight bits of setNum.
        byte[] data = new byte[]{0x55, 0x55, 0x2F, 0x01, param, (byte) (param ^ 0x2E), (byte) 0xAA, (byte) 0xAA};
        byte[] buf = new byte[20];
        try {
            // Passes false, so battery-change processing never runs for this setter whatever the
            // caller does.
            return printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, buf, data,
                    PrinterCommands.ANTI_SET_RESPONSE, PrinterCommands.ANTI_SET_REFUSE, callback,false);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Single attempt with no retry. The result is the reply sized to the available bytes, or, with
     * no reply, the 20-byte buffer as clearStream left it. An IOException is only printed.
     */
    public static byte[] printerAreaGetterInstructionSend(final OutputStream outputStream,
                                                          final InputStream inputStream) {
        byte[] buf = new byte[20];
        byte[] data = DataGenerator.generateGetPrinterInfoType(15);
        try {
            clearStream(inputStream, buf);
            writeData(outputStream, data);
            if (waitResponse(inputStream)) {
                buf = new byte[inputStream.available()];
                readData(inputStream, buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Printer info type 7 through the 15-attempt prefix matcher. An IOException returns the
     * original buffer.
     */
    public static byte[] printerAutoShutDownTimeGetterInstructionSend(
            final OutputStream outputStream,
            final InputStream inputStream,
            byte[] dstData,
            int compareLength,
            Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(7)
                    , dstData, compareLength, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return buf;
        }
    }

    public static int printerAutoShutDownTimeSetterInstructionSend(int timeout,
                                                                   final OutputStream outputStream,
                                                                   final InputStream inputStream,
                                                                   Callback callback, boolean isElectricityChangePrintIng) {
        byte param = (byte) timeout;
        // Command 0x27, length 1; 0x26 is 0x27 ^ 0x01. For example, a timeout of 300 is cut to the
        // byte 44 before sending.
        byte[] data = new byte[]{0x55, 0x55, 0x27, 0x01, param, (byte) (param ^ 0x26), (byte) 0xAA, (byte) 0xAA};

        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, buf, data,
                    PrinterCommands.AUTO_SHUTDOWN_SET_RESPONSE, PrinterCommands.AUTO_SHUTDOWN_SET_REFUSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Connect handshake using the connect-specific matcher, which accepts several reply forms. -2
     * means BUSY_RESPONSE, -1 means refused, not answered or an IOException.
     */
    public static int printerConnectInstructionSend(OutputStream outputStream,
                                                    InputStream inputStream, Callback callback,
                                                    boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessingForConnect(
                    outputStream, inputStream, buf,
                    PrinterCommands.CONNECT, PrinterCommands.CONNECT_RESPONSE, PrinterCommands.CONNECT_REFUSE, PrinterCommands.BUSY_RESPONSE,
                    callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int printerDensityGetterInstructionSend(final OutputStream outputStream,
                                                          final InputStream inputStream,
                                                          byte[] dstData, int compareLength,
                                                          Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            // The reply from the info-type-1 request goes to DataCheck.checkPrinterInfo with
            // selector 0, and that call's int is the result. An IOException gives -1.
            return DataCheck.checkPrinterInfo(
                    0,
                    repeatRequestAndTimeoutOrOtherProcessing(
                            outputStream, inputStream, buf,
                            DataGenerator.generateGetPrinterInfoType(1),
                            dstData, compareLength, callback, isElectricityChangePrintIng));
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int printerDensitySetterInstructionSend(int density,
                                                          final OutputStream outputStream,
                                                          final InputStream inputStream,
                                                          Callback callback,
                                                          boolean isElectricityChangePrintIng) {
        // Maps a negative density into 0..255 before computing the checksum. For example, -1
        // becomes 255 and the checksum is 255 ^ 0x20 = 0xDF.
        int dena = density < 0 ? density + 256 : density;
        dena = dena ^ 0x20;
        // Repeats the same mapping for the parameter byte; the (byte) cast of 255 gives the same
        // bits as -1, so param and checksum agree.
        byte param = (byte) (density < 0 ? density + 256 : density);
        // 0x20 in the checksum is 0x21 ^ 0x01, the command and length of this frame.
        byte[] data = new byte[]{0x55, 0x55, 0x21, 0x01, param, (byte) dena, (byte) 0xAA, (byte) 0xAA};

        byte[] buf = new byte[20];
        try {
            // Only this setter holds sendDataLock, so a density change cannot overlap a locked
            // print-start or print-end exchange.
            synchronized (sendDataLock) {
                return printRepeatRequestAndTimeoutWithRefuseProcessing(
                        outputStream, inputStream, buf, data,
                        PrinterCommands.DENSITY_SET_RESPONSE, PrinterCommands.DENSITY_SET_REFUSE, callback, isElectricityChangePrintIng);
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Printer info type 10 through the 15-attempt prefix matcher.
     */
    public static byte[] printerElectricityGetterInstructionSend(
            final OutputStream outputStream, final InputStream inputStream,
            byte[] dstData, int compareLength, Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(10)
                    , dstData, compareLength, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return buf;
        }
    }

    /**
     * Printer info type 12 through the 15-attempt prefix matcher.
     */
    public static byte[] printerHardWareVersionGetterInstructionSend(
            final OutputStream outputStream,
            final InputStream inputStream,
            byte[] dstData,
            int compareLength,
            Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(12)
                    , dstData, compareLength, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return buf;
        }
    }

    public static int printerLabelGetterInstructionSend(final OutputStream outputStream,
                                                        final InputStream inputStream,
                                                        byte[] dstData, int compareLength,
                                                        Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            // Same pattern as the density getter, with info type 3 and checkPrinterInfo selector
            // 2.
            return DataCheck.checkPrinterInfo(
                    2,
                    repeatRequestAndTimeoutOrOtherProcessing(
                            outputStream, inputStream, buf,
                            DataGenerator.generateGetPrinterInfoType(3),
                            dstData, compareLength, callback, isElectricityChangePrintIng));
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int printerLabelPositioningCalibrationSetterInstructionSend(int positionCalibration,
                                                                              final OutputStream outputStream,
                                                                              final InputStream inputStream,
                                                                              Callback callback,
                                                                              boolean isElectricityChangePrintIng) {
        byte param = (byte) positionCalibration;
        // Command 0x8E, length 1; 0x8F is 0x8E ^ 0x01.
        byte[] data = new byte[]{0x55, 0x55, (byte) 0x8E, 0x01, param, (byte) (param ^ (byte) 0x8F), (byte) 0xAA, (byte) 0xAA};

        byte[] buf = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, buf, data,
                    PrinterCommands.POSITION_CALIBRATION_RESPONSE, PrinterCommands.POSITION_CALIBRATION_REFUSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int printerLabelSetterInstructionSend(int label,
                                                        final OutputStream outputStream,
                                                        final InputStream inputStream,
                                                        Callback callback, boolean isElectricityChangePrintIng) {
        byte param = (byte) label;
        // Command 0x23; 0x22 is 0x23 ^ 0x01. Exhaustion returns -4 because the print-prefixed loop
        // is used.
        byte[] data = new byte[]{0x55, 0x55, 0x23, 0x01, param, (byte) (param ^ 0x22), (byte) 0xAA, (byte) 0xAA};

        byte[] buf = new byte[20];
        try {
            return printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, buf, data,
                    PrinterCommands.LABEL_SET_RESPONSE, PrinterCommands.LABEL_SET_REFUSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Printer info type 6 through the 15-attempt prefix matcher.
     */
    public static byte[] printerLanguageGetterInstructionSend(
            final OutputStream outputStream, final InputStream inputStream,
            byte[] dstData, int compareLength, Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(6)
                    , dstData, compareLength, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return buf;
        }
    }

    public static int printerLanguageSetterInstructionSend(int language,
                                                           final OutputStream outputStream,
                                                           final InputStream inputStream,
                                                           Callback callback, boolean isElectricityChangePrintIng) {
        byte param = (byte) language;
        // Command 0x26; 0x27 is 0x26 ^ 0x01.
        byte[] data = new byte[]{0x55, 0x55, 0x26, 0x01, param, (byte) (param ^ 0x27), (byte) 0xAA, (byte) 0xAA};

        byte[] buf = new byte[20];
        try {
            // This overload has no busy test: a busy reply is not matched, and the attempt is
            // retried. Both refusal and exhaustion return -1.
            return repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, buf,
                    data, PrinterCommands.LANGUAGE_SET_RESPONSE, PrinterCommands.LANGUAGE_SET_REFUSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            return -1;
        }
    }

    public static byte[] printerPrintingHistorySend(
            final OutputStream outputStream, final InputStream inputStream,
            Callback callback, boolean isElectricityChangePrintIng) {
        // Empty array handed back when an IOException stops the paged history read.
        byte[] buf = new byte[0];
        try {
            return repeatRequestAndTimeoutProcessingHistory(outputStream, inputStream, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    public static byte[] printerRFID2InfoGetterInstructionSend(
            final OutputStream outputStream, final InputStream inputStream,
            Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[80];
        try {
            // Frame-assembling request into an 80-byte buffer, accepting RFID2_INFO_RESPONSE,
            // printing-state or busy frames.
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    PrinterCommands.GET_RFID2_INFO, PrinterCommands.RFID2_INFO_RESPONSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    public static byte[] printerRFIDInfoGetterInstructionSend(
            final OutputStream outputStream, final InputStream inputStream,
            Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[80];
        try {
            // Same as the RFID2 request but matching RFID_INFO_RESPONSE.
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    PrinterCommands.GET_RFID_INFO, PrinterCommands.RFID_INFO_RESPONSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    public static int printerResetSetterInstructionSend(final OutputStream outputStream,
                                                        final InputStream inputStream,
                                                        Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            // Fixed RESET command; -1 covers both RESET_REFUSE and running out of attempts.
            return repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, buf,
                    PrinterCommands.RESET, PrinterCommands.RESET_RESPONSE, PrinterCommands.RESET_REFUSE, callback,
                    isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static byte[] printerSnGetterInstructionSend(
            final OutputStream outputStream, final InputStream inputStream,
            byte[] dstData, int compareLength, Callback callback,
            boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            // Info type 11 through the prefix matcher, which compares dstData over compareLength
            // bytes.
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(11)
                    , dstData, compareLength, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return buf;
        }
    }

    public static byte[] printerSnGetterInstructionSend(
            final OutputStream outputStream, final InputStream inputStream,
            byte[] dstData, Callback callback,
            boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            // Info type 11 again, but through the frame-assembling matcher, which needs a complete
            // frame before comparing against dstData.
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(11)
                    , dstData, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return buf;
        }
    }

    public static byte[] printerSoftWareVersionGetterInstructionSend(
            final OutputStream outputStream, final InputStream inputStream,
            byte[] dstData, int compareLength, Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(9)
                    , dstData, compareLength, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return buf;
        }
    }

    public static int printerSpeedGetterInstructionSend(final OutputStream outputStream,
                                                        final InputStream inputStream,
                                                        byte[] dstData, int compareLength,
                                                        Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            // Info type 2, passed to checkPrinterInfo with selector 1.
            return DataCheck.checkPrinterInfo(
                    1,
                    repeatRequestAndTimeoutOrOtherProcessing(
                            outputStream, inputStream, buf,
                            DataGenerator.generateGetPrinterInfoType(2),
                            dstData, compareLength, callback, isElectricityChangePrintIng));

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int printerSpeedSetterInstructionSend(int speed, final OutputStream outputStream,
                                                        final InputStream inputStream,
                                                        Callback callback, boolean isElectricityChangePrintIng) {
        byte param = (byte) speed;
        // Command 0x22; 0x23 is 0x22 ^ 0x01.
        byte[] data = new byte[]{0x55, 0x55, (byte) 0x22, 0x01, param, (byte) (param ^ 0x23), (byte) 0xAA, (byte) 0xAA};

        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, buf, data,
                    PrinterCommands.SPEED_SET_RESPONSE, PrinterCommands.SPEED_SET_REFUSE, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static byte[] printerTypeGetterInstructionSend(
            final OutputStream outputStream, final InputStream inputStream,
            byte[] dstData, Callback callback,
            boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            // Info type 8 read as a complete frame into a 20-byte buffer.
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream, inputStream, buf,
                    DataGenerator.generateGetPrinterInfoType(8)
                    , dstData, callback, isElectricityChangePrintIng);
        } catch (IOException e) {
            e.printStackTrace();
            return buf;
        }
    }

    public static int printerVolumeSetterSend(int setNum, final OutputStream outputStream,
                                              final InputStream inputStream, Callback callback) {
        byte param = (byte) setNum;
        // Command 0x2E; 0x2F is 0x2E ^ 0x01. Battery-change processing is switched off, as in the
        // anti setter.
        byte[] data = new byte[]{0x55, 0x55, 0x2E, 0x01, param, (byte) (param ^ 0x2F), (byte) 0xAA, (byte) 0xAA};
        byte[] buf = new byte[20];
        try {
            return printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, buf, data,
                    PrinterCommands.VOLUME_SET_RESPONSE, PrinterCommands.VOLUME_SET_REFUSE, callback,false);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 设备当前是否在打印中
     *
     * @return -2：设备处于忙碌状态
     */
    public static int queryPrinterIsBusyInstructionSend(final OutputStream outputStream,
                                                        final InputStream inputStream, Callback callback,
                                                        boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        try {
            int result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, buf, PrinterCommands.QUERY_BUSY
                    , PrinterCommands.QUERY_BUSY_RESPONSE, PrinterCommands.BUSY_RESPONSE
                    , callback, isElectricityChangePrintIng);
            // The underlying loop returns -1 both for BUSY_RESPONSE, passed as its refuse pattern,
            // and for running out of attempts, so both cases come back as -2. 0 and -3 pass
            // through unchanged.
            return result == -1 ? -2 : result; //设备处于忙碌状态
        } catch (IOException e) {
            // An IOException yields 5632.
            return 5632;
        }
    }

    public static int readData(InputStream inputStream, byte[] inData) throws IOException {
        // Reads into the whole buffer starting at index 0.
        return readData(inputStream, inData, 0, inData.length);
    }

    public synchronized static int readData(InputStream inputStream, byte[] inData, int offset, int length) throws IOException {
        // Returns 0 without blocking when nothing is buffered. A caller gets 0 both for "nothing
        // yet" and for a zero-length read.
        if (inputStream.available() <= 0) return 0;
        // read may return fewer bytes than length, and the rest of the array keeps its previous
        // contents.
        int readSize = inputStream.read(inData, offset, length);
        // Logs the whole array, not just the bytes read by this call.
        SdkLogger.log(DataSend.class.getSimpleName(), "readData", String.format("SDK测试-receive data %s", ByteUtil.toHexLog(inData)));
        return readSize;
    }

    /**
     * 重复请求并检查是否有异常
     *
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param buf            数据
     * @param outCmdData     输出数据
     * @param getSuccessData 返回成功
     * @return 检验后的数据
     */
    public static byte[] repeatRequestAndCheck(final OutputStream outputStream, final InputStream inputStream,
                                               byte[] buf, byte[] outCmdData, byte[] getSuccessData) throws IOException {
        // Unlike the other loops, this one does not drain input before sending, so a stale reply
        // can be taken as the answer.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // A 10 ms pause before every write, including the first.
            SystemClock.sleep(10);
            writeData(outputStream, outCmdData);
            if (waitResponse(inputStream)) {
                // Zeroed before each read, so bytes left after a short reply cannot be mistaken
                // for reply data.
                resetBytes(buf);
                int size = readData(inputStream, buf);
                if (size > 0) {
                    if (DataCheck.isContainVariableData(buf, getSuccessData)) {
                        return buf;
                    }
                    if (DataCheck.isContainVariableData(buf, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                        return buf;
                    }
                    if (DataCheck.isContainVariableData(buf, PrinterCommands.BUSY_RESPONSE)) {
                        return buf;
                    }
                    if (DataCheck.isContainVariableData(buf, PrinterCommands.PAGE_NUMBER_OTHER_RESPONSE)) {
                        return buf;
                    }
                    // The first non-empty reply that matches none of the four patterns ends the
                    // retries at once.
                    break;
                }
            }
        }
        // Both silence and an unrecognised reply end here with a zero-filled buffer.
        resetBytes(buf);
        return buf;
    }

    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(final OutputStream outputStream
            , final InputStream inputStream
            , byte[] inData
            , byte[] outCmdData
            , byte[] dstData
            , int compareLength
            , Callback callback
            , boolean isElectricityChangePrintIng) throws IOException {
        // Fixed 15 attempts, independent of sRepeatRequestCounts.
        for (int i = 0; i < 15; i++) {
            clearStream(inputStream, inData);
            writeData(outputStream, outCmdData);
            if (waitResponse(inputStream)) {
                // A fresh array sized to the bytes available replaces inData, so the returned
                // array's length follows the reply, not the caller's buffer.
                inData = new byte[inputStream.available()];
                readData(inputStream, inData);
                if (isElectricityChangePrintIng) {
                    DataProcess.electricityChangeProcess(inData, callback);
                }
                // Only the first compareLength bytes of dstData are sought in the reply, letting
                // callers match the fixed part of a reply that carries varying data.
                if (DataCheck.isContainData(inData, dstData, compareLength)) {
                    return inData;
                }
                if (DataCheck.isContainData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                    return inData;
                }
                if (DataCheck.isContainData(inData, PrinterCommands.BUSY_RESPONSE)) {
                    return inData;
                }
                resetBytes(inData);
            }
        }
        // After an unmatched reply this array is zeroed. If no reply ever came, it is whatever
        // clearStream last left in the buffer.
        return inData;
    }

    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(final OutputStream outputStream
            , final InputStream inputStream
            , byte[] inData
            , byte[] outCmdData
            , byte[] dstData
            , Callback callback
            , boolean isElectricityChangePrintIng) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // This overload zeroes the buffer but does not drain the stream, so leftover bytes
            // become part of the next assembled frame.
            resetBytes(inData);
            writeData(outputStream, outCmdData);

            boolean isResult = false;
            //总读取字节数
            int totalReadCount = 0;
            //准备待读字节数
            int totalAvailableLen = inData.length;
            //当前帧的数据长度
            int frameDataLen = 0;
            //是否获取到完整的一帧数据
            boolean isGetVariableFrame = false;
            // Up to 50 polls of 10 ms per attempt. Each non-empty poll appends and rescans; each
            // empty poll sleeps.
            for (int counter = 0; counter < TIME_OUT; counter++) {
                if (inputStream == null) {
                    // A null stream returns immediately with the zeroed buffer instead of failing.
                    return inData;
                }
                if (inputStream.available() > 0) {
                    //读取剩余未读长度
                    totalReadCount += readData(inputStream, inData, totalReadCount, totalAvailableLen - totalReadCount);
                    for (int j = 0; j < totalAvailableLen; j++) {
                        // A frame head plus its length byte needs four bytes from j; closer to the
                        // end the scan stops.
                        if (j + 4 > totalAvailableLen) {
                            break;
                        }
                        if (inData[j] == 0x55 && inData[j + 1] == 0x55) {
                            // Byte j+3 of a frame that starts 55 55 is its payload length.
                            // frameDataLen keeps the last length seen while j moves past the
                            // head.
                            frameDataLen = ByteUtil.byte2int(inData[j + 3]);
                        }
                        // A whole frame is the payload plus 7 bytes: two head, command, length,
                        // checksum, two tail. For example, 55 55 xx 02 p p c AA AA at j = 0 needs
                        // 9 bytes, and indexes 7 and 8 are tested for AA.
                        if (j + (frameDataLen + 7) > totalAvailableLen) {
                            break;
                        }
                        // 帧尾的 AA AA 位于校验位之后
                        if (inData[j + 4 + frameDataLen + 1] == (byte) 0xAA
                                && inData[j + 4 + frameDataLen + 2] == (byte) 0xAA) {
                            // Found the tail where the length byte predicts it, so one complete
                            // frame is in the buffer and polling can stop.
                            isGetVariableFrame = true;
                            break;
                        }
                    }
                    if (isGetVariableFrame) {
                        isResult = true;
                        break;
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Replies are classified only once a complete frame was found. An attempt that never
            // completes a frame is simply retried.
            if (isResult) {
                if (isElectricityChangePrintIng) {
                    DataProcess.electricityChangeProcess(inData, callback);
                }
                // Success, printing-state and busy frames are all returned. The caller tells them
                // apart from the buffer's content.
                if (DataCheck.isContainVariableData(inData, dstData)) {
                    return inData;
                }
                if (DataCheck.isContainVariableData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                    return inData;
                }
                if (DataCheck.isContainVariableData(inData, PrinterCommands.BUSY_RESPONSE)) {
                    return inData;
                }
                resetBytes(inData);
            }
        }

        // Exhaustion returns the zeroed buffer of the last attempt.
        return inData;
    }

    public static int repeatRequestAndTimeoutProcessing(final OutputStream outputStream
            , final InputStream inputStream, PrintCallback callback
            , byte[] inData, byte[] sendCommand, byte[] compareCommand) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // Before sending, any bytes already waiting are examined. A late reply to an earlier
            // send can end the call here with 0 or -3 without a new write.
            if (inputStream.available() > 0) {
                readData(inputStream, inData);
                int errType = DataProcess.parseException(inData);
                if (errType != 0) {
                    // Any non-zero code from DataProcess.parseException aborts the whole exchange
                    // as an exception instead of a return code.
                    throw new JCPrinter.PrinterException(errType);
                }
                if (DataCheck.isContainVariableData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                    return -3;
                }
                if (DataCheck.isContainData(inData, compareCommand)) {
                    return 0;
                }
            }
            // Reached only when the leftover bytes held no answer; the drain then clears the
            // buffer before the fresh write.
            clearStream(inputStream, inData);
            writeData(outputStream, sendCommand);
            if (waitResponse(inputStream)) {
                readData(inputStream, inData);
                // After a fresh write, error parsing and the printing-state check run only when a
                // callback is given. With null, only the success pattern is tested.
                if (callback != null) {
                    int errType = DataProcess.parseException(inData);
                    if (errType != 0) {
                        throw new JCPrinter.PrinterException(errType);
                    }
                    if (DataCheck.isContainVariableData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                        return -3;
                    }
                }
                if (DataCheck.isContainData(inData, compareCommand)) {
                    return 0;
                }
                // A reply without the success pattern is discarded and the command is sent again
                // on the next attempt.
                resetBytes(inData);
            }
        }
        // Exhaustion is reported as 5632, and no exception is thrown.
        return 5632;
    }

    public static int repeatRequestAndTimeoutProcessing(final OutputStream outputStream,
                                                        final InputStream inputStream,
                                                        byte[] inData, byte[] outCmdData,
                                                        byte[] compareCommand, byte[] errorCmdData,
                                                        Callback callback, boolean isElectricityChangePrintIng) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, inData);
            writeData(outputStream, outCmdData);
            if (waitResponse(inputStream)) {
                // Same reply-sized reading as the other refuse-aware loops. A busy reply is not
                // tested here, so it is retried unless it is passed in as errorCmdData.
                inData = new byte[inputStream.available()];
                readData(inputStream, inData);
                if (isElectricityChangePrintIng) {
                    DataProcess.electricityChangeProcess(inData, callback);
                }
                if (DataCheck.isContainData(inData, compareCommand)) {
                    return 0;
                }
                if (DataCheck.isContainData(inData, errorCmdData)) {
                    return -1;
                }
                if (DataCheck.isContainData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                    return -3;
                }
                resetBytes(inData);
            }
        }
        // Exhaustion shares -1 with refusal, so callers cannot tell the two apart.
        return -1;
    }

    public static byte[] repeatRequestAndTimeoutProcessing(final OutputStream outputStream, final InputStream inputStream
            , byte[] inData, byte[] outCmdData) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, inData);
            writeData(outputStream, outCmdData);
            if (waitResponse(inputStream)) {
                // Zeroed before reading, so the returned buffer holds exactly the first reply
                // followed by zeros.
                resetBytes(inData);
                readData(inputStream, inData);
                // The first reply of any content ends the loop; nothing is compared.
                break;
            }
        }
        return inData;
    }

    /**
     * 请求设备一次，并在发送前清空StreamData.
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param inData       回数据
     * @param outCmdData   发数据
     * @return 发回数据
     * @throws IOException 发生异常
     */
    public static byte[] repeatRequestAndTimeoutProcessingForHeart(final OutputStream outputStream,
                                                                   final InputStream inputStream,
                                                                   byte[] inData, byte[] outCmdData) throws IOException {
        synchronized (sendDataLock) {
            int times = 1;
            // One attempt only; the loop form keeps the same shape as the other exchanges.
            for (int i = 0; i < times; i++) {
                clearStream(inputStream, inData);
                writeData(outputStream, outCmdData);
                if (waitResponse(inputStream)) {
                    readData(inputStream, inData);
                    break;
                }
                // Reached only without a reply, so the caller gets a zeroed buffer to mean
                // silence.
                resetBytes(inData);
            }
            return inData;
        }
    }

    /**
     * 获取打印历史记录
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 发回数据
     * @throws IOException 发生异常
     */
    public static byte[] repeatRequestAndTimeoutProcessingHistory(final OutputStream outputStream,
                                                                  final InputStream inputStream,
                                                                  Callback callback, boolean isElectricityChangePrintIng) throws IOException {
        List<byte[]> dataLists = new ArrayList<>();
        byte[] writeData;
        byte[] receiverData;
        byte[] byteTmp = new byte[0];
        // time counts consecutive misses; the loop stops once it exceeds 2, that is, after two
        // misses in a row with no page between them.
        int time = 1;
        int page = 1;
        // Running total of the kept chunk lengths, used to size the joined result.
        int totalReceiverLen = 0;
        byte[] checksum = new byte[10];
        while (time <= 2) {
            // Command 0x52, length 1, page number. For example, page 1 gives checksum 0x52 ^ 0x01
            // ^ 0x01 = 0x52, and page values above 255 are cut to their low byte.
            writeData = new byte[]{0x55, 0x55, 0x52, 0x01, (byte) page, (byte) (0x52 ^ 0x01 ^ page), (byte) 0xAA, (byte) 0xAA};
            //单页请求
            receiverData = repeatRequestAndTimeoutSingleStripProcessingHistory(outputStream, inputStream, writeData, callback, isElectricityChangePrintIng);
            // A printing-state or busy reply ends the whole history read, and that raw reply is
            // returned instead of history data.
            if (DataCheck.isContainData(receiverData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                return receiverData;
            }
            if (DataCheck.isContainData(receiverData, PrinterCommands.BUSY_RESPONSE)) {
                return receiverData;
            }
            totalReceiverLen += receiverData.length;
            // A page reply is kept, the next page is requested and the miss count resets.
            if (DataCheck.isContainVariableData(receiverData, PrinterCommands.HISTORY_PAGE_RESPONSE)) {
                dataLists.add(receiverData);
                page++;
                time = 1;
            } else if (DataCheck.isContainData(receiverData, PrinterCommands.HISTORY_END_RESPONSE)) {
                dataLists.add(receiverData);
                // On the end reply every kept chunk, the end reply included, is copied back to
                // back in arrival order.
                byteTmp = new byte[totalReceiverLen];
                int seek = 0;
                for (int i = 0; i < dataLists.size(); i++) {
                    int currentLen = dataLists.get(i).length;
                    System.arraycopy(dataLists.get(i), 0, byteTmp, seek, currentLen);
                    seek += currentLen;
                }
                break;
            } else if (DataCheck.isContainData(receiverData, checksum)) {
                // a miss is not kept, so its length is not joined either
                totalReceiverLen -= receiverData.length;
                // Two such misses in a row leave the loop with byteTmp still empty.
                time++;
            } else {
                //不是校验和说明是数据流
                dataLists.add(receiverData);
            }
        }

        // Empty unless the end reply was reached.
        return byteTmp;
    }

    private static byte[] repeatRequestAndTimeoutSingleStripProcessingHistory(final OutputStream outputStream,
                                                                              final InputStream inputStream,
                                                                              byte[] writeData,
                                                                              Callback callback, boolean isElectricityChangePrintIng) throws IOException {
        boolean isResult = false;
        //总字节数
        int totalAvailableLen = 0;
        //单次循环间隔可读字节重复次数
        int unchangedPolls = 0;
        byte[] inData = new byte[20];
        // Each attempt resends the same page request until the first byte of a reply shows up.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            writeData(outputStream, writeData);
            if (waitResponse(inputStream)) {
                do {
                    // Polls the available count every 10 ms; more than five unchanged polls in a
                    // row, about 60 ms of quiet, mark the reply as complete.
                    if (totalAvailableLen == inputStream.available()) {
                        //总数不增加
                        unchangedPolls++;
                    } else {
                        //有新数据来
                        totalAvailableLen = inputStream.available();
                        unchangedPolls = 0;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //可读字节数连续多次不变视为读取结束
                } while (unchangedPolls <= 5);
                inData = new byte[totalAvailableLen];
                // One read of the settled byte count. Without any reply, the 20-byte zero array
                // created above is returned.
                inputStream.read(inData);
                SdkLogger.trace(TAG, "repeatRequestAndTimeoutSingleStripProcessingHistory", "read:" + ByteUtil.toHexLog(writeData));
                isResult = true;
                break;
            }
        }
        if (isResult) {
            // Battery-change processing runs only when a reply was actually read.
            if (isElectricityChangePrintIng) {
                DataProcess.electricityChangeProcess(inData, callback);
            }
        }
        return inData;
    }

    private static int repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(int pageRepeatRequestCounts, final OutputStream outputStream, final InputStream inputStream, byte[] inData,
                                                                               byte[] outCmdData, byte[] compareCmdData, byte[] errorCmdData) throws IOException {
        for (int i = 0; i < pageRepeatRequestCounts; i++) {
            // Bytes already waiting are checked first, so a delayed answer to an earlier send can
            // complete this call without a new write.
            if (inputStream.available() > 0) {
                readData(inputStream, inData);
                logReceiveData(inData, outCmdData);

                int errType = DataProcess.parseException(inData);
                if (errType != 0) {
                    // Parsed error codes go through appendErrorState, so 1536 or 5632 after one of
                    // the four page or print commands becomes its command-specific code before
                    // being thrown.
                    errType = appendErrorState(errType, outCmdData);
                    throw new JCPrinter.PrinterException(errType);
                }
                if (DataCheck.isContainVariableData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                    return -3;
                }
                if (DataCheck.isContainData(inData, compareCmdData)) {
                    return 0;
                }
            }
            // Drains and zeroes the buffer before each write.
            clearStream(inputStream, inData);
            writeData(outputStream, outCmdData);
            if (waitResponse(inputStream)) {
                readData(inputStream, inData);
                logReceiveData(inData, outCmdData);

                int errType = DataProcess.parseException(inData);
                if (errType != 0) {
                    errType = appendErrorState(errType, outCmdData);
                    throw new JCPrinter.PrinterException(errType);
                }
                if (DataCheck.isContainVariableData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                    return -3;
                }
                // Success is tested before the refuse pattern, so a reply holding both counts as
                // success.
                boolean isSucess = DataCheck.isContainData(inData, compareCmdData);
                SdkLogger.trace(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", "SDK-功能测试-比对数据：\n收到的数据：" + ByteUtil.toHexLog(inData) +
                        "\n比对数据：" + ByteUtil.toHexLog(compareCmdData) + "\n是否通过：" + isSucess);
                if (isSucess) {
                    return 0;
                }
                boolean isContainData = DataCheck.isContainData(inData, errorCmdData);
                // The refuse test result is saved first because zeroing the buffer would erase it.
                resetBytes(inData);
                if (isContainData) {
                    // A refusal waits 500 ms and then resends on the next attempt.
                    SystemClock.sleep(500);
                } else {
                    // When the reply was neither success nor refusal, keeps listening for up to 50
                    // polls of 10 ms for a late answer, reusing the same buffer, before resending.
                    for (int j = 0; j < TIME_OUT; j++) {
                        if (inputStream.available() > 0) {
                            readData(inputStream, inData);
                            logReceiveData(inData, outCmdData);

                            int errTypes = DataProcess.parseException(inData);
                            if (errTypes != 0) {
                                errTypes = appendErrorState(errTypes, outCmdData);
                                throw new JCPrinter.PrinterException(errTypes);
                            }
                            if (DataCheck.isContainVariableData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                                return -3;
                            }
                            boolean isSuccess = DataCheck.isContainData(inData, compareCmdData);
                            SdkLogger.trace(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", "SDK-功能测试-比对数据：\n收到的数据：" + ByteUtil.toHexLog(inData) +
                                    "\n比对数据：" + ByteUtil.toHexLog(compareCmdData) + "\n是否通过：" + isSuccess);
                            if (isSuccess) {
                                return 0;
                            }
                        } else {
                            SystemClock.sleep(10);
                        }
                    }
                }
            }
        }
        // Exhaustion returns 5632 refined by appendErrorState; for example, PRINT_END yields 5640
        // and the RFID write frame yields 5632 unchanged.
        return appendErrorState(5632, outCmdData);
    }

    public static int repeatRequestAndTimeoutWithRefuseProcessing(
            final OutputStream outputStream, final InputStream inputStream,
            byte[] inData, byte[] sendCmdData, byte[] compareCmdData,
            byte[] compareErrorData, Callback callback, boolean isElectricityChangePrintIng) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, inData);
            writeData(outputStream, sendCmdData);
            if (waitResponse(inputStream)) {
                // Same reply handling as printRepeatRequestAndTimeoutWithRefuseProcessing, but
                // exhaustion returns -1 instead of -4.
                inData = new byte[inputStream.available()];
                readData(inputStream, inData);
                if (isElectricityChangePrintIng) {
                    DataProcess.electricityChangeProcess(inData, callback);
                }
                if (DataCheck.isContainData(inData, compareCmdData)) {
                    return 0;
                }
                if (DataCheck.isContainData(inData, compareErrorData)) {
                    return -1;
                }
                if (DataCheck.isContainData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                    return -3;
                }
                if (DataCheck.isContainData(inData, PrinterCommands.BUSY_RESPONSE)) {
                    return -2;
                }
                resetBytes(inData);
            }
        }
        return -1;
    }

    public static int repeatRequestAndTimeoutWithRefuseProcessingForConnect(
            final OutputStream outputStream, final InputStream inputStream,
            byte[] inData, byte[] sendCmdData, byte[] compareCmdData,
            byte[] compareErrorData, byte[] compareErrorData2, Callback callback,
            boolean isElectricityChangePrintIng) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, inData);
            writeData(outputStream, sendCmdData);
            if (waitResponse(inputStream)) {
                inData = new byte[inputStream.available()];
                readData(inputStream, inData);
                if (isElectricityChangePrintIng) {
                    DataProcess.electricityChangeProcess(inData, callback);
                }
                // Three alternative connect replies all count as success.
                boolean isCompareOk = DataCheck.isContainData(inData, compareCmdData) ||
                        DataCheck.isContainData(inData, PrinterCommands.CONNECT_RESPONSE_2) ||
                        DataCheck.isContainData(inData, PrinterCommands.CONNECT_RESPONSE_3);
                if (isCompareOk) {
                    return 0;
                }
                // Busy (compareErrorData2) is tested before refusal, so a reply holding both
                // reports -2.
                if (DataCheck.isContainData(inData, compareErrorData2)) {
                    return -2;
                }
                if (DataCheck.isContainData(inData, compareErrorData)) {
                    return -1;
                }
                // CONNECT_RESPONSE_4 also counts as success, but only after the busy and refuse
                // checks have not matched.
                if (DataCheck.isContainData(inData, PrinterCommands.CONNECT_RESPONSE_4)) {
                    return 0;
                }
                resetBytes(inData);
            }
        }
        return -1;
    }

    /**
     * Single send and single read with no retry. Every branch returns the same buffer, so the
     * result is whatever was read, or a zeroed buffer when the read was empty.
     */
    public static byte[] requestPagerNumber(final OutputStream outputStream, final InputStream inputStream,
                                            byte[] inData, byte[] outCmdData, byte[] getSuccessData)
            throws IOException {
        writeData(outputStream, outCmdData);
        if (waitResponse(inputStream)) {
            resetBytes(inData);
            int size = readData(inputStream, inData);
            if (size > 0) {
                if (DataCheck.isContainVariableData(inData, getSuccessData)) {
                    return inData;
                }
                if (DataCheck.isContainVariableData(inData, PrinterCommands.PRINTING_STATE_RESPONSE)) {
                    return inData;
                }
                if (DataCheck.isContainVariableData(inData, PrinterCommands.BUSY_RESPONSE)) {
                    return inData;
                }
                return inData;
            }
        }
        return inData;
    }

    /**
     * Zeroes the array in place; callers rely on this to mark "no reply" and to stop old bytes
     * from matching.
     */
    private static void resetBytes(byte[] data) {
        int bufLen = data.length;
        for (int i = 0; i < bufLen; i++) {
            data[i] = 0;
        }
    }

    public static int sendPageSize(int width, int height, int radius, int extraValue, boolean extraFlag,
                                   final OutputStream outputStream, final InputStream inputStream, PrintCallback callback) {
        byte[] buf = new byte[30];
        try {
            // Each dimension is split into big-endian bytes; for example, width 384 gives 1 and
            // 128.
            byte width_h = (byte) (width / 256);
            byte width_l = (byte) (width % 256);
            byte height_h = (byte) (height / 256);
            byte height_l = (byte) (height % 256);
            byte radius_h = (byte) (radius / 256);
            byte radius_l = (byte) (radius % 256);
            byte extra_h = (byte) (extraValue / 256);
            byte extra_l = (byte) (extraValue % 256);
            byte flag = extraFlag ? (byte) 1 : (byte) 0;
            // Command 0x13, length 9; 0x1A is 0x13 ^ 0x09. The flag byte is 1 when extraFlag is
            // true and 0 otherwise, and it is part of the XOR.
            byte[] data = new byte[]{0x55, 0x55, 0x13, 0x09, width_h, width_l, height_h, height_l, radius_h, radius_l, extra_h, extra_l, flag, (byte) (0x1A ^ width_h ^ width_l ^ height_h ^ height_l ^ radius_h ^ radius_l ^ extra_h ^ extra_l ^ flag)
                    , (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, callback, buf,
                    data, PrinterCommands.PAGE_SIZE_RESPONSE);
        } catch (IOException e) {
            return 5632;
        }

    }
    public static int sendPageSize(int width, int height, int radius,
                                   final OutputStream outputStream, final InputStream inputStream, PrintCallback callback) {
        byte[] buf = new byte[30];
        try {
            byte width_h = (byte) (width / 256);
            byte width_l = (byte) (width % 256);
            byte height_h = (byte) (height / 256);
            byte height_l = (byte) (height % 256);
            byte radius_h = (byte) (radius / 256);
            byte radius_l = (byte) (radius % 256);
            // Six-byte payload; 0x15 is 0x13 ^ 0x06.
            byte[] data = new byte[]{0x55, 0x55, 0x13, 0x06, width_h, width_l, height_h, height_l, radius_h, radius_l, (byte) (0x15 ^ width_h ^ width_l ^ height_h ^ height_l ^ radius_h ^ radius_l)
                    , (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, callback, buf,
                    data, PrinterCommands.PAGE_SIZE_RESPONSE);
        } catch (IOException e) {
            return 5632;
        }
    }
    public static int sendPageSize(int width, int height, final OutputStream outputStream,
                                   final InputStream inputStream, PrintCallback callback) {
        byte[] buf = new byte[30];
        try {
            byte width_h = (byte) (width / 256);
            byte width_l = (byte) (width % 256);
            byte height_h = (byte) (height / 256);
            byte height_l = (byte) (height % 256);

            // Four-byte payload; 0x17 is 0x13 ^ 0x04. Success here is PAGE_HEIGHT_RESPONSE, the
            // pattern the page-height sender uses.
            byte[] data = new byte[]{0x55, 0x55, 0x13, 0x04, width_h, width_l, height_h, height_l, (byte) (0x17 ^ width_h ^ width_l ^ height_h ^ height_l)
                    , (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, callback, buf,
                    data, PrinterCommands.PAGE_HEIGHT_RESPONSE);
        } catch (IOException e) {
            return 5632;
        }
    }

    private static int sendPrintStart(final OutputStream outputStream, final InputStream inputStream, byte[] inData, byte[] outCmdData)
            throws IOException {
        // Largest byte count read on any attempt. It tells "printer silent" apart from "printer
        // answered but never accepted".
        int peakSize = 0;
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, inData);
            writeData(outputStream, outCmdData);
            if (waitResponse(inputStream)) {
                int size = readData(inputStream, inData);
                peakSize = Math.max(peakSize, size);
                int errType = DataProcess.parseException(inData);
                if (errType != 0) {
                    throw new JCPrinter.PrinterException(errType);
                }
                // Only the exact PRINT_START_RESPONSE gives 0; the method never returns any other
                // value.
                if (DataCheck.isContainData(inData, PrinterCommands.PRINT_START_RESPONSE)) {
                    return 0;
                }
                // A busy reply stops retrying at once with 2306.
                if (DataCheck.isContainData(inData, PrinterCommands.BUSY_RESPONSE)) {
                    throw new JCPrinter.PrinterException(2306);
                }
            }
        }
        // All attempts used: 5635 when nothing was ever read, 2306 when replies came but none
        // matched.
        if (peakSize == 0) {
            throw new JCPrinter.PrinterException(5635);
        } else {
            SdkLogger.log(TAG, "sendPrintStart", "发送总开始读取到数据-进入忙碌-读取到的数据：" + ByteUtil.toHexLog(inData));
            throw new JCPrinter.PrinterException(2306);
        }

    }

    /**
     * 发送数据，并等待接收返回数据
     *
     * @param pWriteBytes   发送的byte数组
     * @param pTimeoutInSec 重试次数
     * @return 如果发送成功将会返回接收到的数据，同样是封装成一个NiimbotSppPacket数组
     * @throws IOException        数据传输中的IO异常
     */
    public static NiimbotSppPacket[] sendRequest(
            int pTimeoutInSec,
            final OutputStream outputStream,
            final InputStream inputStream,
            byte[] pWriteBytes) throws IOException {
        // 先弹出inputStream未被取走的值 (an earlier exchange's, not this request's reply)
        if (inputStream.available() > 0) {
            // Leftover bytes are parsed into packets and dropped, so this exchange cannot read an
            // earlier exchange's reply.
            NiimbotSppPacket.readFromInputStream(inputStream);
        }

        // Scratch buffer used only so clearStream can drain up to 128 bytes before each send.
        byte[] tTmpReceiveBuf = new byte[128];

        // pTimeoutInSec is used as the number of send attempts, each waiting about half a second.
        for (int i = 0; i < pTimeoutInSec; ++i) {
            clearStream(inputStream, tTmpReceiveBuf);
            writeData(outputStream, pWriteBytes);
            // The reply is parsed straight from the stream by NiimbotSppPacket, without going
            // through readData.
            if (waitResponse(inputStream) && (inputStream.available() > 0)) {
                // 包装为packet
                return NiimbotSppPacket.readFromInputStream(inputStream);
            }
        }

        // An empty array means no attempt got a reply.
        return new NiimbotSppPacket[0];
    }

    public static int sendWriteRFID(byte[] data, final OutputStream outputStream, final InputStream inputStream) throws IOException {

        byte[] buf = new byte[30];
        // Wraps the RFID payload in a 0x70 frame, then runs the refuse-aware loop. IOException and
        // PrinterException both reach the caller.
        byte[] realSendData = generateVariableInstructionData(data);

        return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                sRepeatRequestCounts, outputStream, inputStream, buf,
                realSendData, PrinterCommands.WRITE_RFID_RESPONSE,
                PrinterCommands.WRITE_RFID_REFUSE);
    }

    public static int setLabelMaterial(int pTimeoutInSec, final OutputStream outputStream, final InputStream inputStream
            , Callback callback, boolean isElectricityChangePrintIng) {
        byte[] buf = new byte[20];
        byte param = (byte) pTimeoutInSec;
        // Command 0x2D, length 1, with the checksum written out as param ^ 0x2D ^ 0x01.
        byte[] setAimLabelSubTypeInstruction = new byte[]{0x55, 0x55, 0x2D, 0x01, param, (byte) (param ^ 0x2D ^ 0x01), (byte) 0xAA, (byte) 0xAA};
        try {
            return printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, buf, setAimLabelSubTypeInstruction,
                    PrinterCommands.LABEL_MATERIAL_RESPONSE, PrinterCommands.LABEL_MATERIAL_REFUSE, callback, isElectricityChangePrintIng);

        } catch (IOException e) {
            // An IOException also tells the callback the link is gone before returning -1.
            callback.onDisConnect();
            return -1;
        }
    }

    public static int setPrintMode(int pTimeoutInSec, final OutputStream outputStream, final InputStream inputStream
            , Callback callback) {
        byte[] buf = new byte[20];
        byte[] setPrintModeInstruction;
        // Only 1 and 2 pick a fixed command; any other value returns -3 without sending anything.
        if (pTimeoutInSec == 1) {
            setPrintModeInstruction = PrinterCommands.SET_PRINT_MODE_1;

        } else if (pTimeoutInSec == 2) {
            setPrintModeInstruction = PrinterCommands.SET_PRINT_MODE_2;
        } else {
            return -3;
        }
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, buf, setPrintModeInstruction,
                    PrinterCommands.PRINT_MODE_RESPONSE, PrinterCommands.PRINT_MODE_REFUSE, callback, false);

        } catch (IOException e) {
            callback.onDisConnect();
            return -1;
        }
    }

    public static boolean waitResponse(final InputStream inputStream) throws IOException {
        // Non-blocking wait: up to 50 checks of available() 10 ms apart, true as soon as any byte
        // is buffered.
        for (int i = 0; i < TIME_OUT; i++) {
            if (inputStream.available() > 0) {
                return true;
            }
            SystemClock.sleep(10);
        }
        return false;
    }

    /**
     * Synchronized on DataSend.class together with readData, so a write and a read from different
     * threads cannot run at the same moment.
     */
    public synchronized static void writeData(final OutputStream outputStream, byte[] writeData) throws IOException {
        try {
            outputStream.write(writeData);
        } catch (IOException e) {
            SdkLogger.log(DataSend.class.getSimpleName(), "writeData", String.format("SDK测试-send data %s", ByteUtil.toHexLog(writeData)) + "    Exception:" + e.getMessage());
            // Rethrown as a new IOException without the original message or cause; the detail
            // survives only in the log line above.
            throw new IOException();
        }
        // Logged only after a successful write.
        SdkLogger.log(DataSend.class.getSimpleName(), "writeData", String.format("SDK测试数据-send data %s", ByteUtil.toHexLog(writeData)));
    }

}
