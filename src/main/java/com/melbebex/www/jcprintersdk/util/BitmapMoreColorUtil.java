/*
 * Turns a page stored as one byte per pixel (0, 1, or any other value for an absent pixel) into
 * line packets for the printer. getPacketData walks the rows, merges runs of identical rows and
 * cuts the page into packets of at most packetRows rows. Each run goes to dealRowBtPostData, which
 * reads the split made by getGrayPointLine and picks an encoding: a short payload-free packet, a
 * point list or bitmap when only one kind of pixel is present, or a presence map with colour bits
 * when both are. Every packet starts with two 85 bytes, ends with two 170 bytes and carries an XOR
 * checksum of the bytes from 138 through the payload. The packet size lives in a static field that
 * each getPacketData call overwrites.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.PacketDataHelper;
import com.melbebex.www.jcprintersdk.PageData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BitmapMoreColorUtil {
    /**
     * Rows per packet, used by the modulo checks in getPacketData; it is static, so each
     * getPacketData call replaces the value for all later calls.
     */
    private static int CHECK_FOR_200 = 200;

    /**
     * pointLine is the three lists from getGrayPointLine: index 0 holds the 0-valued pixels, 1 all
     * pixels, 2 the 1-valued pixels; row and rowCount give the first row and how many identical
     * rows the packet covers.
     */
    private static List<Byte> dealRowBtPostData(int row, int rowCount, List<List<PacketDataHelper.PixelPoint>> pointLine, int maxWidth) {
        List<PacketDataHelper.PixelPoint> zeroPoints = pointLine.get(0);
        List<PacketDataHelper.PixelPoint> onePoints = pointLine.get(2);
        // The row number is sent big-endian in two bytes: row 300 gives high 1, low 44.
        byte rowHigh = (byte) (row / 256);
        byte rowLow = (byte) (row % 256);
        // No 0 or 1 pixels at all gives the short packet with mode 0; only one kind gives a
        // coordinate packet with mode 2 for 0 pixels or mode 1 for 1 pixels; both kinds give the
        // pattern packet.
        return (zeroPoints.size() == 0 && onePoints.size() == 0) ? generateBlankLineData(rowCount, rowHigh, rowLow, 0) : (zeroPoints.size() == 0 || onePoints.size() == 0) ?
                generateCoordinateData(zeroPoints.size() != 0 ? zeroPoints : onePoints, pointLine.get(1), rowCount, rowHigh, rowLow, maxWidth, zeroPoints.size() != 0 ? 2 : 1) :
                generateDataPatternData(pointLine, rowCount, rowHigh, rowLow, maxWidth);
    }

    /**
     * Fixed 12-byte packet with no pixel payload; the length byte 5 counts mode, the 132 byte, the
     * two row bytes and rowCount, and only the low 8 bits of rowCount are sent.
     */
    public static List<Byte> generateBlankLineData(int rowCount, byte rowHigh, byte rowLow, int mode) {
        List<Byte> packet = new ArrayList<>();
        packet.add((byte) 85);
        packet.add((byte) 85);
        packet.add((byte) 138);
        packet.add((byte) 5);
        byte modeByte = (byte) mode;
        packet.add(Byte.valueOf(modeByte));
        packet.add((byte) 132);
        packet.add(Byte.valueOf(rowHigh));
        packet.add(Byte.valueOf(rowLow));
        packet.add(Byte.valueOf((byte) rowCount));
        // XOR over every byte from 138 to rowCount; rowHigh and rowLow widen to int with their
        // sign, but the final cast keeps only the low 8 bits, which are unaffected.
        packet.add(Byte.valueOf((byte) (138 ^ 5 ^ modeByte ^ 132 ^ rowHigh ^ rowLow ^ rowCount)));
        packet.add((byte) 170);
        packet.add((byte) 170);
        return packet;
    }

    /**
     * points is the one non-empty kind of pixel and allPoints the whole row; more than 6 points go
     * out as a bitmap (or as the short packet when they fill the row), 6 or fewer as the bytes
     * from packPoints.
     */
    private static List<Byte> generateCoordinateData(List<PacketDataHelper.PixelPoint> points, List<PacketDataHelper.PixelPoint> allPoints, int rowCount, byte rowHigh, byte rowLow, int maxWidth, int mode) {
        byte checksum;
        List<Byte> packet;
        if (points.size() > 6) {
            // points is drawn from allPoints, so equal sizes mean every pixel of the row is this
            // kind.
            if (points.size() == allPoints.size()) {
                return generateBlankLineData(rowCount, rowHigh, rowLow, mode);
            }
            byte[] pointByData = getPointByData(allPoints, maxWidth, mode);
            // Pads the 0/1 array to whole bytes for ByteUtil.getString: 10 pixels get 6 zeros and
            // pack into 2 bytes.
            int remainder = pointByData.length % 8;
            if (remainder != 0) {
                int padding = 8 - remainder;
                ByteBuffer buffer = ByteBuffer.allocate(pointByData.length + padding);
                buffer.put(pointByData);
                for (int j = 0; j < padding; j++) {
                    buffer.put((byte) 0);
                }
                pointByData = buffer.array();
            }
            List<Integer> string = ByteUtil.getString(pointByData);
            // The length byte counts the five fields from mode to rowCount plus the payload, so 2
            // payload bytes give 7.
            int size = string.size() + 5;
            List<Byte> bitmapPacket = new ArrayList<>();
            bitmapPacket.add((byte) 85);
            bitmapPacket.add((byte) 85);
            bitmapPacket.add((byte) 138);
            bitmapPacket.add(Byte.valueOf((byte) size));
            byte modeByte = (byte) mode;
            bitmapPacket.add(Byte.valueOf(modeByte));
            bitmapPacket.add((byte) 133);
            bitmapPacket.add(Byte.valueOf(rowHigh));
            bitmapPacket.add(Byte.valueOf(rowLow));
            bitmapPacket.add(Byte.valueOf((byte) rowCount));
            checksum = (byte) (((((modeByte ^ 138 ^ size) ^ 133) ^ rowHigh) ^ rowLow) ^ rowCount);
            for (int i = 0; i < string.size(); i++) {
                // getString yields values from 0 to 255, so element 3 of the big-endian array
                // holds the whole value.
                bitmapPacket.add(Byte.valueOf(ByteUtil.int2ByteArray(string.get(i).intValue())[3]));
                checksum ^= ByteUtil.int2ByteArray(string.get(i).intValue())[3];
            }
            packet = bitmapPacket;
        } else {
            byte[] packPoints = PacketDataHelper.packPoints(points, maxWidth);
            // Same length rule as the bitmap branch: the packed bytes plus the five fields from
            // mode to rowCount.
            int packedLength = packPoints.length + 5;
            packet = new ArrayList<>();
            packet.add((byte) 85);
            packet.add((byte) 85);
            packet.add((byte) 138);
            packet.add(Byte.valueOf((byte) packedLength));
            byte modeByte = (byte) mode;
            packet.add(Byte.valueOf(modeByte));
            packet.add((byte) 131);
            packet.add(Byte.valueOf(rowHigh));
            packet.add(Byte.valueOf(rowLow));
            packet.add(Byte.valueOf((byte) rowCount));
            checksum = (byte) (((((modeByte ^ 138 ^ packedLength) ^ 131) ^ rowHigh) ^ rowLow) ^ rowCount);
            for (byte value : packPoints) {
                packet.add(Byte.valueOf(value));
                checksum = (byte) (checksum ^ value);
            }
        }
        // Both branches end alike: the checksum, then the two 170 trailer bytes.
        packet.add(Byte.valueOf(checksum));
        packet.add((byte) 170);
        packet.add((byte) 170);
        return packet;
    }

    /**
     * Used when a row holds both 0 and 1 pixels; this layout has no mode byte, so the length
     * counts four fields (the 3 byte, two row bytes, rowCount) plus the payload.
     */
    private static List<Byte> generateDataPatternData(List<List<PacketDataHelper.PixelPoint>> pointLine, int rowCount, byte rowHigh, byte rowLow, int maxWidth) {
        // The payload is the presence bitmap followed by the colour bits of each non-empty 8-pixel
        // group, packed 8 bits to a byte.
        List<Integer> string = ByteUtil.getString(getPointPositionByData(pointLine, maxWidth));
        int size = string.size() + 4;
        List<Byte> packet = new ArrayList<>();
        packet.add((byte) 85);
        packet.add((byte) 85);
        packet.add((byte) 138);
        packet.add(Byte.valueOf((byte) size));
        packet.add((byte) 3);
        packet.add(Byte.valueOf(rowHigh));
        packet.add(Byte.valueOf(rowLow));
        packet.add(Byte.valueOf((byte) rowCount));
        // The checksum is kept as an int and cast on output; only its low 8 bits are sent.
        int checksum = (138 ^ size ^ 3) ^ rowHigh ^ rowLow ^ rowCount;
        for (int i = 0; i < string.size(); i++) {
            packet.add(Byte.valueOf(ByteUtil.int2ByteArray(string.get(i).intValue())[3]));
            checksum ^= ByteUtil.int2ByteArray(string.get(i).intValue())[3];
        }
        packet.add(Byte.valueOf((byte) checksum));
        packet.add((byte) 170);
        packet.add((byte) 170);
        return packet;
    }

    /**
     * The width and height set on the result are the arguments as passed; when trim is true, the
     * packets cover fewer rows than this height.
     */
    public static PageData generatePageData(byte[] data, int width, int height, int packetRows, int maxWidth, boolean trim) {
        PageData pageData = PacketDataHelper.toPageData(getPacketData(data, width, height, packetRows, maxWidth, trim));
        pageData.height = height;
        pageData.width = width;
        return pageData;
    }

    /**
     * Classifies one row: pixel byte 0 becomes a point of value 0, byte 1 a point of value 1,
     * anything else -1, each keeping its column; data must hold at least width*(row+1) bytes.
     */
    public static List<List<PacketDataHelper.PixelPoint>> getGrayPointLine(byte[] data, int width, int row, int maxWidth) {
        ArrayList allPoints = new ArrayList();
        ArrayList zeroPoints = new ArrayList();
        ArrayList onePoints = new ArrayList();
        ArrayList lines = new ArrayList();
        byte[] rowData = new byte[width];
        System.arraycopy(data, width * row, rowData, 0, width);
        for (int i = 0; i < rowData.length; i++) {
            PacketDataHelper.PixelPoint pixelPoint;
            if (rowData[i] == 0) {
                pixelPoint = new PacketDataHelper.PixelPoint(i, 0);
                zeroPoints.add(pixelPoint);
            } else if (rowData[i] == 1) {
                pixelPoint = new PacketDataHelper.PixelPoint(i, 1);
                onePoints.add(pixelPoint);
            } else {
                pixelPoint = new PacketDataHelper.PixelPoint(i, -1);
            }
            allPoints.add(pixelPoint);
        }
        lines.add(zeroPoints);
        lines.add(allPoints);
        lines.add(onePoints);
        return lines;
    }

    /**
     * Run-length groups consecutive identical rows: rowCount is the length of the run ending at
     * the previous row, and the run is written as one packet starting at row - rowCount once a
     * different row or a packet end is reached, so runs never cross packet boundaries. Example
     * with packetRows 200, height 4 and rows 0 to 2 identical: rows 1 and 2 raise rowCount to 3;
     * row 3 differs and is last, so a packet for row 0 with count 3 and one for row 3 with count 1
     * are added and the packet closes.
     */
    public static List<List<List<Byte>>> getPacketData(byte[] data, int width, int height, int packetRows, int maxWidth, boolean trim) {
        CHECK_FOR_200 = packetRows;
        List<List<Byte>> nextPacket;
        byte[] trimmed;
        if (trim) {
            // Leading blank rows are dropped by cutting bytes off the front of the array, and
            // trailing blank rows by cutting them off the end.
            int countLeadingRows = PacketDataHelper.countLeadingRows(data, width);
            if (countLeadingRows > 0) {
                trimmed = new byte[(data.length - (width * countLeadingRows))];
                System.arraycopy(data, width * countLeadingRows, trimmed, 0, trimmed.length);
                data = trimmed;
            }
            int countTrailingRows = PacketDataHelper.countTrailingRows(data, width);
            if (countTrailingRows > 0) {
                trimmed = new byte[(data.length - (width * countTrailingRows))];
                System.arraycopy(data, 0, trimmed, 0, trimmed.length);
                data = trimmed;
            }
            // After trimming, row numbers in the packets count from the first kept row.
            height = (height - countTrailingRows) - countLeadingRows;
        }
        List<List<List<Byte>>> packets = new ArrayList<>();
        List<List<Byte>> packet = new ArrayList<>();
        // Initial previousRow; row 0 never reaches the isSameRow check, so this array is replaced
        // before any comparison.
        byte[] lowerRowBit3 = new byte[width];
        int rowCount = 1;
        byte[] previousRow = lowerRowBit3;
        for (int row = 0; row < height; row++) {
            byte[] currentRow = new byte[width];
            // 1 when this row closes the current packet
            int isPacketEnd = (row % CHECK_FOR_200 == packetRows + -1 || row == height - 1) ? 1 : 0;
            System.arraycopy(data, width * row, currentRow, 0, width);
            if (row != 0) {
                // First row of a new packet: the previous packet closed on the row before, so the
                // run restarts at 1 without a comparison; if this row is also the last, it is
                // written alone.
                if (row % CHECK_FOR_200 == 0) {
                    if (row == height - 1) {
                        packet.add(dealRowBtPostData(row, 1, getGrayPointLine(data, width, row, maxWidth), maxWidth));
                        packets.add(packet);
                        nextPacket = new ArrayList<>();
                        rowCount = 0;
                    } else {
                        rowCount = 1;
                        nextPacket = packet;
                    }
                } else if (PacketDataHelper.isSameRow(width, previousRow, currentRow)) {
                    // At a packet end the current row joins the run, so the count sent is rowCount
                    // + 1.
                    if (isPacketEnd == 0) {
                        rowCount++;
                        nextPacket = packet;
                    } else {
                        int startRow = row - rowCount;
                        List<List<PacketDataHelper.PixelPoint>> grayPointLine = getGrayPointLine(data, width, startRow, maxWidth);
                        int count = rowCount + 1;
                        packet.add(dealRowBtPostData(startRow, count, grayPointLine, maxWidth));
                        packets.add(packet);
                        nextPacket = new ArrayList<>();
                        rowCount = 0;
                    }
                } else {
                    // The row differs, so the run before it is written; mid-packet the current row
                    // starts a new run of 1, while at a packet end it is written alone straight
                    // after.
                    int startRow = row - rowCount;
                    if (isPacketEnd == 0) {
                        packet.add(dealRowBtPostData(startRow, rowCount, getGrayPointLine(data, width, startRow, maxWidth), maxWidth));
                        nextPacket = packet;
                        rowCount = 1;
                    } else {
                        List<List<PacketDataHelper.PixelPoint>> grayPointLine2 = getGrayPointLine(data, width, startRow, maxWidth);
                        List<PacketDataHelper.PixelPoint> zeroPoints = grayPointLine2.get(0);
                        packet.add(dealRowBtPostData(startRow, rowCount, grayPointLine2, maxWidth));
                        packet.add(dealRowBtPostData(row, 1, getGrayPointLine(data, width, row, maxWidth), maxWidth));
                        packets.add(packet);
                        nextPacket = new ArrayList<>();
                        rowCount = 0;
                    }
                }
                previousRow = currentRow;
            } else if (isPacketEnd == 1) {
                // a page of one row: row 0 is the last row, and closes the packet alone
                packet.add(dealRowBtPostData(row, 1, getGrayPointLine(data, width, row, maxWidth), maxWidth));
                packets.add(packet);
                nextPacket = new ArrayList<>();
                rowCount = 0;
                previousRow = currentRow;
            } else {
                nextPacket = packet;
                previousRow = currentRow;
            }
            // After each close packet is a fresh list, so lists already added to packets receive
            // no further entries.
            packet = nextPacket;
        }
        return packets;
    }

    /**
     * One byte per pixel, capped at maxWidth: 1 where the value is 0 in mode 2, or 1 in any other
     * mode, else 0, which includes -1 pixels.
     */
    public static byte[] getPointByData(List<PacketDataHelper.PixelPoint> points, int maxWidth, int mode) {
        byte[] result = new byte[(Math.min(points.size(), maxWidth))];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (points.get(i).value == (mode == 2 ? 0 : 1) ? 1 : 0);
        }
        return result;
    }

    public static byte[] getPointPositionByData(List<List<PacketDataHelper.PixelPoint>> pointLine, int maxWidth) {
        // The presence bitmap is rounded up to a multiple of 8 bits; the bits past allPoints are
        // absent pixels.
        byte[] positions = new byte[(Math.min(pointLine.get(1).size(), maxWidth))];
        // Rounds up to whole groups: 10 pixels give 16 presence bytes.
        if (positions.length % 8 != 0) {
            positions = new byte[(positions.length + (8 - (positions.length % 8)))];
        }
        // colors holds one byte per pixel of the current 8-pixel group; absent pixels leave a 0.
        byte[] colors = new byte[8];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream colorStream = new ByteArrayOutputStream();
        List<PacketDataHelper.PixelPoint> allPoints = pointLine.get(1);
        StringBuilder sb = new StringBuilder();
        int colorIndex = 0;
        int i = 0;
        try {
            while (i < positions.length) {
                if (i >= allPoints.size() || allPoints.get(i).value == -1) {
                    positions[i] = (byte) 0;
                    sb.append("0");
                } else {
                    positions[i] = (byte) 1;
                    sb.append("1");
                    colors[colorIndex] = (byte) (allPoints.get(i).value == 0 ? 0 : 1);
                }
                colorIndex++;
                // positions.length is a multiple of 8, so each group fills all 8 entries before it
                // is flushed.
                if (sb.length() == 8 || i == positions.length - 1) {
                    // A group with no present pixel adds no colour bytes, so the colour section
                    // has 8 entries for each non-empty group only.
                    if (!sb.toString().equals("00000000")) {
                        colorStream.write(colors);
                    }
                    colors = new byte[8];
                    sb = new StringBuilder();
                    colorIndex = 0;
                }
                i++;
            }
            // Presence bytes come first, then colour bytes; both are still one 0/1 value per byte
            // and are packed into bits by the caller through ByteUtil.getString.
            byteArrayOutputStream.write(positions);
            byteArrayOutputStream.write(colorStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }
}
