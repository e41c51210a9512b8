/*
 * Writes the fixed little-endian header that comes before dataLength bytes of samples. Both size
 * fields are 32-bit ints.
 */
package com.gardatro.talkitout.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The 44-byte RIFF/WAVE header; format 1 is integer PCM, 3 is IEEE float. */
public class WavHeader {
    public static byte[] build(long dataLength, int sampleRate, int channels, int bitsPerSample, int format) {
        // For example, mono 32-bit float at 16000 Hz gives blockAlign 4, a byte rate of 64000 and
        // a RIFF size of 36 + dataLength, with format 3 at offset 20.
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (36 + dataLength));
        header.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
        header.putShort((short) format).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * blockAlign);
        header.putShort((short) blockAlign).putShort((short) bitsPerSample);
        header.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataLength);
        return header.array();
    }
}
