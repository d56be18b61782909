package com.tortaza.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decodes a server-sent int of feature bits, persists it in SharedPreferences and exposes each
 * feature as a flag. All state is static, so every instance reports the same values.
 */
public class ServerConfiguration {

    // Bitwise constants for verifying and parsing the server configuration
    private static final int BITMASK_AUDIO_STREAM = 1<<0;       // Integer value 1
    /**
     * Each feature is one bit of the config int. For example, 2 | 256 = 258 turns on video
     * streaming and push-to-talk and turns every other feature off. Bits above 1<<11 are ignored.
     */
    private static final int BITMASK_VIDEO_STREAM = 1<<1;       // Integer value 2
    private static final int BITMASK_SEND_PIC = 1<<2;           // Integer value 4
    private static final int BITMASK_SEND_TEXT = 1<<3;          // Integer value 8
    private static final int BITMASK_RECEIVE_TEXT = 1<<4;       // Integer value 16
    private static final int BITMASK_LOCAL_VIDEO = 1<<5;        // Integer value 32
    private static final int BITMASK_LOCAL_PHOTO = 1<<6;        // Integer value 64
    private static final int BITMASK_EMERGENCY_SCREEN = 1<<7;   // Integer value 128
    private static final int BITMASK_PTT = 1<<8;                // Integer value 256
    private static final int BITMASK_BATTERY_SAVING = 1<<9;     // Integer value 512
    private static final int BITMASK_TRACK_BACKGROUND = 1<<10;  // Integer value 1024
    private static final int BITMASK_LANDSCAPE_ONLY = 1<<11;    // Integer value 2048

    /**
     * Integer value Empty server configuration
     */
    static final int EMPTY_CONFIG = -1;

    /*** SharedPreferences for persistent storage of the server configuration */
    private static final String PREF_FILE = "server_config";
    private static final String PREF_SERVER_CONFIGURATION = "config";


    /**
     *  Supported features controlled by the server. The client only needs to check these
     *  flags.
     */
    private static boolean videoStreaming = true;   // True by default
    /**
     * These defaults apply only until a non-empty configuration is parsed. Parsing then overwrites
     * all twelve flags together.
     */
    private static boolean audioStreaming = false;
    private static boolean ptt = false;
    private static boolean sendTextMsg = false;
    private static boolean receiveTextMsg = true;
    private static boolean sendPictureMsg = true;
    private static boolean trackInBackground = false;
    private static boolean localVideoRecording = true;
    private static boolean localPhotoCapture = true;
    private static boolean batterySavingMode = true;
    private static boolean showEmergencyScreen = false;

    /** Controls the allowed orientation of the app */
    private static boolean landscapeOnly = false;

    /**
     * Flag which is set to true when the configuration changes, while receiving any incoming
     * configuration string from the server
     */
    private static boolean hasConfigurationChanged = false;

    /**
     * Created by the first getServerConfiguration call. Later calls update the shared static flags
     * instead of creating a new instance.
     */
    private static ServerConfiguration sInstance = null;

    /**
     * Private constructor.
     */
    private ServerConfiguration() {}

    /**
     * Private constructor.
     * @param context App context
     * @param newConfig Current server configuration
     */
    private ServerConfiguration(Context context, int newConfig) {
        // Runs the same update path as a later getServerConfiguration call, so the first call also
        // stores and parses newConfig.
        setConfiguration(context, newConfig);
    }

    /**
     * Returns the ServerConfiguration instance
     */
    static ServerConfiguration getServerConfiguration(Context context, int newConfig) {
        if(sInstance == null) {
            sInstance = new ServerConfiguration(context, newConfig);
        } else {
            setConfiguration(context, newConfig);
        }

        return sInstance;
    }

    private static void setConfiguration(Context context, int newConfig) {
        // EMPTY_CONFIG: the caller has no new value, so the stored one is re-parsed and no
        // change is reported. Because EMPTY_CONFIG takes this branch, a value with all 32 bits set is never
        // stored.
        if(newConfig == EMPTY_CONFIG) {
            // Reuse the stored configuration
            parseConfiguration(context);
            hasConfigurationChanged = false;
        } else {
            // Compare against the stored value before overwriting it; swapping these steps would
            // always report no change. The first config ever stored does not count as a change.
            // Example: stored 258 and new 262 gives true, while new 258 gives false.
            hasConfigurationChanged = (getPersistentConfig(context) != EMPTY_CONFIG
                    && newConfig != getPersistentConfig(context));
            setPersistentConfig(context, newConfig);
            // Parses from storage rather than from newConfig, so the flags reflect what was just
            // written.
            parseConfiguration(context);
        }
    }

    private static void parseConfiguration(Context context) {
        int storedConfig = getPersistentConfig(context);

        // If nothing is stored, the flags keep their current values, which on first use are the
        // defaults above.
        if(storedConfig != EMPTY_CONFIG) {
            videoStreaming = isBitSet(storedConfig, BITMASK_VIDEO_STREAM);
            audioStreaming = isBitSet(storedConfig, BITMASK_AUDIO_STREAM);
            ptt = isBitSet(storedConfig, BITMASK_PTT);
            sendTextMsg = isBitSet(storedConfig, BITMASK_SEND_TEXT);
            receiveTextMsg = isBitSet(storedConfig, BITMASK_RECEIVE_TEXT);
            sendPictureMsg = isBitSet(storedConfig, BITMASK_SEND_PIC);
            trackInBackground = isBitSet(storedConfig, BITMASK_TRACK_BACKGROUND);
            localVideoRecording = isBitSet(storedConfig, BITMASK_LOCAL_VIDEO);
            localPhotoCapture = isBitSet(storedConfig, BITMASK_LOCAL_PHOTO);
            batterySavingMode = isBitSet(storedConfig, BITMASK_BATTERY_SAVING);
            showEmergencyScreen = isBitSet(storedConfig, BITMASK_EMERGENCY_SCREEN);
            landscapeOnly = isBitSet(storedConfig, BITMASK_LANDSCAPE_ONLY);
        }
    }

    private static boolean isBitSet(int config, int bitmask) {
        // Any nonzero overlap means the feature is enabled. For example, 258 & 256 = 256 gives
        // true for push-to-talk.
        return (config & bitmask) != 0;
    }

    /**
     * Reads the persistently stored server configuration
     * @param context App context
     * @return Configuration
     */
    private static int getPersistentConfig(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_FILE,
                Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            // Returns EMPTY_CONFIG when the key has never been written.
            return sharedPrefs.getInt(PREF_SERVER_CONFIGURATION, EMPTY_CONFIG);
        }

        return EMPTY_CONFIG;
    }

    /**
     * Persistently stores the server configuration
     * @param context App context
     * @param inConfig Server configuration to be stored persistently
     */
    private static void setPersistentConfig(Context context, int inConfig) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_FILE,
                Context.MODE_PRIVATE);
        // commit() blocks until the write to disk finishes.
        sharedPrefs.edit().putInt(PREF_SERVER_CONFIGURATION, inConfig).commit();
    }

    /**
     * Checks whether the incoming configuration from the server is different from the previous
     * configuration
     * @return True - if there is a change in the configuration compared to the previous server
     * configuration
     *         False - if there is no change
     */
    public boolean hasConfigurationChanged() {
        // Reflects only the most recent setConfiguration call; a call with EMPTY_CONFIG resets it to false.
        return hasConfigurationChanged;
    }

    public boolean isBackgroundTrackingEnabled() {
        return trackInBackground;
    }

    public boolean isLandscapeOnly() {
        return landscapeOnly;
    }

    public boolean isEmergencyScreenEnabled() {
        return showEmergencyScreen;
    }

    public boolean isLocalRecordingSupported() {
        return localVideoRecording;
    }

    public boolean isBatterySavingTrackingEnabled() {
        return batterySavingMode;
    }

    public boolean isLocalPhotoCaptureSupported() {
        return localPhotoCapture;
    }

    public boolean isVideoStreamingSupported() {
        return videoStreaming;
    }

    public boolean isAudioStreamingSupported() {
        return audioStreaming;
    }

    public boolean isPushToTalkSupported() {
        return ptt;
    }

    public boolean isTextMessageSendingSupported() {
        return sendTextMsg;
    }

    public boolean isTextMessageReceivingSupported() {
        return receiveTextMsg;
    }

    public boolean isPictureMessageSendingSupported() {
        return sendPictureMsg;
    }

    @Override
    public String toString() {
        // Includes the change flag, so two calls with identical feature flags can still print
        // different text.
        return "Server Configuration:\n"
               + "   Video Streaming        :   " + videoStreaming + "\n"
               + "   Audio Streaming        :   " + audioStreaming + "\n"
               + "   Push To Talk           :   " + ptt + "\n"
               + "   Send Text Msg          :   " + sendTextMsg + "\n"
               + "   Receive Text Msg       :   " + receiveTextMsg + "\n"
               + "   Send Picture Msg       :   " + sendPictureMsg + "\n"
               + "   Track In Background    :   " + trackInBackground + "\n"
               + "   Video Recording        :   " + localVideoRecording + "\n"
               + "   Photo Saving           :   " + localPhotoCapture + "\n"
               + "   Battery Saving Mode    :   " + batterySavingMode + "\n"
               + "   Show Emergency Screen  :   " + showEmergencyScreen + "\n"
               + "   Landscape Only         :   " + landscapeOnly + "\n"
               + "   Configuration Changed  :   " + hasConfigurationChanged;
    }
}
