package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.PrinterCommands;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.SdkLogger;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DataCheck {
    /**
     * Check the response to a print parameter request and extract the value
     *
     * @param printerType  Index into the expected response command types
     * @param data         Received instruction data packet
     * @return Error code:
     * <p>
     * -1 no valid data packet found
     * <p>
     * -2 error response, see {@link PrinterCommands#HEAD_NOT_CONNECTED_RESPONSE}
     * <p>
     * -3 error response, see {@link PrinterCommands#HEAD_NOT_OPEN_RESPONSE}
     * <p>
     * Otherwise the value of the parameter
     */
    public static int checkPrinterInfo(int printerType, byte[] data) {
        int length = data.length;
        byte[] dataBytesTemp = new byte[length];
        System.arraycopy(data, 0, dataBytesTemp, 0, data.length);

        // HEAD_NOT_OPEN takes precedence over HEAD_NOT_CONNECTED when both are present.
        if (DataCheck.isContainData(dataBytesTemp, PrinterCommands.HEAD_NOT_OPEN_RESPONSE)) {
            return -3;
        } else if (DataCheck.isContainData(dataBytesTemp, PrinterCommands.HEAD_NOT_CONNECTED_RESPONSE)) {
            return -2;
        }

        for (int i = 0; i < length; i++) {
            if (i + 7 < length) {
                // The frame is read as a 1-byte payload: 55 55, type, length, value at i+4, check
                // byte at i+5, then AA AA.
                if (85 == dataBytesTemp[i] && dataBytesTemp[i + 1] == 85 && dataBytesTemp[i + 6] == (byte) 0xAA && dataBytesTemp[i + 7] == (byte) 0xAA) {
                    int dataCheckSum = getCheckData(dataBytesTemp, i);
                    if (dataBytesTemp[i + 2] == PrinterCommands.PRINTER_INFO_RESPONSE_TYPES[printerType] && dataCheckSum == dataBytesTemp[i + 5]) {
                        // The value is returned as a signed byte, so payload values above 127 come
                        // out negative.
                        return dataBytesTemp[i + 4];
                    }
                }
            } else {
                break;
            }
        }
        return -1;
    }

    /**
     * Compute the XOR check value of the packet starting at the given index
     *
     * @param data  Received instruction data packet
     * @param start Index of the packet head
     * @return The check value, or -1 if the packet does not fit in the data
     */
    public static int getCheckData(byte[] data, int start) {
        byte command = data[start + 2];
        int lengthIndex = start + 3;
        byte dataLength = data[lengthIndex];
        // Returns the XOR of the command, the length byte and dataLength payload bytes. The length
        // byte is signed, so values above 127 skip the loop.
        int checkSum = command ^ dataLength;
        if (dataLength < data.length - 3 - start) {
            for (int k = 1; k <= dataLength; k++) {
                checkSum ^= data[lengthIndex + k];
            }
            return checkSum;
        }
        return -1;
    }

    /**
     * Check the printer's area code and extract data
     *
     * @param data Area code bytes; one byte is the high byte only, two bytes are high and low byte
     * @return 0 on parsing error, otherwise the area code
     */
    public static int checkAreaCode(byte[] data) {
        int result = 0;
        if (null == data) {
            return result;
        }
        if (data.length == 1) {
            // A single byte is taken as the high byte. For example, {0x01} gives 256, and {0x01,
            // 0x02} gives 258.
            result = ByteUtil.byte2int(data[0]) * 256;
        } else if (data.length == 2) {
            result = ByteUtil.byte2int(data[0]) * 256 + ByteUtil.byte2int(data[1]);
        }
        return result;
    }

    /**
     * Check the type of printer and extract data
     *
     * @param data Printer type bytes
     * @return Error code:
     * <p>
     * -1 printer type parsing error
     * <p>
     * For a length of 1, the high byte value
     * <p>
     * For a length of 2, the high byte value + low byte value
     */
    public static int checkPrinterType(byte[] data) {
        int result = -1;
        // Any length other than 1 or 2 stays -1; a null array also returns -1.
        if (null == data) return result;

        if (data.length == 1) {
            result = ByteUtil.byte2int(data[0]) * 256;
        } else if (data.length == 2) {
            result = ByteUtil.byte2int(data[0]) * 256 + ByteUtil.byte2int(data[1]);
        }
        return result;
    }

    /**
     * Check the printer hardware version
     *
     * @param data  Printer hardware version number
     * @param isLyw Version encoding, see {@link #getWareVersion(byte[], boolean)}
     * @return "-1" on version number parsing error
     */
    public static String checkPrinterHardWareVersion(byte[] data, boolean isLyw) {
        String hardWareVersion = "-1";
        if (data.length != 2) {
            return hardWareVersion;
        }
        hardWareVersion = getWareVersion(data, isLyw);
        return hardWareVersion;
    }

    /**
     * Check the printer software version
     *
     * @param data  Printer software version number
     * @param isLyw Version encoding, see {@link #getWareVersion(byte[], boolean)}
     * @return "-1" on version number parsing error
     */
    public static String checkPrinterSoftWareVersion(byte[] data, boolean isLyw) {
        String hardWareVersion = "-1";
        if (data.length != 2) {
            return hardWareVersion;
        }
        hardWareVersion = getWareVersion(data, isLyw);
        return hardWareVersion;
    }

    /**
     * Check the printer's physical address and data
     *
     * @param data Physical address
     * @return "-1" on address parsing error
     */
    public static String checkPrinterMacAddress(byte[] data) {
        if (null == data) {
            return "-1";
        }
        int length = data.length;
        if (length != 6) {
            return "-1";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // This produces six upper-case hex pairs joined by colons. The break leaves out the
            // colon after the last pair.
            stringBuilder.append(ByteUtil.toHex(data[i]).toUpperCase());
            if (i == 5) {
                break;
            }
            stringBuilder.append(":");
        }
        return stringBuilder.toString();
    }

    /**
     * Check the printer serial number
     *
     * @param data Printer serial number
     * @return "-1" on serial number parsing error
     */
    public static String checkPrinterSn(byte[] data, boolean isLongSn) {
        int length = data.length;
        if (length < 4) return "-1";
        // OR-ing in 0xFFFFFF00 forces 8 hex digits, so substring(6) keeps the byte as two
        // zero-padded digits. For example, 0x0A becomes "ffffff0a", which gives "0a".
        String result = Integer.toHexString((data[0] & 0xFF) | 0xFFFFFF00).substring(6) +
                Integer.toHexString((data[1] & 0xFF) | 0xFFFFFF00).substring(6) +
                Integer.toHexString((data[2] & 0xFF) | 0xFFFFFF00).substring(6) +
                Integer.toHexString((data[3] & 0xFF) | 0xFFFFFF00).substring(6);
        // With isLongSn only the first 4 bytes are used, giving 8 characters.
        if (isLongSn) return result.toUpperCase();

        try {
            // Exactly 4 bytes give 8 characters; 5 or more bytes add the fifth byte for 10
            // characters.
            if (length == 4) return result.toUpperCase();
            result += Integer.toHexString((data[4] & 0xFF) | 0xFFFFFF00).substring(6);
        } catch (Exception e) {
            result = "-1";
        }

        return result.toUpperCase();
    }

    /**
     * Check the printer serial number
     *
     * @param data       Printer serial number
     * @param byteLength Length of printer serial number, 4 or 5
     * @return "-1" on serial number parsing error
     */
    public static String checkPrinterSn(byte[] data, int byteLength) {
        // The data must be exactly 5 bytes whatever byteLength is. The length is checked before
        // byteLength, so wrong data returns "-1" without throwing.
        if (data.length != 5) return "-1";
        String result;
        if (byteLength != 4 && byteLength != 5)
            throw new IllegalArgumentException("byteLength only can be 4 or 5");
        result = Integer.toHexString((data[0] & 0xFF) | 0xFFFFFF00).substring(6) +
                Integer.toHexString((data[1] & 0xFF) | 0xFFFFFF00).substring(6) +
                Integer.toHexString((data[2] & 0xFF) | 0xFFFFFF00).substring(6) +
                Integer.toHexString((data[3] & 0xFF) | 0xFFFFFF00).substring(6);
        if (byteLength == 5) {
            result += Integer.toHexString((data[4] & 0xFF) | 0xFFFFFF00).substring(6);
        }
        return result.toUpperCase();
    }

    /**
     * Check RFID parameters
     *
     * @param data instruction set
     * @return RFID values keyed by name
     */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] data) {
        HashMap<String, Object> valueMap = new HashMap<String, Object>(7);
        // An RFID response that also contains the fail pattern is reported as -1 (packet error),
        // not as data.
        if (DataCheck.isContainData(data, PrinterCommands.RFID_RESPONSE)) {
            if (DataCheck.isContainData(data, PrinterCommands.RFID_FAIL_RESPONSE)) {
                setFailData(valueMap);
                valueMap.put("RfidDefaultState", -1);
                return valueMap;
            } else {
                // 0x1b is the command byte this parser looks for in the RFID frame header.
                return parseContainRfidHeadData(data, (byte) 0x1b);
            }
        } else {
            if (DataCheck.isContainData(data, PrinterCommands.HEAD_NOT_OPEN_RESPONSE)) {
                setFailData(valueMap);
                valueMap.put("RfidDefaultState", -3);
                return valueMap;
            } else if (DataCheck.isContainData(data, PrinterCommands.HEAD_NOT_CONNECTED_RESPONSE)) {
                setFailData(valueMap);
                valueMap.put("RfidDefaultState", -2);
                return valueMap;
            } else {
                setFailData(valueMap);
                valueMap.put("RfidDefaultState", -1);
                return valueMap;
            }
        }
    }

    /**
     * Check RFID parameters
     *
     * @param data instruction set
     * @return RFID values keyed by name
     */
    public static HashMap<String, Object> checkPrinterRfidParameter2(byte[] data) {
        HashMap<String, Object> valueMap = new HashMap<String, Object>(7);
        if (DataCheck.isContainData(data, PrinterCommands.RFID_RESPONSE_2)) {
            if (DataCheck.isContainData(data, PrinterCommands.RFID_FAIL_RESPONSE_2)) {
                setFailData(valueMap);
                valueMap.put("RfidDefaultState", -1);
                return valueMap;
            } else {
                // This variant parses frames with command byte 0x1d.
                return parseContainRfidHeadData(data, (byte) 0x1d);
            }
        } else {
            if (DataCheck.isContainData(data, PrinterCommands.HEAD_NOT_OPEN_RESPONSE)) {
                setFailData(valueMap);
                valueMap.put("RfidDefaultState", -3);
                return valueMap;
            } else if (DataCheck.isContainData(data, PrinterCommands.HEAD_NOT_CONNECTED_RESPONSE)) {
                setFailData(valueMap);
                valueMap.put("RfidDefaultState", -2);
                return valueMap;
            } else {
                setFailData(valueMap);
                valueMap.put("RfidDefaultState", -1);
                return valueMap;
            }
        }
    }

    /**
     * Parse the printer information
     *
     * @param data  Received instruction data packet
     * @param isLyw Version encoding, see {@link #getWareVersion(byte[], boolean)}
     * @return Printer information
     */
    public static PrinterInfo checkPrinterInformation(byte[] data, boolean isLyw) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] dataTemp = parseContainHeadData(data, PrinterCommands.PRINTER_INFORMATION_HEAD);
        // The payload layout is 2 bytes hardware version, 2 bytes software version, 2 bytes head
        // width (big-endian), then accuracy, alignment, RFID support flag and RFID write flag. At
        // least 10 bytes are needed.
        if (dataTemp == null || dataTemp.length < 10) {
            printerInfo.setIsSupportGetPrinterInfo(-1);
        } else {
            byte[] printerHardwareVersion = new byte[2];
            System.arraycopy(dataTemp, 0, printerHardwareVersion, 0, 2);
            printerInfo.setPrinterHardwareVersion(getWareVersion(printerHardwareVersion, isLyw));

            byte[] printerSoftwareVersion = new byte[2];
            System.arraycopy(dataTemp, 2, printerSoftwareVersion, 0, 2);
            printerInfo.setPrinterSoftwareVersion(getWareVersion(printerSoftwareVersion, isLyw));

            byte[] printerSpecifications = new byte[2];
            System.arraycopy(dataTemp, 4, printerSpecifications, 0, 2);
            printerInfo.setPrinterHeadWidth(printerSpecifications[0] * 256 + ByteUtil.byte2int(printerSpecifications[1]));
            printerInfo.setPrintingAccuracy(ByteUtil.byte2int(dataTemp[6]));
            printerInfo.setPrintHeadAlignment(ByteUtil.byte2int(dataTemp[7]));
            // The flags count as true only for the exact value 1.
            printerInfo.setSupportRfid(dataTemp[8] == (byte) 1);
            printerInfo.setPrinterSupportrWriteRfid(dataTemp[9] == (byte) 1);
            printerInfo.setIsSupportGetPrinterInfo(0);
        }

        return printerInfo;
    }

    /**
     * Check the response with the RFID communication counts and parse it
     *
     * @param data Received instruction data packet
     * @return messageMap as key value pairs:
     * <p>
     * RfidDefaultState(Integer) 0 on success, -1 packet error, -2 and -3 error responses
     * <p>
     * RfidReadTotalNumber(Integer) total number of communications
     * <p>
     * RfidReadSuccessNumber(Integer) number of successful communications
     * <p>
     * If an error code is returned, the counts are invalid
     */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] data) {
        HashMap<String, Object> messageMap = new HashMap<String, Object>(3);
        // Here HEAD_NOT_CONNECTED is checked first, the opposite order to the other parsers, so a
        // buffer containing both reports -2.
        if (DataCheck.isContainData(data, PrinterCommands.HEAD_NOT_CONNECTED_RESPONSE)) {
            messageMap.put("RfidDefaultState", -2);
            messageMap.put("RfidReadTotalNumber", -1);
            messageMap.put("RfidReadSuccessNumber", -1);
            return messageMap;
        } else if (DataCheck.isContainData(data, PrinterCommands.HEAD_NOT_OPEN_RESPONSE)) {
            messageMap.put("RfidDefaultState", -3);
            messageMap.put("RfidReadTotalNumber", -1);
            messageMap.put("RfidReadSuccessNumber", -1);
            return messageMap;
        }
        byte[] dataTemp = parseContainHeadData(data, PrinterCommands.RFID_SUCCESS_TIMES_HEAD);
        if (null == dataTemp) {
            messageMap.put("RfidDefaultState", -1);
            messageMap.put("RfidReadTotalNumber", -1);
            messageMap.put("RfidReadSuccessNumber", -1);
            return messageMap;
        } else {
            if (dataTemp.length != 4) {
                messageMap.put("RfidDefaultState", -1);
                messageMap.put("RfidReadTotalNumber", -1);
                messageMap.put("RfidReadSuccessNumber", -1);
                return messageMap;
            }

            messageMap.put("RfidDefaultState", 0);
            // Each count is a big-endian 16-bit value. For example, 0x01 0x2C gives 300.
            messageMap.put("RfidReadTotalNumber", ByteUtil.byte2int(dataTemp[0]) * 256 + ByteUtil.byte2int(dataTemp[1]));
            messageMap.put("RfidReadSuccessNumber", ByteUtil.byte2int(dataTemp[2]) * 256 + ByteUtil.byte2int(dataTemp[3]));
        }
        return messageMap;
    }

    /**
     * Parse the heartbeat status data
     *
     * @param printerType Printer type code
     * @param startIndex  Index to start searching from
     * @param data        Received instruction data packet
     * @param callback    Heart reporting equipment status and event notification
     */
    public static void parsePrinterAdvancedData(int printerType, int startIndex, byte[] data, Callback callback) {
        int length = data.length;
        byte[] bytesCheckData = PrinterCommands.HEARTBEAT_HEAD;
        int bytesCheckDataSize;
        if (printerType == 512 || printerType == 514 || printerType == 513 || printerType == 2304
                || printerType == 2560 || printerType == 256 || printerType == 260 || printerType == 257
                || printerType == 258 || printerType == 262 || printerType == 1792 || printerType == 3840 || printerType == 4352
                || printerType == 3584 || printerType == 5120) {
            bytesCheckDataSize = PrinterCommands.HEARTBEAT_LENGTH_512;
        } else if (printerType == 1025) {
            bytesCheckDataSize = PrinterCommands.HEARTBEAT_LENGTH_1025;
        } else if (printerType == 2049 || printerType == 2050 || printerType == 2051 || printerType == 2052) {
            bytesCheckDataSize = PrinterCommands.HEARTBEAT_LENGTH_2049;
        } else if (printerType == 768 || printerType == 769 || printerType == 770 || printerType == 771
                || printerType == 776 || printerType == 2816 || printerType == 4608 || printerType == 772
                || printerType == 775 || printerType == 4096 || printerType == 774) {
            bytesCheckDataSize = PrinterCommands.HEARTBEAT_LENGTH_768;
        } else {
            // Types not listed get a frame size of 0, which makes conBitSize negative.
            bytesCheckDataSize = 0;
        }
        boolean isMsgTypeBleOrWifi = false;
        if (length != 0) {
            // Only the first heartbeat that passes the check is dispatched, through the return
            // below; later heartbeats in the same buffer are ignored.
            for (int i = startIndex; i < length; i++) {
                if (data[i] == bytesCheckData[0] && i + bytesCheckDataSize <= length) {
                    for (int j = 1; j < 3; j++) {
                        if (data[i + j] != bytesCheckData[j]) {
                            break;
                        }
                        if (j == 2) {
                            isMsgTypeBleOrWifi = true;
                        }
                    }
                    if (isMsgTypeBleOrWifi) {
                        boolean isConBitDataTrue = true;
                        // The heartbeat frame is a 3-byte head, conBitSize bytes covered by the
                        // check, then the check byte's AA AA trailer. The XOR starts at the head's
                        // last byte.
                        int conBitSize = bytesCheckDataSize - 3 - 2;
                        int dataStart = i + 3;
                        byte conBit = data[dataStart - 1];
                        for (int j = 1; j < conBitSize; j++) {
                            conBit ^= data[(dataStart - 1) + j];
                        }
                        if (!(conBit == data[(dataStart + conBitSize) - 1]
                                && data[dataStart + conBitSize] == (byte) 0xAA
                                && data[dataStart + conBitSize + 1] == (byte) 0xAA)) {
                            isConBitDataTrue = false;
                        }
                        if (isConBitDataTrue) {
                            // Field offsets are relative to dataStart (the byte after the 3-byte
                            // head) and differ per printer family.
                            if (printerType == 256 || printerType == 260 || printerType == 262 || printerType == 258) {
                                parseClosingState(callback, data[dataStart + 9], printerType);
                            } else if (printerType == 512 || printerType == 514 || printerType == 513
                                    || printerType == 2304 || printerType == 2560 || printerType == 1792
                                    || printerType == 3584 || printerType == 5120 || printerType == 3840
                                    || printerType == 4352) {
                                parseClosingState(callback, data[dataStart + 9], printerType);
                                parsePowerLevel(callback, data[dataStart + 10]);
                                parseRfidReadState(callback, data[dataStart + 9]);
                            } else if (printerType == 2049 || printerType == 2050 || printerType == 2051
                                    || printerType == 2052) {
                                parseClosingState(callback, data[dataStart + 16], printerType);
                                parsePowerLevel(callback, data[dataStart + 17]);
                                parsePaperState(callback, data[dataStart + 18]);
                                parseRfidReadState(callback, data[dataStart + 19]);
                            } else if (printerType == 1025) {
                                parsePaperState(callback, data[dataStart + 19]);
                                parseRfidReadState(callback, data[dataStart + 20]);
                            } else if (printerType == 768 || printerType == 769 || printerType == 770
                                    || printerType == 771 || printerType == 776 || printerType == 2816
                                    || printerType == 4608 || printerType == 772 || printerType == 775
                                    || printerType == 4096 || printerType == 774) {
                                // A valid heartbeat from these printers means the printer is free
                                if (HeartStatus.lastFreeOrBusy != 1) {
                                    HeartStatus.lastFreeOrBusy = 1;
                                    callback.onPrinterIsFree(HeartStatus.lastFreeOrBusy);
                                }
                                parseClosingState(callback, data[dataStart + 10], printerType);
                                parsePowerLevel(callback, data[dataStart + 11]);
                                parsePaperState(callback, data[dataStart + 12]);
                                parseRfidReadState(callback, data[dataStart + 13]);
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Parse power, temperature, cover, paper and RFID status information
     *
     * @param data     Received instruction data packet
     * @param callback Heart reporting equipment status and event notification
     */
    public static void parsePrinterAdvancedDataV4(byte[] data, Callback callback) {
        try {
            int index = DataResloveUtil.getByteIndexOf(data, PrinterCommands.HEARTBEAT_HEAD_V4);

            if (index == -1) return;
            //printer power level
            int newPrinterPowerLevel = ByteUtil.byte2int(data[index + 6]);
            if (HeartStatus.lastPowerLevel != newPrinterPowerLevel) {
                HeartStatus.lastPowerLevel = newPrinterPowerLevel;
                callback.onElectricityChange(HeartStatus.lastPowerLevel);
            }
            //printer temperature
            int newPrinterTemp = ByteUtil.byte2int(data[index + 7]);
            if (HeartStatus.lastTemp != newPrinterTemp) {
                HeartStatus.lastTemp = newPrinterTemp;
            }
            //printer cover state
            int newPrinterCoverState = ByteUtil.byte2int(data[index + 8]);
            if (HeartStatus.lastClosingState != newPrinterCoverState) {
                HeartStatus.lastClosingState = newPrinterCoverState;
                // Unlike parseClosingState, this path always inverts the reported cover value
                // before the callback but stores it uninverted.
                callback.onCoverStatus(HeartStatus.lastClosingState == 0 ? 1 : 0);
            }
            //printer paper state
            int newPrinterPaperState = ByteUtil.byte2int(data[index + 9]);
            if (HeartStatus.lastPaperState != newPrinterPaperState) {
                HeartStatus.lastPaperState = newPrinterPaperState;
                callback.onPaperStatus(HeartStatus.lastPaperState);
            }
            //printer rfid read state
            int newPrinterRfidState = ByteUtil.byte2int(data[index + 10]);
            if (HeartStatus.lastRfidReadState != newPrinterRfidState) {
                HeartStatus.lastRfidReadState = newPrinterRfidState;
                callback.onRfidReadStatus(HeartStatus.lastRfidReadState);
            }
            // Both ribbon fields read the same byte at head + 11. Neither one triggers a callback.
            index = index + 11;
            //printer ribbon rfid read/write fail flag
            int newPrinterRibbonRfidReadWriteFailflag = ByteUtil.byte2int(data[index]);
            if (HeartStatus.lastRibbonRfidReadState != newPrinterRibbonRfidReadWriteFailflag) {
                HeartStatus.lastRibbonRfidReadState = newPrinterRibbonRfidReadWriteFailflag;
            }
            //printer ribbon state
            int newPrinterRibbonState = ByteUtil.byte2int(data[index]);
            if (HeartStatus.lastRibbonState != newPrinterRibbonState) {
                HeartStatus.lastRibbonState = newPrinterRibbonState;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse the paper state
     */
    private static void parsePaperState(Callback callback, byte data) {
        int newPrinterPaperState = ByteUtil.byte2int(data);
        if (HeartStatus.lastPaperState != newPrinterPaperState) {
            HeartStatus.lastPaperState = newPrinterPaperState;
            callback.onPaperStatus(HeartStatus.lastPaperState);
        }
    }

    /**
     * Parse the battery level
     */
    private static void parsePowerLevel(Callback callback, byte data) {
        int newPrinterPowerLevel = ByteUtil.byte2int(data);
        if (HeartStatus.lastPowerLevel != newPrinterPowerLevel) {
            HeartStatus.lastPowerLevel = newPrinterPowerLevel;
            callback.onElectricityChange(HeartStatus.lastPowerLevel);
        }
    }

    /**
     * Parse the RFID reading status
     */
    private static void parseRfidReadState(Callback callback, byte data) {
        int newPrinterRfidState = ByteUtil.byte2int(data);
        if (HeartStatus.lastRfidReadState != newPrinterRfidState) {
            HeartStatus.lastRfidReadState = newPrinterRfidState;
            callback.onRfidReadStatus(HeartStatus.lastRfidReadState);
        }
    }

    /**
     * Check and analyze the status of printer cover
     */
    private static void parseClosingState(Callback callback, byte data, int printerType) {
        int newPrinterCoverState = ByteUtil.byte2int(data);
        // For all other printer types the reported value is inverted
        boolean isPress = printerType == 512 ||
                printerType == 514 ||
                printerType == 513 ||
                printerType == 2304 ||
                printerType == 1792 ||
                printerType == 3584 ||
                printerType == 5120 ||
                printerType == 2560 ||
                printerType == 3840 ||
                printerType == 4352;
        if (!isPress) {
            newPrinterCoverState = newPrinterCoverState == 0 ? 1 : 0;
        }
        // HeartStatus keeps the last reported value across calls, so a callback fires only when a
        // value changes, never for a repeat.
        if (HeartStatus.lastClosingState != newPrinterCoverState) {
            HeartStatus.lastClosingState = newPrinterCoverState;
            callback.onCoverStatus(HeartStatus.lastClosingState);
        }
    }

    /**
     * Parse a single printing history page packet
     *
     * @param callback     Heart reporting equipment status and event notification
     * @param analyticList Printing history list the parsed entries are added to
     * @param data         Received instruction data packet (single)
     * @param isTspl       Whether the counts are scaled by 10
     */
    private static void getAnalyticalData(Callback callback, ArrayList<PrintingHistoryData> analyticList, byte[] data, boolean isTspl) {
        int length = data.length;
        // A page packet is 55 55 62, length, payload, check byte, AA AA. The payload is a run of
        // 12-byte records: an 8-byte uuid, a 2-byte limit and a 2-byte used count, both
        // big-endian.
        if (length > 3 && ((data[0] & 0xFF) == 0x55) && ((data[1] & 0xFF) == 0x55) && ((data[2] & 0xFF) == 0x62)) {
            int conByte = ByteUtil.byte2int(data[3]);
            // The check starts from the command and length bytes, then each payload byte is XORed
            // in. The loop stops before the check byte and the AA AA trailer.
            conByte ^= 0x62;
            byte[] printHistoryBytes = new byte[12];
            int index = 0;
            ArrayList<PrintingHistoryData> printingHistoryDataList = new ArrayList<PrintingHistoryData>();
            for (int i = 4; i < length - 3; i++) {
                conByte ^= data[i];
                printHistoryBytes[index] = data[i];
                // A trailing partial record of fewer than 12 bytes is dropped.
                if (index == 11) {
                    PrintingHistoryData printingHistoryData = new PrintingHistoryData();
                    byte[] uuid = new byte[8];
                    System.arraycopy(printHistoryBytes, 0, uuid, 0, 8);
                    printingHistoryData.setUuId(ByteUtil.toHex(uuid));
                    int limitTemp = ByteUtil.byte2int(printHistoryBytes[8]) * 256 + ByteUtil.byte2int(printHistoryBytes[9]);
                    // With isTspl the counts are scaled by 10. For example, 0x00 0x0F gives 15,
                    // which becomes 150.
                    if (isTspl) {
                        limitTemp *= 10;
                    }
                    printingHistoryData.setLimitNumber(limitTemp);
                    int alreadyUsed = ByteUtil.byte2int(printHistoryBytes[10]) * 256 + ByteUtil.byte2int(printHistoryBytes[11]);
                    if (isTspl) {
                        alreadyUsed *= 10;
                    }
                    printingHistoryData.setAlreadyUsedNumberl(alreadyUsed);
                    printingHistoryDataList.add(printingHistoryData);
                    index = 0;
                } else {
                    index++;
                }
            }
            // Records are added only if the whole page verifies, so a bad check byte drops the
            // entire page.
            if (conByte == data[length - 3]) {
                analyticList.addAll(printingHistoryDataList);
            }
        } else {
            // Anything that is not a history page is handed on as a possible battery-level packet.
            DataProcess.electricityChangeProcess(data, callback);
        }
    }

    /**
     * Format the printer version
     *
     * @param data  version number bytes
     * @param isLyw If true the two bytes form one number divided by 100,
     *              otherwise byte[0] is the integer part and byte[1] the hundredths
     * @return "-1" on version number parsing error, otherwise e.g. 1.11, 3.02
     */
    private static String getWareVersion(byte[] data, boolean isLyw) {
        String version = "-1";
        if (null == data || data.length != 2) {
            return version;
        }
        double wareVersion;
        if (isLyw) {
            // Two-byte form: {0x01, 0x6F} is 367, which becomes "3.67". Split form: {0x03, 0x02}
            // becomes "3.02". In the split form a second byte above 99 carries over, so {1, 150}
            // becomes "2.50".
            wareVersion = (ByteUtil.byte2int(data[0]) * 256 + ByteUtil.byte2int(data[1])) / 100.0;
        } else {
            wareVersion = ByteUtil.byte2int(data[0]) + ByteUtil.byte2int(data[1]) / 100.0;
        }
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        version = numberFormat.format(wareVersion);
        return version;
    }

    /**
     * Printing success detection
     *
     * @param outputStream Data stream to be sent
     * @param is           Data stream to be received
     * @param jobId        Job ID
     */
    public static boolean printCheckData200(OutputStream outputStream, InputStream is, int jobId, boolean isCache) {
        try {
            // The check patterns are built for modes 0, 1 and 2. Only the mode 2 pattern is sent
            // when polling; mode 0 means done and mode 1 means keep waiting.
            byte[] bytesCheckData200 = DataGenerator.generateCheckData200(jobId, 0);
            byte[] bytesCheckData200Cache = DataGenerator.generateCheckData200(jobId, 1);
            byte[] bytesCheckData200Config = DataGenerator.generateCheckData200(jobId, 2);
            byte[] bytes = new byte[20];
            //Determine whether to read the data
            if (DataSend.waitResponse(is)) {
                DataSend.readData(is, bytes);
                int comState = DataProcess.parseException(bytes);
                if (comState != 0) {
                    // 0x0600 is reported to the caller as 0x0603.
                    if (comState == 0x0600) {
                        comState = 0x0603;
                    }
                    throw new JCPrinter.PrinterException(comState);
                }
                //Determine if the printing communication instruction is successful
                if (DataCheck.isContainData(bytes, bytesCheckData200)) {
                    //Successful communication
                    return true;
                } else if (repeatCheckData(outputStream, is, bytesCheckData200, bytesCheckData200Cache, bytesCheckData200Config)) {
                    //Successful communication
                    return true;
                }
            } else if (repeatCheckData(outputStream, is, bytesCheckData200, bytesCheckData200Cache, bytesCheckData200Config)) {
                return true;
            }
        } catch (IOException e) {
            //IO exceptions are only reported when not caching
            if (!isCache) {
                throw new JCPrinter.PrinterException(0x1600);
            }
        }
        return false;
    }

    /**
     * Printing success detection
     *
     * @param outputStream Data stream to be sent
     * @param is           Data stream to be received
     * @param jobId        Job ID
     * @return Printing communication results
     * <p>
     * 0 failure
     * <p>
     * 1 successful communication
     * <p>
     * 3 printing stopped
     */
    public static int printCheckDataDataResend(OutputStream outputStream, InputStream is, int jobId, boolean isCache) {
        try {
            byte[] bytesCheckData200 = DataGenerator.generateCheckData(jobId, 0);
            byte[] bytesCheckData200Cache = DataGenerator.generateCheckData(jobId, 1);
            byte[] bytesCheckData200Config = DataGenerator.generateCheckData(jobId, 2);
            byte[] bytesCheckData200Stop = DataGenerator.generateCheckDataDataResend(jobId);
            byte[] bytes = new byte[20];
            //Determine whether to read the data
            if (DataSend.waitResponse(is)) {
                DataSend.readData(is, bytes);
                int comState = DataProcess.parseException(bytes);
                if (comState != 0) {
                    if (comState == 0x0600) {
                        comState = 0x0603;
                    }
                    throw new JCPrinter.PrinterException(comState);
                }
                if (DataCheck.isContainData(bytes, bytesCheckData200)) {
                    //Successful communication
                    return 1;
                } else if (DataCheck.isContainData(bytes, bytesCheckData200Stop)) {
                    //Successful stop printing
                    return 3;
                }
            }
            return repeatCheckData(outputStream, is, bytesCheckData200, bytesCheckData200Cache, bytesCheckData200Config, bytesCheckData200Stop);
        } catch (IOException e) {
            //IO exceptions are only reported when not caching
            if (!isCache) {
                throw new JCPrinter.PrinterException(0x1600);
            }
        }
        return 0;
    }

    private static int repeatCheckData(OutputStream outputStream, InputStream is, byte[] bytesCheckData200Allow, byte[] bytesCheckData200Disallow, byte[] bytesCheckData200Config, byte[] bytesCheckData200Stop) throws IOException {
        //Query up to 50 times; give up after 10 queries without a response
        int count = 50;
        int errorCount = 0;
        while (count-- != 0) {
            byte[] bytes = new byte[20];
            //Send the printer a command
            DataSend.writeData(outputStream, bytesCheckData200Config);
            if (DataSend.waitResponse(is)) {
                DataSend.readData(is, bytes);
            } else {
                errorCount++;
                // Ten polls without any response give up with 0x1600, even if polls remain.
                if (errorCount >= 10) {
                    throw new JCPrinter.PrinterException(0x1600);
                }
                continue;
            }

            int comState = DataProcess.parseException(bytes);
            if (comState != 0) {
                if (comState == 0x0600) {
                    comState = 0x0603;
                }
                throw new JCPrinter.PrinterException(comState);
            }
            SdkLogger.log(DataCheck.class.getSimpleName(), "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckData200Allow));
            if (DataCheck.isContainData(bytes, bytesCheckData200Allow)) {
                //Successful communication
                return 1;
            } else if (DataCheck.isContainData(bytes, bytesCheckData200Disallow)) {
                // A "not yet" response waits 100 ms before the next poll.
                SystemClock.sleep(100);
            } else if (DataCheck.isContainData(bytes, bytesCheckData200Stop)) {
                //Successful stop printing
                return 3;
            }
        }
        throw new JCPrinter.PrinterException(0x160B);
    }

    /**
     * Unlike the int variant, timeouts here are not counted, so all 50 polls can pass without a
     * response before 0x160B is thrown.
     */
    private static boolean repeatCheckData(OutputStream outputStream, InputStream is, byte[] bytesCheckData200Allow, byte[] bytesCheckData200Disallow, byte[] bytesCheckData200Config) throws IOException {
        //Repeat n times, determine whether the data belongs to the correct response
        int count = 50;
        while (count-- != 0) {
            byte[] bytes = new byte[20];
            //Send the printer a command
            DataSend.writeData(outputStream, bytesCheckData200Config);
            //Determine whether to read the data
            if (DataSend.waitResponse(is)) {
                DataSend.readData(is, bytes);
            } else {
                continue;
            }

            int comState = DataProcess.parseException(bytes);
            if (comState != 0) {
                if (comState == 0x0600) {
                    comState = 0x0603;
                }
                throw new JCPrinter.PrinterException(comState);
            }
            SdkLogger.log(DataCheck.class.getSimpleName(), "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckData200Allow));
            if (DataCheck.isContainData(bytes, bytesCheckData200Allow)) {
                //Successful communication
                return true;
            } else if (DataCheck.isContainData(bytes, bytesCheckData200Disallow)) {
                SystemClock.sleep(100);
            }
        }
        throw new JCPrinter.PrinterException(0x160B);
    }

    /**
     * Check whether the data contains the given byte sequence
     *
     * @param data data
     * @param cmd  Byte sequence to look for
     * @return true if the sequence is contained
     */
    public static boolean isContainData(byte[] data, byte[] cmd) {
        int lengthMsg = data.length;
        int lengthAll = cmd.length;
        if (lengthMsg == 0 || lengthAll == 0) return false;
        // This is a plain subsequence search that returns true at the first full match. An empty
        // data array or pattern never matches.
        for (int i = 0; i < lengthMsg; i++) {
            if (data[i] == cmd[0]) {
                if ((i + lengthAll) <= lengthMsg) {
                    int j;
                    for (j = 1; j < lengthAll; j++) {
                        if (data[i + j] != cmd[j])
                            break;
                    }
                    if (j == lengthAll) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check whether the data contains the designated instruction with a valid check value
     *
     * @param data          data
     * @param cmd           Instruction header
     * @param commandLength Specify the length of the instruction
     * @return true if the instruction is contained
     */
    public static boolean isContainData(byte[] data, byte[] cmd, int commandLength) {
        int lengthMsg = data.length;
        int lengthAll = cmd.length;
        if (lengthMsg == 0 || commandLength == 0) return false;
        boolean isMsgTypeBleOrWifi = false;
        for (int i = 0; i < lengthMsg; i++) {
            if (data[i] == cmd[0]) {
                // commandLength is the full frame size including the trailer. The search stops at
                // the first head-byte candidate too close to the end for a whole frame.
                if ((i + commandLength) <= lengthMsg) {
                    for (int j = 1; j < lengthAll; j++) {
                        if (data[i + j] != cmd[j])
                            break;
                        if (j == lengthAll - 1) {
                            isMsgTypeBleOrWifi = true;
                        }
                    }
                    if (isMsgTypeBleOrWifi) {
                        boolean isConBitDataTrue = true;
                        // The check byte covers the bytes from the last header byte up to just
                        // before itself, followed by AA AA.
                        int conBitSize = commandLength - lengthAll - 2;
                        byte conBit = data[(i + lengthAll) - 1];
                        for (int j = 1; j < conBitSize; j++) {
                            conBit ^= data[(i + lengthAll - 1) + j];
                        }
                        if (!(conBit == data[i + lengthAll + conBitSize - 1]
                                && data[(i + lengthAll) + conBitSize] == (byte) 0xAA
                                && data[(i + lengthAll) + conBitSize + 1] == (byte) 0xAA)) {
                            isConBitDataTrue = false;
                        }
                        if (isConBitDataTrue) {
                            return true;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the data contains the header of the designated instruction
     *
     * @param data          data
     * @param cmd           Instruction header
     * @param commandLength Specify the length of the instruction
     * @return true if the header is contained
     */
    public static boolean isContainDataHead(byte[] data, byte[] cmd, int commandLength) {
        int lengthMsg = data.length;
        int lengthAll = cmd.length;
        if (lengthMsg == 0 || commandLength == 0) return false;
        boolean isMsgTypeBleOrWifi = false;
        for (int i = 0; i < lengthMsg; i++) {
            if (data[i] == cmd[0]) {
                // Only the header is compared, but a whole frame of commandLength bytes must still
                // fit after it.
                if ((i + commandLength) <= lengthMsg) {
                    for (int j = 1; j < lengthAll; j++) {
                        if (data[i + j] != cmd[j])
                            break;
                        if (j == lengthAll - 1) {
                            isMsgTypeBleOrWifi = true;
                        }
                    }
                    if (isMsgTypeBleOrWifi) {
                        return true;
                    }
                } else {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Check for an instruction whose length byte follows the header and whose payload varies.
     */
    public static boolean isContainVariableData(byte[] data, byte[] head) {
        if (data == null || head == null) return false;
        int dataLen = data.length;
        int headLen = head.length;

        for (int start = 0; start < dataLen; start++) {
            //Find the head
            if (data[start] != 0x55) continue;
            if (start + headLen + 1 >= dataLen) {
                break;
            }

            boolean same = true;
            for (int i = 0; i < headLen; i++) {
                if (data[start + i] == head[i]) continue;
                same = false;
                break;
            }
            if (!same) continue;

            int count = ByteUtil.byte2int(data[start + headLen]);
            // The frame size is the length byte after the head plus 7.
            int endIndex = start + count + 7;
            if (dataLen < endIndex) {
                break;
            }
            ArrayList<Byte> cmdList = new ArrayList<Byte>();
            // command, length, payload and check byte: the frame less its head and tail
            for (int i = 0; i < endIndex - start - 4; i++) {
                if (i + start + 2 >= data.length) break;
                cmdList.add(data[i + start + 2]);
            }
            byte conByte = 0;
            for (int i = 0; i < cmdList.size() - 1; i++) {
                conByte ^= cmdList.get(i);
            }
            // The first frame with a matching head decides the result. A check mismatch returns
            // false without searching further.
            if (conByte != cmdList.get(cmdList.size() - 1)) {
                return false;
            }
            return data[endIndex - 2] == (byte) 0xAA
                    && data[endIndex - 1] == (byte) 0xAA;
        }
        return false;
    }

    /**
     * Find the instruction with the given header and extract its payload
     * headData[3] is the payload length, the payload starts after the header and the length byte.
     *
     * @param headData    data that should contain the instruction
     * @param commandHead instruction header, byte 2 is the command
     * @return payload array; null if no instruction was found or its length is 0
     */
    public static byte[] parseContainHeadData(byte[] headData, byte[] commandHead) {
        int lengthMsg = headData.length;
        int commandSize = commandHead.length;
        byte[] newConDataArray = null;
        int needLength = 0;
        for (int i = 0; i < lengthMsg; i++) {
            // Only bytes 0 and 1 (0x55) and the command byte commandHead[2] are compared; any
            // other header bytes are not checked.
            if (headData[i] == (byte) 0x55) {
                if (i + commandSize + 1 < lengthMsg) {
                    if (headData[i + 1] != (byte) 0x55) {
                        continue;
                    }
                    if (headData[i + 2] != commandHead[2]) {
                        continue;
                    }
                    needLength = ByteUtil.byte2int(headData[i + 3]);
                    // A zero length byte ends the search at once with null, even if a later frame
                    // in the buffer has a payload.
                    if (needLength == 0) {
                        return null;
                    }
                    newConDataArray = new byte[needLength];

                    // A frame is 55 55, command, length, payload, check byte and AA AA, so its
                    // size is the payload length plus 7. For example, a length of 10 gives 17
                    // bytes.
                    int commandLength = needLength + 7;
                    if (headData[i] == (byte) 0x55) {
                        if ((i + commandLength) <= lengthMsg) {
                            boolean isConBitDataTrue = true;
                            // The check byte is the XOR of the last header byte (the command), the
                            // length byte and the payload. It sits just before the closing AA AA.
                            int conBitSize = commandLength - commandSize - 2;
                            byte conBit = headData[(i + commandSize) - 1];
                            for (int j = 1; j < conBitSize; j++) {
                                conBit ^= headData[(i + commandSize - 1) + j];
                            }
                            if (!(conBit == headData[(i + commandSize + conBitSize) - 1]
                                    && headData[(i + commandSize) + conBitSize] == (byte) 0xAA
                                    && headData[(i + commandSize) + conBitSize + 1] == (byte) 0xAA)) {
                                isConBitDataTrue = false;
                            }
                            if (isConBitDataTrue) {
                                for (int j = 0; j < needLength; j++) {
                                    newConDataArray[j] = headData[(i + commandSize + 1 + j)];
                                }
                                return newConDataArray;
                            }
                        }
                    }
                }
            }
        }
        // A header that matched with no frame passing the check gives null too.
        return null;
    }

    /**
     * Analyze RFID data
     *
     * @param data        data that should contain the instruction
     * @param rfidCommand RFID command byte of the instruction header
     * @return RFID values keyed by name
     */
    private static HashMap<String, Object> parseContainRfidHeadData(byte[] data, byte rfidCommand) {
        // Success returns getRfidData on the whole copied buffer, not on the frame found at i, so
        // the fixed offsets there are right only when the frame starts at index 0.
        int length = data.length;
        byte[] dataByte = new byte[length];
        System.arraycopy(data, 0, dataByte, 0, data.length);
        //Cache raw data

        byte[] headData = dataByte;
        int lengthMsg = headData.length;
        int needLength = 0;
        for (int i = 0; i < lengthMsg; i++) {
            if (headData[i] == (byte) 0x55) {
                if (i + 3 + 1 < lengthMsg && headData[i + 1] == (byte) 0x55 && headData[i + 2] == rfidCommand) {
                    needLength = ByteUtil.byte2int(headData[i + 3]);
                }
            }
            // The length of the last matching header is kept for the following positions
            if (needLength == 0) break;
            int commandLength = 3 + 1 + needLength + 3;
            if (headData[i] == (byte) 0x55) {
                if ((i + commandLength) <= lengthMsg) {
                    boolean isConBitDataTrue = true;
                    int conBitSize = commandLength - 3 - 2;
                    byte conBit = headData[(i + 2 + 1) - 1];
                    for (int j = 1; j < conBitSize; j++) {
                        conBit ^= headData[(i + 2 + 1 - 1) + j];
                    }
                    if (!(conBit == headData[(i + 3 + conBitSize) - 1]
                            && headData[(i + 3) + conBitSize] == (byte) 0xAA
                            && headData[(i + 3) + conBitSize + 1] == (byte) 0xAA)) {
                        isConBitDataTrue = false;
                    }
                    if (isConBitDataTrue) {
                        return getRfidData(dataByte);
                    }
                }
            }
        }
        HashMap<String, Object> valueMap = new HashMap<String, Object>(7);
        setFailData(valueMap);
        valueMap.put("RfidDefaultState", -1);
        return valueMap;
    }

    /**
     * Get original RFID data
     *
     * @param dataByte Instruction data: uuid at bytes 4-11, then the bar code and the batch
     *                 serial number each preceded by its length, then paper metres and
     *                 consumables type
     * @return HashMap
     */
    private static HashMap<String, Object> getRfidData(byte[] dataByte) {
        HashMap<String, Object> rfidDataMap = new HashMap<String, Object>(7);
        int index = 4;
        if (dataByte.length <= 12) {
            return rfidFailData();
        }
        int barCodeLengthCheck = ByteUtil.byte2int(dataByte[12]);
        // These bounds checks guarantee that the bar code, the batch number and the 5 trailing
        // bytes after them fit inside the buffer.
        if (12 + barCodeLengthCheck + 1 >= dataByte.length) {
            return rfidFailData();
        }
        int batchSerialNumberLengthCheck = ByteUtil.byte2int(dataByte[12 + barCodeLengthCheck + 1]);
        if (12 + barCodeLengthCheck + 1 + batchSerialNumberLengthCheck + 1 + 1 + 1 + 1 + 1 >= dataByte.length) {
            return rfidFailData();
        }
        byte[] uuid = new byte[8];
        int m = 0;
        for (int k = index; k < index + 8; k++) {
            uuid[m++] = dataByte[k];
        }
        rfidDataMap.put("RfidUuid", ByteUtil.toHex(uuid));
        int barCodeLength = ByteUtil.byte2int(dataByte[12]);
        byte[] barCode = new byte[barCodeLength];
        m = 0;
        // Layout example: with a bar code length of 3 at byte 12, the bar code is bytes 13-15 and
        // the batch length is at byte 16.
        for (int k = 12 + 1; k < 12 + barCodeLength + 1; k++) {
            barCode[m++] = dataByte[k];
        }
        // The strings are decoded with the platform default charset.
        rfidDataMap.put("RfidBarCode", new String(barCode));
        int batchSerialNumberLength = ByteUtil.byte2int(dataByte[12 + barCodeLength + 1]);
        byte[] batchSerialNumber = new byte[batchSerialNumberLength];
        m = 0;
        for (int k = 12 + barCodeLength + 1 + 1; k < 12 + barCodeLength + 1 + batchSerialNumberLength + 1; k++) {
            batchSerialNumber[m++] = dataByte[k];
        }
        rfidDataMap.put("RfidBatchSerialNumber", new String(batchSerialNumber));

        int allPaperMetres = ByteUtil.byte2int(dataByte[12 + barCodeLength + 1 + batchSerialNumberLength + 1]);

        // The total and used paper metres are big-endian 16-bit values. The consumables type is
        // the single byte after them.
        rfidDataMap.put("RfidAllPaperMetres", allPaperMetres * 256 + ByteUtil.byte2int(dataByte[12 + barCodeLength + 1 + batchSerialNumberLength + 1 + 1]));
        rfidDataMap.put("RfidUsedPaperMetres", ByteUtil.byte2int(dataByte[12 + barCodeLength + 1 + batchSerialNumberLength + 1 + 1 + 1]) * 256 + ByteUtil.byte2int(dataByte[12 + barCodeLength + 1 + batchSerialNumberLength + 1 + 1 + 1 + 1]));
        rfidDataMap.put("RfidConsumablesType", ByteUtil.byte2int(dataByte[12 + barCodeLength + 1 + batchSerialNumberLength + 1 + 1 + 1 + 1 + 1]));
        rfidDataMap.put("RfidDefaultState", 0);
        return rfidDataMap;
    }

    private static HashMap<String, Object> rfidFailData() {
        HashMap<String, Object> valueMap = new HashMap<String, Object>(7);
        setFailData(valueMap);
        valueMap.put("RfidDefaultState", -1);
        return valueMap;
    }

    /**
     * Set the failure values of all RFID fields
     * RfidUuid "", RfidBarCode "", RfidBatchSerialNumber "",
     * RfidAllPaperMetres -1, RfidUsedPaperMetres -1, RfidConsumablesType -1
     *
     * @param valueMap map to fill
     */
    public static void setFailData(HashMap<String, Object> valueMap) {
        valueMap.put("RfidUuid", "");
        valueMap.put("RfidBarCode", "");
        valueMap.put("RfidBatchSerialNumber", "");
        valueMap.put("RfidAllPaperMetres", -1);
        valueMap.put("RfidUsedPaperMetres", -1);
        valueMap.put("RfidConsumablesType", -1);
    }

    /**
     * Get history data result table
     *
     * @param data     Printing history data
     * @param callback Callback
     */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] data, Callback callback, boolean isTspl) {
        ArrayList<PrintingHistoryData> printHistoryList = new ArrayList<PrintingHistoryData>();
        // HEAD_NOT_OPEN is checked before HEAD_NOT_CONNECTED, so a buffer containing both reports
        // -3.
        if (DataCheck.isContainData(data, PrinterCommands.HEAD_NOT_OPEN_RESPONSE)) {
            PrintingHistoryData printingHistoryData = new PrintingHistoryData();
            printingHistoryData.setAlreadyUsedNumberl(-3);
            printingHistoryData.setLimitNumber(-3);
            printingHistoryData.setUuId("-3");
            printHistoryList.add(printingHistoryData);
            return printHistoryList;
        } else if (DataCheck.isContainData(data, PrinterCommands.HEAD_NOT_CONNECTED_RESPONSE)) {
            PrintingHistoryData printingHistoryData = new PrintingHistoryData();
            printingHistoryData.setAlreadyUsedNumberl(-2);
            printingHistoryData.setLimitNumber(-2);
            printingHistoryData.setUuId("-2");
            printHistoryList.add(printingHistoryData);
            return printHistoryList;
        }

        int totalSize = 0;
        int msgHeadSize;
        int lengthMsg = data.length;
        for (int i = 0; i < lengthMsg; i++) {
            //Check whether it is a page packet (55 55 62) or the total count packet (55 55 63)
            if (i + 2 + 1 < lengthMsg) {
                if (data[i] == 0x55 && data[i + 1] == 0x55 && data[i + 2] == 0x62) {
                    // The packet size is the length byte plus 4 header bytes plus 3 trailer bytes.
                    // The data must be strictly longer than the packet, so a buffer holding
                    // exactly one packet is skipped.
                    msgHeadSize = ByteUtil.byte2int(data[i + 3]) + 4 + 3;
                    if (msgHeadSize >= lengthMsg || i + msgHeadSize > lengthMsg) {
                        continue;
                    }
                    byte[] newMsg = new byte[msgHeadSize];
                    System.arraycopy(data, i, newMsg, 0, newMsg.length);
                    getAnalyticalData(callback, printHistoryList, newMsg, isTspl);
                } else if (data[i] == 0x55 && data[i + 1] == 0x55 && data[i + 2] == 0x63) {
                    msgHeadSize = ByteUtil.byte2int(data[i + 3]) + 4 + 3;
                    if (msgHeadSize >= lengthMsg || i + msgHeadSize > lengthMsg) {
                        continue;
                    }
                    byte[] newMsg = new byte[msgHeadSize];
                    System.arraycopy(data, i, newMsg, 0, newMsg.length);
                    if (newMsg[0] == 0x55
                            && newMsg[1] == 0x55
                            && newMsg[2] == 0x63
                            && newMsg[newMsg.length - 1] == (byte) 0xAA
                            && newMsg[newMsg.length - 2] == (byte) 0xAA) {
                        // The total-count packet carries the record count in its first payload
                        // byte. Finding it ends the scan, so page packets after it are not read.
                        totalSize = ByteUtil.byte2int(newMsg[4]);
                        break;
                    }
                } else {
                    continue;
                }
                //Skip over the packet just handled
                i = msgHeadSize + i - 1;
            } else {
                break;
            }
        }
        // A shortfall of 0 to 2 records is accepted. With 3 or more missing, or more records than
        // announced, a -1 sentinel entry is appended. For example, a total of 10 with 8 parsed
        // passes, while 6 parsed adds the sentinel.
        int integer = totalSize - printHistoryList.size();
        if (integer >= 3 || integer < 0) {
            PrintingHistoryData printHistoryData = new PrintingHistoryData();
            printHistoryData.setAlreadyUsedNumberl(-1);
            printHistoryData.setLimitNumber(-1);
            printHistoryData.setUuId("-1");
            printHistoryList.add(printHistoryData);
        }
        return printHistoryList;
    }
}
