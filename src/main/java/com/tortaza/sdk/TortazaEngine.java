package com.tortaza.sdk;

import android.app.Application;
import android.location.Location;

import com.tortaza.sdk.camera.TortazaCameraFragment;

import java.io.File;

/**
 * Public entry point. It holds no state beyond the singleton; every call goes to the static
 * internal engine.
 */
public class TortazaEngine {

    /**
     * Reassigned on every getInstance call, which is the only way to get an instance, so it is set
     * before any instance method can run. The application passed most recently decides which
     * internal engine is used.
     */
    private static TortazaInternalEngine sTortazaInternalEngine = null;

    private static TortazaEngine staticInstance = null;

    /**
     * Private constructor.
     */
    private TortazaEngine() {}

    /**
     * Returns the TortazaEngine instance
     */
    public static TortazaEngine getInstance(Application application) {
        // Created once. Later calls return the same object but still refresh the internal engine
        // below.
        if(staticInstance == null) {
            staticInstance = new TortazaEngine();
        }

        // Fetch the internal engine for this application
        sTortazaInternalEngine = TortazaInternalEngine.getInstance(application);

        return staticInstance;
    }

    /**
     * Returns the last received server configuration
     * @return Last received server configuration
     */
    public ServerConfiguration getServerConfiguration() {
        return sTortazaInternalEngine.getServerConfiguration();
    }

    /**
     * Returns the current connection status of the SDK
     *
     * @return CONNECTION_STATUS
     */
    public Tortaza.CONNECTION_STATUS getConnectionStatus() {
        // Reads the internal engine's static field directly instead of going through
        // sTortazaInternalEngine.
        return TortazaInternalEngine.mConnectionStatus;
    }

    /**
     * Call this method to start a connection to the Tortaza server.The client app must also register a
     * ConnectionStateListener object in order to access the notifications and callbacks sent by the
     * SDK
     * This client application can either connect to a generic Remote Dispatcher in a zone or to a specific
     * Remote Dispatcher in a zone.
     *
     * To connect to any available Remote Dispatcher in a zone, provide the zone URL.
     *
     * To connect to a specific Remote Dispatcher in a zone, provide the zone URL followed by '/id'.
     *
     * @param serverUrl Tortaza server URL
     * @param clientInfo Client info for the connection
     * @param connectionStateListener Connection status and error notifications handler
     */
    public void startConnection(String serverUrl, ClientInfo clientInfo, ConnectionStateListener connectionStateListener) {
        // The URL form selects the dispatcher. A zone URL lets any Remote Dispatcher in the zone
        // take the connection, while a zone URL followed by '/id' asks for one specific
        // dispatcher.
        sTortazaInternalEngine.startConnection(serverUrl, clientInfo, connectionStateListener);
    }

    /**
     * Call this method to disconnect from the Tortaza server
     */
    public void stopConnection() {
        sTortazaInternalEngine.stopConnection();
    }

    /**
     * This method is useful for sending periodic location update of the user to the server when this
     * app is connected to the server.
     *
     * @param location Location of the user using this app
     */
    public void setLocation(Location location) {
        // A null location is dropped: nothing is forwarded and no error is reported.
        if(location != null) {
            sTortazaInternalEngine.setUserLocation(location);
        }
    }

    /**
     * Call this method to start Push-To-Talk.
     */
    public boolean startPushToTalkListening() {
        return sTortazaInternalEngine.startPushToTalk();
    }

    /**
     * Set the PttAudioStateListener object which must be associated with the audio being received
     * from the RD in Push-To-Talk enabled sessions
     *
     * @param pttAudioStateListener PTT audio listener
     */
    public void setPttAudioStateListener(PttAudioStateListener pttAudioStateListener) {
        sTortazaInternalEngine.setPttAudioStateListener(pttAudioStateListener);
    }

    /**
     * Call this method to stop Push-To-Talk after calling
     * startPushToTalkListening() method
     */
    public void stopPushToTalkListening() {
        sTortazaInternalEngine.stopPushToTalk(true);
    }

    /**
     * In order to access the streaming capabilities of the Tortaza SDK, the SDK client must include
     * the TortazaCameraFragment class in their activity and call the SDK function
     * setTortazaCameraFragment() to associate the activity's TortazaCameraFragment with the SDK
     * instance.
     *
     * @param tortazaCameraFragment Application camera fragment
     */
    public void setTortazaCameraFragment(TortazaCameraFragment tortazaCameraFragment) {
        sTortazaInternalEngine.setCameraFragment(tortazaCameraFragment);
    }

    /**
     * Call this function to start video and/or audio streaming to the RD zone.
     *
     * Here the client app should use the STREAM_MODE parameter to decide whether to stream audio-
     * video or audio-only.
     *
     * @param streamMode Mode of streaming (AUDIO only, VIDEO only, AUDIO-VIDEO)
     * @param streamStateListener Listener object for handling streaming related callbacks from the
     *                            SDK
     *
     * @return STREAM_STATUS Status of streaming
     */
    public Tortaza.STREAM_STATUS startStreaming(Tortaza.STREAM_MODE streamMode,
                                               StreamStateListener streamStateListener) {
        // The listener is registered before the start call, so callbacks raised while starting
        // reach it. It stays registered even if startStreaming returns an error.
        sTortazaInternalEngine.setStreamingStateListener(streamStateListener);
        Tortaza.STREAM_STATUS status = sTortazaInternalEngine.startStreaming(streamMode);
        // A refused start is reported to the listener registered for it.
        if (status != Tortaza.STREAM_STATUS.READY && streamStateListener != null) {
            streamStateListener.onStreamError(status);
        }
        return status;
    }

    /**
     * Call this function to start video and audio streaming to the RD zone. This method is
     * equivalent to calling startStreaming(STREAM_MODE.VIDEO_AUDIO, StreamStateListener).
     *
     * @param streamStateListener Listener object for handling streaming related callbacks from the
     *                            SDK
     *
     * @return STREAM_STATUS Status of streaming
     */
    public Tortaza.STREAM_STATUS startStreaming(StreamStateListener streamStateListener) {
        // Same as passing VIDEO_AUDIO explicitly.
        return startStreaming(Tortaza.STREAM_MODE.VIDEO_AUDIO, streamStateListener);
    }

    /**
     * Call this function to stop video and audio streaming in progress
     */
    public void stopStreaming() {
        sTortazaInternalEngine.stopStreaming(true);
    }

    /**
     * Use this function to check whether video and audio streaming is currently in progress
     *
     * @return True - Streaming
     *         False - Not Streaming
     */
    public boolean isStreaming() {
        return sTortazaInternalEngine.isStreaming();
    }

    /**
     * Returns the current video stream orientation in degrees
     * @return Video stream orientation in degrees
     */
    public int getStreamingVideoOrientation() {
        return sTortazaInternalEngine.getStreamingOrientation();
    }

    /**
     * Sets the current video stream orientation in degrees. Valid values are:
     * 0, 90, 180 and 270
     * @param videoOrientation 0, 90, 180 and 270 degrees
     * @return True - Orientation is set
     *         False - Invalid orientation provided as input
     */
    public boolean setStreamingVideoOrientation(int videoOrientation) {
        // Only the four right angles are forwarded. Any other value, such as 45, -90 or 360,
        // returns false without reaching the internal engine.
        switch(videoOrientation) {
            case 0: case 90: case 180: case 270:
                return sTortazaInternalEngine.setStreamingOrientation(videoOrientation);

        }
        return false;
    }

    /**
     * This method allows the user to manually mute the audio stream to the server
     * @param mute Flag to mute the audio
     */
    public void setMuteAudio(boolean mute) {
        sTortazaInternalEngine.setMuteAudio(mute);
    }

    /**
     * Indicates whether the audio stream to the server is muted or not.
     *
     * @return True if the audio is muted
     */
    public boolean getMuteAudio() {
        return sTortazaInternalEngine.getMuteAudio();
    }

    /**
     * Call this function to send a text message to the RD zone.
     *
     * @param message Text message to be sent to the dispatcher
     * @param messageId ID for this message. This can be used for association of sent messages with
     *                  the status callbacks
     * @param statusListener Listener object for receiving callbacks from the SDK pertaining to the
     *                       sending status and errors associated with this text message.
     * @return REMOTE_ERROR object corresponding to any pre-flight errors related to the message
     * transfer
     */
    public Tortaza.REMOTE_ERROR sendTextMessage(String message, String messageId,
                                    OutgoingMessageStatusListener statusListener) {
        // The returned value covers only checks made before sending. The later outcome arrives
        // through statusListener, keyed by messageId.
        return sTortazaInternalEngine.sendTextMessage(message, messageId, statusListener);
    }

    /**
     * Call this function to set the listener for receiving messages from the dispatcher
     * @param messageListener IncomingMessageListener object
     * @return REMOTE_ERROR Pre-flight error related to receiving incoming messages from the
     *         dispatcher
     */
    public Tortaza.REMOTE_ERROR setIncomingMessageListener(IncomingMessageListener messageListener) {
        // Returns any pre-flight error; incoming messages then arrive through messageListener.
        return sTortazaInternalEngine.setIncomingMessageListener(messageListener);
    }

    /**
     * Use this function to send a photo to the dispatcher. A photo identifier must also
     * be associated with the photo so that callback can be properly matched by this identifier that
     * will be provided to the ImageUploadListener object
     * @param imageFile File object of the image being sent
     * @param photoId Unique ID associated with the photo
     * @param uploadListener ImageUploadListener object for handling the callbacks sent by the SDK
     *                       regarding the upload progress and errors
     * @return REMOTE_ERROR Any pre-flight error associated with sending the photo to the dispatcher
     */
    public Tortaza.REMOTE_ERROR sendPictureMessage(File imageFile, String photoId,
                                    ImageUploadListener uploadListener){
        // ImageUploadListener callbacks report this photoId back. If an id is reused, callbacks
        // for different photos cannot be told apart.
        return sTortazaInternalEngine.sendPictureMessage(imageFile, photoId, uploadListener);
    }

    /**
     * Use this function to send a photo to the dispatcher. A photo identifier must also
     * be associated with the photo so that callback can be properly matched by this identifier that
     * will be provided to the ImageUploadListener object
     * @param imageData Raw image data of the image being sent
     * @param photoId Unique ID associated with the photo
     * @param uploadListener ImageUploadListener object for handling the callbacks sent by the SDK
     *                       regarding the upload progress and errors
     * @return REMOTE_ERROR Any pre-flight error associated with sending the photo to the dispatcher
     */
    public Tortaza.REMOTE_ERROR sendPictureMessage(byte[] imageData, String photoId,
                                                  ImageUploadListener uploadListener) {
        // Same contract as the File overload, but takes the image bytes from memory.
        return sTortazaInternalEngine.sendPictureMessage(imageData, photoId, uploadListener);
    }

    /**
     * Set the listener for receiving audio FFT data
     * @param audioListener FFT Sample listener
     */
    public void setAudioFftListener(AudioFftListener audioListener) {
        sTortazaInternalEngine.setAudioFftListener(audioListener);
    }

    /**
     * Call this function to enable saving video/audio/pictures on local storage along
     * with streaming to the server.
     *
     * @param rootFolderPath Root folder path where files should be saved.
     * @param mediaSavingStateListener listener to receive callbacks related to this feature.
     *
     * @return MEDIA_ERROR Error if pre-flight errors are detected to setup media saving.
     */
    public Tortaza.MEDIA_ERROR enableLocalMediaSaving(String rootFolderPath,
                                MediaSavingStateListener mediaSavingStateListener) {
        // The returned MEDIA_ERROR covers setup checks only. Saved files and later failures arrive
        // through mediaSavingStateListener.
        return sTortazaInternalEngine.enableMediaSaving(rootFolderPath, mediaSavingStateListener);
    }

    /**
     * Call this function to disable saving video/audio/pictures on local storage during streaming
     * to the Tortaza Server.
     */
    public void disableLocalMediaSaving() {
        sTortazaInternalEngine.disableMediaSaving();
    }

    /**
     * Call this to find out if media saving mobile application feature is enabled for this session.
     *
     * @return true if enabled, false otherwise.
     */
    public boolean isLocalMediaSavingEnabled() {
        return sTortazaInternalEngine.isMediaSavingEnabled();
    }
}
