package com.tortaza.sdk;

public final class R {
    public static final class id {
        public static final int view_camera_preview;
        public static final int view_camera_texture;

        static {
            view_camera_preview = 2131493013;
            view_camera_texture = 2131493012;
        }

        public static final int none = 2131492879;
        public static final int normal = 2131492875;
        public static final int hybrid = 2131492889;
        public static final int satellite = 2131492890;
        public static final int terrain = 2131492891;
        public static final int adjust_width = 2131492888;
        public static final int adjust_height = 2131492887;

    }
    public static final class styleable {
        public static final int[] MapAttrs = {
                2130772019, 2130772020, 2130772021, 2130772022,
                2130772023, 2130772024, 2130772025, 2130772026,
                2130772027, 2130772028, 2130772029, 2130772030,
                2130772031, 2130772032, 2130772033, 2130772034};

        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int MapAttrs_uiMapToolbar = 15;

        public static final int[] LoadingImageView = {
                2130772016, 2130772017, 2130772018};

        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;

    }
    public static final class layout {
        public static final int layout_camera_preview;

        static {
            layout_camera_preview = 2130968614;
        }

    }
    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131099700;
        public static final int auth_google_play_services_client_google_display_name = 2131099701;
        public static final int common_android_wear_notification_needs_update_text = 2131099661;
        public static final int common_android_wear_update_text = 2131099662;
        public static final int common_android_wear_update_title = 2131099663;
        public static final int common_google_play_services_api_unavailable_text = 2131099664;
        public static final int common_google_play_services_enable_button = 2131099665;
        public static final int common_google_play_services_enable_text = 2131099666;
        public static final int common_google_play_services_enable_title = 2131099667;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131099668;
        public static final int common_google_play_services_install_button = 2131099669;
        public static final int common_google_play_services_install_text_phone = 2131099670;
        public static final int common_google_play_services_install_text_tablet = 2131099671;
        public static final int common_google_play_services_install_title = 2131099672;
        public static final int common_google_play_services_invalid_account_text = 2131099673;
        public static final int common_google_play_services_invalid_account_title = 2131099674;
        public static final int common_google_play_services_needs_enabling_title = 2131099675;
        public static final int common_google_play_services_network_error_text = 2131099676;
        public static final int common_google_play_services_network_error_title = 2131099677;
        public static final int common_google_play_services_notification_needs_update_title = 2131099678;
        public static final int common_google_play_services_notification_ticker = 2131099679;
        public static final int common_google_play_services_sign_in_failed_text = 2131099680;
        public static final int common_google_play_services_sign_in_failed_title = 2131099681;
        public static final int common_google_play_services_unknown_issue = 2131099682;
        public static final int common_google_play_services_unsupported_text = 2131099683;
        public static final int common_google_play_services_unsupported_title = 2131099684;
        public static final int common_google_play_services_update_button = 2131099685;
        public static final int common_google_play_services_update_text = 2131099686;
        public static final int common_google_play_services_update_title = 2131099687;
        public static final int common_google_play_services_updating_text = 2131099688;
        public static final int common_google_play_services_updating_title = 2131099689;
        public static final int common_open_on_phone = 2131099690;
        public static final int common_signin_button_text = 2131099691;
        public static final int common_signin_button_text_long = 2131099692;

    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837575;
        public static final int common_ic_googleplayservices = 2130837576;
        public static final int common_signin_btn_icon_dark = 2130837577;
        public static final int common_signin_btn_icon_disabled_dark = 2130837578;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837579;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837580;
        public static final int common_signin_btn_icon_disabled_light = 2130837581;
        public static final int common_signin_btn_icon_focus_dark = 2130837582;
        public static final int common_signin_btn_icon_focus_light = 2130837583;
        public static final int common_signin_btn_icon_light = 2130837584;
        public static final int common_signin_btn_icon_normal_dark = 2130837585;
        public static final int common_signin_btn_icon_normal_light = 2130837586;
        public static final int common_signin_btn_icon_pressed_dark = 2130837587;
        public static final int common_signin_btn_icon_pressed_light = 2130837588;
        public static final int common_signin_btn_text_dark = 2130837589;
        public static final int common_signin_btn_text_disabled_dark = 2130837590;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837591;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837592;
        public static final int common_signin_btn_text_disabled_light = 2130837593;
        public static final int common_signin_btn_text_focus_dark = 2130837594;
        public static final int common_signin_btn_text_focus_light = 2130837595;
        public static final int common_signin_btn_text_light = 2130837596;
        public static final int common_signin_btn_text_normal_dark = 2130837597;
        public static final int common_signin_btn_text_normal_light = 2130837598;
        public static final int common_signin_btn_text_pressed_dark = 2130837599;
        public static final int common_signin_btn_text_pressed_light = 2130837600;
        public static final int powered_by_google_dark = 2130837644;
        public static final int powered_by_google_light = 2130837645;

    }
    public static final class attr {
        public static final int imageAspectRatioAdjust = 2130772016;
        public static final int imageAspectRatio = 2130772017;
        public static final int circleCrop = 2130772018;
        public static final int mapType = 2130772019;
        public static final int cameraBearing = 2130772020;
        public static final int cameraTargetLat = 2130772021;
        public static final int cameraTargetLng = 2130772022;
        public static final int cameraTilt = 2130772023;
        public static final int cameraZoom = 2130772024;
        public static final int liteMode = 2130772025;
        public static final int uiCompass = 2130772026;
        public static final int uiRotateGestures = 2130772027;
        public static final int uiScrollGestures = 2130772028;
        public static final int uiTiltGestures = 2130772029;
        public static final int uiZoomControls = 2130772030;
        public static final int uiZoomGestures = 2130772031;
        public static final int useViewLifecycle = 2130772032;
        public static final int zOrderOnTop = 2130772033;
        public static final int uiMapToolbar = 2130772034;

    }
    public static final class integer {
        public static final int google_play_services_version = 2131361796;

    }
    public static final class color {
        public static final int common_action_bar_splitter = 2131427351;
        public static final int common_signin_btn_dark_text_default = 2131427352;
        public static final int common_signin_btn_dark_text_disabled = 2131427353;
        public static final int common_signin_btn_dark_text_focused = 2131427354;
        public static final int common_signin_btn_dark_text_pressed = 2131427355;
        public static final int common_signin_btn_default_background = 2131427356;
        public static final int common_signin_btn_light_text_default = 2131427357;
        public static final int common_signin_btn_light_text_disabled = 2131427358;
        public static final int common_signin_btn_light_text_focused = 2131427359;
        public static final int common_signin_btn_light_text_pressed = 2131427360;
        public static final int common_signin_btn_text_dark = 2131427412;
        public static final int common_signin_btn_text_light = 2131427413;

    }

}
