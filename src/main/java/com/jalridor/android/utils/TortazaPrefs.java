/*
 * Keeps app settings as typed key-value pairs in one private SharedPreferences file, with a static
 * getter and setter per setting. Each call goes through getPreferences, and each setter writes
 * with commit, so the value is persisted before the setter returns. Getters supply a default when
 * a key is absent, for example mic on, no configuration, back camera facing and a null phone
 * number. The mock location is stored as two decimal strings, and the flash mode is split between
 * stream and still modes, chosen by the stored last camera mode.
 */
package com.jalridor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.location.Location;

import com.jalridor.android.fragments.CameraControlsFragment;

public class TortazaPrefs {

    /**
     * Name of the one preference file; changing it would leave every stored value unread.
     */
    private static final String PREF_FILE = "JalriDor_Preferences";
    /**
     * The key string differs from the setting's name and must stay as is to keep reading values
     * already saved.
     */
    private static final String PREF_SERVICE_URL = "pref_zone_redirector_name";
    private static final String PREF_PHONE_NUM = "pref_last_known_phone_num";
    private static final String PREF_CAMERA_NAME = "pref_last_known_camera_name";
    private static final String PREF_SAVE_PHOTO = "pref_save_photo";
    private static final String PREF_SAVE_VIDEO = "pref_save_video";
    private static final String PREF_NO_CONFIG = "pref_no_config_saved";
    private static final String PREF_MIC_ON = "pref_mic_on";
    private static final String PREF_LAST_OPENED_MODE = "pref_last_opened_mode";
    private static final String PREF_CAMERA_FACING = "pref_camera_facing";
    private static final String PREF_DUP_MSG_COUNT = "pref_dup_count";
    private static final String PREF_DUP_MSG_DELAY = "pref_dup_delay";
    private static final String PREF_MOCK_LATITUDE = "pref_mock_latitude";
    private static final String PREF_MOCK_LONGITUDE = "pref_mock_longitude";
    private static final String PREF_APP_QUIT_BY_USER = "pref_quit_by_user";
    private static final String PREF_MOCK = "pref_mock";
    private static final String PREF_ADV_CAM = "pref_adv_cam";
    private static final String PREF_FLASH_MODE_STILL = "pref_flash_mode_still";
    private static final String PREF_FLASH_MODE_VIDEO = "pref_flash_mode_video";

    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs == null) {
            // Mark that no configuration has been saved yet
            setNoConfig(context, true);
        }
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static String getServiceUrl(Context context) {
        // Empty string, not null, when no service URL was saved.
        return getPreferences(context).getString(PREF_SERVICE_URL, "");
    }

    public static void setServiceUrl(Context context, String serviceUrl) {
        getPreferences(context).edit().putString(PREF_SERVICE_URL, serviceUrl).commit();
    }

    public static void setPhoneNumber(Context context, String phoneNumber) {
        getPreferences(context).edit().putString(PREF_PHONE_NUM, phoneNumber).commit();
    }

    public static String getPhoneNumber(Context context) {
        // Returns null when unset, unlike the other string getters here, which default to an empty
        // string or a flash constant.
        return getPreferences(context).getString(PREF_PHONE_NUM, null);
    }

    public static void setCameraName(Context context, String cameraName) {
        getPreferences(context).edit().putString(PREF_CAMERA_NAME, cameraName).commit();
    }

    public static String getCameraName(Context context) {
        return getPreferences(context).getString(PREF_CAMERA_NAME, "");
    }

    public static void setSavePhoto(Context context, boolean savePhoto) {
        getPreferences(context).edit().putBoolean(PREF_SAVE_PHOTO, savePhoto).commit();
    }

    public static void setSaveVideo(Context context, boolean saveVideo) {
        getPreferences(context).edit().putBoolean(PREF_SAVE_VIDEO, saveVideo).commit();
    }

    public static void setNoConfig(Context context, boolean noConfig) {
        getPreferences(context).edit().putBoolean(PREF_NO_CONFIG, noConfig).commit();
    }

    public static void setMicOn(Context context, boolean micOn) {
        getPreferences(context).edit().putBoolean(PREF_MIC_ON, micOn).commit();
    }

    public static Boolean getMicOn(Context context) {
        // Defaults to true, so the microphone counts as on until false is stored.
        return getPreferences(context).getBoolean(PREF_MIC_ON, true);
    }

    public static Boolean getSavePhoto(Context context) {
        return getPreferences(context).getBoolean(PREF_SAVE_PHOTO, false);
    }

    public static Boolean getSaveVideo(Context context) {
        return getPreferences(context).getBoolean(PREF_SAVE_VIDEO, false);
    }

    public static Boolean getNoConfig(Context context) {
        // Defaults to true, so no configuration is reported until setNoConfig(false) has been
        // stored.
        return getPreferences(context).getBoolean(PREF_NO_CONFIG, true);
    }

    public static int getLastCameraMode(Context context) {
        // Defaults to stream. The flash-mode methods treat stream as video mode and any other value
        // as still.
        return getPreferences(context).getInt(PREF_LAST_OPENED_MODE, CameraControlsFragment.MODE_STREAM);
    }

    public static void setLastCameraMode(Context context, int cameraMode) {
        getPreferences(context).edit().putInt(PREF_LAST_OPENED_MODE, cameraMode).commit();
    }

    public static int getLastCameraFacing(Context context) {
        // Defaults to the back camera when nothing has been saved.
        return getPreferences(context).getInt(PREF_CAMERA_FACING,
                CameraInfo.CAMERA_FACING_BACK);
    }

    public static void setLastCameraFacing(Context context, int cameraFacing) {
        getPreferences(context).edit().putInt(PREF_CAMERA_FACING, cameraFacing).commit();
    }

    public static int getDupMsgCount(Context context) {
        // Defaults to 0 when never set.
        return getPreferences(context).getInt(PREF_DUP_MSG_COUNT, 0);
    }

    public static void setDupMsgCount(Context context, int dupMsgCount) {
        getPreferences(context).edit().putInt(PREF_DUP_MSG_COUNT, dupMsgCount).commit();
    }

    public static long getDupMsgDelay(Context context) {
        // Defaults to 10 when never set, and is stored as a long.
        return getPreferences(context).getLong(PREF_DUP_MSG_DELAY, 10);
    }

    public static void setDupMsgDelay(Context context, long dupMsgDelay) {
        getPreferences(context).edit().putLong(PREF_DUP_MSG_DELAY, dupMsgDelay).commit();
    }

    /**
     * The fallbacks are used when a key is absent or parsing throws. A latitude parsed before a
     * failure stays: stored "10.5" and "abc" give 10.5 with the fallback longitude.
     */
    public static Location getMockLocation(Context context) {
        double latitude = 37.342129;
        double longitude = -121.975201;
        try {
            latitude = Double.parseDouble(
                    getPreferences(context).getString(PREF_MOCK_LATITUDE, "37.342129"));
            longitude = Double.parseDouble(
                    getPreferences(context).getString(PREF_MOCK_LONGITUDE, "-121.975201"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only latitude and longitude are set; time and accuracy stay 0.
        Location loc = new Location("Tortaza Mock provider");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    public static void setMockLocation(Context context, Location location) {
        // Concatenating with an empty string uses Double.toString, so 12.5 is stored as "12.5",
        // which Double.parseDouble in getMockLocation reads back exactly.
        getPreferences(context).edit().putString(
                PREF_MOCK_LATITUDE, "" + location.getLatitude()).commit();
        getPreferences(context).edit().putString(
                PREF_MOCK_LONGITUDE, "" + location.getLongitude()).commit();
    }

    public static void setMockLocationEnabled(Context context, boolean enableMock) {
        getPreferences(context).edit().putBoolean(PREF_MOCK, enableMock).commit();
    }

    public static Boolean getMockLocationEnabled(Context context) {
        // LocationUtil reads this to decide whether mock-provider fixes are accepted and whether
        // stored mock coordinates replace the held fix.
        return getPreferences(context).getBoolean(PREF_MOCK, false);
    }

    public static Boolean getAppQuitByUser(Context context) {
        return getPreferences(context).getBoolean(PREF_APP_QUIT_BY_USER, false);
    }

    public static void setAppQuitByUser(Context context, boolean isAppQuitByUser) {
        getPreferences(context).edit().putBoolean(PREF_APP_QUIT_BY_USER, isAppQuitByUser).commit();
    }

    public static Boolean getShowAdvCamParams(Context context) {
        return getPreferences(context).getBoolean(PREF_ADV_CAM, false);
    }

    public static void setShowAdvCamParams(Context context, boolean showAdvCamParams) {
        getPreferences(context).edit().putBoolean(PREF_ADV_CAM, showAdvCamParams).commit();
    }

    public static void setLastFlashMode(Context context, String flash) {
        // The key is chosen from the last camera mode stored at call time, so setLastCameraMode
        // must run first for the value to land under the intended mode.
        boolean isVideo = getLastCameraMode(context) == CameraControlsFragment.MODE_STREAM;
        if (isVideo) {
            getPreferences(context).edit().putString(PREF_FLASH_MODE_VIDEO, flash).commit();
        } else {
            getPreferences(context).edit().putString(PREF_FLASH_MODE_STILL, flash).commit();
        }
    }

    public static String getLastFlashMode(Context context) {
        // Defaults differ by mode: off for stream mode and auto for any other mode.
        boolean isVideo = getLastCameraMode(context) == CameraControlsFragment.MODE_STREAM;
        if (isVideo) {
            return getPreferences(context).getString(PREF_FLASH_MODE_VIDEO, Camera.Parameters.FLASH_MODE_OFF);
        } else {
            return getPreferences(context).getString(PREF_FLASH_MODE_STILL, Camera.Parameters.FLASH_MODE_AUTO);
        }
    }
}
