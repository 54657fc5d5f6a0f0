/*
 * Parses and builds frames laid out as 0x55 0x55, command, length, data, XOR check, 0xAA 0xAA.
 * readFromInputStream takes the bytes the stream has available and calls read(byte[], int) on a
 * fresh packet each time. Each call scans from the previous frame's end for the next frame whose
 * check and tail match. A parsed packet keeps its source bytes in bytes, which toBytes then
 * returns instead of rebuilding; a new packet builds and caches its frame on the first toBytes.
 * isInit limits each instance to one parsed frame.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.SdkLogger;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NiimbotSppPacket extends AbstractPacket {

    private static final byte FRAME_HEAD = (byte)0x55;
    private static final byte FRAME_TAIL = (byte)0xAA;
    /**
     * Set once read(byte[], int) parses a frame, after which that method returns 0 at once; a new
     * instance is needed for each frame.
     */
    public boolean isInit = false;
    public byte[] frameHead = {FRAME_HEAD, FRAME_HEAD};
    public byte[] cmdWord = {0x00};
    public byte[] dataLength = { 0x00 };
    public byte[] data = new byte[1];
    /**
     * Starts at 0 because toBytes XORs the body into it rather than assigning it.
     */
    public byte[] check = { 0 };
    public byte[] frameTail = {FRAME_TAIL, FRAME_TAIL};

    // 缓存已生成的完整包字节
    public byte[] bytes = null;

    public static NiimbotSppPacket[] readFromInputStream(InputStream in) {
        List<NiimbotSppPacket> spplist = new ArrayList<>();
        // This zero-length array only tells toArray the element type.
        final NiimbotSppPacket[] PPPacketarr = new NiimbotSppPacket[0];
        NiimbotSppPacket pack = new NiimbotSppPacket();
        try {

            // Only what is available now is read. Bytes after the last complete frame are not kept
            // between calls.
            int len = in.available();
            byte[] buff = new byte[len];
            int redlen = in.read(buff);
            //读取长度与缓冲区长度一致时直接使用
            if (redlen==buff.length) {
                SdkLogger.debug(NiimbotSppPacket.class.getSimpleName(), "readFromInputStream", "read: " + ByteUtil.toHexLog(buff));
            } else {
                byte[] newbuff = new byte[redlen];
                System.arraycopy(buff, 0, newbuff, 0, redlen);
                SdkLogger.debug(NiimbotSppPacket.class.getSimpleName(), "readFromInputStream", "read: " + ByteUtil.toHexLog(newbuff));
                buff = newbuff;
            }
            int offset = 0;
            while (true) {
                // read returns the end position of the parsed packet
                int res = pack.read(buff,offset);
                // A result of 0 means no further frame was found and ends the loop. Each packet
                // found is stored and replaced, so the next scan runs on a packet whose isInit is
                // still false.
                if (res>0) {
                    offset = res;
                    spplist.add(pack);
                    pack = new NiimbotSppPacket();
                } else {
                    break;
                }
            }


            return spplist.toArray(PPPacketarr);
        } catch (IOException iex) {
            // On IOException the frames parsed so far, possibly none, are returned instead of the
            // exception.
            return spplist.toArray(PPPacketarr);
        }
    }

    /**
     * bytes to packet<br>
     * the bytes must hold one entire packet
     * @param bytes bytes
     * @throws IllegalArgumentException if bytes is empty
     */
    public void fromBytes(byte[] bytes) {
        if (bytes.length == 0) {
            throw new IllegalArgumentException("bytes cannot be empty");
        }

        // bytes must begin at the head, since the fields are filled in order and data is sized
        // from the length byte. A buffer that is too short throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes);
        buffer.rewind();

        buffer.get(this.frameHead)
                .get(this.cmdWord)
                .get(this.dataLength);
        this.data = new byte[ByteUtil.byteArray2Int(this.dataLength)];
        buffer.get(this.data)
                .get(this.check)
                .get(this.frameTail);

        // The input array itself becomes the cache, so toBytes later returns these same bytes.
        this.bytes = bytes;
    }

    public byte getCommandWord() {
        return this.cmdWord[0];
    }

    public byte[] getData() {
        return this.data;
    }

    @Override
    public int hashCode() {
        // The hash is the command byte, so packets with the same command hash alike.
        return this.cmdWord[0];
    }

    @Override
    public int read(InputStream in) throws IOException {
        int available = in.available();
        // -2 means nothing was available. Otherwise the count read is returned even if parsing
        // failed, because fromBytes errors are printed and swallowed.
        if (available == 0) return -2;
        byte[] buff = new byte[available];
        in.read(buff);
        try {
            this.fromBytes(buff);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return available;
    }

    @Override
    public int read(byte[] byteBuffer) {
        return read(byteBuffer,0);
    }

    public int read(byte[] byteBuffer, int offset) {
        if (offset < 0 || byteBuffer == null) {
            SdkLogger.warn(NiimbotSppPacket.class.getSimpleName(), "read", "offset < 0 || byteBuffer == null");
            return 0;
        }
        if (this.isInit) return 0;
        int index = offset;
        //scan for a complete packet
        while (index < byteBuffer.length) {
            try {
                // index advances inside the && chain, so a failed test has already consumed bytes.
                // After any failure the scan restarts one byte after offset.
                if (byteBuffer[index++] == FRAME_HEAD
                        && byteBuffer[index++] == FRAME_HEAD
                ) {
                    byte cmd = byteBuffer[index++];
                    byte len = byteBuffer[index++];
                    // The check is the XOR of the command, the length and each data byte, the same
                    // rule toBytes and DataGenerator use.
                    byte check = (byte)(cmd ^ len);
                    // The length byte is read unsigned, so data of 0x80 bytes or more is covered
                    // too.
                    for (int i = 0; i < (len & 0xFF); i++) {
                        byte b = byteBuffer[index++];
                        check ^= b;
                    }

                    byte check_receive = byteBuffer[index++];
                    if (check_receive == check
                            && byteBuffer[index++] == FRAME_TAIL
                            && byteBuffer[index++] == FRAME_TAIL
                    ) {
                        //拆包成功，赋值并返回包尾位置
                        int off = index - offset;
                        // off is the frame size, from the head at offset through the second tail
                        // byte. The return value is the absolute index just past the frame, which
                        // readFromInputStream uses as the next offset.
                        byte[] buff = new byte[off];
                        System.arraycopy(byteBuffer,offset,buff,0,off);
                        this.fromBytes(buff);
                        this.isInit = true;
                        // cmdWord is replaced with a fresh array holding the command byte that
                        // fromBytes already read.
                        this.cmdWord = new byte[]{cmd};
                        return offset + off;
                    }

                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
                // A frame cut off by the end of the buffer throws here. The scan then continues
                // from the next byte, and once the buffer is exhausted 0 is returned.
                ignored.printStackTrace();
            }
            offset += 1;
            index = offset;
        }

        return 0;
    }

    public void setData(byte[] data) {
        this.data = data;
        // The length is one byte, so only data of up to 255 bytes is described exactly. Set data
        // before the first toBytes, because later changes are hidden by the cached bytes.
        this.dataLength[0] = (byte) data.length;
    }

    @Override
    public byte[] toBytes() {
        if (this.bytes != null)  return this.bytes;

        ByteBuffer byteBuffer = ByteBuffer.allocate(
                frameHead.length
                        + cmdWord.length
                        + dataLength.length
                        + data.length
                        + check.length
                        + frameTail.length
        );

        byteBuffer.put(frameHead);
        byteBuffer.put(cmdWord);
        byteBuffer.put(dataLength);
        byteBuffer.put(data);
        // Example: command 0x40 with data {0x01} gives check 0x40 ^ 0x01 ^ 0x01 = 0x40 and the
        // frame 55 55 40 01 01 40 AA AA.
        check[0] = (byte) (check[0] ^ cmdWord[0]);
        check[0] = (byte) (check[0] ^ dataLength[0]);
        for (byte b : data){
            check[0] = (byte) (check[0] ^ b);
        }
        byteBuffer.put(check);
        byteBuffer.put(frameTail);
        this.bytes = byteBuffer.array();
        return this.bytes;
    }

    @Override
    public String toString() {
        return " command " + ByteUtil.toHexLog(cmdWord);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        byte[] buff = this.toBytes();

        out.write(buff);
    }

    @Override
    public byte[] write() {
        return toBytes();
    }
}
