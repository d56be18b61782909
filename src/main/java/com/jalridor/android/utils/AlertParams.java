/*
 * Holds the settings for one alert dialog as public mutable fields: texts, button and lifecycle
 * listeners, and cancelability, which starts true while every other field starts null.
 */
package com.jalridor.android.utils;

import android.content.DialogInterface;

public class AlertParams {

    public String message = null;
    public String title = null;
    public String negativeButtonText = null;
    public String positiveButtonText = null;
    public DialogInterface.OnClickListener positiveListener = null;
    public DialogInterface.OnClickListener negativeListener = null;
    public DialogInterface.OnCancelListener cancelListener = null;
    public DialogInterface.OnDismissListener dismissListener = null;
    public boolean cancelable = true;

}
