/*
 * Starts a native streaming session with the server unless the native status already reports
 * connected or connecting. startConnection strips the http or https scheme from the address and
 * marks the status as connecting. startNewServerConnection then builds a NativeConfig and hands it
 * to NativeLibrary.doStartSoftCam. That config combines the HD camera size, default frame rate,
 * audio-recorder channel count and sampling rate, client location, device identification number,
 * phone number and customer ID. The Context and ClientInfo given to the constructor supply the
 * device and client values.
 */
package com.tortaza.sdk.internal;

import android.content.Context;

import com.tortaza.sdk.ClientInfo;
import com.tortaza.sdk.camera.TortazaCamera;
import com.tortaza.sdk.internal.media.TortazaAudioRecorder;
import com.tortaza.sdk.internal.utils.DeviceInfo;

public class NativeConnection {

    private Context mContext;
    private ClientInfo mClientInfo;

    public NativeConnection(Context context, ClientInfo clientInfo)
    {
        mContext = context;
        mClientInfo = clientInfo;
    }
    /**
     * Tries to connect to server if it is not already connected to it
     *
     * @param portMapAddress port mapper address to connect
     * @param portMapPort    port number to connect
     */
    public void startConnection(String portMapAddress, short portMapPort) {
        boolean connectingOrConnected = false;

        // getStatusInfo creates an empty NativeStatus when none is stored, so info is not null and
        // setConnecting below has an object to act on.
        NativeStatus info = NativeLibrary.getInstance().getStatusInfo();
        if (info != null && (info.getConnectionState() == NativeStatus.SOFTCAM_CONN_STATE_CONNECTED || info.getConnectionState() == NativeStatus.SOFTCAM_CONN_STATE_CONNECTING)) {
                connectingOrConnected = true;
        }

        if (!connectingOrConnected)
        {
            String host = portMapAddress.replace("https://", "");
            host = host.replace("http://", "");
            info.setConnecting();
            startNewServerConnection(host, portMapPort);
        }
    }

    private void startNewServerConnection(String url, short port)
    {
        // The version is passed as the characters '1' and '0', which NativeConfig writes as their
        // character codes.
        char appVer_major = '1';
        char appVer_minor = '0';
        // mClientInfo.location must be non-null, because its latitude, longitude and accuracy are
        // read directly.
        double lat = mClientInfo.location.getLatitude();
        double lon = mClientInfo.location.getLongitude();
        float accuracy = mClientInfo.location.getAccuracy();
        String imeiNum = DeviceInfo.getDeviceIdentificationNumber(mContext);
        String phoneNum = "";
        String customId = "None";
        // A null phone number or customer ID is replaced with "" or "None", since
        // NativeConfig.addStringToBuffer throws on null.
        if (mClientInfo.phoneNumber != null) {
            phoneNum = mClientInfo.phoneNumber;
        }

        if (mClientInfo.customerId != null) {
            customId = mClientInfo.customerId;
        }

        // The HD dimensions are narrowed to short, orientation is fixed at 0, and audio is sent as
        // inactive.
        NativeLibrary.getInstance().doStartSoftCam(NativeConfig.getNativeConfig(
                (short) TortazaCamera.SIZE_HD.width,
                (short) TortazaCamera.SIZE_HD.height,
                NativeConfig.FRAME_RATE_DEFAULT , (short) 0,
                TortazaAudioRecorder.getNumberOfChannels(),
                TortazaAudioRecorder.getSamplingFrequency(),
                url, port, mContext, false,
                appVer_major,appVer_minor,
                lat, lon, imeiNum, phoneNum, customId, accuracy
        ));
    }

}
