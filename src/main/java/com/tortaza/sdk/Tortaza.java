package com.tortaza.sdk;

/**
 * This class provides enumeration values that can be used in the Web API of Tortaza
 * for android applications
 */
public class Tortaza {

    /** To prevent instantiation */
    private Tortaza() {}

    /**
     * This enumeration provides status of the streaming communication.
     */
    public enum STREAM_STATUS {
        /**
         * Mixes errors with states: READY and STREAMING are normal statuses, not failures.
         */
        ERROR_NO_TORTAZA_CAMERA_FRAGMENT,    // Error indicating no camera fragment is attached with the SDK
        ERROR_CAMERA_NOT_READY,             // Error indicating that the camera fragment is not ready
        ERROR_NOT_CONNECTED_TO_SERVER,      // Error indicating that the app is not connected to the Tortaza server
        ERROR_ALREADY_STREAMING,            // Error indicating that camera is already streaming data
        /**
         * UNSUPPORTED_FEATURE also appears in MEDIA_ERROR and REMOTE_ERROR. Each is a distinct
         * constant, and they never compare equal.
         */
        UNSUPPORTED_FEATURE,                // Error indicating that the subscription type doesn't support this requested feature
        ERROR_VIDEO,                        // Error while starting video streaming
        ERROR_AUDIO,                        // Error while starting audio streaming
        UNKNOWN_ERROR,                      // Unknown error occurred
        READY,                              // Ready to start streaming
        STREAMING,                          // Currently streaming
    }

    /**
     * startStreaming without a mode uses VIDEO_AUDIO.
     */
    public enum STREAM_MODE {
        AUDIO_ONLY,                         // Audio only.
        VIDEO_ONLY,                         // Video only.
        VIDEO_AUDIO,                        // Full audio-video streaming (default)
    }

    /**
     * This enumeration provides a list of errors that can be associated with the local
     * media saving (images and videos)
     */
    public enum MEDIA_ERROR {
        /**
         * NO_ERROR is also a member, so holding a value of this type does not by itself mean
         * failure.
         */
        UNSUPPORTED_FEATURE,                // Error indicating that the feature is not supported
        INVALID_PATH,                       // Error indicating the path for writing local media is wrong
        IO_EXCEPTION,                       // Internal input output error
        NO_DISK_SPACE,                      // No space left in the specified output directory
        UNKNOWN_ERROR,                      // Unknown or internal error
        NO_ERROR,                           // No error
    }

    /**
     * This enumeration provides a list of errors that can be associated with the remote
     * communication of the Tortaza SDK
     */
    public enum REMOTE_ERROR {
        /**
         * As with MEDIA_ERROR, NO_ERROR is a member, so a value of this type is not by itself a
         * failure.
         */
        CONNECTION_TIMEOUT,     // Error indicating that the attempt to connect to the server timed out
        PARSE_ERROR,            // Error indicating that the server response could not be properly parsed
        INVALID_URL,            // Error indicating that the connection URL to the server is invalid
        INVALID_FILE,           // Error indicating there is a problem with the file being sent to the server
        INVALID_DATA,           // Error indicating that the data sent to the server was wrong or invalid
        SERVER_NOT_CONNECTED,   // Error indicating that the app is not connected to the server
        UNSUPPORTED_FEATURE,    // Error indicating that the subscription type doesn't support this requested feature
        SERVER_ERROR,           // Error indicating that the server was unable to perform the requested operation
        UNKNOWN_ERROR,          // Unknown error occurred
        NO_ERROR,               // No error
    }

    /**
     * This enumeration provides a list of errors that can be associated with the server
     * connection of the Tortaza SDK
     */
    public enum CONNECTION_ERROR {
        /**
         * NO_RD_IN_ZONE and NO_LIVE_RD match the two URL forms startConnection accepts: a zone
         * URL, or a zone URL followed by '/id'.
         */
        NO_RD_IN_ZONE,   // This error occurs when the app is trying to connect to a server and
                         // there are no Remote Dispatchers (RDs) available in the zone
        NO_LIVE_RD,      // This error occurs when the app is trying to connect to a specific RD
                         // and that RD is either not connected to the server or not running.
        PARSE_ERROR,     // Error parsing the URL or other input parameters
        INVALID_URL,     // Invalid URL provided as input by the application
        INVALID_CLIENT_INFO, // Error indicating wrong client parameters such as user name etc.
        NATIVE_CODE_ERROR, // Error indication a native code error
        AUTH_ERROR, // Error in authenticating the user
        NO_LICENSE, // Error indicating the user has no valid license.
        UNKNOWN_ERROR, // Unknown or internal error
    }

    /**
     * This enumeration provides a list of status flags that are associated with the TortazaEngine
     * connection
     */
    public enum CONNECTION_STATUS {
        /**
         * TortazaEngine.getConnectionStatus returns this type, read directly from
         * TortazaInternalEngine.mConnectionStatus.
         */
        STATUS_DISCONNECTED,    // Status indicating that the app is not connected to the server
        STATUS_CONNECTING,      // Status indicating that the app is trying to connect to the server
        STATUS_CONNECTED,       // Status indicating that the app is connected to the server
        STATUS_ERROR,           // Status indicating that the app is not capable of connecting to the server
    }

}
