/*
 * Entry screen that checks Google Play services, waits for a connection when needed, and then
 * sends the user to the screen matching the enabled config features. onResume picks the path. If
 * there is no config yet or an essential feature is already enabled, it fades the layout in and
 * routes when the fade ends. Otherwise it connects first and routes from onConnected. The static
 * hasAnimationStarted flag makes later resumes skip the fade.
 */
package com.jalridor.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tortaza.sdk.Tortaza;
import com.jalridor.android.utils.TortazaPrefs;

public class SplashActivity extends TortazaBaseActivity {

    /**
     * Fade-in duration in milliseconds.
     */
    private static final long SPLASH_TIMEOUT = 1200;

    /**
     * Static, so it outlives this activity instance. It is set when the fade starts and when the
     * no-features dialog appears, and cleared at the start of routing. While it is true, onResume
     * routes at once instead of fading again.
     */
    private static boolean hasAnimationStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TortazaPrefs.setAppQuitByUser(getApplicationContext(), false);

        // When Play services are unavailable nothing more happens here, and the error dialog
        // decides what comes next.
        if (checkGooglePlayServices()) {
            if (TortazaPrefs.getNoConfig(getApplicationContext()) || isEssentialFeaturesEnabled()) {
                if (hasAnimationStarted) {
                    startRespectiveActivity();
                } else {
                    animateToRespectiveActivity();
                }
            } else {
                // If the engine is already connected, routing happens now; otherwise
                // startConnection is called and onConnected does the routing.
                if (getApp().mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
                    startRespectiveActivity();
                } else {
                    startConnection();
                }
            }
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        startRespectiveActivity();
    }

    /**
     * True when any feature that startRespectiveActivity can route to is enabled, mirroring its
     * branch conditions.
     */
    private boolean isEssentialFeaturesEnabled() {
        return getConfig().isEmergencyScreenEnabled() ||
                getConfig().isTextMessageSendingSupported() ||
                getConfig().isPictureMessageSendingSupported() ||
                getConfig().isVideoStreamingSupported() ||
                getConfig().isAudioStreamingSupported() ||
                getConfig().isTextMessageReceivingSupported();
    }

    /**
     * Only SUCCESS returns true. The four listed error codes show the Play services error dialog,
     * and cancelling that dialog finishes the whole app. Any other code returns false with no
     * dialog shown.
     */
    private boolean checkGooglePlayServices() {
        boolean result = false;
        int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SUCCESS:
                result = true;
                break;
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCheck,
                        this, 0);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ((TortazaApp) getApplication()).finishApplication(true);
                    }
                });
                dialog.show();
                break;
        }

        return result;
    }

    /**
     * With no config it goes to IntroActivity. Otherwise the first enabled feature decides the
     * screen, in this priority: emergency screen, text sending, picture/video/audio, then text
     * receiving.
     */
    private void startRespectiveActivity() {
        hasAnimationStarted = false;

        if (TortazaPrefs.getNoConfig(getApplicationContext())) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (getConfig().isEmergencyScreenEnabled()) {
                Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            } else if (getConfig().isTextMessageSendingSupported()){
                Intent intent = new Intent(this, UploadActivity.class);
            startActivity(intent);
            } else if (getConfig().isPictureMessageSendingSupported() || getConfig().isVideoStreamingSupported() || getConfig().isAudioStreamingSupported()) {
                Intent intent = new Intent(this, CameraActivity.class);
                startActivity(intent);
            } else if(getConfig().isTextMessageReceivingSupported()) {
                Intent intent = new Intent(this, UploadActivity.class);
                startActivity(intent);
            } else {
                // Set so that coming back here, for example from Settings, routes straight away
                // instead of replaying the fade.
                hasAnimationStarted = true;
                showDialog("No CamGuard features are available. Please contact your administrator.", "", "Exit", "Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SplashActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                });

                // Stops the connection and returns without finish, so the splash stays behind the
                // dialog.
                getApp().stopConnection();
                return;
            }

            // Each successful route finishes the splash, so pressing back does not return to it.
            finish();
        }
    }

    /**
     * Fades the splash layout from 10% to full opacity over SPLASH_TIMEOUT and then routes.
     * setFillAfter keeps the layout at full opacity afterwards.
     */
    private void animateToRespectiveActivity() {
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(SPLASH_TIMEOUT);
        animation.setFillAfter(true);

        findViewById(R.id.splash_layout).startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hasAnimationStarted = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A resume during the fade may already have routed and finished this screen.
                if (!isFinishing()) {
                    startRespectiveActivity();
                }
            }
        });
    }
}
