package com.example.hamdeltv;

public final class R {

    /** animator resources. */
    public static final class animator {
        public static int card_press_anim = 2130837504;
        private animator() {}
    }

    /** color resources. */
    public static final class color {
        public static int black = 2131099681;
        public static int blue_accent = 2131099682;
        public static int blue_focus_bg = 2131099683;
        public static int colorAccent = 2131099698;
        public static int content_bg = 2131099699;
        public static int menu_bg = 2131100325;
        public static int neon_green = 2131100381;
        public static int purple_200 = 2131100393;
        public static int purple_500 = 2131100394;
        public static int purple_700 = 2131100395;
        public static int selector_text_color = 2131100402;
        public static int teal_200 = 2131100409;
        public static int teal_700 = 2131100410;
        public static int text_gray = 2131100411;
        public static int white = 2131100414;
        public static int yellow_accent = 2131100415;
        private color() {}
    }

    /** drawable resources. */
    public static final class drawable {
        public static int app_icon = 2131230840;
        public static int bg_badge_dub = 2131230843;
        public static int bg_badge_red = 2131230844;
        public static int bg_badge_subtitle = 2131230845;
        public static int bg_badge_watching = 2131230846;
        public static int bg_dialog_rounded = 2131230847;
        public static int bg_glass_button = 2131230848;
        public static int bg_glass_green = 2131230849;
        public static int bg_imdb_badge = 2131230850;
        public static int gradient_shadow = 2131230943;
        public static int gradient_shadow_top = 2131230944;
        public static int ic_aspect_ratio = 2131230946;
        public static int ic_audio = 2131230947;
        public static int ic_exit = 2131230956;
        public static int ic_forward_15 = 2131230957;
        public static int ic_fullscreen = 2131230958;
        public static int ic_fullscreen_exit = 2131230959;
        public static int ic_genre = 2131230960;
        public static int ic_history = 2131230961;
        public static int ic_home = 2131230962;
        public static int ic_launcher_background = 2131230964;
        public static int ic_launcher_foreground = 2131230965;
        public static int ic_lock = 2131230966;
        public static int ic_lock_open = 2131230967;
        public static int ic_menu_custom = 2131230971;
        public static int ic_music = 2131230976;
        public static int ic_nations = 2131230977;
        public static int ic_notification = 2131230978;
        public static int ic_profile = 2131230979;
        public static int ic_rewind_15 = 2131230980;
        public static int ic_screen_rotation = 2131230981;
        public static int ic_search_custom = 2131230983;
        public static int ic_series_custom = 2131230984;
        public static int ic_settings = 2131230985;
        public static int ic_speed = 2131230986;
        public static int ic_subtitles = 2131230987;
        public static int item_detail_genre = 2131230988;
        public static int logo = 2131230989;
        public static int main_background = 2131231002;
        public static int placeholder_movie = 2131231063;
        public static int placeholder_slider = 2131231064;
        public static int selector_btn_buy = 2131231065;
        public static int selector_btn_buy_glass = 2131231066;
        public static int selector_btn_logout = 2131231067;
        public static int selector_btn_logout_glass = 2131231068;
        public static int selector_episode_btn = 2131231069;
        public static int selector_play_btn = 2131231070;
        public static int selector_profile_btn = 2131231071;
        public static int selector_profile_card = 2131231072;
        public static int tv_banner = 2131231076;
        private drawable() {}
    }

    /** font resources. */
    public static final class font {
        public static int iransans = 2131296256;
        public static int iransans_bold = 2131296257;
        public static int my_custom_font = 2131296258;
        private font() {}
    }

    /** id resources. */
    public static final class id {
        public static int actionContainer = 2131361841;
        public static int appBar = 2131361874;
        public static int badgeCurrentDevice = 2131361882;
        public static int badgeImdb = 2131361883;
        public static int btnAddCommentContainer = 2131361896;
        public static int btnBack = 2131361897;
        public static int btnBackArchive = 2131361898;
        public static int btnBackGenres = 2131361899;
        public static int btnBackHistory = 2131361900;
        public static int btnBackInlinePlayer = 2131361901;
        public static int btnBackNotif = 2131361902;
        public static int btnBackSearch = 2131361903;
        public static int btnBackToLogin = 2131361904;
        public static int btnBuySubscription = 2131361905;
        public static int btnCancelUpdate = 2131361906;
        public static int btnCustomPause = 2131361907;
        public static int btnCustomPlay = 2131361908;
        public static int btnDeleteDevice = 2131361909;
        public static int btnDownloadUpdate = 2131361910;
        public static int btnFavContainer = 2131361911;
        public static int btnForgotPassword = 2131361912;
        public static int btnHeaderSearch = 2131361913;
        public static int btnLogin = 2131361914;
        public static int btnLogout = 2131361915;
        public static int btnLogoutProfile = 2131361916;
        public static int btnManageDevices = 2131361917;
        public static int btnManageDevicesMain = 2131361918;
        public static int btnMenuFav_Mobile = 2131361919;
        public static int btnMenuGenres_Mobile = 2131361920;
        public static int btnMenuHistory_Mobile = 2131361921;
        public static int btnMenuHome_Mobile = 2131361922;
        public static int btnMenuMovies_Mobile = 2131361923;
        public static int btnMenuMusic_Mobile = 2131361924;
        public static int btnMenuNations_Mobile = 2131361925;
        public static int btnMenuProfile_Mobile = 2131361926;
        public static int btnMenuSeries_Mobile = 2131361927;
        public static int btnMenuToggle = 2131361928;
        public static int btnNotification = 2131361929;
        public static int btnPlay = 2131361930;
        public static int btnPlayerAudio = 2131361931;
        public static int btnPlayerFullscreen = 2131361932;
        public static int btnPlayerLock = 2131361933;
        public static int btnPlayerQuality = 2131361934;
        public static int btnPlayerSpeed = 2131361935;
        public static int btnPlayerSub = 2131361936;
        public static int btnPlayerZoom = 2131361937;
        public static int btnRegister = 2131361938;
        public static int btnSearchAction = 2131361939;
        public static int btnSendOtp = 2131361940;
        public static int btnSubmitComment = 2131361941;
        public static int btnSupport = 2131361942;
        public static int btnSupportMain = 2131361943;
        public static int btnTabEmail = 2131361944;
        public static int btnTabMobile = 2131361945;
        public static int btnTabPassword = 2131361946;
        public static int btnUnlockPlayer = 2131361947;
        public static int btnVerifyOtp = 2131361948;
        public static int cardEpisode = 2131361954;
        public static int cardMovie = 2131361955;
        public static int cardSlider = 2131361956;
        public static int collapsingHeader = 2131361976;
        public static int containerContent = 2131361981;
        public static int drawerLayout = 2131362022;
        public static int etCommentContent = 2131362037;
        public static int etPassword = 2131362038;
        public static int etSearch = 2131362039;
        public static int etUsername = 2131362040;
        public static int iconContainer = 2131362129;
        public static int imgActor = 2131362135;
        public static int imgBackground = 2131362136;
        public static int imgDeviceIcon = 2131362137;
        public static int imgFavIcon = 2131362138;
        public static int imgFullscreenIcon = 2131362139;
        public static int imgLogo = 2131362140;
        public static int imgLogoSplash = 2131362141;
        public static int imgOverlayActor = 2131362142;
        public static int imgPoster = 2131362143;
        public static int imgPosterDetail = 2131362144;
        public static int imgQrCode = 2131362145;
        public static int imgSliderPoster = 2131362146;
        public static int imgTrackPoster = 2131362147;
        public static int inlinePlayerContainer = 2131362152;
        public static int inlinePlayerView = 2131362153;
        public static int layoutActors = 2131362163;
        public static int layoutArchive = 2131362164;
        public static int layoutBottomPlayer = 2131362165;
        public static int layoutDetailContent = 2131362166;
        public static int layoutEmailForm = 2131362167;
        public static int layoutGenres = 2131362168;
        public static int layoutImdb = 2131362169;
        public static int layoutMenuIcons = 2131362170;
        public static int layoutMobileForm = 2131362171;
        public static int layoutPasswordForm = 2131362172;
        public static int layoutPlaylistControls = 2131362173;
        public static int layoutPlaylistControlsPrev = 2131362174;
        public static int layoutProfile = 2131362175;
        public static int layoutSimilar = 2131362176;
        public static int layoutTopPlayer = 2131362177;
        public static int lnrQrContainer = 2131362187;
        public static int login_mobile = 2131362188;
        public static int login_otp_code = 2131362189;
        public static int mainCoordinator = 2131362191;
        public static int navView = 2131362253;
        public static int nav_exit = 2131362254;
        public static int nav_genres = 2131362255;
        public static int nav_history = 2131362256;
        public static int nav_home = 2131362257;
        public static int nav_movies = 2131362258;
        public static int nav_music = 2131362259;
        public static int nav_nations = 2131362260;
        public static int nav_profile = 2131362261;
        public static int nav_search = 2131362262;
        public static int nav_series = 2131362263;
        public static int overlayContainer = 2131362302;
        public static int playerVideoSpace = 2131362316;
        public static int playerView = 2131362317;
        public static int progressArchive = 2131362322;
        public static int progressBar = 2131362323;
        public static int progressComments = 2131362324;
        public static int progressDevices = 2131362325;
        public static int progressDownload = 2131362326;
        public static int progressGenres = 2131362327;
        public static int progressHistory = 2131362328;
        public static int progressItem = 2131362329;
        public static int progressLogin = 2131362330;
        public static int progressNotif = 2131362331;
        public static int progressOverlay = 2131362332;
        public static int progressRegister = 2131362333;
        public static int progressSearch = 2131362334;
        public static int progressSplash = 2131362335;
        public static int progressWeb = 2131362336;
        public static int reg_btn_submit = 2131362343;
        public static int reg_email = 2131362344;
        public static int reg_mobile = 2131362345;
        public static int reg_otp_code = 2131362346;
        public static int reg_password = 2131362347;
        public static int reg_username = 2131362348;
        public static int rowShimmer = 2131362359;
        public static int rvActors = 2131362361;
        public static int rvArchive = 2131362362;
        public static int rvArchiveGrid = 2131362363;
        public static int rvComments = 2131362364;
        public static int rvDetailGenres = 2131362365;
        public static int rvDevices = 2131362366;
        public static int rvEpisodes = 2131362367;
        public static int rvGenres = 2131362368;
        public static int rvGenresGrid = 2131362369;
        public static int rvHistory = 2131362370;
        public static int rvHomeVertical = 2131362371;
        public static int rvNotifications = 2131362372;
        public static int rvOverlayGrid = 2131362373;
        public static int rvRowList = 2131362374;
        public static int rvSearch = 2131362375;
        public static int rvSeasons = 2131362376;
        public static int rvSimilar = 2131362377;
        public static int shimmerDetail = 2131362403;
        public static int shimmer_row_container = 2131362404;
        public static int shimmer_view_container = 2131362405;
        public static int txtActorName = 2131362493;
        public static int txtAppName = 2131362494;
        public static int txtArchiveEmpty = 2131362495;
        public static int txtArchiveTitle = 2131362496;
        public static int txtBadge = 2131362497;
        public static int txtBadgeDub = 2131362498;
        public static int txtBadgeSub = 2131362499;
        public static int txtCommentAuthor = 2131362500;
        public static int txtCommentBody = 2131362501;
        public static int txtCommentDate = 2131362502;
        public static int txtDescription = 2131362503;
        public static int txtDeviceCount = 2131362504;
        public static int txtDeviceCountMain = 2131362505;
        public static int txtDeviceDate = 2131362506;
        public static int txtDeviceName = 2131362507;
        public static int txtDeviceTitle = 2131362508;
        public static int txtDeviceType = 2131362509;
        public static int txtDirector = 2131362510;
        public static int txtDownloadProgress = 2131362511;
        public static int txtEpisodeTitle = 2131362512;
        public static int txtFavLabel = 2131362513;
        public static int txtGenreCount = 2131362514;
        public static int txtGenreName = 2131362515;
        public static int txtHistoryEmpty = 2131362516;
        public static int txtImdb = 2131362517;
        public static int txtImdbScore = 2131362518;
        public static int txtInlinePlayerTitle = 2131362519;
        public static int txtNoComments = 2131362520;
        public static int txtNotifBody = 2131362521;
        public static int txtNotifDate = 2131362522;
        public static int txtNotifEmpty = 2131362523;
        public static int txtNotifTitle = 2131362524;
        public static int txtOverlayTitle = 2131362525;
        public static int txtPlayText = 2131362526;
        public static int txtProfileEmail = 2131362527;
        public static int txtProfileEmailVal = 2131362528;
        public static int txtProfileName = 2131362529;
        public static int txtProfileNameVal = 2131362530;
        public static int txtProfileStatus = 2131362531;
        public static int txtProfileSubStatusVal = 2131362532;
        public static int txtRowTitle = 2131362533;
        public static int txtSearchEmpty = 2131362534;
        public static int txtSeasonName = 2131362535;
        public static int txtSliderTitle = 2131362536;
        public static int txtSubStatus = 2131362537;
        public static int txtTime = 2131362538;
        public static int txtTitle = 2131362539;
        public static int txtTitleDetail = 2131362540;
        public static int txtTrackName = 2131362541;
        public static int txtUpdateMessage = 2131362542;
        public static int txtUpdateTitle = 2131362543;
        public static int txtVersion = 2131362544;
        public static int txtYear = 2131362545;
        public static int viewMovieProgress = 2131362553;
        public static int viewProgressFill = 2131362554;
        public static int webViewVip = 2131362563;
        private id() {}
    }

    /** layout resources. */
    public static final class layout {
        public static int activity_archive = 2131558428;
        public static int activity_detail = 2131558429;
        public static int activity_device_management = 2131558430;
        public static int activity_genres = 2131558431;
        public static int activity_history = 2131558432;
        public static int activity_login = 2131558433;
        public static int activity_main = 2131558434;
        public static int activity_notification = 2131558435;
        public static int activity_player = 2131558436;
        public static int activity_profile = 2131558437;
        public static int activity_register = 2131558438;
        public static int activity_search = 2131558439;
        public static int activity_splash = 2131558440;
        public static int activity_vip_webview = 2131558441;
        public static int custom_player_control_view = 2131558443;
        public static int dialog_add_comment = 2131558459;
        public static int dialog_update = 2131558460;
        public static int item_actor = 2131558471;
        public static int item_comment = 2131558472;
        public static int item_detail_genre = 2131558473;
        public static int item_device = 2131558474;
        public static int item_episode = 2131558475;
        public static int item_genre = 2131558476;
        public static int item_movie = 2131558477;
        public static int item_movie_grid = 2131558478;
        public static int item_music = 2131558479;
        public static int item_music_track = 2131558480;
        public static int item_notification = 2131558481;
        public static int item_season = 2131558482;
        public static int item_slider = 2131558483;
        public static int item_view_more = 2131558484;
        public static int nav_header = 2131558536;
        public static int placeholder_movie = 2131558552;
        public static int placeholder_slider = 2131558553;
        public static int row_section = 2131558554;
        public static int selector_episode_btn = 2131558558;
        public static int selector_play_btn = 2131558559;
        public static int shimmer_row_container = 2131558560;
        public static int shimmer_view_container = 2131558561;
        public static int skeleton_detail = 2131558562;
        private layout() {}
    }

    /** menu resources. */
    public static final class menu {
        public static int nav_menu = 2131689472;
        private menu() {}
    }

    /** mipmap resources. */
    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;
        private mipmap() {}
    }

    /** string resources. */
    public static final class string {
        public static int active_devices_format = 2131886107;
        public static int actor_default = 2131886108;
        public static int app_name = 2131886110;
        public static int email_not_registered = 2131886129;
        public static int error_fetch_general = 2131886131;
        public static int error_fetch_msg = 2131886132;
        public static int favorites_empty = 2131886190;
        public static int genre_default = 2131886191;
        public static int guest_user = 2131886192;
        public static int history_empty = 2131886194;
        public static int latest_updates = 2131886197;
        public static int no_subscription = 2131886298;
        public static int no_vip_subscription = 2131886299;
        public static int not_found_details = 2131886300;
        public static int please_login = 2131886306;
        public static int press_again_to_exit = 2131886307;
        public static int title_favorites = 2131886315;
        public static int title_history = 2131886316;
        public static int title_movies = 2131886317;
        public static int title_series = 2131886318;
        public static int txt_director_format = 2131886319;
        public static int txt_error_fetch = 2131886320;
        public static int txt_error_generic = 2131886321;
        public static int txt_guest_user = 2131886322;
        public static int txt_not_found_details = 2131886323;
        public static int txt_season_episode_format = 2131886324;
        public static int txt_time_format = 2131886325;
        public static int txt_vip_active = 2131886326;
        public static int txt_vip_days = 2131886327;
        public static int txt_welcome_user = 2131886328;
        public static int txt_year_format = 2131886329;
        public static int vip_active_format = 2131886330;
        public static int vip_days_format = 2131886331;
        public static int welcome_user_format = 2131886332;
        private string() {}
    }

    /** style resources. */
    public static final class style {
        public static int Base_Theme_HamdelTv = 2131951705;
        public static int MenuButtonStyleMobile = 2131951959;
        public static int MenuIconStyle = 2131951960;
        public static int MenuTextStyle = 2131951961;
        public static int Theme_HamdelTv = 2131952208;
        private style() {}
    }

    /** xml resources. */
    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int provider_paths = 2132082690;
        private xml() {}
    }

    private R() {}
}
