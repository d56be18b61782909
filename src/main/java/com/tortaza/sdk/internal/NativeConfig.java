/*
 * Collects streaming-session settings and packs them with getBytes into a 492-byte little-endian
 * block whose field order and sizes must match the native structure. These settings include video
 * size, rate and orientation, audio, port-mapper host and port, device ID, SSID, encoder values,
 * log path, app version, location, IMEI, phone number and customer ID. getNativeConfig is the
 * factory: it fills every field from its arguments, fixed defaults and the MAC address from
 * DeviceInfo. NativeConnection passes the result to NativeLibrary.doStartSoftCam, which calls
 * getBytes. String fields go through addStringToBuffer into fixed zero-padded slots, so every
 * string field must be non-null before getBytes runs.
 */
package com.tortaza.sdk.internal;

import android.content.Context;

import com.tortaza.sdk.internal.utils.DeviceInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeConfig {

    public final static short FRAME_RATE_DEFAULT = 15;
    public static final short VIDEO_FORMAT_RVF_NV21 = 0; // YUV_RVF
    public static final short VIDEO_FORMAT_RVF_YV12 = 1;

    /**
     * Converts degrees to integer millionths of a degree. For example, 37.422 becomes 37422000,
     * and ±180 degrees still fits in an int.
     */
    private static final int LAT_LONG_MULTIPLIER = 1000000;

    private static final short DEFAULT_GOP_VAL = 7;
    /**
     * The encoder GOP sent in the config is 7.
     */
    private static final short GOP_VALUE = DEFAULT_GOP_VAL;
    private static final short ENCODE_BITRATE = 0;
    private static final short CEILING_BITRATE = 1500;

    // Below structure needs to be in sync with the native interface
    short mVideoFrameWidth;
    short mVideoFrameHeight;
    short mVideoFrameRate;
    short mVideoOrientation;
    short mAudioSamplingFreq;
    short mAudioChannels;
    /**
     * Char fields are written as single bytes by casting, so only the low 8 bits survive.
     */
    char mAudioActive;

    char mSciFlags;
    short mPMPort;
    String mPMAddr;
    String mDeviceID;
    /**
     * Stays 0 and fills the two bytes after the version bytes, so latitude starts at offset 360, a
     * multiple of 4.
     */
    short mAlignmentPadding = 0;

    short mVideo_fmt;
    short mEncBitRate;
    short mEncGOP;

    short mEncodeBitrateCeiling;
    short mEncodeQuality;
    String mSSID;
    String mLogFilePath;

    /**
     * Stored as characters and written as their codes: '1' goes out as byte 49, not 1.
     */
    char mApp_MajorVer;
    char mApp_MinorVer;

    int mLatitude;
    int mLongitude;
    int mLocationAccuracy = 0;
    String mImei;
    String mPhoneNum;
    String mCustomerID;

    public NativeConfig() {
        // These defaults let getBytes run without the log-path or version setters; the '0'
        // versions are written as byte 48.
        mLogFilePath = "no Log file specified";
        mApp_MajorVer = '0';
        mApp_MinorVer = '0';
        mLocationAccuracy = 0;
    }

    public void setAudioChannels(short channel_count) {
        mAudioChannels = channel_count;

    }
    public void setAudioActive(char audio_active) {
        mAudioActive = audio_active;
    }

    public void setAudioSamplingFreq(short freq) {
        mAudioSamplingFreq = freq;
    }

    public void setDeviceID(String device_id) {
        mDeviceID = device_id;
    }

    public void setPMAddr(String pmAddr) {
        mPMAddr = pmAddr;
    }
    public void setPMPort(short portID) {
        mPMPort = portID;
    }

    public void setVideoFrameHeight(short height) {
        mVideoFrameHeight = height;
    }
    public void setVideoFrameWidth(short width) {
        mVideoFrameWidth = width;
    }
    public void setVideoFrameRate(short frameRate) {
        mVideoFrameRate = frameRate;
    }

    public void setVideoOrientation(short orientation) {
        mVideoOrientation = orientation;
    }

    public void setSSID(String ssid) {
        mSSID = ssid;
    }

    public void setVideoFormat(short video_fmt) {
        mVideo_fmt = video_fmt;
    }

    public void setEncBitRate(short encBitRate) {
        mEncBitRate = encBitRate;
    }

    public void setEncGOP(short encGOP) {
        mEncGOP = encGOP;
    }
    public void setEncodeCeilingBitrate(short enc_Ceiling) {
        mEncodeBitrateCeiling = enc_Ceiling;
    }
    public void setEncodeQuality(short enc_Quality) {
        mEncodeQuality = enc_Quality;
    }


    public void setSciFlags(char sciFlags) {
        mSciFlags = sciFlags;
    }

    public void setLogFilePath(String logFileFullPath) {
        // A null path is replaced by placeholder text because addStringToBuffer throws on null.
        if (logFileFullPath == null) {
            mLogFilePath = "no Log file specified ";
        } else {
            mLogFilePath = logFileFullPath;
        }
    }
    public void setAppMajorVer(char appMajorVer)
    {
        mApp_MajorVer = appMajorVer;
    }

    public void setAppMinorVer(char appMinorVer)
    {
        mApp_MinorVer = appMinorVer;
    }

    public void setLatitude(int latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(int longitude) {
        mLongitude = longitude;
    }

    public void setImei(String imei) {
        this.mImei = imei;
    }

    public void setPhoneNum(String phoneNum) {
        this.mPhoneNum = phoneNum;
    }

    public void setCustomerID(String customerID) {
        mCustomerID = customerID;
    }

    public void setLocationAccuracy(int accuracy) {
        mLocationAccuracy = accuracy;

    }

    public byte[] getBytes()
    {
        // 492 is the sum of every slot written below, as the running totals in getBytes show.
        final int TOTAL_BUFF_SIZE               = 492 ;
        final int PORT_MAPPER_ADDR_SIZE         = 128 ;
        final int SSID_SIZE                     = 64 ;
        final int LOG_FILE_PATH_SIZE            = 126 ;
        final int IMEI_SIZE                     = 24 ;
        final int PHONE_NUMBER_SIZE             = 32 ;
        final int CUSTOMER_ID_SIZE              = 32 ;
        // The VIN slot is always filled with the literal "None".
        final int VIN_NUMBER_SIZE               = 32 ;

        // The buffer never grows, so writing past 492 bytes throws BufferOverflowException.
        ByteBuffer buff = ByteBuffer.allocate(TOTAL_BUFF_SIZE);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putShort(mVideoFrameWidth);      // 2
        buff.putShort(mVideoFrameHeight);     // 2
        buff.putShort(mVideoFrameRate);       // 2
        buff.putShort(mVideoOrientation);     // 2
        buff.putShort(mAudioSamplingFreq);    // 2
        buff.putShort(mAudioChannels);        // 2
        buff.put((byte) mAudioActive);        // 1
        buff.put((byte) mSciFlags);           // 1
        buff.putShort(mPMPort);               // 2
        addStringToBuffer(mPMAddr, PORT_MAPPER_ADDR_SIZE, buff);  //128 bytes
        // mDeviceID must hold at least six hex pairs separated by '-'. For example,
        // "0A-1B-2C-3D-4E-5F" gives bytes 0x0A through 0x5F. Fewer parts throws
        // ArrayIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
        String[] macSplits = mDeviceID.split("-");
        buff.put((byte) Integer.parseInt(macSplits[0], 16)); //1
        buff.put((byte) Integer.parseInt(macSplits[1], 16)); //1
        buff.put((byte) Integer.parseInt(macSplits[2], 16)); //1
        buff.put((byte) Integer.parseInt(macSplits[3], 16)); //1
        buff.put((byte) Integer.parseInt(macSplits[4], 16)); //1
        buff.put((byte) Integer.parseInt(macSplits[5], 16)); //1
        // Six zero bytes pad the 6-byte MAC to a 12-byte ID slot: 14 header bytes + 128 address
        // bytes + 12 = 156.
        buff.put((byte) 0); //1
        buff.put((byte) 0); //1
        buff.put((byte) 0); //1
        buff.put((byte) 0); //1
        buff.put((byte) 0); //1
        buff.put((byte) 0); //1
        // Total: 156 bytes

        buff.put(mSSID.getBytes());
        // mSSID is written without trimming, so it must encode to at most 64 bytes to keep later
        // offsets. The "Unknown" set by getNativeConfig is 7 bytes and gets 57 zeros.
        if (mSSID.getBytes().length < SSID_SIZE) {
            byte[] padding = new byte[SSID_SIZE - mSSID.getBytes().length];
            buff.put(padding);
        }

        // Total 220 bytes
        buff.putShort(mVideo_fmt);            // 2
        buff.putShort(mEncBitRate);           // 2
        buff.putShort(mEncGOP);               // 2
        buff.putShort(mEncodeBitrateCeiling); // 2
        buff.putShort(mEncodeQuality);        // 2
        //Total 230 bytes
        addStringToBuffer(mLogFilePath, LOG_FILE_PATH_SIZE, buff); // 126 bytes
        // Total : 356 bytes

        buff.put((byte) mApp_MajorVer);    //1
        buff.put((byte) mApp_MinorVer);    //1
        // These 2 bytes bring the version block to 4 bytes, giving the total of 360.
        buff.putShort(mAlignmentPadding);    //2
        // Total : 360 bytes

        // 8 bytes
        buff.putInt(mLatitude); // 4
        buff.putInt(mLongitude); // 4

        // Total: 368 bytes
        addStringToBuffer(mImei, IMEI_SIZE, buff); //24 bytes
        // These values are written as given and must be non-null; NativeConnection substitutes ""
        // and "None" for a missing phone number or customer ID.
        addStringToBuffer(mPhoneNum, PHONE_NUMBER_SIZE, buff); //32 bytes
        addStringToBuffer(mCustomerID, CUSTOMER_ID_SIZE, buff); //32 bytes
        addStringToBuffer("None", VIN_NUMBER_SIZE, buff); //32 bytes
        // Total: 488 bytes

        buff.putInt(mLocationAccuracy); // 4
        //Total: 492 bytes
        return buff.array();
    }

    /**
     * Writes exactly len bytes. Strings that encode to len bytes or more are cut by whole
     * characters until they fit in len - 1 bytes, which leaves a trailing zero. For example, a
     * 30-character IMEI in a 24-byte slot becomes 23 characters plus one zero byte. A null value
     * throws.
     */
    private void addStringToBuffer(String stringVal, int len, ByteBuffer buff) {
        // Length is measured in encoded bytes of the platform charset, not characters, so one
        // multibyte character can need several bytes. An empty string skips the loop and yields
        // len zero bytes.
        while (stringVal.getBytes().length >= len) {
            stringVal = stringVal.substring(0, stringVal.length() - 1);
        }
        buff.put(stringVal.getBytes());
        if (stringVal.getBytes().length < len) {
            byte[] padding = new byte[len - stringVal.getBytes().length];
            buff.put(padding);
        }
    }

    /**
     * Static method to get native configuration.
     *
     * @param frameWidth
     * @param frameHeight
     * @param frameRate
     * @param orientation
     * @param numberOfAudioChannels
     * @param audioSamplingFreq
     * @param hostName
     * @param portNumber
     * @return
     */
    public static NativeConfig getNativeConfig(short frameWidth, short frameHeight, short frameRate, short orientation, short numberOfAudioChannels, short audioSamplingFreq, String hostName, short portNumber, Context context, boolean isAudioActive,
                                               char appVersionMajor, char appVersionMinor, double latitude, double longitude, String imei,
                                               String phoneNum,  String customId, float locationAccuracy) {
        // This MAC becomes mDeviceID, so its format has to suit the dash-separated hex parsing in
        // getBytes.
        String deviceId = DeviceInfo.getMacAddress(context);
        NativeConfig configInfo = new NativeConfig();
        configInfo.setVideoFrameWidth(frameWidth);
        configInfo.setVideoFrameHeight(frameHeight);
        configInfo.setVideoFrameRate(frameRate);
        configInfo.setVideoOrientation(orientation);
        configInfo.setAudioChannels(numberOfAudioChannels);
        configInfo.setAudioSamplingFreq(audioSamplingFreq);
        // The boolean becomes 1 or 0 and is written as one byte.
        configInfo.setAudioActive(isAudioActive ? (char) 1 : 0);
        configInfo.setPMPort(portNumber); // port number
        configInfo.setPMAddr(hostName); // hostname

        // The SSID is always sent as "Unknown", whatever network the device is on.
        configInfo.setSSID("Unknown");
        // Frames are always declared as NV21 here.
        configInfo.setVideoFormat(VIDEO_FORMAT_RVF_NV21);
        configInfo.setEncBitRate(ENCODE_BITRATE);
        configInfo.setEncGOP(GOP_VALUE);
        configInfo.setEncodeCeilingBitrate(CEILING_BITRATE);

        //Mac address
        configInfo.setDeviceID(deviceId);

        configInfo.setAppMajorVer(appVersionMajor);
        configInfo.setAppMinorVer(appVersionMinor);


        // The cast truncates toward zero. For example, -122.0841239 becomes -122084123.
        int lat = (int)(latitude * LAT_LONG_MULTIPLIER);
        int lon = (int)(longitude * LAT_LONG_MULTIPLIER);
        configInfo.setLatitude(lat);
        configInfo.setLongitude(lon);

        configInfo.setImei(imei);
        configInfo.setPhoneNum(phoneNum);
        configInfo.setCustomerID(customId);

        // Accuracy is scaled by 100 and truncated. For example, 12.345f becomes 1234.
        configInfo.setLocationAccuracy((int) (locationAccuracy * 100));

        return configInfo;
    }
}
