/*
 * Builds the raw command frames written to the printer, as byte arrays or, for data packets, byte
 * lists. Most builders share one layout: 0x55 0x55, a command byte, parameter bytes, a check, then
 * 0xAA 0xAA. In the fixed-size builders, byte 3 holds the count of parameter bytes that follow it.
 * The check is either one XOR byte over everything from the command byte to the last parameter,
 * the rule NiimbotSppPacket.read verifies, or four CRC32 bytes built by
 * generateCyclicRedundancyCheckValue, getCheckDataValue and
 * cyclicRedundancyCheckStringToInstruction, in that order. Every method is static and the class
 * has no fields, so calls need no particular order.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.SdkLogger;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Instruction Data Generator
 */
public class DataGenerator {

    /**
     * Convert CRC string to a four digit hexadecimal command
     *
     * @param checkDataStr CRC value
     * @return Four digit hexadecimal command
     */
    private static byte[] cyclicRedundancyCheckStringToInstruction(String checkDataStr) {
        SdkLogger.debug(DataGenerator.class.getSimpleName(), "cyclicRedundancyCheckStringToInstruction", "checkDataStr:" + checkDataStr);

        // The string must hold at least eight hex digits, as getCheckDataValue pads it, and each
        // pair becomes one byte, most significant first: "00001a2b" gives 00 00 1A 2B. A shorter
        // string makes substring throw, and a non-hex character makes parseInt throw
        // NumberFormatException.
        byte[] instruction = new byte[checkDataStr.length() / 2];
        String part1 = checkDataStr.substring(0, 2);
        String part2 = checkDataStr.substring(2, 4);
        String part3 = checkDataStr.substring(4, 6);
        String part4 = checkDataStr.substring(6);

        instruction[0] = (byte) Integer.parseInt(part1, 16);
        instruction[1] = (byte) Integer.parseInt(part2, 16);
        instruction[2] = (byte) Integer.parseInt(part3, 16);
        instruction[3] = (byte) Integer.parseInt(part4, 16);

        return instruction;
    }

    /**
     * Generate error response command
     *
     * @param errorCode error code
     * @return abnormal response command
     */
    public static byte[] generateAbnormalResponse(int errorCode) {
        // Eight bytes: head, command 0xDB, count 1, the code byte, the XOR check, then the tail.
        byte[] errorInstruction = new byte[8];

        errorInstruction[0] = (byte) 0x55;
        errorInstruction[1] = (byte) 0x55;
        errorInstruction[2] = (byte) 0xDB;
        errorInstruction[3] = (byte) 0x01;

        // Only the listed codes are encoded, each as the same value in byte 4; any other code
        // falls to default and leaves byte 4 at 0.
        switch (errorCode) {
            case 1:
                errorInstruction[4] = (byte) 0x01;
                break;
            case 2:
                errorInstruction[4] = (byte) 0x02;
                break;
            case 3:
                errorInstruction[4] = (byte) 0x03;
                break;
            case 4:
                errorInstruction[4] = (byte) 0x04;
                break;
            case 5:
                errorInstruction[4] = (byte) 0x05;
                break;
            case 6:
                errorInstruction[4] = (byte) 0x06;
                break;
            case 7:
                errorInstruction[4] = (byte) 0x07;
                break;
            case 8:
                errorInstruction[4] = (byte) 0x08;
                break;
            case 10:
                errorInstruction[4] = (byte) 0x0A;
                break;
            case 14:
                errorInstruction[4] = (byte) 0x0E;
                break;
            case 15:
                errorInstruction[4] = (byte) 0x0F;
                break;
            case 17:
                errorInstruction[4] = (byte) 0x11;
                break;
            default:
                break;
        }

        // Example: code 10 gives 0xDB ^ 0x01 ^ 0x0A = 0xD0.
        errorInstruction[5] = (byte) (errorInstruction[2] ^ errorInstruction[3] ^ errorInstruction[4]);  //异或校验
        errorInstruction[6] = (byte) 0xAA;
        errorInstruction[7] = (byte) 0xAA;

        return errorInstruction;
    }

    /**
     * Generate check data command
     *
     * @param paperLength   Label length
     * @param dataTransWork Current working mode
     * @return Check data command
     */
    public static byte[] generateCheckData(int paperLength, int dataTransWork) {
        byte[] checkInstruction = new byte[10];

        checkInstruction[0] = (byte) 0x55;
        checkInstruction[1] = (byte) 0x55;
        // Mode 2 selects command 0x86 and every other mode selects 0xD3; both carry three
        // parameter bytes.
        if (dataTransWork == 2) {
            checkInstruction[2] = (byte) 0x86;
            checkInstruction[3] = (byte) 0x03;
        } else {
            checkInstruction[2] = (byte) 0xD3;
            checkInstruction[3] = (byte) 0x03;
        }
        // Bytes 4-5 hold paperLength - 1 as a big-endian 16-bit value, so 300 gives 299 = 0x01
        // 0x2B. This is exact only for paperLength 1 to 65536; 0 gives -1, stored as 0x00 0xFF.
        checkInstruction[4] = (byte) ((paperLength - 1) / 256);
        checkInstruction[5] = (byte) ((paperLength - 1) % 256);
        // Byte 6 is 0x00 only for mode 1; modes 0, 2 and any other value send 0x01, while the
        // resend builders send 0x02.
        if (dataTransWork == 1) {
            checkInstruction[6] = (byte) 0x00;
        } else {
            checkInstruction[6] = (byte) 0x01;
        }
        // Example: mode 1 with paperLength 300 gives 0xD3 ^ 0x03 ^ 0x01 ^ 0x2B ^ 0x00 = 0xFA.
        checkInstruction[7] = (byte) (checkInstruction[2] ^ checkInstruction[3] ^ checkInstruction[4] ^ checkInstruction[5] ^ checkInstruction[6]);  //异或校验
        checkInstruction[8] = (byte) 0xAA;
        checkInstruction[9] = (byte) 0xAA;

        return checkInstruction;
    }

    /**
     * Generate check data command for 200-byte packets
     *
     * @param paperLength   Label length
     * @param dataTransWork Current working mode
     * @return Check data command
     */
    public static byte[] generateCheckData200(int paperLength, int dataTransWork) {
        byte[] checkInstruction = new byte[10];

        checkInstruction[0] = (byte) 0x55;
        checkInstruction[1] = (byte) 0x55;
        if (dataTransWork == 2) {
            checkInstruction[2] = (byte) 0x86;
            checkInstruction[3] = (byte) 0x03;
        } else {
            checkInstruction[2] = (byte) 0xD3;
            checkInstruction[3] = (byte) 0x03;
        }
        // Same as generateCheckData except the count is paperLength * 200 - 1, so 3 gives 599 =
        // 0x02 0x57. It fits in two bytes only up to paperLength 327, since 328 * 200 exceeds
        // 65536.
        checkInstruction[4] = (byte) (((paperLength * 200) - 1) / 256);
        checkInstruction[5] = (byte) (((paperLength * 200) - 1) % 256);
        if (dataTransWork == 1) {
            checkInstruction[6] = (byte) 0x00;
        } else {
            checkInstruction[6] = (byte) 0x01;
        }
        checkInstruction[7] = (byte) (checkInstruction[2] ^ checkInstruction[3] ^ checkInstruction[4] ^ checkInstruction[5] ^ checkInstruction[6]);  //异或校验
        checkInstruction[8] = (byte) 0xAA;
        checkInstruction[9] = (byte) 0xAA;

        return checkInstruction;
    }

    /**
     * Generate check data command for 200-byte packets, resend mode
     *
     * @param paperLength Label Length Resend
     * @return Check data command, resend mode
     */
    public static byte[] generateCheckData200DataResend(int paperLength) {
        byte[] checkInstruction = new byte[10];

        checkInstruction[0] = (byte) 0x55;
        checkInstruction[1] = (byte) 0x55;
        checkInstruction[2] = (byte) 0xD3;
        checkInstruction[3] = (byte) 0x03;
        checkInstruction[4] = (byte) (((paperLength * 200) - 1) / 256);
        checkInstruction[5] = (byte) (((paperLength * 200) - 1) % 256);
        // The resend builders always use command 0xD3 and mode byte 0x02, whatever the working
        // mode is.
        checkInstruction[6] = (byte) 0x02;
        checkInstruction[7] = (byte) (checkInstruction[2] ^ checkInstruction[3] ^ checkInstruction[4] ^ checkInstruction[5] ^ checkInstruction[6]);  //异或校验
        checkInstruction[8] = (byte) 0xAA;
        checkInstruction[9] = (byte) 0xAA;

        return checkInstruction;
    }

    /**
     * Generate check data command, resend mode
     *
     * @param paperLength Label Length Resend
     * @return Check data command, resend mode
     */
    public static byte[] generateCheckDataDataResend(int paperLength) {
        byte[] checkInstruction = new byte[10];

        checkInstruction[0] = (byte) 0x55;
        checkInstruction[1] = (byte) 0x55;
        checkInstruction[2] = (byte) 0xD3;
        checkInstruction[3] = (byte) 0x03;
        // Unlike generateCheckData200DataResend, this uses paperLength - 1 directly rather than
        // paperLength * 200 - 1.
        checkInstruction[4] = (byte) ((paperLength - 1) / 256);
        checkInstruction[5] = (byte) ((paperLength - 1) % 256);
        checkInstruction[6] = (byte) 0x02;
        checkInstruction[7] = (byte) (checkInstruction[2] ^ checkInstruction[3] ^ checkInstruction[4] ^ checkInstruction[5] ^ checkInstruction[6]);  //异或校验
        checkInstruction[8] = (byte) 0xAA;
        checkInstruction[9] = (byte) 0xAA;

        return checkInstruction;
    }

    /**
     * Generate CRC Check Code
     *
     * @param dataInstruction Data Instruction
     * @return CRC Check Code
     */
    public static byte[] generateCyclicRedundancyCheck(byte[] dataInstruction) {
        // A null input returns null rather than throwing, so the caller gets no frame to write.
        if (dataInstruction == null) {
            return null;
        }

        byte[] destArr = new byte[dataInstruction.length + 6];
        // The CRC skips the first two bytes, so it covers the command and everything after the
        // head. Input shorter than two bytes makes copyOfRange throw, and exactly two bytes gives
        // the CRC of nothing, 00 00 00 00.
        byte[] checkData = Arrays.copyOfRange(dataInstruction, 2, dataInstruction.length);
        byte[] checkDataInstruction = generateCyclicRedundancyCheckInstruction(checkData);

        System.arraycopy(dataInstruction, 0, destArr, 0, dataInstruction.length);
        // The input is copied unchanged and the four CRC bytes follow it, most significant first.
        // The 0xAA 0xAA tail comes last, which is why destArr is six bytes longer than the input.
        destArr[dataInstruction.length] = checkDataInstruction[0];
        destArr[dataInstruction.length + 1] = checkDataInstruction[1];
        destArr[dataInstruction.length + 2] = checkDataInstruction[2];
        destArr[dataInstruction.length + 3] = checkDataInstruction[3];
        destArr[dataInstruction.length + 4] = (byte) 0xAA;
        destArr[dataInstruction.length + 5] = (byte) 0xAA;

        return destArr;
    }

    /**
     * Generate CRC Hex Check Codes
     *
     * @param dataInstruction Data Instruction
     * @return Four digit hexadecimal command
     */
    public static byte[] generateCyclicRedundancyCheckInstruction(byte[] dataInstruction) {
        // For any non-null input the result has four bytes: the CRC32 value is below 2^32, so it
        // pads to exactly eight hex digits.
        String checkDataStr = generateCyclicRedundancyCheckValue(dataInstruction);

        return cyclicRedundancyCheckStringToInstruction(checkDataStr);
    }

    /**
     * Generate CRC Check Code Instructions
     *
     * @param checkDataStr CRC Value
     * @return CRC Check Code Instructions
     */
    public static byte[] generateCyclicRedundancyCheckSendInstruction(String checkDataStr) {
        // Layout: head, command 0x91, fixed bytes 0x00 0x00 0x04, the four bytes decoded from
        // checkDataStr at 6-9, a CRC32 of bytes 2-9 at 10-13, and the tail at 14-15.
        byte[] checkInstruction = new byte[16];

        checkInstruction[0] = (byte) 0x55;
        checkInstruction[1] = (byte) 0x55;
        checkInstruction[2] = (byte) 0x91;
        checkInstruction[3] = (byte) 0x00;
        checkInstruction[4] = (byte) 0x00;
        checkInstruction[5] = (byte) 0x04;

        String value = getCheckDataValue(checkDataStr);
        // Only an eight-digit value is encoded. A string longer than eight characters is not
        // padded and fails this test, and the method then returns the head and four fixed bytes
        // with bytes 6-15 left at zero.
        if (value.length() == 8) {
            byte[] checkData = cyclicRedundancyCheckStringToInstruction(value);
            System.arraycopy(checkData, 0, checkInstruction, 6, checkData.length);
            byte[] paramInstruction = new byte[checkData.length + 4];
            // paramInstruction is bytes 2-9, from the command through the copied CRC, eight bytes
            // in all. Their own CRC is written right after them at index 10.
            System.arraycopy(checkInstruction, 2, paramInstruction, 0, paramInstruction.length);
            byte[] cyclicRedundancyCheckInstruction = generateCyclicRedundancyCheckInstruction(paramInstruction);
            System.arraycopy(cyclicRedundancyCheckInstruction, 0, checkInstruction, paramInstruction.length + 2, 4);
            checkInstruction[14] = (byte) 0xAA;
            checkInstruction[15] = (byte) 0xAA;
        }

        return checkInstruction;
    }

    /**
     * Get Data's CRC Value
     *
     * @param value Value
     * @return CRC Value
     */
    public static String generateCyclicRedundancyCheckValue(byte[] value) {
        CRC32 crc32 = new CRC32();
        // java.util.zip.CRC32 is the standard CRC-32, and getValue returns it unsigned in a long.
        crc32.update(value);

        // Long.toHexString drops leading zeros and uses lowercase letters, so the value is padded:
        // 0x1A2B becomes "1a2b", then "00001a2b".
        return getCheckDataValue(Long.toHexString(crc32.getValue()));
    }

    /**
     * Left-pad the check data string with zeros to eight characters
     * @param checkDataStr dataStr
     * @return Values
     */
    public static String getCheckDataValue(String checkDataStr){
        int strLength = checkDataStr.length();
        StringBuilder value = new StringBuilder();
        // An eight-character string is returned unchanged, and so is a longer one, because 8 -
        // strLength is then zero or negative and the loop does not run.
        for (int i = 0; i < 8 - strLength; i++) {
            value.append('0');
        }
        value.append(checkDataStr);

        return value.toString();
    }


    /**
     * Request Printer Information
     *
     * @param printerInfoType Request Printer Information Type
     * @return Obtain Printer Information Instructions
     */
    public static byte[] generateGetPrinterInfoType(int printerInfoType) {
        byte[] getInstruction = new byte[8];

        getInstruction[0] = (byte) 0x55;
        getInstruction[1] = (byte) 0x55;
        getInstruction[2] = (byte) 0x40;
        getInstruction[3] = (byte) 0x01;

        // Types 1 to 15 are copied into byte 4 unchanged. Any other type leaves byte 4 at 0 but
        // still yields a complete frame, with check 0x40 ^ 0x01 = 0x41.
        switch (printerInfoType) {
            case 1:
                getInstruction[4] = (byte) 0x01;
                break;
            case 2:
                getInstruction[4] = (byte) 0x02;
                break;
            case 3:
                getInstruction[4] = (byte) 0x03;
                break;
            case 4:
                getInstruction[4] = (byte) 0x04;
                break;
            case 5:
                getInstruction[4] = (byte) 0x05;
                break;
            case 6:
                getInstruction[4] = (byte) 0x06;
                break;
            case 7:
                getInstruction[4] = (byte) 0x07;
                break;
            case 8:
                getInstruction[4] = (byte) 0x08;
                break;
            case 9:
                getInstruction[4] = (byte) 0x09;
                break;
            case 10:
                getInstruction[4] = (byte) 0x0A;
                break;
            case 11:
                getInstruction[4] = (byte) 0x0B;
                break;
            case 12:
                getInstruction[4] = (byte) 0x0C;
                break;
            case 13:
                getInstruction[4] = (byte) 0x0D;
                break;
            case 14:
                getInstruction[4] = (byte) 0x0E;
                break;
            case 15:
                getInstruction[4] = (byte) 0x0F;
                break;
            default:
                break;
        }

        // Example: type 1 gives 0x40 ^ 0x01 ^ 0x01 = 0x40, so the frame is 55 55 40 01 01 40 AA
        // AA.
        getInstruction[5] = (byte) (getInstruction[2] ^ getInstruction[3] ^ getInstruction[4]);  //异或校验
        getInstruction[6] = (byte) 0xAA;
        getInstruction[7] = (byte) 0xAA;

        return getInstruction;
    }

    /**
     * Generate instructions for general protocol data packets
     *
     * @param checkInstruction          Check Instruction holding the packet number
     * @param dataTransWork             Current working mode
     * @param dataPacketInstruction     Data Packet Instructions
     * @param dataPacketInstructionHalf Total data length
     * @return Data Packet Command
     */
    public static List<Byte> generateSendInstructionWithBbc(byte[] checkInstruction, int dataTransWork,
                                                            byte[] dataPacketInstruction, int dataPacketInstructionHalf) {
        List<Byte> dataPacketInstructionList = new ArrayList<>();
        int startIndex;
        int endIndex;

        // The packet number is read from bytes 3 and 4 of checkInstruction, byte 3 high. It
        // selects which 200-byte slice of dataPacketInstruction is sent.
        int packetNo = ByteUtil.byte2int(checkInstruction[3]) * 256 + ByteUtil.byte2int(checkInstruction[4]);

        dataPacketInstructionList.add((byte) 0x55);
        dataPacketInstructionList.add((byte) 0x55);

        byte bbc = (byte) 0x00;
        // Any non-zero mode ignores the data and packet number and sends the fixed frame 55 55 9C
        // 00 00 01 01. Its check 0x9C is the XOR of those five body bytes, because the two 0x01
        // cancel.
        if (dataTransWork != 0) {
            dataPacketInstructionList.add((byte) 0x9C);
            dataPacketInstructionList.add((byte) 0x00);
            dataPacketInstructionList.add((byte) 0x00);
            dataPacketInstructionList.add((byte) 0x01);
            dataPacketInstructionList.add((byte) 0x01);
            bbc = (byte) 0x9C;
        } else {
            dataPacketInstructionList.add((byte) 0x9B);
            dataPacketInstructionList.add(checkInstruction[3]);
            dataPacketInstructionList.add(checkInstruction[4]);

            // The slice runs from packetNo*200 up to, but not including, the smaller of
            // (packetNo+1)*200 and the total. With a total of 450, packet 1 sends bytes 200-399
            // with length 200, and packet 2 sends bytes 400-449 with length 50. If the end exactly
            // equals the total, the else branch still gives 200.
            endIndex = (packetNo + 1) * 200;
            if (endIndex < dataPacketInstructionHalf) {
                dataPacketInstructionList.add((byte) 200);
            } else {
                dataPacketInstructionList.add((byte) (dataPacketInstructionHalf - packetNo * 200));
                endIndex = dataPacketInstructionHalf;
            }

            // Index 5 of the list is the length byte just added. The XOR therefore starts from the
            // command, the packet number and the length, and the loop folds in each data byte.
            bbc = (byte) ((byte) 0x9B ^ checkInstruction[3] ^ checkInstruction[4] ^ dataPacketInstructionList.get(5));
            startIndex = packetNo * 200;
            for (int i = startIndex; i < endIndex; i++) {
                dataPacketInstructionList.add(dataPacketInstruction[i]);
                bbc = (byte) (bbc ^ dataPacketInstruction[i]);
            }
        }

        dataPacketInstructionList.add(bbc);
        dataPacketInstructionList.add((byte) 0xAA);
        dataPacketInstructionList.add((byte) 0xAA);

        return dataPacketInstructionList;
    }

    /**
     * Generate Data Packet Command Using CRC Check Digit
     *
     * @param checkInstruction          Check Instruction holding the packet number
     * @param dataTransWork             Current working mode
     * @param dataPacketInstruction     Data Packet Instructions
     * @param dataPacketInstructionHalf Total data length
     * @return Data Packet Command
     */
    public static List<Byte> generateSendInstructionWithCrc(byte[] checkInstruction, int dataTransWork,
                                                            byte[] dataPacketInstruction, int dataPacketInstructionHalf) {
        List<Byte> dataPacketInstructionList = new ArrayList<>();
        int packetNo = ByteUtil.byte2int(checkInstruction[3]) * 256 + ByteUtil.byte2int(checkInstruction[4]);
        byte[] bbcByteArray;

        dataPacketInstructionList.add((byte) 0x55);
        dataPacketInstructionList.add((byte) 0x55);
        if (dataTransWork != 0) {
            dataPacketInstructionList.add((byte) 0x9C);
            dataPacketInstructionList.add((byte) 0x00);
            dataPacketInstructionList.add((byte) 0x00);
            dataPacketInstructionList.add((byte) 0x01);
            dataPacketInstructionList.add((byte) 0x01);

            // The fixed frame's CRC covers the same five body bytes that were just added to the
            // list.
            byte[] needCheckBytes = {((byte) 0x9C), ((byte) 0x00), ((byte) 0x00), ((byte) 0x01), ((byte) 0x01)};
            byte[] crcByteArray = generateCyclicRedundancyCheckInstruction(needCheckBytes);
            dataPacketInstructionList.add(crcByteArray[0]);
            dataPacketInstructionList.add(crcByteArray[1]);
            dataPacketInstructionList.add(crcByteArray[2]);
            // The fourth CRC byte passes through bbcByteArray and is appended after the branch.
            // Both branches therefore end with four CRC bytes and then 0xAA 0xAA, three bytes
            // longer than the XOR variant.
            bbcByteArray = new byte[]{crcByteArray[3]};
        } else {
            dataPacketInstructionList.add((byte) 0x9B);
            dataPacketInstructionList.add(checkInstruction[3]);
            dataPacketInstructionList.add(checkInstruction[4]);

            int startIndex;
            int endIndex = (packetNo + 1) * 200;
            if (endIndex < dataPacketInstructionHalf) {
                dataPacketInstructionList.add((byte) 200);
            } else {
                dataPacketInstructionList.add((byte) (dataPacketInstructionHalf - packetNo * 200));
                endIndex = dataPacketInstructionHalf;
            }

            startIndex = packetNo * 200;
            // needCheckBytes mirrors the frame body: command, the two packet-number bytes, the
            // length, then the slice. Its size is therefore the slice length plus 4.
            byte[] needCheckBytes = new byte[endIndex - startIndex + 4];
            needCheckBytes[0] = (byte) 0x9B;
            needCheckBytes[1] = checkInstruction[3];
            needCheckBytes[2] = checkInstruction[4];
            needCheckBytes[3] = dataPacketInstructionList.get(5);
            for (int i = startIndex; i < endIndex; i++) {
                dataPacketInstructionList.add(dataPacketInstruction[i]);
                needCheckBytes[i - startIndex + 4] = dataPacketInstruction[i];
            }

            byte[] crcByteArray = generateCyclicRedundancyCheckInstruction(needCheckBytes);
            dataPacketInstructionList.add(crcByteArray[0]);
            dataPacketInstructionList.add(crcByteArray[1]);
            dataPacketInstructionList.add(crcByteArray[2]);
            bbcByteArray = new byte[]{crcByteArray[3]};
        }

        dataPacketInstructionList.add(bbcByteArray[0]);
        dataPacketInstructionList.add((byte) 0xAA);
        dataPacketInstructionList.add((byte) 0xAA);

        return dataPacketInstructionList;
    }

    /**
     * Set the number of sent prints
     *
     * @param printQuantity Total number of prints
     * @return Print Quantity Command
     */
    public static byte[] generateSendPrintQuantity(int printQuantity) {
        byte[] sendPrintQuantityByteArray = new byte[9];

        sendPrintQuantityByteArray[0] = (byte) 0x55;
        sendPrintQuantityByteArray[1] = (byte) 0x55;
        sendPrintQuantityByteArray[2] = (byte) 0x15;
        sendPrintQuantityByteArray[3] = (byte) 0x02;
        // The quantity is big-endian in two bytes, so 300 gives 0x01 0x2C with check 0x15 ^ 0x02 ^
        // 0x01 ^ 0x2C = 0x3A. Only 0 to 65535 is represented exactly.
        sendPrintQuantityByteArray[4] = (byte) (printQuantity / 256);
        sendPrintQuantityByteArray[5] = (byte) (printQuantity % 256);
        sendPrintQuantityByteArray[6] = (byte) (sendPrintQuantityByteArray[2] ^ sendPrintQuantityByteArray[3] ^ sendPrintQuantityByteArray[4] ^
                sendPrintQuantityByteArray[5]);  //异或校验
        sendPrintQuantityByteArray[7] = (byte) 0xAA;
        sendPrintQuantityByteArray[8] = (byte) 0xAA;

        return sendPrintQuantityByteArray;
    }

    /**
     * Update firmware command
     *
     * @param isLipstickMac Lipstick Mac
     * @param swVersionStr  Software Version Number
     * @return Update firmware command
     */
    public static byte[] generateUpdateFirmwareInstruction(boolean isLipstickMac, String swVersionStr) {
        byte[] getInstruction = new byte[9];

        getInstruction[0] = (byte) 0x55;
        getInstruction[1] = (byte) 0x55;
        // The flag only switches the command byte between 0xF7 and 0xF5; the rest of the frame is
        // the same.
        if (isLipstickMac) {
            getInstruction[2] = (byte) 0xF7;
        } else {
            getInstruction[2] = (byte) 0xF5;
        }
        getInstruction[3] = (byte) 0x02;
        // The version needs at least two dot-separated integer parts, and "3.12" gives bytes 0x03
        // 0x0C. Extra parts are ignored, and a missing dot throws ArrayIndexOutOfBoundsException.
        // A non-number throws NumberFormatException, and so does null, which String.valueOf turns
        // into "null".
        String[] versionArray = String.valueOf(swVersionStr).split("\\.");
        int firstVersion = Integer.parseInt(versionArray[0]);
        int lastVersion = Integer.parseInt(versionArray[1]);

        getInstruction[4] = (byte) firstVersion;
        getInstruction[5] = (byte) lastVersion;

        getInstruction[6] = (byte) (getInstruction[2] ^ getInstruction[3] ^ getInstruction[4] ^ getInstruction[5]);  //异或校验
        getInstruction[7] = (byte) 0xAA;
        getInstruction[8] = (byte) 0xAA;

        return getInstruction;
    }

    /**
     * Upgrade Firmware Check Command Get Firmware Upgrade Result
     *
     * @param checkTimes    Check Times
     * @param isLipstickMac Lipstick Mac
     * @return Get Firmware Update Result Command
     */
    public static byte[] generateUpdateFirmwareInstructionCheck(int checkTimes, boolean isLipstickMac) {
        byte[] getInstruction = new byte[8];

        getInstruction[0] = (byte) 0x55;
        getInstruction[1] = (byte) 0x55;
        // The flag selects 0xF8 or 0xF6, matching the 0xF7/0xF5 choice in
        // generateUpdateFirmwareInstruction.
        if (isLipstickMac) {
            getInstruction[2] = (byte) 0xF8;
        } else {
            getInstruction[2] = (byte) 0xF6;
        }
        getInstruction[3] = (byte) 0x01;

        // Byte 4 is 0x01 only on the first check, when checkTimes is 0, and 0x00 on every later
        // one.
        if (checkTimes == 0) {
            getInstruction[4] = (byte) 0x01;
        } else {
            getInstruction[4] = (byte) 0x00;
        }

        // Example: checkTimes 0 without the flag gives 0xF6 ^ 0x01 ^ 0x01 = 0xF6.
        getInstruction[5] = (byte) (getInstruction[2] ^ getInstruction[3] ^ getInstruction[4]);  //XOR Check
        getInstruction[6] = (byte) 0xAA;
        getInstruction[7] = (byte) 0xAA;

        return getInstruction;
    }
}
