/*
 * Holds a snapshot of a native connection's status: connection state, recording and streaming
 * flags, bit rates, transfer counters, a session id and a port. It is filled either through
 * setters or by decoding a 62-byte little-endian record in createFromBuffer. That record is ten
 * 32-bit ints, then a 20-byte session id field, then a 16-bit port. The is* helpers turn the raw
 * state code and the 0/1 flags into booleans. compareTo only reports whether the state and the two
 * flags differ.
 */
package com.tortaza.sdk.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeStatus implements Comparable<NativeStatus> {
    /**
     * Codes 101 to 104 are lifecycle states and codes from 121 up are error states.
     */
    public static final int SOFTCAM_CONN_STATE_INITIALISING           = 101;
    public static final int SOFTCAM_CONN_STATE_CONNECTING             = 102;
    public static final int SOFTCAM_CONN_STATE_CONNECTED              = 103;
    public static final int SOFTCAM_CONN_STATE_DISCONNECTED           = 104;
    public static final int SOFTCAM_CONN_STATE_ERR_PORTMAPERR         = 121;
    public static final int SOFTCAM_CONN_STATE_ERR_ACCESS_FAILED      = 122;
    public static final int SOFTCAM_CONN_STATE_ERR_AUTH_FAILED        = 124;
    public static final int SOFTCAM_CONN_STATE_ERR_NO_LICENSE         = 125;
    public static final int SOFTCAM_CONN_STATE_ERR_UNKNOWN            = 126;

    int mConnectionState;
    /**
     * Stored as the raw int from the native record, and the boolean getters test for exactly 1, so
     * any other value reads as false.
     */
    int isRecording;
    int isStreaming = 0;
    int curBitRate;
    int ceilingBitRate;
    int transmitRate;
    int framesSent;
    int bytesSent;
    int timeElapsed;
    String sessionId = "";
    int avEncTime;
    short csPort;
    public NativeStatus() {
    }
    /**
     * Decodes at once, so the buffer must have at least 62 bytes remaining from its current
     * position.
     */
    public NativeStatus(ByteBuffer buffer) {
        createFromBuffer(buffer);
    }

    public int getConnectionState() {  return mConnectionState; }
    public boolean isRecording() {     return (isRecording == 1); }
    public boolean isStreaming() {     return (isStreaming == 1); }
    public int getCurrentBitRate() {   return curBitRate; }
    public short getCamServerPort() { return csPort; }
    public String getSessionId() {     return sessionId; }
    public void setCurBitRate(int curbitrate) { this.curBitRate = curbitrate;}
    public int getTransmitRate() {      return transmitRate; }
    public int getFramesSent() {        return framesSent; }
    public int getBytesSent() {         return bytesSent; }
    public int getTimeElapsed() {       return timeElapsed; }
    public int getAverageEncodeTime() { return avEncTime; }
    public void setConnecting() {       mConnectionState = SOFTCAM_CONN_STATE_CONNECTING;}
    public void setPortMapperError() {  mConnectionState = SOFTCAM_CONN_STATE_ERR_PORTMAPERR;}
    public void setConnectionState(int connectionState) {  this.mConnectionState = connectionState;}

    public boolean isConnecting() {
        return ((mConnectionState == SOFTCAM_CONN_STATE_INITIALISING) || (mConnectionState == SOFTCAM_CONN_STATE_CONNECTING));
    }
    public boolean isConnected() {
        return (mConnectionState == SOFTCAM_CONN_STATE_CONNECTED);
    }
    /**
     * True for every code outside 101 to 103, which covers all the error codes and any unlisted
     * value.
     */
    public boolean isDisconnected() {
        return (!(isConnecting()) && !(isConnected()));
    }
    public void setIsStreaming(boolean isStreamingOn) {
        this.isStreaming = (isStreamingOn)?1:0;
    }

    public void setSessionId(String id) {
        this.sessionId = id;
    }

    public void setCurrentBitRate(int bitRate) {
        this.curBitRate = bitRate;
    }

    public void createFromBuffer(ByteBuffer buff) {
        // Changes the byte order of the caller's buffer itself, and each read below advances its
        // position, by 62 bytes in total.
        buff.order(ByteOrder.LITTLE_ENDIAN);
        mConnectionState = buff.getInt();
        isRecording = buff.getInt();
        isStreaming = buff.getInt();
        curBitRate = buff.getInt();
        ceilingBitRate = buff.getInt();
        transmitRate = buff.getInt();
        framesSent = buff.getInt() & 0xffffffff;
        bytesSent = buff.getInt() & 0xffffffff;
        timeElapsed = buff.getInt() & 0xffffffff;
        avEncTime = buff.getInt() & 0xffffffff;
        // session id is a fixed 20-byte field
        byte[] tempStringBytes = new byte[20];
        buff.get(tempStringBytes, 0, 20);
        // Decodes with the default charset, and trim strips surrounding characters at or below
        // space, so the NUL padding after a short id is removed.
        sessionId = new String(tempStringBytes).trim();
        csPort = buff.getShort();
    }

    @Override
    public int compareTo(NativeStatus another) {
        // Returns 0 only when state, recording and streaming all match. A null argument or any
        // mismatch gives 1, and the counters, bit rates, session id and port are never compared.
        if (
            (another == null) ||
            (mConnectionState != another.mConnectionState) ||
            (isRecording != another.isRecording) ||
            (isStreaming != another.isStreaming)
          ) {
            return 1;
        }
        return 0;
    }
}
