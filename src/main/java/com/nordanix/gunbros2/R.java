package com.nordanix.gunbros2;

public final class R {
    public static final class attr {
        public static int accelerate=0x7f010004;
        public static int acid=0x7f010001;
        public static int adType=0x7f010002;
        public static int age=0x7f010006;
        public static int apid=0x7f010000;
        public static int children=0x7f01000e;
        public static int education=0x7f01000f;
        public static int ethnicity=0x7f01000b;
        public static int gender=0x7f010007;
        public static int goalId=0x7f010011;
        public static int height=0x7f010012;
        public static int ignoreDensityScaling=0x7f010005;
        public static int income=0x7f010009;
        public static int keywords=0x7f01000a;
        public static int marital=0x7f01000d;
        public static int orientation=0x7f01000c;
        public static int politics=0x7f010010;
        public static int refreshInterval=0x7f010003;
        public static int width=0x7f010013;
        public static int zip=0x7f010008;
    }
    public static final class drawable {
        public static int app_icon=0x7f020000;
        public static int close=0x7f020001;
        public static int facebook_icon=0x7f020002;
        public static int ic_launcher=0x7f020003;
        public static int video_ads_button_red=0x7f020004;
    }
    public static final class id {
        public static int NowPlaying=0x7f070020;
        public static int PlayerLayout=0x7f07001f;
        public static int VideoView=0x7f070021;
        public static int appIcon=0x7f070017;
        public static int approveCellular=0x7f07000b;
        public static int buttonRow=0x7f07000e;
        public static int button_tapjoy_offerwall=0x7f070000;
        public static int button_video_ads=0x7f070001;
        public static int cancelButton=0x7f07000a;
        public static int description=0x7f07001d;
        public static int downloaderDashboard=0x7f070003;
        public static int pauseButton=0x7f070009;
        public static int paused_text=0x7f07001e;
        public static int progressAsFraction=0x7f070004;
        public static int progressAsPercentage=0x7f070005;
        public static int progressAverageSpeed=0x7f070007;
        public static int progressBar=0x7f070006;
        public static int progressTimeRemaining=0x7f070008;
        public static int progress_bar=0x7f07001c;
        public static int progress_bar_frame=0x7f07001b;
        public static int progress_text=0x7f070018;
        public static int resumeOverCellular=0x7f07000f;
        public static int sandbox_purchase_buy_button=0x7f070014;
        public static int sandbox_purchase_cancel_button=0x7f070015;
        public static int sandbox_purchase_error_button=0x7f070016;
        public static int sandbox_purchase_payload_text=0x7f070013;
        public static int sandbox_purchase_sku_text=0x7f070012;
        public static int statusText=0x7f070002;
        public static int textPausedParagraph1=0x7f07000c;
        public static int textPausedParagraph2=0x7f07000d;
        public static int time_remaining=0x7f07001a;
        public static int title=0x7f070019;
        public static int unpacking_asset_bundles_info_text=0x7f070011;
        public static int wifiSettingsButton=0x7f070010;
    }
    public static final class layout {
        public static int activity_video_ads=0x7f030000;
        public static int main=0x7f030001;
        public static int sandboxed_purchase=0x7f030002;
        public static int status_bar_ongoing_event_progress_bar=0x7f030003;
        public static int videoplayer=0x7f030004;
    }
    public static final class raw {
        public static int properties=0x7f040000;
    }
    public static final class string {
        public static int PurchaseConfirmation=0x7f050039;
        public static int app_name=0x7f050038;
        public static int data_restored=0x7f050009;
        public static int exit_prompt_button_cancel=0x7f050003;
        public static int exit_prompt_button_exit=0x7f050002;
        public static int exit_prompt_message=0x7f050001;
        public static int exit_prompt_title=0x7f050000;
        public static int invalid_signature=0x7f050008;
        public static int kilobytes_per_second=0x7f05002e;
        public static int notification_download_complete=0x7f050015;
        public static int notification_download_failed=0x7f050016;
        public static int notification_prompt_button_no=0x7f050007;
        public static int notification_prompt_button_yes=0x7f050006;
        public static int notification_prompt_message=0x7f050005;
        public static int notification_prompt_title=0x7f050004;
        public static int state_completed=0x7f05001c;
        public static int state_connecting=0x7f05001a;
        public static int state_downloading=0x7f05001b;
        public static int state_failed=0x7f050028;
        public static int state_failed_cancelled=0x7f050027;
        public static int state_failed_fetching_url=0x7f050025;
        public static int state_failed_sdcard_full=0x7f050026;
        public static int state_failed_unlicensed=0x7f050024;
        public static int state_fetching_url=0x7f050019;
        public static int state_idle=0x7f050018;
        public static int state_paused_by_request=0x7f05001f;
        public static int state_paused_need_cellular_permission=0x7f050020;
        public static int state_paused_network_setup_failure=0x7f05001e;
        public static int state_paused_network_unavailable=0x7f05001d;
        public static int state_paused_roaming=0x7f050022;
        public static int state_paused_sdcard_unavailable=0x7f050023;
        public static int state_paused_wifi_disabled=0x7f050021;
        public static int state_unknown=0x7f050017;
        public static int state_unpacking_resources=0x7f050029;
        public static int state_unpacking_resources_completed=0x7f05002a;
        public static int state_validating_resources=0x7f05002b;
        public static int state_validation_resources_completed=0x7f05002c;
        public static int text_button_cancel=0x7f050013;
        public static int text_button_cancel_verify=0x7f050014;
        public static int text_button_pause=0x7f050011;
        public static int text_button_resume=0x7f050012;
        public static int text_button_resume_cellular=0x7f05000c;
        public static int text_button_wifi_settings=0x7f05000d;
        public static int text_paused_cellular=0x7f05000a;
        public static int text_paused_cellular_2=0x7f05000b;
        public static int text_unpacking_resources_info=0x7f05002d;
        public static int text_validation_complete=0x7f05000f;
        public static int text_validation_failed=0x7f050010;
        public static int text_verifying_download=0x7f05000e;
        public static int time_remaining=0x7f05002f;
        public static int time_remaining_notification=0x7f050030;
        public static int upgrade_always=0x7f050036;
        public static int upgrade_button_exit=0x7f050034;
        public static int upgrade_button_launch=0x7f050033;
        public static int upgrade_button_upgrade=0x7f050032;
        public static int upgrade_force=0x7f050035;
        public static int upgrade_once=0x7f050037;
        public static int upgrade_title=0x7f050031;
        public static int video_ads_award_received=0x7f05003c;
        public static int video_ads_reward_currency=0x7f05003e;
        public static int video_ads_tapjoy_offer_wall=0x7f05003a;
        public static int video_ads_watch_video_ad=0x7f05003d;
        public static int video_ads_watch_video_ad_for_award=0x7f05003b;
    }
    public static final class style {
        public static int ButtonBackground=0x7f060004;
        public static int NotificationText=0x7f060001;
        public static int NotificationTextShadow=0x7f060002;
        public static int NotificationTitle=0x7f060003;
        public static int Theme_VideoAds=0x7f060005;
        public static int VideoAdsButtonStyle=0x7f060006;
        public static int VideoFullScreen=0x7f060000;
    }
    public static final class styleable {
        public static final int[] MMBannerAdView = {
            0x7f010002, 0x7f010012, 0x7f010013
        };
        public static final int MMBannerAdView_adType = 0;
        public static final int MMBannerAdView_height = 1;
        public static final int MMBannerAdView_width = 2;
        public static final int[] MMAdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
            0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013
        };
        public static final int MMAdView_accelerate = 4;
        public static final int MMAdView_acid = 1;
        public static final int MMAdView_adType = 2;
        public static final int MMAdView_age = 6;
        public static final int MMAdView_apid = 0;
        public static final int MMAdView_children = 14;
        public static final int MMAdView_education = 15;
        public static final int MMAdView_ethnicity = 11;
        public static final int MMAdView_gender = 7;
        public static final int MMAdView_goalId = 17;
        public static final int MMAdView_height = 18;
        public static final int MMAdView_ignoreDensityScaling = 5;
        public static final int MMAdView_income = 9;
        public static final int MMAdView_keywords = 10;
        public static final int MMAdView_marital = 13;
        public static final int MMAdView_orientation = 12;
        public static final int MMAdView_politics = 16;
        public static final int MMAdView_refreshInterval = 3;
        public static final int MMAdView_width = 19;
        public static final int MMAdView_zip = 8;
    };
}
