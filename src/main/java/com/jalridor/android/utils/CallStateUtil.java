package com.jalridor.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reports whether the phone is in a call or ringing.
 */
public class CallStateUtil {

    /**
     * Check if call is not in idle state.
     *
     * @return True if call is not idle.
     */
    public static boolean isCallActive(
            Context c) {
        // True for OFFHOOK or RINGING, false only for IDLE.
        TelephonyManager telephonyManager = (TelephonyManager) c
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK ||
                telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)
            return true;
        return false;
    }

}
