/*
 * Tells whether the device's native byte order is big-endian.
 */
package com.gardatro.talkitout.utils;

import java.nio.ByteOrder;

public class EndianUtils {
    public static boolean isBigEndian() {
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }
}
