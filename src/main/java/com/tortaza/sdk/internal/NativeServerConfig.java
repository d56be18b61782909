/*
 * Parses a native server reply into eleven feature values by reading consecutive little-endian
 * 32-bit integers (44 bytes) in a fixed order. The constructor parses at once. Parsing switches
 * the caller's buffer to little-endian and advances its position by 44 bytes. Fewer than 44
 * remaining bytes throws BufferUnderflowException.
 */
package com.tortaza.sdk.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeServerConfig {

    int audio;
    int video;
    int photo;
    int text_out;
    int text_in;
    int recording;
    int photo_saving;
    int screen911;
    int ptt;
    int gps_battery;
    int tracking;

    public void createFromBuffer(ByteBuffer buff) {
        buff.order(ByteOrder.LITTLE_ENDIAN);
        audio        = buff.getInt(); // offset 0
        video        = buff.getInt(); // offset 4
        photo        = buff.getInt(); // offset 8
        text_out     = buff.getInt(); // offset 12
        text_in      = buff.getInt(); // offset 16
        recording    = buff.getInt(); // offset 20
        photo_saving = buff.getInt(); // offset 24
        screen911    = buff.getInt(); // offset 28
        ptt          = buff.getInt(); // offset 32
        gps_battery  = buff.getInt(); // offset 36
        tracking     = buff.getInt(); // offset 40
    }

    public NativeServerConfig(ByteBuffer buffer) {
        createFromBuffer(buffer);
    }
}
