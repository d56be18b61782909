/*
 * Plays 8-bit mono PCM at 8000 Hz from up to five sources, each on its own AudioTrack in streaming
 * mode, through one process-wide instance. getInstance creates the five tracks on first use, and
 * start flushes and starts them. playFrame writes a frame to the track chosen by its source id.
 * stop releases the tracks and drops the instance, so the next getInstance builds fresh ones.
 * getHeadersInPacket splits a byte array into records of a six-byte-header framing format.
 */
package com.tortaza.sdk.internal.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

public class TortazaAudioPlayer {

    private AudioTrack m_AudioTrack1;
    private AudioTrack m_AudioTrack2;
    private AudioTrack m_AudioTrack3;
    private AudioTrack m_AudioTrack4;
    private AudioTrack m_AudioTrack5;
    private static final int IN_SAMPLING_FREQ = 8000;
    private static final int IN_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_8BIT;

    /**
     * Set by both getInstance and the constructor and cleared by stop. After stop the old object
     * holds released tracks and must not be reused.
     */
    private static TortazaAudioPlayer thisInstance = null;
    private Context appContext;

    public static TortazaAudioPlayer getInstance(Context appContext) {
        if (thisInstance == null)
            thisInstance = new TortazaAudioPlayer(appContext);
        return thisInstance;
    }

    public void start() {
        // Each track is flushed before play, so queued data left from earlier writes is discarded
        // rather than played first.
        m_AudioTrack1.flush();
        m_AudioTrack1.play();

        m_AudioTrack2.flush();
        m_AudioTrack2.play();

        m_AudioTrack3.flush();
        m_AudioTrack3.play();

        m_AudioTrack4.flush();
        m_AudioTrack4.play();

        m_AudioTrack5.flush();
        m_AudioTrack5.play();
    }

    public void stop() {
        // One catch covers all five flushes, so if one throws the later flushes are skipped, but
        // every release below still runs.
        try {
            m_AudioTrack1.flush();
            m_AudioTrack2.flush();
            m_AudioTrack3.flush();
            m_AudioTrack4.flush();
            m_AudioTrack5.flush();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        m_AudioTrack1.release();
        m_AudioTrack2.release();
        m_AudioTrack3.release();
        m_AudioTrack4.release();
        m_AudioTrack5.release();
        thisInstance = null;
    }

    /**
     * sourceId picks one of the five tracks, 0 to 4, and any other id writes nothing.
     */
    public void playFrame(byte[] audioFrame, int length, int sourceId) {
        if (sourceId == 0) {
            m_AudioTrack1.write(audioFrame, 0, length);
            m_AudioTrack1.flush();
        } else if (sourceId == 1) {
            m_AudioTrack2.write(audioFrame, 0, length);
            m_AudioTrack2.flush();
        } else if (sourceId == 2) {
            m_AudioTrack3.write(audioFrame, 0, length);
            m_AudioTrack3.flush();
        } else if (sourceId == 3) {
            m_AudioTrack4.write(audioFrame, 0, length);
            m_AudioTrack4.flush();
        } else if (sourceId == 4) {
            m_AudioTrack5.write(audioFrame, 0, length);
            m_AudioTrack5.flush();
        }
        getHeadersInPacket(audioFrame);
    }

    public ArrayList<TortazaPacketHeader> getHeadersInPacket(byte[] packet) {
        ArrayList<TortazaPacketHeader> packetHeaders = new ArrayList<TortazaPacketHeader>();
        TortazaPacketHeader header;
        // Each step jumps past the six-byte header plus its declared payload length, so records
        // are read back to back. The loop ends at the first offset without a valid header or at
        // the end of the array. For example, a header at offset 0 with length 256 puts the next
        // one at 262.
        for (int startOffset = 0; startOffset < packet.length; startOffset += (TortazaPacketHeader.HEADER_SIZE + header.packetLength)) {
            header = new TortazaPacketHeader(packet, startOffset);
            if (!header.isValid)
                break;
            packetHeaders.add(header);
        }
        return packetHeaders;
    }

    private TortazaAudioPlayer(Context applicationContext) {
        m_AudioTrack1 = createAudioTrack(applicationContext);
        m_AudioTrack2 = createAudioTrack(applicationContext);
        m_AudioTrack3 = createAudioTrack(applicationContext);
        m_AudioTrack4 = createAudioTrack(applicationContext);
        m_AudioTrack5 = createAudioTrack(applicationContext);
        thisInstance = this;
    }

    private AudioTrack createAudioTrack(Context applicationContext) {
        appContext = applicationContext;
        // Sizes the buffer to the minimum the platform reports for this rate, channel layout and
        // encoding.
        int audioBufferSize = AudioTrack.getMinBufferSize(IN_SAMPLING_FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, IN_AUDIO_FORMAT);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, IN_SAMPLING_FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, IN_AUDIO_FORMAT, audioBufferSize, AudioTrack.MODE_STREAM);
        AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        return audioTrack;
    }

    /**
     * The header is the two ASCII bytes "LX", then one byte holding a 6-bit source id above a
     * 2-bit packet type, then a 24-bit big-endian payload length.
     */
    private class TortazaPacketHeader {
        final String HEADER_START = "LX";
        public static final int HEADER_SIZE = 5 + 1;
        public int sourceID = -1; // 0x3f
        public int packetType = 0; // 0x3
        public int packetLength = 0;
        public int dataOffset = HEADER_SIZE;
        public boolean isValid = false;

        public TortazaPacketHeader(byte[] packetData, int offset) {
            // Requires at least one byte past the header, so a header ending exactly at the end of
            // the array counts as invalid.
            if (packetData.length > (offset + HEADER_SIZE) && (new String(packetData, offset, 2).equals(HEADER_START))) {
                // For example, a byte of 0x0D gives source id 3 and packet type 1. Masking after
                // the shift drops the sign bits of a negative byte.
                sourceID = ((packetData[offset + 2] >> 2) & 0x3f);
                packetType = (packetData[offset + 2] & 0x3);
                // For example, the bytes 0x00 0x01 0x00 give a length of 256.
                packetLength = (((packetData[offset + 3] & 0xff) << 16) | ((packetData[offset + 4] & 0xff) << 8) | (packetData[offset + 5] & 0xff));
                isValid = true;
                // Absolute index in packetData of the payload's first byte.
                dataOffset = (offset + HEADER_SIZE);
            }
        }
    }
}
