/*
 * Maps several hundred names to fixed int values so callers can refer to each entry by name
 * instead of by number. Every member is a public static final int set from a hex literal, which
 * makes it a compile-time constant: the compiler copies the number into any class that reads it,
 * and it may serve as a switch case label. Because of that copying, a changed value reaches a
 * caller only after the caller is recompiled too. The names sort as plain strings and, in the
 * numbered and paired runs commented below, the values rise with them, which decides how related
 * names line up numerically.
 */
package com.meizu.common.res;

public final class R$drawable
{

    /**
     * Private and empty, so no other class can create an instance; the class only holds static
     * constants, which are read without one.
     */
    private R$drawable()
    {
    }

    /**
     * Entries follow the string order of their names, so the single mc_ entry comes before every
     * mz_ entry because 'c' sorts before 'z'.
     */
    public static final int mc_list_category_contact_partition_header_background = 0x7f08012e;
    public static final int mz_btn_play_dark = 0x7f0801bd;
    public static final int mz_btn_play_light = 0x7f0801be;
    public static final int mz_collect_red = 0x7f0801da;
    public static final int mz_collect_white = 0x7f0801db;
    public static final int mz_contact_list_pic_big = 0x7f0801dd;
    public static final int mz_contact_list_pic_small = 0x7f0801de;
    public static final int mz_contact_list_picture = 0x7f0801df;
    public static final int mz_contact_list_picture_small = 0x7f0801e2;
    public static final int mz_content_btn_close_normal = 0x7f0801e3;
    public static final int mz_content_btn_spend_normal = 0x7f0801e4;
    public static final int mz_dialog_card_bg_light = 0x7f0801f1;
    public static final int mz_dialog_full_light_bg = 0x7f0801f2;
    public static final int mz_download = 0x7f0801f3;
    public static final int mz_download_pause = 0x7f0801f4;
    public static final int mz_download_pause_white = 0x7f0801f5;
    public static final int mz_download_white = 0x7f0801f6;
    public static final int mz_drawer_list_divider_light = 0x7f0801f7;
    public static final int mz_edittext_new_error = 0x7f0801fb;
    public static final int mz_edittext_new_normal = 0x7f0801fc;
    public static final int mz_ic_content_toast_success = 0x7f080218;
    public static final int mz_ic_document_view = 0x7f08021a;
    public static final int mz_ic_document_zip_small = 0x7f08021b;
    public static final int mz_ic_empty_view_network_faild = 0x7f08021c;
    public static final int mz_ic_empty_view_network_faild_dark = 0x7f08021d;
    public static final int mz_ic_empty_view_no_login = 0x7f08021e;
    public static final int mz_ic_empty_view_no_network = 0x7f08021f;
    public static final int mz_ic_empty_view_no_network_dark = 0x7f080220;
    public static final int mz_ic_empty_view_refresh = 0x7f080221;
    public static final int mz_ic_empty_view_refresh_dark = 0x7f080222;
    /**
     * The mz_ic_list file-type names mostly come as _big and _small pairs that sort big first ('b'
     * before 's') and sit one apart, for example doc_big 0x7f080226 and doc_small 0x7f080227; bin,
     * nas, usb and vcf appear only as _small, so a lookup that swaps _small for _big has no target
     * for those four.
     */
    public static final int mz_ic_list_app_big = 0x7f080223;
    public static final int mz_ic_list_app_small = 0x7f080224;
    public static final int mz_ic_list_bin_small = 0x7f080225;
    public static final int mz_ic_list_doc_big = 0x7f080226;
    public static final int mz_ic_list_doc_small = 0x7f080227;
    public static final int mz_ic_list_html_big = 0x7f080228;
    public static final int mz_ic_list_html_small = 0x7f080229;
    public static final int mz_ic_list_movie_big = 0x7f080230;
    public static final int mz_ic_list_movie_small = 0x7f080231;
    public static final int mz_ic_list_music_big = 0x7f080232;
    public static final int mz_ic_list_music_small = 0x7f080233;
    public static final int mz_ic_list_nas_small = 0x7f080234;
    public static final int mz_ic_list_pdf_big = 0x7f080235;
    public static final int mz_ic_list_pdf_small = 0x7f080236;
    public static final int mz_ic_list_photo_big = 0x7f080237;
    public static final int mz_ic_list_photo_small = 0x7f080238;
    public static final int mz_ic_list_ppt_big = 0x7f080239;
    public static final int mz_ic_list_ppt_small = 0x7f08023a;
    public static final int mz_ic_list_txt_big = 0x7f08023e;
    public static final int mz_ic_list_txt_small = 0x7f08023f;
    public static final int mz_ic_list_unknow_big = 0x7f080240;
    public static final int mz_ic_list_unknow_small = 0x7f080241;
    public static final int mz_ic_list_usb_small = 0x7f080242;
    public static final int mz_ic_list_vcf_small = 0x7f080243;
    public static final int mz_ic_list_xls_big = 0x7f080244;
    public static final int mz_ic_list_xls_small = 0x7f080245;
    public static final int mz_ic_list_zip_big = 0x7f080246;
    public static final int mz_ic_list_zip_small = 0x7f080247;
    public static final int mz_ic_popup_about = 0x7f080248;
    public static final int mz_ic_popup_app = 0x7f080249;
    public static final int mz_ic_popup_delete = 0x7f08024b;
    public static final int mz_ic_popup_done = 0x7f08024c;
    public static final int mz_ic_popup_lyric = 0x7f08024d;
    public static final int mz_ic_popup_music = 0x7f08024e;
    public static final int mz_ic_popup_refresh = 0x7f08024f;
    public static final int mz_ic_popup_zip = 0x7f080250;
    public static final int mz_ic_sb_back = 0x7f080251;
    public static final int mz_ic_sb_more_light_normal = 0x7f080254;
    public static final int mz_ic_search_empty = 0x7f080256;
    public static final int mz_list_comment_right_pic_like_normal = 0x7f080262;
    public static final int mz_list_comment_right_pic_like_selected = 0x7f080263;
    public static final int mz_list_history_background_noshadow = 0x7f080269;
    public static final int mz_option_menu_background = 0x7f08027b;
    public static final int mz_praise_red = 0x7f080294;
    public static final int mz_praise_white = 0x7f080295;
    public static final int mz_progress_indeterminate_horizontal = 0x7f0802a2;
    /**
     * The fifteen progress frames sort as text, not as numbers: after indeterminate1 (0x7f0802aa)
     * come indeterminate10 to 15 (0x7f0802ab to 0x7f0802b0), and indeterminate2 only then takes
     * 0x7f0802b1. Adding a frame number to indeterminate1 therefore lands on the wrong entry, for
     * example 0x7f0802aa + 1 is indeterminate10; code that steps through the frames in order has
     * to name each constant.
     */
    public static final int mz_progressbar_indeterminate1 = 0x7f0802aa;
    public static final int mz_progressbar_indeterminate10 = 0x7f0802ab;
    public static final int mz_progressbar_indeterminate11 = 0x7f0802ac;
    public static final int mz_progressbar_indeterminate12 = 0x7f0802ad;
    public static final int mz_progressbar_indeterminate13 = 0x7f0802ae;
    public static final int mz_progressbar_indeterminate14 = 0x7f0802af;
    public static final int mz_progressbar_indeterminate15 = 0x7f0802b0;
    public static final int mz_progressbar_indeterminate2 = 0x7f0802b1;
    public static final int mz_progressbar_indeterminate3 = 0x7f0802b2;
    public static final int mz_progressbar_indeterminate4 = 0x7f0802b3;
    public static final int mz_progressbar_indeterminate5 = 0x7f0802b4;
    public static final int mz_progressbar_indeterminate6 = 0x7f0802b5;
    public static final int mz_progressbar_indeterminate7 = 0x7f0802b6;
    public static final int mz_progressbar_indeterminate8 = 0x7f0802b7;
    public static final int mz_progressbar_indeterminate9 = 0x7f0802b8;
    public static final int mz_recipient_divider_email_2px = 0x7f0802ba;
    public static final int mz_search_view_textfield_hover_default = 0x7f0802e6;
    public static final int mz_sidebar_pic_user = 0x7f0802ef;
    public static final int mz_slide_divider_8px = 0x7f0802f0;
    public static final int mz_smartbar_background_grey = 0x7f0802f5;
    public static final int mz_spinner_normal_light = 0x7f0802f9;
    public static final int mz_spinner_pressed_light = 0x7f0802fa;
    public static final int mz_stat_notify_sync = 0x7f0802fc;
    public static final int mz_stat_notify_sync_error = 0x7f0802fd;
    public static final int mz_stat_sys_360cloud_backup = 0x7f0802fe;
    public static final int mz_stat_sys_360cloud_restore = 0x7f0802ff;
    public static final int mz_stat_sys_360cloud_succeed = 0x7f080300;
    public static final int mz_stat_sys_desktop_backup = 0x7f080301;
    public static final int mz_stat_sys_desktop_restore = 0x7f080302;
    /**
     * The forty download frames anim0 to anim39 hold the consecutive values 0x7f080303 to
     * 0x7f08032a, but in name order, so anim1 is 0x7f080304, anim10 is 0x7f080305 and anim2 only
     * comes at 0x7f08030f. A frame's value is not anim0 plus its number: that sum gives 0x7f080305
     * for anim2, which is anim10 here.
     */
    public static final int mz_stat_sys_download_anim0 = 0x7f080303;
    public static final int mz_stat_sys_download_anim1 = 0x7f080304;
    public static final int mz_stat_sys_download_anim10 = 0x7f080305;
    public static final int mz_stat_sys_download_anim11 = 0x7f080306;
    public static final int mz_stat_sys_download_anim12 = 0x7f080307;
    public static final int mz_stat_sys_download_anim13 = 0x7f080308;
    public static final int mz_stat_sys_download_anim14 = 0x7f080309;
    public static final int mz_stat_sys_download_anim15 = 0x7f08030a;
    public static final int mz_stat_sys_download_anim16 = 0x7f08030b;
    public static final int mz_stat_sys_download_anim17 = 0x7f08030c;
    public static final int mz_stat_sys_download_anim18 = 0x7f08030d;
    public static final int mz_stat_sys_download_anim19 = 0x7f08030e;
    public static final int mz_stat_sys_download_anim2 = 0x7f08030f;
    public static final int mz_stat_sys_download_anim20 = 0x7f080310;
    public static final int mz_stat_sys_download_anim21 = 0x7f080311;
    public static final int mz_stat_sys_download_anim22 = 0x7f080312;
    public static final int mz_stat_sys_download_anim23 = 0x7f080313;
    public static final int mz_stat_sys_download_anim24 = 0x7f080314;
    public static final int mz_stat_sys_download_anim25 = 0x7f080315;
    public static final int mz_stat_sys_download_anim26 = 0x7f080316;
    public static final int mz_stat_sys_download_anim27 = 0x7f080317;
    public static final int mz_stat_sys_download_anim28 = 0x7f080318;
    public static final int mz_stat_sys_download_anim29 = 0x7f080319;
    public static final int mz_stat_sys_download_anim3 = 0x7f08031a;
    public static final int mz_stat_sys_download_anim30 = 0x7f08031b;
    public static final int mz_stat_sys_download_anim31 = 0x7f08031c;
    public static final int mz_stat_sys_download_anim32 = 0x7f08031d;
    public static final int mz_stat_sys_download_anim33 = 0x7f08031e;
    public static final int mz_stat_sys_download_anim34 = 0x7f08031f;
    public static final int mz_stat_sys_download_anim35 = 0x7f080320;
    public static final int mz_stat_sys_download_anim36 = 0x7f080321;
    public static final int mz_stat_sys_download_anim37 = 0x7f080322;
    public static final int mz_stat_sys_download_anim38 = 0x7f080323;
    public static final int mz_stat_sys_download_anim39 = 0x7f080324;
    public static final int mz_stat_sys_download_anim4 = 0x7f080325;
    public static final int mz_stat_sys_download_anim5 = 0x7f080326;
    public static final int mz_stat_sys_download_anim6 = 0x7f080327;
    public static final int mz_stat_sys_download_anim7 = 0x7f080328;
    public static final int mz_stat_sys_download_anim8 = 0x7f080329;
    public static final int mz_stat_sys_download_anim9 = 0x7f08032a;
    public static final int mz_stat_sys_download_arrow = 0x7f08032b;
    public static final int mz_stat_sys_download_error = 0x7f08032c;
    public static final int mz_stat_sys_download_upload_circle = 0x7f08032d;
    public static final int mz_stat_sys_downloaded = 0x7f08032e;
    public static final int mz_stat_sys_downloading = 0x7f08032f;
    public static final int mz_stat_sys_downloading_pause = 0x7f080330;
    public static final int mz_stat_sys_installed = 0x7f080331;
    /**
     * The upload frames run only from anim0 to anim9, single digits, so string order and number
     * order agree and each value is anim0 plus the frame number: anim9 is 0x7f080332 + 9 =
     * 0x7f08033b. An anim10 name would sort between anim1 and anim2 and break that sum.
     */
    public static final int mz_stat_sys_upload_anim0 = 0x7f080332;
    public static final int mz_stat_sys_upload_anim1 = 0x7f080333;
    public static final int mz_stat_sys_upload_anim2 = 0x7f080334;
    public static final int mz_stat_sys_upload_anim3 = 0x7f080335;
    public static final int mz_stat_sys_upload_anim4 = 0x7f080336;
    public static final int mz_stat_sys_upload_anim5 = 0x7f080337;
    public static final int mz_stat_sys_upload_anim6 = 0x7f080338;
    public static final int mz_stat_sys_upload_anim7 = 0x7f080339;
    public static final int mz_stat_sys_upload_anim8 = 0x7f08033a;
    public static final int mz_stat_sys_upload_anim9 = 0x7f08033b;
    public static final int mz_stat_sys_upload_arrow = 0x7f08033c;
    public static final int mz_stat_sys_uploaded = 0x7f08033d;
    public static final int mz_stat_sys_uploading = 0x7f08033e;
    public static final int mz_stat_sys_warning = 0x7f08033f;
    public static final int mz_status_ic_data_usb = 0x7f080340;
    public static final int mz_status_ic_notify_sms_failed = 0x7f080341;
    public static final int mz_status_ic_notify_sync = 0x7f080342;
    public static final int mz_status_ic_notify_sync_error = 0x7f080343;
    public static final int mz_status_ic_warnning = 0x7f080344;
    public static final int mz_tab_background = 0x7f080346;
    public static final int mz_tab_ic_collect_red = 0x7f080349;
    public static final int mz_tab_ic_praise_red = 0x7f08034a;
    public static final int mz_tab_ic_refresh_stop_dark = 0x7f08034b;
    /**
     * From here most titlebar names come in pairs, a plain name and the same name with _dark, and
     * in the simple case the two are one apart, as account 0x7f080362 and account_dark 0x7f080363.
     * That spacing is not a rule to compute with: at play, reply, share and shopping another name
     * sorts in between.
     */
    public static final int mz_titlebar_ic_account = 0x7f080362;
    public static final int mz_titlebar_ic_account_dark = 0x7f080363;
    public static final int mz_titlebar_ic_add = 0x7f080364;
    public static final int mz_titlebar_ic_add_dark = 0x7f080365;
    public static final int mz_titlebar_ic_alarm_clock = 0x7f080366;
    public static final int mz_titlebar_ic_alarm_clock_dark = 0x7f080367;
    public static final int mz_titlebar_ic_amplification = 0x7f080368;
    public static final int mz_titlebar_ic_amplification_dark = 0x7f080369;
    public static final int mz_titlebar_ic_annex = 0x7f08036a;
    public static final int mz_titlebar_ic_annex_dark = 0x7f08036b;
    public static final int mz_titlebar_ic_birthday = 0x7f08036f;
    public static final int mz_titlebar_ic_birthday_dark = 0x7f080370;
    public static final int mz_titlebar_ic_blacklist = 0x7f080371;
    public static final int mz_titlebar_ic_blacklist_dark = 0x7f080372;
    public static final int mz_titlebar_ic_bluetooth = 0x7f080373;
    public static final int mz_titlebar_ic_bluetooth_dark = 0x7f080374;
    public static final int mz_titlebar_ic_body_sensor = 0x7f080375;
    public static final int mz_titlebar_ic_body_sensor_dark = 0x7f080376;
    public static final int mz_titlebar_ic_bookmarks = 0x7f080377;
    public static final int mz_titlebar_ic_bookmarks_dark = 0x7f080378;
    public static final int mz_titlebar_ic_brightness = 0x7f080379;
    public static final int mz_titlebar_ic_brightness_dark = 0x7f08037a;
    public static final int mz_titlebar_ic_cache_list = 0x7f08037b;
    public static final int mz_titlebar_ic_cache_list_dark = 0x7f08037c;
    public static final int mz_titlebar_ic_calculator = 0x7f08037d;
    public static final int mz_titlebar_ic_calculator_dark = 0x7f08037e;
    public static final int mz_titlebar_ic_calendar = 0x7f08037f;
    public static final int mz_titlebar_ic_calendar_dark = 0x7f080380;
    public static final int mz_titlebar_ic_camera = 0x7f080381;
    public static final int mz_titlebar_ic_camera_dark = 0x7f080382;
    public static final int mz_titlebar_ic_cancel = 0x7f080383;
    public static final int mz_titlebar_ic_cancel_dark = 0x7f080384;
    public static final int mz_titlebar_ic_category = 0x7f080385;
    public static final int mz_titlebar_ic_category_dark = 0x7f080386;
    public static final int mz_titlebar_ic_clock = 0x7f080387;
    public static final int mz_titlebar_ic_clock_dark = 0x7f080388;
    public static final int mz_titlebar_ic_cloud = 0x7f080389;
    public static final int mz_titlebar_ic_cloud_dark = 0x7f08038a;
    public static final int mz_titlebar_ic_coin = 0x7f08038b;
    public static final int mz_titlebar_ic_coin_dark = 0x7f08038c;
    public static final int mz_titlebar_ic_collect = 0x7f08038d;
    public static final int mz_titlebar_ic_collect_dark = 0x7f08038e;
    public static final int mz_titlebar_ic_comments = 0x7f08038f;
    public static final int mz_titlebar_ic_comments_dark = 0x7f080390;
    public static final int mz_titlebar_ic_computer = 0x7f080391;
    public static final int mz_titlebar_ic_computer_dark = 0x7f080392;
    public static final int mz_titlebar_ic_copy = 0x7f080393;
    public static final int mz_titlebar_ic_copy_dark = 0x7f080394;
    public static final int mz_titlebar_ic_countdown = 0x7f080395;
    public static final int mz_titlebar_ic_countdown_dark = 0x7f080396;
    /**
     * mz_titlebar_ic_dark and mz_titlebar_ic_dark_dark follow the same pairing as the other
     * titlebar names, the second adding _dark to the first, and sit one apart at 0x7f080397 and
     * 0x7f080398.
     */
    public static final int mz_titlebar_ic_dark = 0x7f080397;
    public static final int mz_titlebar_ic_dark_dark = 0x7f080398;
    public static final int mz_titlebar_ic_delete = 0x7f080399;
    public static final int mz_titlebar_ic_delete_dark = 0x7f08039a;
    public static final int mz_titlebar_ic_done = 0x7f08039b;
    public static final int mz_titlebar_ic_done_dark = 0x7f08039c;
    public static final int mz_titlebar_ic_download = 0x7f08039d;
    public static final int mz_titlebar_ic_download_dark = 0x7f08039e;
    public static final int mz_titlebar_ic_edit = 0x7f08039f;
    public static final int mz_titlebar_ic_edit_dark = 0x7f0803a0;
    public static final int mz_titlebar_ic_exit = 0x7f0803a1;
    public static final int mz_titlebar_ic_exit_dark = 0x7f0803a2;
    public static final int mz_titlebar_ic_expression = 0x7f0803a3;
    public static final int mz_titlebar_ic_expression_dark = 0x7f0803a4;
    public static final int mz_titlebar_ic_favorite = 0x7f0803a5;
    public static final int mz_titlebar_ic_favorite_dark = 0x7f0803a6;
    public static final int mz_titlebar_ic_features = 0x7f0803a7;
    public static final int mz_titlebar_ic_features_dark = 0x7f0803a8;
    public static final int mz_titlebar_ic_features_fold = 0x7f0803a9;
    public static final int mz_titlebar_ic_features_fold_dark = 0x7f0803aa;
    public static final int mz_titlebar_ic_filter = 0x7f0803ab;
    public static final int mz_titlebar_ic_filter_dark = 0x7f0803ac;
    public static final int mz_titlebar_ic_floating_window = 0x7f0803ad;
    public static final int mz_titlebar_ic_floating_window_dark = 0x7f0803ae;
    public static final int mz_titlebar_ic_folder = 0x7f0803af;
    public static final int mz_titlebar_ic_folder_dark = 0x7f0803b0;
    public static final int mz_titlebar_ic_forwarding = 0x7f0803b1;
    public static final int mz_titlebar_ic_forwarding_dark = 0x7f0803b2;
    public static final int mz_titlebar_ic_found = 0x7f0803b3;
    public static final int mz_titlebar_ic_found_dark = 0x7f0803b4;
    public static final int mz_titlebar_ic_full_screen = 0x7f0803b5;
    public static final int mz_titlebar_ic_full_screen_dark = 0x7f0803b6;
    public static final int mz_titlebar_ic_game_1 = 0x7f0803b7;
    public static final int mz_titlebar_ic_game_1_dark = 0x7f0803b8;
    public static final int mz_titlebar_ic_game_2 = 0x7f0803b9;
    public static final int mz_titlebar_ic_game_2_dark = 0x7f0803ba;
    public static final int mz_titlebar_ic_game_3 = 0x7f0803bb;
    public static final int mz_titlebar_ic_game_3_dark = 0x7f0803bc;
    public static final int mz_titlebar_ic_game_4 = 0x7f0803bd;
    public static final int mz_titlebar_ic_game_4_dark = 0x7f0803be;
    public static final int mz_titlebar_ic_grid = 0x7f0803bf;
    public static final int mz_titlebar_ic_grid_dark = 0x7f0803c0;
    public static final int mz_titlebar_ic_hidden_window = 0x7f0803c1;
    public static final int mz_titlebar_ic_hidden_window_dark = 0x7f0803c2;
    public static final int mz_titlebar_ic_historical = 0x7f0803c3;
    public static final int mz_titlebar_ic_historical_dark = 0x7f0803c4;
    public static final int mz_titlebar_ic_home = 0x7f0803c5;
    public static final int mz_titlebar_ic_home_dark = 0x7f0803c6;
    public static final int mz_titlebar_ic_information = 0x7f0803c7;
    public static final int mz_titlebar_ic_information_dark = 0x7f0803c8;
    public static final int mz_titlebar_ic_instructions = 0x7f0803c9;
    public static final int mz_titlebar_ic_instructions_dark = 0x7f0803ca;
    public static final int mz_titlebar_ic_keyboard = 0x7f0803cb;
    public static final int mz_titlebar_ic_keyboard_dark = 0x7f0803cc;
    public static final int mz_titlebar_ic_link = 0x7f0803cd;
    public static final int mz_titlebar_ic_link_dark = 0x7f0803ce;
    public static final int mz_titlebar_ic_list = 0x7f0803cf;
    public static final int mz_titlebar_ic_list_dark = 0x7f0803d0;
    public static final int mz_titlebar_ic_loan = 0x7f0803d1;
    public static final int mz_titlebar_ic_loan_dark = 0x7f0803d2;
    public static final int mz_titlebar_ic_local_video = 0x7f0803d3;
    public static final int mz_titlebar_ic_local_video_dark = 0x7f0803d4;
    public static final int mz_titlebar_ic_location_map = 0x7f0803d5;
    public static final int mz_titlebar_ic_location_map_dark = 0x7f0803d6;
    public static final int mz_titlebar_ic_lock = 0x7f0803d7;
    public static final int mz_titlebar_ic_lock_dark = 0x7f0803d8;
    public static final int mz_titlebar_ic_mail = 0x7f0803d9;
    public static final int mz_titlebar_ic_mail_dark = 0x7f0803da;
    public static final int mz_titlebar_ic_manuscripts = 0x7f0803db;
    public static final int mz_titlebar_ic_manuscripts_dark = 0x7f0803dc;
    public static final int mz_titlebar_ic_members = 0x7f0803dd;
    public static final int mz_titlebar_ic_members_dark = 0x7f0803de;
    public static final int mz_titlebar_ic_move = 0x7f0803e2;
    public static final int mz_titlebar_ic_move_dark = 0x7f0803e3;
    public static final int mz_titlebar_ic_movie = 0x7f0803e4;
    public static final int mz_titlebar_ic_movie_dark = 0x7f0803e5;
    public static final int mz_titlebar_ic_mute = 0x7f0803e6;
    public static final int mz_titlebar_ic_mute_dark = 0x7f0803e7;
    public static final int mz_titlebar_ic_narrow = 0x7f0803e8;
    public static final int mz_titlebar_ic_narrow_dark = 0x7f0803e9;
    public static final int mz_titlebar_ic_next = 0x7f0803ea;
    public static final int mz_titlebar_ic_next_dark = 0x7f0803eb;
    public static final int mz_titlebar_ic_no_pic = 0x7f0803ec;
    public static final int mz_titlebar_ic_no_pic_dark = 0x7f0803ed;
    public static final int mz_titlebar_ic_off = 0x7f0803ee;
    public static final int mz_titlebar_ic_off_dark = 0x7f0803ef;
    public static final int mz_titlebar_ic_options = 0x7f0803f0;
    public static final int mz_titlebar_ic_options_dark = 0x7f0803f1;
    public static final int mz_titlebar_ic_phone = 0x7f0803f2;
    public static final int mz_titlebar_ic_phone_dark = 0x7f0803f3;
    public static final int mz_titlebar_ic_photo = 0x7f0803f4;
    public static final int mz_titlebar_ic_photo_dark = 0x7f0803f5;
    public static final int mz_titlebar_ic_placed_top = 0x7f0803f6;
    public static final int mz_titlebar_ic_placed_top_dark = 0x7f0803f7;
    /**
     * play_2 and play_2_dark sort between play and play_dark because '2' comes before 'd', so play
     * is 0x7f0803f8 while play_dark is three higher at 0x7f0803fb; play + 1 is play_2.
     */
    public static final int mz_titlebar_ic_play = 0x7f0803f8;
    public static final int mz_titlebar_ic_play_2 = 0x7f0803f9;
    public static final int mz_titlebar_ic_play_2_dark = 0x7f0803fa;
    public static final int mz_titlebar_ic_play_dark = 0x7f0803fb;
    public static final int mz_titlebar_ic_positioning = 0x7f0803fc;
    public static final int mz_titlebar_ic_positioning_dark = 0x7f0803fd;
    public static final int mz_titlebar_ic_praise = 0x7f0803fe;
    public static final int mz_titlebar_ic_praise_dark = 0x7f0803ff;
    public static final int mz_titlebar_ic_previous = 0x7f080400;
    public static final int mz_titlebar_ic_previous_dark = 0x7f080401;
    public static final int mz_titlebar_ic_projection = 0x7f080402;
    public static final int mz_titlebar_ic_projection_dark = 0x7f080403;
    public static final int mz_titlebar_ic_protect = 0x7f080404;
    public static final int mz_titlebar_ic_protect_dark = 0x7f080405;
    public static final int mz_titlebar_ic_qr_code = 0x7f080406;
    public static final int mz_titlebar_ic_qr_code_dark = 0x7f080407;
    public static final int mz_titlebar_ic_ranking = 0x7f080408;
    public static final int mz_titlebar_ic_ranking_dark = 0x7f080409;
    public static final int mz_titlebar_ic_read_mail = 0x7f08040a;
    public static final int mz_titlebar_ic_read_mail_dark = 0x7f08040b;
    public static final int mz_titlebar_ic_redo = 0x7f08040c;
    public static final int mz_titlebar_ic_redo_dark = 0x7f08040d;
    public static final int mz_titlebar_ic_refresh = 0x7f08040e;
    public static final int mz_titlebar_ic_refresh_dark = 0x7f08040f;
    public static final int mz_titlebar_ic_remind = 0x7f080410;
    public static final int mz_titlebar_ic_remind_dark = 0x7f080411;
    /**
     * reply_all and its _dark partner sort between reply and reply_dark since 'a' precedes 'd',
     * pushing reply_dark to 0x7f080415, three above reply at 0x7f080412.
     */
    public static final int mz_titlebar_ic_reply = 0x7f080412;
    public static final int mz_titlebar_ic_reply_all = 0x7f080413;
    public static final int mz_titlebar_ic_reply_all_dark = 0x7f080414;
    public static final int mz_titlebar_ic_reply_dark = 0x7f080415;
    public static final int mz_titlebar_ic_return = 0x7f080416;
    public static final int mz_titlebar_ic_return_dark = 0x7f080417;
    public static final int mz_titlebar_ic_save_web = 0x7f080418;
    public static final int mz_titlebar_ic_save_web_dark = 0x7f080419;
    public static final int mz_titlebar_ic_saved_web = 0x7f08041a;
    public static final int mz_titlebar_ic_saved_web_dark = 0x7f08041b;
    public static final int mz_titlebar_ic_scanning = 0x7f08041c;
    public static final int mz_titlebar_ic_scanning_dark = 0x7f08041d;
    public static final int mz_titlebar_ic_screen_rotation = 0x7f08041e;
    public static final int mz_titlebar_ic_screen_rotation_dark = 0x7f08041f;
    public static final int mz_titlebar_ic_search = 0x7f080420;
    public static final int mz_titlebar_ic_search_dark = 0x7f080421;
    public static final int mz_titlebar_ic_send = 0x7f080422;
    public static final int mz_titlebar_ic_send_dark = 0x7f080423;
    public static final int mz_titlebar_ic_setting = 0x7f080424;
    public static final int mz_titlebar_ic_setting_dark = 0x7f080425;
    /**
     * Same split as play: share_2 (0x7f080427) and share_2_dark sit between share (0x7f080426) and
     * share_dark (0x7f080429).
     */
    public static final int mz_titlebar_ic_share = 0x7f080426;
    public static final int mz_titlebar_ic_share_2 = 0x7f080427;
    public static final int mz_titlebar_ic_share_2_dark = 0x7f080428;
    public static final int mz_titlebar_ic_share_dark = 0x7f080429;
    /**
     * shopping_cart sorts before shopping_dark because 'c' precedes 'd', so the shopping pair
     * spans 0x7f08042a to 0x7f08042d with the cart pair nested inside.
     */
    public static final int mz_titlebar_ic_shopping = 0x7f08042a;
    public static final int mz_titlebar_ic_shopping_cart = 0x7f08042b;
    public static final int mz_titlebar_ic_shopping_cart_dark = 0x7f08042c;
    public static final int mz_titlebar_ic_shopping_dark = 0x7f08042d;
    public static final int mz_titlebar_ic_sorting = 0x7f08042e;
    public static final int mz_titlebar_ic_sorting_dark = 0x7f08042f;
    public static final int mz_titlebar_ic_stopwatch = 0x7f080430;
    public static final int mz_titlebar_ic_stopwatch_dark = 0x7f080431;
    public static final int mz_titlebar_ic_storage = 0x7f080432;
    public static final int mz_titlebar_ic_storage_dark = 0x7f080433;
    public static final int mz_titlebar_ic_subscribe = 0x7f080434;
    public static final int mz_titlebar_ic_subscribe_dark = 0x7f080435;
    public static final int mz_titlebar_ic_suspend = 0x7f080436;
    public static final int mz_titlebar_ic_suspend_dark = 0x7f080437;
    /**
     * Unlike its neighbours, this name ends in _light and has no partner ending in _dark among
     * these constants.
     */
    public static final int mz_titlebar_ic_tab_unfold_light = 0x7f080439;
    public static final int mz_titlebar_ic_tailoring = 0x7f08043a;
    public static final int mz_titlebar_ic_tailoring_dark = 0x7f08043b;
    public static final int mz_titlebar_ic_text = 0x7f08043c;
    public static final int mz_titlebar_ic_text_dark = 0x7f08043d;
    public static final int mz_titlebar_ic_theme = 0x7f08043e;
    public static final int mz_titlebar_ic_theme_dark = 0x7f08043f;
    public static final int mz_titlebar_ic_tool = 0x7f080440;
    public static final int mz_titlebar_ic_tool_dark = 0x7f080441;
    public static final int mz_titlebar_ic_toolkit = 0x7f080442;
    public static final int mz_titlebar_ic_toolkit_dark = 0x7f080443;
    public static final int mz_titlebar_ic_unlock = 0x7f080444;
    public static final int mz_titlebar_ic_unlock_dark = 0x7f080445;
    public static final int mz_titlebar_ic_upload = 0x7f080446;
    public static final int mz_titlebar_ic_upload_dark = 0x7f080447;
    public static final int mz_titlebar_ic_video = 0x7f080448;
    public static final int mz_titlebar_ic_video_dark = 0x7f080449;
    public static final int mz_titlebar_ic_voice = 0x7f08044a;
    public static final int mz_titlebar_ic_voice_dark = 0x7f08044b;
    public static final int mz_titlebar_ic_volume = 0x7f08044c;
    public static final int mz_titlebar_ic_volume_dark = 0x7f08044d;
    public static final int mz_titlebar_ic_vpn = 0x7f08044e;
    public static final int mz_titlebar_ic_vpn_dark = 0x7f08044f;
    public static final int mz_titlebar_ic_welfare = 0x7f080450;
    public static final int mz_titlebar_ic_welfare_dark = 0x7f080451;
    public static final int mz_titlebar_ic_wifi = 0x7f080452;
    public static final int mz_titlebar_ic_wifi_dark = 0x7f080453;
    public static final int mz_titlebar_ic_window = 0x7f080454;
    public static final int mz_titlebar_ic_window_dark = 0x7f080455;
    public static final int mz_titlebar_ic_world = 0x7f080456;
    public static final int mz_titlebar_ic_world_dark = 0x7f080457;
    public static final int mz_titlebar_pic_user = 0x7f080458;
    public static final int mz_toast_frame = 0x7f080467;
    public static final int mz_topbar_background = 0x7f08046a;
    public static final int mz_topbar_shadow_light = 0x7f08046c;
    /**
     * Last because 's' sorts after 'm'; its value 0x7f080534 is the highest in the class.
     */
    public static final int start_window_backgound = 0x7f080534;
}
