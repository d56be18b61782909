/*
 * Keeps one alert dialog and one progress spinner for a screen and brings them back after a pause
 * or a recreation. The showDialog overloads fill a static AlertParams. createAndShowDialog turns
 * those params into a builder, and showAlert closes any earlier alert before it creates the new
 * one on the UI thread. Static flags record whether each dialog should be visible. onPause takes
 * both dialogs off screen but keeps the flags, and onResume rebuilds the alert from the stored
 * params and the spinner from the stored message. Because the flags and params are static, every
 * instance of this class and its subclasses shares them.
 */
package com.jalridor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.TextView;

import com.tortaza.sdk.ServerConfiguration;
import com.jalridor.android.utils.AlertParams;

public class TortazaAlertActivity extends AppCompatActivity {

    /**
     * The dialog now on screen. It is set inside the UI-thread runnable of showAlert and cleared
     * by hideAlert, and the dismiss listener compares against it to tell the current dialog from
     * one that was replaced.
     */
    private AlertDialog mAlertDialog;
    private Dialog mSpinWheelDialog;
    /**
     * True while an alert should be visible, including while the activity is paused, so that
     * onResume can rebuild it.
     */
    private static boolean isDialogShown = false;
    private static boolean isProgressShown = false;
    /**
     * Parameters of the last alert requested through showDialog. createAndShowDialog rebuilds from
     * them, so a dialog can be created again after a pause. mProgressParams only carries the
     * spinner message.
     */
    private static AlertParams mAlertParams;
    private static AlertParams mProgressParams;

    /**
     * Bundle keys under which the two flags are saved and restored.
     */
    private static final String IS_DIALOG_SHOWN = "dialogShown";
    private static final String IS_PROGRESS_SHOWN = "progressShown";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the alert flag is read here. The progress flag starts false and is set again in
        // onRestoreInstanceState, which runs after onCreate and before onResume when there is
        // saved state.
        if (savedInstanceState != null) {
            isDialogShown = savedInstanceState.getBoolean(IS_DIALOG_SHOWN);
        } else {
            isDialogShown = false;
        }
        isProgressShown = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending dialog is rebuilt from mAlertParams. Only when none is pending does a
        // TortazaBaseActivity get restartAppIfNecessary.
        if (isDialogShown) {
            createAndShowDialog();
        } else if (this instanceof TortazaBaseActivity) {
            ((TortazaBaseActivity)this).restartAppIfNecessary();
        }

        // mProgressParams is set only once a spinner has been shown, so a flag that is true
        // without a stored message shows nothing.
        if (isProgressShown && mProgressParams != null) {
            showProgress(mProgressParams.message);
        }
    }

    @Override
    protected void onPause() {
        // hideAlert and hideProgress clear their flags, but here the dialogs only leave the screen
        // while paused. Saving and restoring the flags keeps the dialogs marked for onResume. On
        // the UI thread, runOnUiThread runs its action at once, so the clear happens before the
        // restore.
        boolean tempIsShowing = isDialogShown;
        hideAlert();
        isDialogShown = tempIsShowing;
        tempIsShowing = isProgressShown;
        hideProgress();
        isProgressShown = tempIsShowing;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flags are written before hideAlert, so the bundle holds the state from before the
        // alert was closed.
        outState.putBoolean(IS_DIALOG_SHOWN, isDialogShown);
        outState.putBoolean(IS_PROGRESS_SHOWN, isProgressShown);
        hideAlert();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        isDialogShown = savedInstanceState.getBoolean(IS_DIALOG_SHOWN);
        isProgressShown = savedInstanceState.getBoolean(IS_PROGRESS_SHOWN);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    // Check if activity is in valid state
    private boolean isWindowAvailable() {
        // Dialogs are not created while the activity is finishing or has no window. showAlert and
        // showProgress check this first.
        if (isFinishing() || getWindow() == null) {
            return false;
        }
        return true;
    }

    public void hideAlert() {
        // A final local lets the anonymous runnable reach the dialog after the field has been
        // cleared.
        final AlertDialog alertDialog = mAlertDialog;
        try {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (alertDialog != null) {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                    // The flag is cleared whether or not a dialog existed, so this also resets a
                    // stale flag.
                    isDialogShown = false;
                }
            });
        } catch (Exception e) {
        } finally {
            // The reference is dropped in finally, even if posting the dismissal throws. The
            // runnable dismisses the dialog taken above, so a later run still closes it.
            mAlertDialog = null;
        }
    }

    private void showAlert(final AlertDialog.Builder alertBuilder) {
        // Any earlier alert is closed first, so only the newest alert built here stays open.
        hideAlert();

        if (alertBuilder != null && isWindowAvailable()) {
                try {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The dialog is built and shown on the UI thread, and the flag turns
                            // true only after show returns.
                            mAlertDialog = alertBuilder.create();
                            mAlertDialog.setCanceledOnTouchOutside(false);
                            mAlertDialog.show();
                            isDialogShown = true;
                        }
                    });
                } catch (Exception e) {
                    // If posting fails, the runnable never ran and no dialog was created.
                    mAlertDialog = null;
                }
        }
    }

    /**
     * Show dialog box
     *
     * @param message String
     * @param title String
     * @param positiveBtnText String
     * @param negativeBtnText String
     * @param positiveListener OnClickListener
     * @param negativeListener OnClickListener
     * @param cancelListener null allowed
     * @param cancelable boolean
     */
    public void showDialog(String message, String title, String positiveBtnText,
                           String negativeBtnText, OnClickListener positiveListener,
                           OnClickListener negativeListener,
                           OnCancelListener cancelListener, boolean cancelable) {
        showDialog(message, title, positiveBtnText, negativeBtnText,
                positiveListener, negativeListener, cancelListener, cancelable, null);
    }

    /**
     * Show dialog box
     *
     * @param message String
     * @param title String
     * @param positiveBtnText String
     * @param negativeBtnText String
     * @param positiveListener OnClickListener
     * @param negativeListener OnClickListener
     * @param cancelListener null allowed
     * @param cancelable boolean
     * @param dismissListener null allowed
     */
    public void showDialog(String message, String title, String positiveBtnText,
                           String negativeBtnText, OnClickListener positiveListener,
                           OnClickListener negativeListener,
                           OnCancelListener cancelListener, boolean cancelable,
                           OnDismissListener dismissListener) {
        // Each call replaces the stored parameters, so the latest request is the one rebuilt on
        // resume.
        mAlertParams = null;
        mAlertParams = new AlertParams();

        mAlertParams.cancelable = cancelable;
        mAlertParams.message = message;
        mAlertParams.title = title;
        mAlertParams.positiveButtonText = positiveBtnText;
        mAlertParams.negativeButtonText = negativeBtnText;
        mAlertParams.positiveListener = positiveListener;
        mAlertParams.negativeListener = negativeListener;
        mAlertParams.cancelListener = cancelListener;
        mAlertParams.dismissListener = dismissListener;
        createAndShowDialog();
    }

    /**
     * Does nothing if no parameters are stored. Each optional part is set only when present. For
     * example, a null negativeButtonText gives a dialog with only the positive button.
     */
    private void createAndShowDialog() {
        if (mAlertParams != null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(mAlertParams.cancelable);
            if (mAlertParams.message != null) {
                alertBuilder.setMessage(mAlertParams.message);
            }
            if (mAlertParams.title != null) {
                alertBuilder.setTitle(mAlertParams.title);
            }
            if (mAlertParams.positiveButtonText != null) {
                alertBuilder.setPositiveButton(mAlertParams.positiveButtonText,
                        mAlertParams.positiveListener);
            }
            if (mAlertParams.negativeButtonText != null) {
                alertBuilder.setNegativeButton(mAlertParams.negativeButtonText,
                        mAlertParams.negativeListener);
            }
            if (mAlertParams.cancelListener != null) {
                alertBuilder.setOnCancelListener(mAlertParams.cancelListener);
            }
            // The builder keeps only one dismiss listener, so the caller's one is forwarded from here
            final OnDismissListener dismissListener = mAlertParams.dismissListener;
            alertBuilder.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A dismissal of the current dialog clears the flag, so a dialog the user has
                    // closed is not reshown on resume. One hidden by hideAlert is no longer
                    // current, and its late callback leaves the flag to hideAlert and onPause.
                    if (dialog == mAlertDialog) {
                        isDialogShown = false;
                    }
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                }
            });

            showAlert(alertBuilder);
        }
    }

    /**
     * Short form: the dialog is cancelable, with no cancel or dismiss listener.
     */
    public void showDialog(String message, String title,
                           String positiveBtnText, String negativeBtnText,
                           OnClickListener positiveListener,
                           OnClickListener negativeListener) {
        showDialog(message, title, positiveBtnText, negativeBtnText,
                positiveListener, negativeListener, null, true, null);
    }

    /**
     * Message-only form with a single Ok button that the user can also cancel. The click dismisses
     * the dialog and clears the flag, so it is not shown again on resume.
     */
    public void showDialog(String message) {
        showDialog(message, null, "Ok", null,
                new OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
                isDialogShown = false;
            }
        }, null);
    }

    /**
     * Single-button form with cancelable set to false, so the back key does not close it.
     */
    public void showDialog(String message, String positiveBtnText, OnClickListener positiveListener) {
        showDialog(message, null, positiveBtnText, null,
                positiveListener, null, null, false, null);
    }

    /**
     * Show progress spin
     *
     * @param message
     */
    public void showProgress(final String message) {

        // SplashActivity and UploadActivity never get this spinner dialog. UploadActivity shows
        // its own progress bar through its overrides instead.
        if (!(this instanceof SplashActivity) && !(this instanceof UploadActivity)) {
            // Both steps go through runOnUiThread, which keeps their order, so the old spinner is
            // dismissed before the new one is built.
            hideProgress();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (isWindowAvailable()) {
                            // A dialog with no title and a transparent background, laid out from
                            // dialog_progress.
                            mSpinWheelDialog = new Dialog(
                                    TortazaAlertActivity.this);
                            mSpinWheelDialog
                                    .requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mSpinWheelDialog.getWindow().setBackgroundDrawable(
                                    new ColorDrawable(
                                            android.graphics.Color.TRANSPARENT));
                            mSpinWheelDialog.setContentView(R.layout.dialog_progress);
                            if (mSpinWheelDialog != null) {
                                TextView statText = (TextView) mSpinWheelDialog
                                        .findViewById(R.id.spin_wheel_stat_txt);
                                // The spinner is shown only when the layout's status text view is
                                // found. The message itself is optional.
                                if (statText != null) {
                                    if (message != null) {
                                        statText.setText(message);
                                    }
                                    // A touch outside does not close the spinner, but the back key
                                    // cancels it, which runs the listener below.
                                    mSpinWheelDialog.setCanceledOnTouchOutside(false);
                                    mSpinWheelDialog.setCancelable(true);
                                    mSpinWheelDialog
                                        .setOnCancelListener(new OnCancelListener() {
    
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // Cancelling the spinner tells a TortazaBaseActivity
                                                // that the user gave up on the connection.
                                                if (TortazaAlertActivity.this
                                                        instanceof TortazaBaseActivity) {
                                                    ((TortazaBaseActivity) TortazaAlertActivity.this)
                                                        .onUserCancelledConnection();
                                                }
                                                isProgressShown = false;
                                                dialog.dismiss();
                                            }
                                        });
                                    mSpinWheelDialog.show();
                                    // The message is kept so that onResume can show the same
                                    // spinner again after a pause.
                                    isProgressShown = true;
                                    mProgressParams = null;
                                    mProgressParams = new AlertParams();
                                    mProgressParams.message = message;
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The application object must be a TortazaApp, or the cast throws ClassCastException.
     */
    public ServerConfiguration getConfig() {
        return ((TortazaApp)getApplication()).getServerConfig();
    }
    /**
     * The dismissal runs on the UI thread. The finally block resets the flag and drops the dialog
     * even if dismiss throws. As in showProgress, SplashActivity and UploadActivity are skipped.
     */
    public void hideProgress() {
        if (!(this instanceof SplashActivity) && !(this instanceof UploadActivity)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (mSpinWheelDialog != null) {
                            if (mSpinWheelDialog.isShowing()) {
                                mSpinWheelDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        isProgressShown = false;
                        mSpinWheelDialog = null;
                    }
                }
            });
        }
    }

    public TortazaApp getApp() {
        return ((TortazaApp)getApplication());
    }

}
