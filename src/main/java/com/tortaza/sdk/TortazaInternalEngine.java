/*
 * Runs a single streaming session against a remote server and the native streaming library.
 * startConnection checks the URL and client info, asks the server over HTTP for a host and port
 * through a Volley queue, and then opens the native connection. Native status reports are posted
 * to the main looper and compared with the last report in handleNativeStatus. The changes drive
 * the connection callbacks, device status reporting, push-to-talk, incoming messages and the start
 * and end of streaming. While streaming, raw audio and video pass through these listener methods
 * to the native library and, if media saving was enabled before startStreaming, to separate
 * encoders that feed a local muxed file. The static mConnectionStatus and the stored mNativeStatus
 * are the shared state most methods check before acting.
 */
package com.tortaza.sdk;

import android.app.Application;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Patterns;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.tortaza.sdk.camera.TortazaCamera;
import com.tortaza.sdk.camera.TortazaCameraFragment;
import com.tortaza.sdk.internal.NativeCallbacks;
import com.tortaza.sdk.internal.NativeConnection;
import com.tortaza.sdk.internal.NativeLibrary;
import com.tortaza.sdk.internal.NativeStatus;
import com.tortaza.sdk.internal.media.TortazaAudioEncoder;
import com.tortaza.sdk.internal.media.TortazaAudioPlayer;
import com.tortaza.sdk.internal.media.TortazaAudioRecorder;
import com.tortaza.sdk.internal.media.TortazaMediaMux;
import com.tortaza.sdk.internal.media.TortazaVideoEncoder;
import com.tortaza.sdk.internal.media.TortazaVideoRecorder;
import com.tortaza.sdk.internal.remote.ConnectionRequestHandler;
import com.tortaza.sdk.internal.remote.IncomingMessageManager;
import com.tortaza.sdk.internal.remote.OutgoingMessage;
import com.tortaza.sdk.internal.remote.PttManager;
import com.tortaza.sdk.internal.remote.UploadManager;
import com.tortaza.sdk.internal.utils.DeviceInfo;
import com.tortaza.sdk.internal.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Implements the native callbacks and the recorder and encoder listeners, so every buffer produced
 * by capture or encoding comes back into this engine to be routed.
 */
class TortazaInternalEngine implements NativeCallbacks,
				TortazaVideoRecorder.VideoBufferAvailableListener,
				TortazaAudioRecorder.AudioBufferAvailableListener,
				TortazaAudioEncoder.EncodedAudioBufferAvailableListener,
				TortazaVideoEncoder.EncodedVideoBufferAvailableListener
{
	/**
	 * For example, 750000 divided by 1000 gives 750, and 750 * 100 / 1500 gives 50 percent. The
	 * result is not capped, so 3000000 gives 200, and integer division truncates.
	 */
	private static final int CEILING_BITRATE = 1500;  //this value is used to convert bitrate to a percentage

	/**
	 * Static, and overwritten by every engine built with the Application constructor. It supplies
	 * the cache directory, device status, the native connection, the audio player and the muxer.
	 */
	private static Application mApplicationContext;

	/**
	 * Created by the first getInstance call; later calls ignore their context argument and return
	 * this same engine.
	 */
	private static TortazaInternalEngine staticInstance = null;

	/**
	 * Milliseconds of silence after the last push-to-talk packet before onEndedPlayingAudio fires.
	 */
	private static long PTT_AUDIO_MONITOR_INTERVAL = 1000;
	/**
	 * Milliseconds between device status reports while connected.
	 */
	private static long DEVICE_MONITOR_INTERVAL = 1000;

	/**
	 * Host returned by the connection request. The push-to-talk channel, uploads, text messages
	 * and incoming-message listening all reuse it.
	 */
	private String mCurrentHostName;

	/**
	 * Taken from the client info at connect or from setUserLocation. It is sent with each device
	 * status report and each text message.
	 */
	private Location mUserLocation = null;
	private PttAudioStateListener mPttAudioStateListener = null;


	/**
	 * The engine's own view of the connection, static and package-visible. It is kept apart from
	 * the native connection state stored in mNativeStatus.
	 */
	static Tortaza.CONNECTION_STATUS mConnectionStatus = Tortaza.CONNECTION_STATUS.STATUS_DISCONNECTED;

	private ConnectionStateListener mConnectionStateListener;

	private ServerConfiguration mServerConfiguration;

	/**
	 * Records that push-to-talk is wanted. Only stopPushToTalk(true) clears it, so it survives
	 * reconnects and the channel is reopened on the next connected state.
	 */
	private boolean mPttActivated = false;
	/**
	 * True between an onStartedPlayingAudio call and the onEndedPlayingAudio that follows it.
	 */
	private boolean isPttAudioPlaying = false;

	/**
	 * The last native status handled. It is created in the constructor and replaced by each
	 * report, and streaming, session id and port are read from it.
	 */
	private NativeStatus mNativeStatus;

	/**
	 * Bound to the main looper, so status handling runs on the main thread whatever thread the
	 * report came from.
	 */
	private Handler mNativeHandler;

	private StreamStateListener mStreamStateListener;

	private boolean mMuteStreamingAudio = false;

	private Handler mDeviceMonitorHandler;
	private Handler mPttAudioMonitorHandler;

	private TortazaAudioPlayer mPttAudioPlayer;

	private RequestQueue mRemoteRequestQueue;


	private PttManager mPttManager;

	private TortazaCameraFragment mCameraFragment;

	private AudioFftListener mAudioFftListener;

	/**
	 * Set by enableMediaSaving. A file is only opened by the next startStreaming, and the raw and
	 * encoded media callbacks check this flag before feeding the saving path.
	 */
	private boolean isLocalMediaSavingEnabled = false;
	private String mMediaFolderPath;

	private MediaSavingStateListener mMediaSavingStateListener;

	/**
	 * The cache is built in initRemoteRequestQueue and the network in the constructor; together
	 * they back mRemoteRequestQueue.
	 */
	Cache networkCache;
	Network network;

	private IncomingMessageListener mIncomingMessageListener;
	IncomingMessageManager mIncomingMessageManager;

	/**
	 * Mode of the last accepted startStreaming. It decides the saved file's name and whether the
	 * saving encoder is sized from the camera preview.
	 */
	private Tortaza.STREAM_MODE mStreamMode = Tortaza.STREAM_MODE.VIDEO_AUDIO;


	/**
	 * shouldFlip only recognises 0, 90, 180 and 270. This value can change only while not
	 * streaming.
	 */
	private int mStreamingVideoOrientation = 0; //orientation in degrees

	/**
	 * Non-null while a local recording file is open. handleNativeStatus uses it to decide whether
	 * a stream end must also close the recording.
	 */
	private String mCurrentMediaSavingPath = null;

	//media recording specific params
	private TortazaVideoEncoder mVideoEncoder;
	/**
	 * Encodes captured audio for the stream. Its output goes to onEncodedAudioDataAvailable and
	 * then to the native library.
	 */
	private TortazaAudioEncoder mAudioEncoder;
	/**
	 * A second encoder fed the same raw audio. Its output goes only to the muxer for the local
	 * file.
	 */
	private TortazaAudioEncoder mAudioSavingEncoder;
	private TortazaAudioRecorder mAudioRecorder;
	/**
	 * Obtained once in the constructor with this engine as its buffer listener. It is stopped but
	 * never dropped.
	 */
	private TortazaVideoRecorder mVideoRecorder;
	/**
	 * Combines the saving audio encoder and mVideoEncoder into one file. It is present only while
	 * a recording is open.
	 */
	private TortazaMediaMux mMediaMux;
	/**
	 * Constant false. Setting it true skips all audio encoding and all local saving, leaving only
	 * raw video sent to native.
	 */
	private final boolean MEDIA_BENCHMARK_MODE = false;

	/**
	 * Sets up what does not need a context: runnables, handlers, managers and the native event
	 * listener. The request queue and server configuration come from the Application constructor.
	 */
	TortazaInternalEngine() {
		network = new BasicNetwork(new HurlStack());

		// Reschedules itself every interval whether or not the engine is connected, and sends
		// status only while connected. Removing pending copies first keeps a single loop;
		// stopDeviceMonitoring ends it.
		deviceMonitorRunnable = new Runnable() {
			@Override
			public void run() {
				mDeviceMonitorHandler.removeCallbacks(deviceMonitorRunnable);
				if (mConnectionStatus == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
					sendDeviceStatusToNativeCode();
				}
				mDeviceMonitorHandler.postDelayed(this, DEVICE_MONITOR_INTERVAL);
			}
		};


		// Runs one interval after the last push-to-talk packet and marks playback as ended.
		pttAudioMonitorRunnable = new Runnable() {
			@Override
			public void run() {
				if (mPttAudioStateListener != null) {
					mPttAudioStateListener.onEndedPlayingAudio();
				}
				isPttAudioPlaying = false;
			}
		};

		mNativeStatus = new NativeStatus();

		// Initialize Handler
		mNativeHandler = new Handler(Looper.getMainLooper());

		// Set engine as listener for native callbacks
		NativeLibrary.getInstance().setNativeEventListener(this);


		// These handlers use the looper of the constructing thread, so the engine must be built on
		// a thread that has a Looper, such as the main thread.
		mDeviceMonitorHandler = new Handler();
		mPttAudioMonitorHandler = new Handler();

		mPttManager = new PttManager();
		mIncomingMessageManager = new IncomingMessageManager();

		mVideoRecorder = TortazaVideoRecorder.getInstance(this);
	}

	TortazaInternalEngine(Application context) {
		this();
		// Must come before initRemoteRequestQueue, which reads the cache directory from this
		// context.
		this.mApplicationContext = context;
		// Until the connected state arrives the configuration is built with EMPTY_CONFIG. It is replaced by the native
		// library's value on connect.
		this.mServerConfiguration = ServerConfiguration.getServerConfiguration(mApplicationContext, ServerConfiguration.EMPTY_CONFIG);
		initRemoteRequestQueue();
	}

	/**
	 * The context is used only on the first call.
	 */
	static TortazaInternalEngine getInstance(Application context) {
		if (staticInstance == null) {
			staticInstance = new TortazaInternalEngine(context);
		}
		return staticInstance;
	}

	/**
	 * Until a connected state arrives this is the configuration built from EMPTY_CONFIG, so the
	 * feature checks depend on it.
	 */
	ServerConfiguration getServerConfiguration() {
		return mServerConfiguration;
	}

	/**
	 * Does nothing while already connecting or connected, and the listener is not replaced then.
	 * Otherwise the URL must match a web URL or IP address pattern and the client info must carry
	 * a location. The HTTP request then yields a host and port for the native connection, or an
	 * error that resets the status.
	 */
	void startConnection(final String url, final ClientInfo clientInfo, ConnectionStateListener connectionStateListener) {

		if (mConnectionStatus == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED ||
						mConnectionStatus == Tortaza.CONNECTION_STATUS.STATUS_CONNECTING)
			return;

		// Stored before validation so that INVALID_URL and INVALID_CLIENT_INFO reach the new
		// listener.
		mConnectionStateListener = connectionStateListener;

		if ((url != null) && (Patterns.WEB_URL.matcher(url).matches() ||
						Patterns.IP_ADDRESS.matcher(url).matches())) {
			if (clientInfo == null || clientInfo.location == null) {
				onConnectionError(Tortaza.CONNECTION_ERROR.INVALID_CLIENT_INFO);
			} else {
				mUserLocation = clientInfo.location;

				// Set before the HTTP request so a repeated startConnection returns early until an
				// error or a native state change.
				mConnectionStatus = Tortaza.CONNECTION_STATUS.STATUS_CONNECTING;

				// Fails any requests still pending from an earlier attempt before the new request
				// is queued.
				cancelAllRemoteConnections();

				final ConnectionRequestHandler connectionRequestHandler = new ConnectionRequestHandler(mRemoteRequestQueue,
								new ConnectionRequestHandler.RequestHandlerInterface() {
									@Override
									public void onSuccess(String host, int port) {
										startSoftCamConnection(host, port, clientInfo);
									}

									@Override
									public void onError(Tortaza.CONNECTION_ERROR error) {
										onConnectionError(error);
									}
								});
				connectionRequestHandler.initiateServerConnection(url, clientInfo.location);
			}
		} else {
			onConnectionError(Tortaza.CONNECTION_ERROR.INVALID_URL);
		}
	}


	/**
	 * Marks the engine disconnected before notifying, so the listener can call startConnection
	 * again from onConnectionFailed.
	 */
	private void onConnectionError(Tortaza.CONNECTION_ERROR error) {
		mConnectionStatus = Tortaza.CONNECTION_STATUS.STATUS_DISCONNECTED;

		if (mConnectionStateListener != null) {
			mConnectionStateListener.onConnectionFailed(error);
		}
	}

	/**
	 * The host is remembered for all later channels. The port is narrowed to short, keeping its
	 * low 16 bits: for example, 40000 becomes -25536.
	 */
	private void startSoftCamConnection(String host, int port,
					ClientInfo info) {
		mCurrentHostName = host;
		NativeConnection nativeConnection = new NativeConnection(mApplicationContext, info);
		nativeConnection.startConnection(host, (short) port);
	}

	/**
	 * The filter returns true for every request, so the whole shared queue is emptied, including
	 * pending text messages.
	 */
	void cancelAllRemoteConnections() {
		if (mRemoteRequestQueue != null)
			mRemoteRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					try {
						// Every queued request gets its error listener called with this error
						// before it is cancelled, once: one cancelled earlier but not yet finished
						// is not reported again. An exception from one listener is caught, so the
						// remaining requests are still cancelled.
						if (!request.isCanceled())
							request.getErrorListener().onErrorResponse(new VolleyError("Tortaza connection closed"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
	}

	void stopConnection() {

		cancelAllRemoteConnections();

		// When already disconnected only the HTTP requests are cancelled. Otherwise the engine
		// stops the native side, which reports nothing more, drops the reports still queued, and
		// hands itself a disconnected status: as on a lost session, that stops streaming, capture and
		// saving and notifies the listeners.
		if (mConnectionStatus != Tortaza.CONNECTION_STATUS.STATUS_DISCONNECTED) {
			NativeLibrary.getInstance().doStopSoftCam();
			mNativeHandler.removeCallbacksAndMessages(null);
			NativeStatus disconnected = new NativeStatus();
			disconnected.setConnectionState(NativeStatus.SOFTCAM_CONN_STATE_DISCONNECTED);
			handleNativeStatus(disconnected);
		}
	}

	private Runnable deviceMonitorRunnable;

	private Runnable pttAudioMonitorRunnable;

	/**
	 * 1024 * 1024 = 1048576 bytes of disk cache in the app cache directory. The queue starts at
	 * once and is shared by connection requests and text messages.
	 */
	private void initRemoteRequestQueue() {
		networkCache = new DiskBasedCache(mApplicationContext.getCacheDir(), 1024 * 1024);
		mRemoteRequestQueue = new RequestQueue(networkCache, network);
		mRemoteRequestQueue.start();

	}

	/**
	 * Maps a native connection state onto the engine status and its side services. A state not
	 * listed here changes nothing.
	 */
	private void onConnectionStateUpdated(int connectionState) {

		if (connectionState == NativeStatus.SOFTCAM_CONN_STATE_CONNECTING
				|| connectionState == NativeStatus.SOFTCAM_CONN_STATE_INITIALISING) {
			mConnectionStatus = Tortaza.CONNECTION_STATUS.STATUS_CONNECTING;
			// False keeps mPttActivated set, so push-to-talk restarts when the connected state arrives.
			stopPushToTalk(false);
			stopIncomingMessageListening();
		} else if (connectionState == NativeStatus.SOFTCAM_CONN_STATE_ERR_ACCESS_FAILED
				|| connectionState == NativeStatus.SOFTCAM_CONN_STATE_ERR_PORTMAPERR
				|| connectionState == NativeStatus.SOFTCAM_CONN_STATE_ERR_UNKNOWN
				|| connectionState == NativeStatus.SOFTCAM_CONN_STATE_ERR_AUTH_FAILED
				|| connectionState == NativeStatus.SOFTCAM_CONN_STATE_ERR_NO_LICENSE) {

			//Error occured
			if (connectionState == NativeStatus.SOFTCAM_CONN_STATE_ERR_AUTH_FAILED) {
				onConnectionError(Tortaza.CONNECTION_ERROR.AUTH_ERROR);
			} else if (connectionState == NativeStatus.SOFTCAM_CONN_STATE_ERR_NO_LICENSE) {
				onConnectionError(Tortaza.CONNECTION_ERROR.NO_LICENSE);
			} else {
				onConnectionError(Tortaza.CONNECTION_ERROR.NATIVE_CODE_ERROR);
			}

			// Stops periodic status reports, since native no longer accepts them after an error.
			stopDeviceMonitoring();
			stopPushToTalk(false);
			stopIncomingMessageListening();

		} else if (connectionState == NativeStatus.SOFTCAM_CONN_STATE_CONNECTED) {
			// This is the only state that marks the engine connected. The configuration is reloaded
			// from the native library, and monitoring and message listening start before
			// onConnected fires.
			mConnectionStatus = Tortaza.CONNECTION_STATUS.STATUS_CONNECTED;
			//get server configuration details at this point
			mServerConfiguration = ServerConfiguration.getServerConfiguration(mApplicationContext,
					NativeLibrary.getInstance().getServerConfig());
			startDeviceMonitoring();
			startIncomingMessageListening();
			if (mPttActivated) {
				startPushToTalk();
			}
			if (mConnectionStateListener != null) {
				mConnectionStateListener.onConnected(mServerConfiguration);
			}
		} else if (connectionState == NativeStatus.SOFTCAM_CONN_STATE_DISCONNECTED) {
			//this gets fired by self
			mConnectionStatus = Tortaza.CONNECTION_STATUS.STATUS_DISCONNECTED;
			if (mConnectionStateListener != null) {
				// The listener hears onDisconnected before monitoring, push-to-talk and message
				// listening are torn down.
				mConnectionStateListener.onDisconnected();
			}
			stopDeviceMonitoring();
			stopPushToTalk(false);
			stopIncomingMessageListening();
		}
	}

	/**
	 * Every report is queued on the main looper, so handleNativeStatus and all callbacks it
	 * triggers run there in arrival order.
	 */
	@Override
	public void onSoftcamStatusUpdate(final NativeStatus status) {
		this.mNativeHandler.post(new Runnable() {
			@Override
			public void run() {
				handleNativeStatus(status);
			}
		});
	}

	/**
	 * Compares the new report field by field with the stored one and records what changed. It then
	 * stores the new report and raises events in a fixed order: reconnecting, connection state,
	 * stream start or end, and bitrate quality.
	 */
	private void handleNativeStatus(NativeStatus status) {
		boolean hasConnectionStatusChanged = false;
		boolean hasStreamingStatusChanged = false;
		boolean hasStreamingBitrateChanged = false;
		boolean isReconnecting = false;

		if (mNativeStatus != null) {
			if (mNativeStatus.getConnectionState() != status.getConnectionState()) {
				// Detects a drop from connected back to connecting, which the listener sees as
				// onReconnecting instead of a failure.
				if (mConnectionStatus == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED
								&& status.getConnectionState() == NativeStatus.SOFTCAM_CONN_STATE_CONNECTING) {
					isReconnecting = true;
				}
				this.mNativeStatus.setConnectionState(status.getConnectionState());
				hasConnectionStatusChanged = true;
			}

			// Any state other than connected forces streaming off, so the video and audio capture and an
			// open local recording below are stopped whenever the connection leaves that state.
			if (status.getConnectionState() != NativeStatus.SOFTCAM_CONN_STATE_CONNECTED) {
				// Changes the incoming report itself, so the stored status never shows streaming
				// without a connection.
				status.setIsStreaming(false);
			}

			if (this.mNativeStatus.isStreaming() != status.isStreaming()) {
				if (!status.isStreaming()) {
					// Capture is stopped before onStreamEnd fires below.
					stopVideo();
					stopAudio();
					if (mCurrentMediaSavingPath != null) {
						stopMediaSaving();
					}
				}
				this.mNativeStatus.setIsStreaming(status.isStreaming());
				hasStreamingStatusChanged = true;
			}

			if (this.mNativeStatus.getCurrentBitRate() != status.getCurrentBitRate()) {
				this.mNativeStatus.setCurBitRate(status.getCurrentBitRate());
				hasStreamingBitrateChanged = true;
			}

			// From here on the incoming object is the stored status. The session id and port that
			// onConnectionStateUpdated uses for push-to-talk and messages are read from it.
			this.mNativeStatus = status;

			if (hasConnectionStatusChanged) {
				// The reconnecting event is raised only when the engine was connected and the
				// state becomes connecting. It fires before the state handling below moves the engine
				// back to connecting.
				if (isReconnecting && mConnectionStateListener != null) {
					mConnectionStateListener.onReconnecting();
				}
				onConnectionStateUpdated(status.getConnectionState());
			}

			if (hasStreamingStatusChanged) {
				//video streaming status has changed
				if (mNativeStatus.isStreaming()) {
					if (mStreamStateListener != null) {
						mStreamStateListener.onStreamStart();
					}
					// If the same report also changed the bitrate, the block below reports the
					// same percentage a second time.
					updateVideoQuality(status.getCurrentBitRate());
				} else {
					if (mStreamStateListener != null) {
						mStreamStateListener.onStreamEnd();
					}
				}
			}

			if (hasStreamingBitrateChanged) {
				updateVideoQuality(status.getCurrentBitRate());
			}

		} else {
			// With no stored status nothing is diffed: the state handling runs once and no
			// reconnecting or stream events fire.
			this.mNativeStatus = status;
			onConnectionStateUpdated(status.getConnectionState());
			updateVideoQuality(status.getCurrentBitRate());
		}
	}

	/**
	 * Example: 1200000 becomes 1200, then 1200 * 100 / 1500 gives 80 percent. Anything under 1000
	 * gives 0.
	 */
	private void updateVideoQuality(int bitrate) {
		int currBitRate = bitrate / 1000;
		int streamQualityPercentage = (currBitRate * 100) / CEILING_BITRATE;
		if (mStreamStateListener != null) {
			mStreamStateListener.onStreamingQualityChanged(streamQualityPercentage);
		}
	}

	/**
	 * Used by the next device status report and the next text message; nothing is sent right away.
	 */
	void setUserLocation(Location location) {
		this.mUserLocation = location;
	}

	private void startDeviceMonitoring() {
		// Removing before posting keeps a repeated start from running two loops. The first report
		// goes out on the next pass of the looper.
		mDeviceMonitorHandler.removeCallbacks(deviceMonitorRunnable);
		mDeviceMonitorHandler.post(deviceMonitorRunnable);
	}

	private void stopDeviceMonitoring() {
		mDeviceMonitorHandler.removeCallbacks(deviceMonitorRunnable);
	}

	private void sendDeviceStatusToNativeCode() {
		// The status is built from the context and the last known location and handed to native as
		// bytes.
		NativeLibrary.getInstance().doSendPhoneStatus(DeviceInfo.getDeviceStatus(mApplicationContext, mUserLocation).getBytes());
	}

	/**
	 * Returns false when push-to-talk is unsupported, the engine is not connected, there is no
	 * session id, or the channel cannot start. Calling it before connecting does not set
	 * mPttActivated, so nothing is deferred.
	 */
	boolean startPushToTalk() {
		boolean channelStarted = false;

		if (mServerConfiguration.isPushToTalkSupported() &&
						mConnectionStatus == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
			if (mPttActivated) {
				// Tears down an active channel first. Passing true clears the flag, which is set
				// again below only if a session id exists.
				stopPushToTalk(true);
			}

			if (mNativeStatus == null || mNativeStatus.getSessionId() == null || mNativeStatus.getSessionId().equals("")) {
				return false;
			}

			initiatePttAudioPlayer();

			// Set before the channel attempt, so a failed attempt is retried by the next connected
			// state.
			mPttActivated = true;

			channelStarted = initiatePttServerChannel();
		}

		return channelStarted;
	}

	void setPttAudioStateListener(PttAudioStateListener listener) {
		mPttAudioStateListener = listener;
	}

	/**
	 * Internal state changes pass false so the user's intent survives. Only a user cancel passes
	 * true.
	 */
	void stopPushToTalk(boolean canceledByUser) {
		if (canceledByUser) {
			mPttActivated = false;
		}

		stopPttAudioPlayer();

		if (mPttManager != null) {
			mPttManager.stopPttChannel();
		}
	}

	/**
	 * Installs a fresh packet listener each time, replacing any earlier one; a dropped channel is
	 * ignored. Returns false with no host or on a RemoteException from the manager.
	 */
	private boolean initiatePttServerChannel() {

		try {
			mPttManager.setPttChannelListener(new PttManager.PttChannelListener() {
				@Override
				public void onPttPacketReceived(final byte[] pttPacket, final int length, final int sourceId) {
					handlePttPacket(pttPacket, length, sourceId);
				}

				@Override
				public void onPttConnectionDropped() {

				}
			});
			if (mCurrentHostName == null || mCurrentHostName.equals("")) {
				return false;
			} else {
				mPttManager.startPttChannel(mCurrentHostName, mNativeStatus.getSessionId(), mNativeStatus.getCamServerPort());
			}
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Every packet is played. When a listener is set, the first packet after silence raises
	 * onStartedPlayingAudio, and each packet pushes the end timer back one interval, so the end
	 * fires 1000 ms after the last packet.
	 */
	private void handlePttPacket(byte[] pttPacket, int length, int sourceId) {

		if (mPttAudioPlayer != null) {
			mPttAudioPlayer.playFrame(pttPacket, length, sourceId);
			if (mPttAudioStateListener != null) {
				if (!isPttAudioPlaying) {
					isPttAudioPlaying = true;
					mPttAudioStateListener.onStartedPlayingAudio();
				}
				mPttAudioMonitorHandler.removeCallbacks(pttAudioMonitorRunnable);
				mPttAudioMonitorHandler.postDelayed(pttAudioMonitorRunnable, PTT_AUDIO_MONITOR_INTERVAL);
			}
		}
	}

	private void initiatePttAudioPlayer() {
		// The player comes from a shared getInstance and is started again on every push-to-talk
		// start.
		mPttAudioPlayer = TortazaAudioPlayer.getInstance(mApplicationContext);
		mPttAudioPlayer.start();
	}

	private void stopPttAudioPlayer() {
		if (mPttAudioPlayer != null) {
			mPttAudioPlayer.stop();
		}
	}

	void setCameraFragment(TortazaCameraFragment fragment) {
		this.mCameraFragment = fragment;
	}

	void setStreamingStateListener(StreamStateListener listener) {
		this.mStreamStateListener = listener;
	}

	/**
	 * Checks run in order: server support, connection, not already streaming, then the camera
	 * fragment, camera and recorder for video modes. Audio starts before video, so an audio
	 * failure returns before video or native start. READY means the request was issued:
	 * isStreaming turns true only when a native report says so.
	 */
	Tortaza.STREAM_STATUS startStreaming(Tortaza.STREAM_MODE mode) {

		if (!isStreamModeSupported(mode)) {
			return Tortaza.STREAM_STATUS.UNSUPPORTED_FEATURE;
		}

		if (mConnectionStatus != Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
			return Tortaza.STREAM_STATUS.ERROR_NOT_CONNECTED_TO_SERVER;
		}

		if (mNativeStatus.isStreaming()) {
			return Tortaza.STREAM_STATUS.ERROR_ALREADY_STREAMING;
		}

		if (mode == Tortaza.STREAM_MODE.VIDEO_AUDIO || mode == Tortaza.STREAM_MODE.VIDEO_ONLY) {

			if (mCameraFragment == null) {
				return Tortaza.STREAM_STATUS.ERROR_NO_TORTAZA_CAMERA_FRAGMENT;
			}

			if (mCameraFragment.getCurrentCamera() == null) {
				return Tortaza.STREAM_STATUS.ERROR_CAMERA_NOT_READY;
			}

			if (mVideoRecorder == null) {
				return Tortaza.STREAM_STATUS.ERROR_VIDEO;
			}
		}

		if (mode == Tortaza.STREAM_MODE.VIDEO_AUDIO || mode == Tortaza.STREAM_MODE.AUDIO_ONLY) {
			try {
				// Discards any leftover recorder and encoder so this stream starts with new ones.
				stopAudio();
				mAudioRecorder = TortazaAudioRecorder.getInstance(this);
				mAudioRecorder.setAudioFftListener(mAudioFftListener);
				mAudioRecorder.setMuteAudio(mMuteStreamingAudio);
				mAudioRecorder.startRecording(mApplicationContext);
				mAudioEncoder = new TortazaAudioEncoder(this);
				mAudioEncoder.start();
			} catch (Exception ex) {
				ex.printStackTrace();
				return Tortaza.STREAM_STATUS.ERROR_AUDIO;
			}
		}

		if (mode == Tortaza.STREAM_MODE.VIDEO_AUDIO || mode == Tortaza.STREAM_MODE.VIDEO_ONLY) {
			mVideoRecorder.startRecording(mCameraFragment);
		}

		// Recorded before startMediaSaving, which names the file and sizes the encoder from it.
		mStreamMode = mode;

		//set streaming orientation
		NativeLibrary.getInstance().doStartStream(mode.ordinal(), mStreamingVideoOrientation);
		//flip video if the camera is front camera
		NativeLibrary.getInstance().doFlipVideo(shouldFlip());

		if (mCameraFragment != null)
		{
			// Replaced on each stream start. A facing change recomputes the flip only while
			// streaming.
			mCameraFragment.setCameraFacingChangedListener(new TortazaCameraFragment.CameraFacingChangeListener() {
				@Override
				public void onCameraFacingChanged(int camera) {
					if (isStreaming()) {
						NativeLibrary.getInstance().doFlipVideo(shouldFlip());
					}
				}
			});
		}

		startMediaSaving();

		return Tortaza.STREAM_STATUS.READY;

	}

	void setAudioFftListener(AudioFftListener listener) {
		this.mAudioFftListener = listener;
	}

	/**
	 * True only for the front camera when stream orientation 90 or 270 meets display orientation
	 * 0, or when 0 or 180 meets display 180. For example, front camera with stream 270 and display
	 * 0 gives true, and with display 90 gives false.
	 */
	private boolean shouldFlip() {
		boolean shouldFlip = false;

		if (mCameraFragment != null && mCameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			if (mStreamingVideoOrientation == 90 && mCameraFragment.getCameraDisplayOrientation() == 0) {
				shouldFlip = true;
			} else if (mStreamingVideoOrientation == 270 && mCameraFragment.getCameraDisplayOrientation() == 0) {
				shouldFlip = true;
			} else if (mStreamingVideoOrientation == 0 && mCameraFragment.getCameraDisplayOrientation() == 180) {
				shouldFlip = true;
			} else if (mStreamingVideoOrientation == 180 && mCameraFragment.getCameraDisplayOrientation() == 180) {
				shouldFlip = true;
			}
		}

		return shouldFlip;
	}

	/**
	 * Each mode needs every capability it uses; a mode not listed is unsupported.
	 */
	private boolean isStreamModeSupported(Tortaza.STREAM_MODE mode) {
		boolean isSupported = false;

		if (mode == Tortaza.STREAM_MODE.VIDEO_AUDIO) {
			isSupported = mServerConfiguration.isAudioStreamingSupported() && mServerConfiguration.isVideoStreamingSupported();
		} else if (mode == Tortaza.STREAM_MODE.VIDEO_ONLY) {
			isSupported = mServerConfiguration.isVideoStreamingSupported();
		} else if (mode == Tortaza.STREAM_MODE.AUDIO_ONLY) {
			isSupported = mServerConfiguration.isAudioStreamingSupported();
		}

		return isSupported;
	}

	/**
	 * Acts only while the stored status says streaming. Native is told first, then local capture
	 * and any recording stop; onStreamEnd comes later with the native report.
	 */
	void stopStreaming(boolean userAction) {
		if (mNativeStatus.isStreaming()) {
			NativeLibrary.getInstance().doStopStream();
			stopVideo();
			stopAudio();
			stopMediaSaving();
		}
	}

	/**
	 * Applied to the running recorder now and to each recorder created by a later startStreaming.
	 */
	void setMuteAudio(boolean mute) {
		this.mMuteStreamingAudio = mute;
		if (mAudioRecorder != null) {
			mAudioRecorder.setMuteAudio(mMuteStreamingAudio);
		}
	}

	boolean getMuteAudio() {
		return mMuteStreamingAudio;
	}

	/**
	 * Rejected with false while streaming; the value is not range-checked.
	 */
	boolean setStreamingOrientation(int streamingOrientation) {

		if (mNativeStatus.isStreaming()) {
			return false;
		}

		this.mStreamingVideoOrientation = streamingOrientation;
		return true;
	}

	int getStreamingOrientation() {
		return this.mStreamingVideoOrientation;
	}

	boolean isStreaming() {
		return mNativeStatus != null ? mNativeStatus.isStreaming() : false;
	}

	void stopVideo() {
		if (mVideoRecorder != null) {
			mVideoRecorder.stopRecording();
		}
	}

	/**
	 * The recorder is stopped only if it is recording, while the encoder is always closed. Both
	 * references are cleared so the next stream builds new ones.
	 */
	void stopAudio() {
		if (mAudioRecorder != null && mAudioRecorder.isRecording()) {
			mAudioRecorder.stopRecording();
		}
		if (mAudioEncoder != null) {
			mAudioEncoder.close();
		}

		mAudioRecorder = null;
		mAudioEncoder = null;
	}

	/**
	 * Native is done with the buffer at this index, so the recorder can reuse it with the current
	 * camera.
	 */
	@Override

	public void onSoftcamBufferDone(int buffIndex) {
		if (mVideoRecorder != null && mCameraFragment != null) {
			mVideoRecorder.recycleBuffer(buffIndex, mCameraFragment.getCurrentCamera());
		}
	}

	/**
	 * Sends the same raw audio to the stream encoder and, when saving, to the saving encoder.
	 * Nothing is encoded unless the stored status says streaming, and 0 is always returned.
	 */
	@Override
	public int onAudioDataAvailable(int length, byte[] array) {
		if (mNativeStatus != null && mNativeStatus.isStreaming()) {
			if (!MEDIA_BENCHMARK_MODE && mAudioEncoder != null) {
				mAudioEncoder.offerEncoder(length, array);
			}
			if (!MEDIA_BENCHMARK_MODE && isLocalMediaSavingEnabled && mAudioSavingEncoder != null) {
				mAudioSavingEncoder.offerEncoder(length, array);
			}

		}
		return 0;
	}

	@Override
	public int onEncodedAudioDataAvailable(ByteBuffer outBuffer, MediaCodec.BufferInfo bufferInfo) {
		int ret = 0;
		// Copies bufferInfo.size bytes from the buffer's current position, and does so even when
		// not streaming.
		byte[] outData = new byte[bufferInfo.size];
		outBuffer.get(outData);
		if (mNativeStatus != null && mNativeStatus.isStreaming()) {
			ret = NativeLibrary.getInstance().doSendEncodedAudioFrame(outData);
		}
		return ret;
	}

	@Override
	public int onVideoDataAvailable(byte[] byteArray) {
		int ret = -1;
		// Checks streaming on the native library's live status, not the stored one, so frames flow
		// before the main-thread update arrives. Returns -1 when not sent.
		if (NativeLibrary.getInstance().getStatusInfo().isStreaming()) {
			ret = NativeLibrary.getInstance().doSendRawVideoFrame(byteArray);
		}
		// Local encoding is gated only by saving being enabled and the encoder being ready, not by
		// the streaming check above.
		if (!MEDIA_BENCHMARK_MODE && isLocalMediaSavingEnabled && mVideoEncoder != null && mVideoEncoder.hasEncoderInitialized()) {
			mVideoEncoder.encodeRawFrame(byteArray);
		}
		return ret;
	}

	@Override
	public void onEncodedVideoDataAvailable(ByteBuffer encodedVideo, MediaCodec.BufferInfo bufferInfo) {
		if (!MEDIA_BENCHMARK_MODE && isLocalMediaSavingEnabled && mMediaMux != null) {
			try {
				mMediaMux.writeToVideoTrack(encodedVideo, bufferInfo);
			} catch (IOException e) {
				// A write failure is treated as a full disk. Because saving is still enabled,
				// stopMediaSaving first reports completed or UNKNOWN_ERROR, and NO_DISK_SPACE
				// follows.
				stopMediaSaving();
				if (mMediaSavingStateListener != null) {
					mMediaSavingStateListener.onMediaSavingError(Tortaza.MEDIA_ERROR.NO_DISK_SPACE);
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns UNSUPPORTED_FEATURE, INVALID_PATH or NO_ERROR. Recording begins at the next
	 * startStreaming, so enabling during a stream opens no file now.
	 */
	Tortaza.MEDIA_ERROR enableMediaSaving(String outputDir, MediaSavingStateListener listener) {

		if (!mServerConfiguration.isLocalRecordingSupported()) {
			return Tortaza.MEDIA_ERROR.UNSUPPORTED_FEATURE;
		}

		//disable any existing media saving
		disableMediaSaving();

		try {
			File file = new File(outputDir);
			// The result of mkdirs is not checked; the directory and write checks below decide.
			file.mkdirs();
			if (!file.isDirectory() || !file.canWrite()) {
				return Tortaza.MEDIA_ERROR.INVALID_PATH;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return Tortaza.MEDIA_ERROR.INVALID_PATH;
		}

		mMediaFolderPath = outputDir;
		mMediaSavingStateListener = listener;
		isLocalMediaSavingEnabled = true;

		return Tortaza.MEDIA_ERROR.NO_ERROR;

	}

	boolean isMediaSavingEnabled() {
		return isLocalMediaSavingEnabled;
	}

	/**
	 * Does not close an open recording. It stops new media reaching the saving encoders, and
	 * because the listener is cleared, the later stopMediaSaving reports nothing.
	 */
	void disableMediaSaving() {
		isLocalMediaSavingEnabled = false;
		mMediaSavingStateListener = null;
	}


	/**
	 * Opens a file named from a timestamp and the mode, removing a file of the same name. The
	 * saving audio encoder is created for every mode, and the video encoder is sized from the
	 * camera preview, or SIZE_HD for audio-only. Both encoders are handed to the muxer.
	 */
	private void startMediaSaving() {
		if (!MEDIA_BENCHMARK_MODE && isLocalMediaSavingEnabled) {

			File dir = new File(mMediaFolderPath);
			if (!dir.canWrite()) {
				if (mMediaSavingStateListener != null) {
					mMediaSavingStateListener.onMediaSavingError(Tortaza.MEDIA_ERROR.INVALID_PATH);
				}
				return;
			}

			File mediaFile = new File(dir, FileUtil.generateTimestampFileName(mStreamMode));

			if (mediaFile.exists()) {
				mediaFile.delete();
			}

			mAudioSavingEncoder = new TortazaAudioEncoder(new TortazaAudioEncoder.EncodedAudioBufferAvailableListener() {
				@Override
				public int onEncodedAudioDataAvailable(ByteBuffer encodedBuffer, MediaCodec.BufferInfo bufferInfo) {
					if (!MEDIA_BENCHMARK_MODE && isLocalMediaSavingEnabled && mMediaMux != null) {
						try {
							mMediaMux.writeToAudioTrack(encodedBuffer, bufferInfo);
						} catch (IOException e) {
							stopMediaSaving();
							if (mMediaSavingStateListener != null) {
								mMediaSavingStateListener.onMediaSavingError(Tortaza.MEDIA_ERROR.NO_DISK_SPACE);
							}
							e.printStackTrace();
						}
					}
					return 0;
				}
			});
			mAudioSavingEncoder.start();

			mVideoEncoder = new TortazaVideoEncoder(this);

			// Audio-only streams still initialise the video encoder, at this default size.
			TortazaCamera.Size s = TortazaCamera.SIZE_HD;

			if (mStreamMode != Tortaza.STREAM_MODE.AUDIO_ONLY) {
				s = mCameraFragment.getCameraController().getPreviewSize();
			}

			mVideoEncoder.initialiseEncoder(s.width, s.height);

			// Set before the muxer is built, so handleNativeStatus treats the recording as open
			// even if that construction throws.
			mCurrentMediaSavingPath = mediaFile.getAbsolutePath();

			try {
				mMediaMux = new TortazaMediaMux(mApplicationContext, mVideoEncoder, mAudioSavingEncoder, mStreamMode,
								mCurrentMediaSavingPath);
				mMediaMux.setOrientationHint(getStreamingOrientation());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the saving audio encoder, the video encoder and then the muxer, and clears all three.
	 * It then reports completion with the file, or UNKNOWN_ERROR if the file is absent, but only
	 * while saving is enabled with a listener. An exception skips the remaining steps.
	 */
	private void stopMediaSaving() {
		try {
			if (mAudioSavingEncoder != null) {
				mAudioSavingEncoder.close();
			}
			if (mVideoEncoder != null) {
				mVideoEncoder.close();
			}
			if (mMediaMux != null) {
				mMediaMux.close();
			}

			mMediaMux = null;
			mVideoEncoder = null;
			mAudioSavingEncoder = null;

			if (!MEDIA_BENCHMARK_MODE && isLocalMediaSavingEnabled && mMediaSavingStateListener != null) {
				File mediaFile = null;
				if (mCurrentMediaSavingPath != null) {
					mediaFile = new File(mCurrentMediaSavingPath);
				}

				if (mediaFile == null || !mediaFile.exists()) {
					mMediaSavingStateListener.onMediaSavingError(Tortaza.MEDIA_ERROR.UNKNOWN_ERROR);
				} else {
					mMediaSavingStateListener.onMediaSavingCompleted(mediaFile);
				}
			}

			mCurrentMediaSavingPath = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Checks run in order: feature support, connection, then that the file is an existing regular
	 * file. The upload uses the stored host, port and session id, and its result is returned.
	 */
	Tortaza.REMOTE_ERROR sendPictureMessage(File captureFile, String message, ImageUploadListener uploadListener) {
		if (!mServerConfiguration.isPictureMessageSendingSupported()) {
			return Tortaza.REMOTE_ERROR.UNSUPPORTED_FEATURE;
		}

		if (mConnectionStatus != Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
			return Tortaza.REMOTE_ERROR.SERVER_NOT_CONNECTED;
		}

		if (captureFile == null || !captureFile.isFile() || !captureFile.exists()) {
			return Tortaza.REMOTE_ERROR.INVALID_FILE;
		}

		return UploadManager.uploadImage(mCurrentHostName, mNativeStatus.getCamServerPort(),
						mNativeStatus.getSessionId(), captureFile, message, uploadListener);

	}

	/**
	 * Same as the file variant except that only a null array is rejected.
	 */
	Tortaza.REMOTE_ERROR sendPictureMessage(byte[] data, String message, ImageUploadListener uploadListener) {
		if (!mServerConfiguration.isPictureMessageSendingSupported()) {
			return Tortaza.REMOTE_ERROR.UNSUPPORTED_FEATURE;
		}

		if (mConnectionStatus != Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
			return Tortaza.REMOTE_ERROR.SERVER_NOT_CONNECTED;
		}

		if (!mServerConfiguration.isPictureMessageSendingSupported()) {
			return Tortaza.REMOTE_ERROR.UNSUPPORTED_FEATURE;
		}

		if (data == null) {
			return Tortaza.REMOTE_ERROR.INVALID_DATA;
		}

		return UploadManager.uploadImage(mCurrentHostName, mNativeStatus.getCamServerPort(),
						mNativeStatus.getSessionId(), data, message, uploadListener);

	}

	/**
	 * Whitespace-only text is rejected: "   " trims to length 0. The message goes on the shared
	 * request queue, so cancelAllRemoteConnections also cancels it.
	 */
	Tortaza.REMOTE_ERROR sendTextMessage(String textMessage, String textTag, OutgoingMessageStatusListener messageStatusListener) {

		if (!mServerConfiguration.isTextMessageSendingSupported()) {
			return Tortaza.REMOTE_ERROR.UNSUPPORTED_FEATURE;
		}

		if (mConnectionStatus != Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
			return Tortaza.REMOTE_ERROR.SERVER_NOT_CONNECTED;
		}

		if (textMessage == null || (textMessage.trim().length() < 1)) {
			return Tortaza.REMOTE_ERROR.INVALID_DATA;
		}

		OutgoingMessage message = new OutgoingMessage(mCurrentHostName, mNativeStatus.getCamServerPort(),
						mNativeStatus.getSessionId(), textMessage, textTag, this.mUserLocation);
		message.send(mRemoteRequestQueue, messageStatusListener);

		return Tortaza.REMOTE_ERROR.NO_ERROR;
	}


	/**
	 * Listening starts at once with whatever host and session the engine holds, and restarts on
	 * each connected state.
	 */
	Tortaza.REMOTE_ERROR setIncomingMessageListener(IncomingMessageListener listener) {

		if (!mServerConfiguration.isTextMessageReceivingSupported()) {
			return Tortaza.REMOTE_ERROR.UNSUPPORTED_FEATURE;
		}

		// The listener is kept across disconnects, so listening resumes on the next connect.
		mIncomingMessageListener = listener;
		startIncomingMessageListening();

		return Tortaza.REMOTE_ERROR.NO_ERROR;
	}

	/**
	 * Stops first so only one listener loop runs. With no listener set it only stops.
	 */
	private void startIncomingMessageListening() {
		stopIncomingMessageListening();
		if (mIncomingMessageListener != null) {
			mIncomingMessageManager.startListening(mCurrentHostName, mNativeStatus.getSessionId(),
							mNativeStatus.getCamServerPort(), mIncomingMessageListener);
		}
	}

	private void stopIncomingMessageListening() {
		mIncomingMessageManager.stopListening();
	}

}
