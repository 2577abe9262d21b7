package com.google.android.gms.ads;

public final class R
{

	public static final class attr
	{

		public static final int adSize = 2130772007;
		public static final int adSizes = 2130772008;
		public static final int adUnitId = 2130772009;
		public static final int ambientEnabled = 2130772049;
		public static final int appTheme = 2130772207;
		public static final int buttonSize = 2130772071;
		public static final int buyButtonAppearance = 2130772214;
		public static final int buyButtonHeight = 2130772211;
		public static final int buyButtonText = 2130772213;
		public static final int buyButtonWidth = 2130772212;
		public static final int cameraBearing = 2130772034;
		public static final int cameraTargetLat = 2130772035;
		public static final int cameraTargetLng = 2130772036;
		public static final int cameraTilt = 2130772037;
		public static final int cameraZoom = 2130772038;
		public static final int circleCrop = 2130772032;
		public static final int colorScheme = 2130772072;
		public static final int environment = 2130772208;
		public static final int fragmentMode = 2130772210;
		public static final int fragmentStyle = 2130772209;
		public static final int imageAspectRatio = 2130772031;
		public static final int imageAspectRatioAdjust = 2130772030;
		public static final int liteMode = 2130772039;
		public static final int mapType = 2130772033;
		public static final int maskedWalletDetailsBackground = 2130772217;
		public static final int maskedWalletDetailsButtonBackground = 2130772219;
		public static final int maskedWalletDetailsButtonTextAppearance = 2130772218;
		public static final int maskedWalletDetailsHeaderTextAppearance = 2130772216;
		public static final int maskedWalletDetailsLogoImageType = 2130772221;
		public static final int maskedWalletDetailsLogoTextColor = 2130772220;
		public static final int maskedWalletDetailsTextAppearance = 2130772215;
		public static final int scopeUris = 2130772073;
		public static final int uiCompass = 2130772040;
		public static final int uiMapToolbar = 2130772048;
		public static final int uiRotateGestures = 2130772041;
		public static final int uiScrollGestures = 2130772042;
		public static final int uiTiltGestures = 2130772043;
		public static final int uiZoomControls = 2130772044;
		public static final int uiZoomGestures = 2130772045;
		public static final int useViewLifecycle = 2130772046;
		public static final int windowTransitionStyle = 2130772018;
		public static final int zOrderOnTop = 2130772047;
	}

	public static final class color
	{

		public static final int common_action_bar_splitter = 2131492882;
		public static final int common_google_signin_btn_text_dark = 2131492970;
		public static final int common_google_signin_btn_text_dark_default = 2131492883;
		public static final int common_google_signin_btn_text_dark_disabled = 2131492884;
		public static final int common_google_signin_btn_text_dark_focused = 2131492885;
		public static final int common_google_signin_btn_text_dark_pressed = 2131492886;
		public static final int common_google_signin_btn_text_light = 2131492971;
		public static final int common_google_signin_btn_text_light_default = 2131492887;
		public static final int common_google_signin_btn_text_light_disabled = 2131492888;
		public static final int common_google_signin_btn_text_light_focused = 2131492889;
		public static final int common_google_signin_btn_text_light_pressed = 2131492890;
		public static final int common_plus_signin_btn_text_dark = 2131492972;
		public static final int common_plus_signin_btn_text_dark_default = 2131492891;
		public static final int common_plus_signin_btn_text_dark_disabled = 2131492892;
		public static final int common_plus_signin_btn_text_dark_focused = 2131492893;
		public static final int common_plus_signin_btn_text_dark_pressed = 2131492894;
		public static final int common_plus_signin_btn_text_light = 2131492973;
		public static final int common_plus_signin_btn_text_light_default = 2131492895;
		public static final int common_plus_signin_btn_text_light_disabled = 2131492896;
		public static final int common_plus_signin_btn_text_light_focused = 2131492897;
		public static final int common_plus_signin_btn_text_light_pressed = 2131492898;
		public static final int place_autocomplete_prediction_primary_text = 2131492922;
		public static final int place_autocomplete_prediction_primary_text_highlight = 2131492923;
		public static final int place_autocomplete_prediction_secondary_text = 2131492924;
		public static final int place_autocomplete_search_hint = 2131492925;
		public static final int place_autocomplete_search_text = 2131492926;
		public static final int place_autocomplete_separator = 2131492927;
		public static final int wallet_bright_foreground_disabled_holo_light = 2131492947;
		public static final int wallet_bright_foreground_holo_dark = 2131492948;
		public static final int wallet_bright_foreground_holo_light = 2131492949;
		public static final int wallet_dim_foreground_disabled_holo_dark = 2131492950;
		public static final int wallet_dim_foreground_holo_dark = 2131492951;
		public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2131492952;
		public static final int wallet_dim_foreground_inverse_holo_dark = 2131492953;
		public static final int wallet_highlighted_text_holo_dark = 2131492954;
		public static final int wallet_highlighted_text_holo_light = 2131492955;
		public static final int wallet_hint_foreground_holo_dark = 2131492956;
		public static final int wallet_hint_foreground_holo_light = 2131492957;
		public static final int wallet_holo_blue_light = 2131492958;
		public static final int wallet_link_text_light = 2131492959;
		public static final int wallet_primary_text_holo_light = 2131492976;
		public static final int wallet_secondary_text_holo_dark = 2131492977;
	}

	public static final class dimen
	{

		public static final int place_autocomplete_button_padding = 2131165259;
		public static final int place_autocomplete_powered_by_google_height = 2131165260;
		public static final int place_autocomplete_powered_by_google_start = 2131165261;
		public static final int place_autocomplete_prediction_height = 2131165262;
		public static final int place_autocomplete_prediction_horizontal_margin = 2131165263;
		public static final int place_autocomplete_prediction_primary_text = 2131165264;
		public static final int place_autocomplete_prediction_secondary_text = 2131165265;
		public static final int place_autocomplete_progress_horizontal_margin = 2131165266;
		public static final int place_autocomplete_progress_size = 2131165267;
		public static final int place_autocomplete_separator_start = 2131165268;
	}

	public static final class drawable
	{

		public static final int cast_ic_notification_0 = 2130837570;
		public static final int cast_ic_notification_1 = 2130837571;
		public static final int cast_ic_notification_2 = 2130837572;
		public static final int cast_ic_notification_connecting = 2130837573;
		public static final int cast_ic_notification_on = 2130837574;
		public static final int common_full_open_on_phone = 2130837576;
		public static final int common_google_signin_btn_icon_dark = 2130837577;
		public static final int common_google_signin_btn_icon_dark_disabled = 2130837578;
		public static final int common_google_signin_btn_icon_dark_focused = 2130837579;
		public static final int common_google_signin_btn_icon_dark_normal = 2130837580;
		public static final int common_google_signin_btn_icon_dark_pressed = 2130837581;
		public static final int common_google_signin_btn_icon_light = 2130837582;
		public static final int common_google_signin_btn_icon_light_disabled = 2130837583;
		public static final int common_google_signin_btn_icon_light_focused = 2130837584;
		public static final int common_google_signin_btn_icon_light_normal = 2130837585;
		public static final int common_google_signin_btn_icon_light_pressed = 2130837586;
		public static final int common_google_signin_btn_text_dark = 2130837587;
		public static final int common_google_signin_btn_text_dark_disabled = 2130837588;
		public static final int common_google_signin_btn_text_dark_focused = 2130837589;
		public static final int common_google_signin_btn_text_dark_normal = 2130837590;
		public static final int common_google_signin_btn_text_dark_pressed = 2130837591;
		public static final int common_google_signin_btn_text_light = 2130837592;
		public static final int common_google_signin_btn_text_light_disabled = 2130837593;
		public static final int common_google_signin_btn_text_light_focused = 2130837594;
		public static final int common_google_signin_btn_text_light_normal = 2130837595;
		public static final int common_google_signin_btn_text_light_pressed = 2130837596;
		public static final int common_ic_googleplayservices = 2130837597;
		public static final int common_plus_signin_btn_icon_dark = 2130837598;
		public static final int common_plus_signin_btn_icon_dark_disabled = 2130837599;
		public static final int common_plus_signin_btn_icon_dark_focused = 2130837600;
		public static final int common_plus_signin_btn_icon_dark_normal = 2130837601;
		public static final int common_plus_signin_btn_icon_dark_pressed = 2130837602;
		public static final int common_plus_signin_btn_icon_light = 2130837603;
		public static final int common_plus_signin_btn_icon_light_disabled = 2130837604;
		public static final int common_plus_signin_btn_icon_light_focused = 2130837605;
		public static final int common_plus_signin_btn_icon_light_normal = 2130837606;
		public static final int common_plus_signin_btn_icon_light_pressed = 2130837607;
		public static final int common_plus_signin_btn_text_dark = 2130837608;
		public static final int common_plus_signin_btn_text_dark_disabled = 2130837609;
		public static final int common_plus_signin_btn_text_dark_focused = 2130837610;
		public static final int common_plus_signin_btn_text_dark_normal = 2130837611;
		public static final int common_plus_signin_btn_text_dark_pressed = 2130837612;
		public static final int common_plus_signin_btn_text_light = 2130837613;
		public static final int common_plus_signin_btn_text_light_disabled = 2130837614;
		public static final int common_plus_signin_btn_text_light_focused = 2130837615;
		public static final int common_plus_signin_btn_text_light_normal = 2130837616;
		public static final int common_plus_signin_btn_text_light_pressed = 2130837617;
		public static final int ic_plusone_medium_off_client = 2130837658;
		public static final int ic_plusone_small_off_client = 2130837659;
		public static final int ic_plusone_standard_off_client = 2130837660;
		public static final int ic_plusone_tall_off_client = 2130837661;
		public static final int places_ic_clear = 2130837695;
		public static final int places_ic_search = 2130837696;
		public static final int powered_by_google_dark = 2130837703;
		public static final int powered_by_google_light = 2130837704;
	}

	public static final class id
	{

		public static final int adjust_height = 2131558429;
		public static final int adjust_width = 2131558430;
		public static final int android_pay = 2131558471;
		public static final int android_pay_dark = 2131558462;
		public static final int android_pay_light = 2131558463;
		public static final int android_pay_light_with_border = 2131558464;
		public static final int auto = 2131558442;
		public static final int book_now = 2131558455;
		public static final int buyButton = 2131558452;
		public static final int buy_now = 2131558456;
		public static final int buy_with = 2131558457;
		public static final int buy_with_google = 2131558458;
		public static final int cast_notification_id = 2131558404;
		public static final int classic = 2131558465;
		public static final int dark = 2131558443;
		public static final int donate_with = 2131558459;
		public static final int donate_with_google = 2131558460;
		public static final int google_wallet_classic = 2131558466;
		public static final int google_wallet_grayscale = 2131558467;
		public static final int google_wallet_monochrome = 2131558468;
		public static final int grayscale = 2131558469;
		public static final int holo_dark = 2131558446;
		public static final int holo_light = 2131558447;
		public static final int hybrid = 2131558431;
		public static final int icon_only = 2131558439;
		public static final int light = 2131558444;
		public static final int logo_only = 2131558461;
		public static final int match_parent = 2131558454;
		public static final int monochrome = 2131558470;
		public static final int none = 2131558415;
		public static final int normal = 2131558411;
		public static final int place_autocomplete_clear_button = 2131558602;
		public static final int place_autocomplete_powered_by_google = 2131558604;
		public static final int place_autocomplete_prediction_primary_text = 2131558606;
		public static final int place_autocomplete_prediction_secondary_text = 2131558607;
		public static final int place_autocomplete_progress = 2131558605;
		public static final int place_autocomplete_search_button = 2131558600;
		public static final int place_autocomplete_search_input = 2131558601;
		public static final int place_autocomplete_separator = 2131558603;
		public static final int production = 2131558448;
		public static final int sandbox = 2131558449;
		public static final int satellite = 2131558432;
		public static final int selectionDetails = 2131558453;
		public static final int slide = 2131558425;
		public static final int standard = 2131558440;
		public static final int strict_sandbox = 2131558450;
		public static final int terrain = 2131558433;
		public static final int test = 2131558451;
		public static final int wide = 2131558441;
		public static final int wrap_content = 2131558445;
	}

	public static final class integer
	{

		public static final int google_play_services_version = 2131361796;
	}

	public static final class layout
	{

		public static final int place_autocomplete_fragment = 2130903082;
		public static final int place_autocomplete_item_powered_by_google = 2130903083;
		public static final int place_autocomplete_item_prediction = 2130903084;
		public static final int place_autocomplete_progress = 2130903085;
	}

	public static final class raw
	{

		public static final int gtm_analytics = 2131034112;
	}

	public static final class string
	{

		public static final int accept = 2131099709;
		public static final int auth_google_play_services_client_facebook_display_name = 2131099712;
		public static final int auth_google_play_services_client_google_display_name = 2131099713;
		public static final int cast_notification_connected_message = 2131099714;
		public static final int cast_notification_connecting_message = 2131099715;
		public static final int cast_notification_disconnect = 2131099716;
		public static final int common_google_play_services_api_unavailable_text = 2131099665;
		public static final int common_google_play_services_enable_button = 2131099666;
		public static final int common_google_play_services_enable_text = 2131099667;
		public static final int common_google_play_services_enable_title = 2131099668;
		public static final int common_google_play_services_install_button = 2131099669;
		public static final int common_google_play_services_install_text_phone = 2131099670;
		public static final int common_google_play_services_install_text_tablet = 2131099671;
		public static final int common_google_play_services_install_title = 2131099672;
		public static final int common_google_play_services_invalid_account_text = 2131099673;
		public static final int common_google_play_services_invalid_account_title = 2131099674;
		public static final int common_google_play_services_network_error_text = 2131099675;
		public static final int common_google_play_services_network_error_title = 2131099676;
		public static final int common_google_play_services_notification_ticker = 2131099677;
		public static final int common_google_play_services_restricted_profile_text = 2131099678;
		public static final int common_google_play_services_restricted_profile_title = 2131099679;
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
		public static final int common_google_play_services_wear_update_text = 2131099690;
		public static final int common_open_on_phone = 2131099691;
		public static final int common_signin_button_text = 2131099692;
		public static final int common_signin_button_text_long = 2131099693;
		public static final int create_calendar_message = 2131099718;
		public static final int create_calendar_title = 2131099719;
		public static final int decline = 2131099720;
		public static final int place_autocomplete_clear_button = 2131099705;
		public static final int place_autocomplete_search_hint = 2131099706;
		public static final int store_picture_message = 2131099733;
		public static final int store_picture_title = 2131099734;
		public static final int wallet_buy_button_place_holder = 2131099708;
	}

	public static final class style
	{

		public static final int Theme_AppInvite_Preview = 2131230956;
		public static final int Theme_AppInvite_Preview_Base = 2131230741;
		public static final int Theme_IAPTheme = 2131230957;
		public static final int WalletFragmentDefaultButtonTextAppearance = 2131230965;
		public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 2131230966;
		public static final int WalletFragmentDefaultDetailsTextAppearance = 2131230967;
		public static final int WalletFragmentDefaultStyle = 2131230968;
	}

	public static final class styleable
	{

		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int CustomWalletTheme_windowTransitionStyle = 0;
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int MapAttrs_ambientEnabled = 16;
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_liteMode = 6;
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_uiCompass = 7;
		public static final int MapAttrs_uiMapToolbar = 15;
		public static final int MapAttrs_uiRotateGestures = 8;
		public static final int MapAttrs_uiScrollGestures = 9;
		public static final int MapAttrs_uiTiltGestures = 10;
		public static final int MapAttrs_uiZoomControls = 11;
		public static final int MapAttrs_uiZoomGestures = 12;
		public static final int MapAttrs_useViewLifecycle = 13;
		public static final int MapAttrs_zOrderOnTop = 14;
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		public static final int WalletFragmentOptions_appTheme = 0;
		public static final int WalletFragmentOptions_environment = 1;
		public static final int WalletFragmentOptions_fragmentMode = 3;
		public static final int WalletFragmentOptions_fragmentStyle = 2;
		public static final int WalletFragmentStyle_buyButtonAppearance = 3;
		public static final int WalletFragmentStyle_buyButtonHeight = 0;
		public static final int WalletFragmentStyle_buyButtonText = 2;
		public static final int WalletFragmentStyle_buyButtonWidth = 1;
		public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
		public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
		public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
		public static final int[] AdsAttrs = {2130772007, 2130772008, 2130772009};
		public static final int[] CustomWalletTheme = {2130772018};
		public static final int[] LoadingImageView = {2130772030, 2130772031, 2130772032};
		public static final int[] MapAttrs = {2130772033, 2130772034, 2130772035, 2130772036, 2130772037, 2130772038,
				2130772039, 2130772040, 2130772041, 2130772042, 2130772043, 2130772044, 2130772045, 2130772046,
				2130772047, 2130772048, 2130772049};
		public static final int[] SignInButton = {2130772071, 2130772072, 2130772073};
		public static final int[] WalletFragmentOptions = {2130772207, 2130772208, 2130772209, 2130772210};
		public static final int[] WalletFragmentStyle = {2130772211, 2130772212, 2130772213, 2130772214, 2130772215,
				2130772216, 2130772217, 2130772218, 2130772219, 2130772220, 2130772221};
	}
}
