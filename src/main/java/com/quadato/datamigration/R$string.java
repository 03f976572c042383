/*
 * Declares a fixed table of 890 named int constants and nothing else: no method reads, writes or
 * combines them, and no value can change at run time. Every value shares the upper 16 bits 0x7f11,
 * while the lower 16 bits climb with the names in character-code order, from 0x0000 for the first
 * name to 0x0385 for the last. Because each field is a compile-time constant variable, callers can
 * read it directly without setup, call order or locking, and can also use it in switch case labels
 * or annotation values. No two names share a value.
 */
package com.quadato.datamigration;

/**
 * The class is final and its only constructor is private, so it can be neither subclassed nor
 * instantiated elsewhere. It serves purely as a namespace, and callers write R$string.app_name.
 * The '$' is an ordinary character of the identifier, so source code must spell the class name
 * exactly that way.
 */
public final class R$string {
  /**
   * This first value is 0x7f110000, which is 2131820544 in decimal, with a lower half of zero.
   * Every later value is larger, and the largest, 0x7f110385, is still below 0x80000000. So every
   * constant is a positive int, and signed comparisons and sorting by value agree with the
   * declaration order.
   */
  public static final int abc_action_bar_home_description = 0x7f110000;

  public static final int abc_action_bar_up_description = 0x7f110001;

  public static final int abc_action_menu_overflow_description = 0x7f110002;

  public static final int abc_action_mode_done = 0x7f110003;

  public static final int abc_activity_chooser_view_see_all = 0x7f110004;

  public static final int abc_activitychooserview_choose_application = 0x7f110005;

  public static final int abc_capital_off = 0x7f110006;

  public static final int abc_capital_on = 0x7f110007;

  public static final int abc_menu_alt_shortcut_label = 0x7f110008;

  public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;

  public static final int abc_menu_delete_shortcut_label = 0x7f11000a;

  public static final int abc_menu_enter_shortcut_label = 0x7f11000b;

  public static final int abc_menu_function_shortcut_label = 0x7f11000c;

  public static final int abc_menu_meta_shortcut_label = 0x7f11000d;

  public static final int abc_menu_shift_shortcut_label = 0x7f11000e;

  public static final int abc_menu_space_shortcut_label = 0x7f11000f;

  public static final int abc_menu_sym_shortcut_label = 0x7f110010;

  public static final int abc_prepend_shortcut_label = 0x7f110011;

  public static final int abc_search_hint = 0x7f110012;

  public static final int abc_searchview_description_clear = 0x7f110013;

  public static final int abc_searchview_description_query = 0x7f110014;

  public static final int abc_searchview_description_search = 0x7f110015;

  public static final int abc_searchview_description_submit = 0x7f110016;

  public static final int abc_searchview_description_voice = 0x7f110017;

  public static final int abc_shareactionprovider_share_with = 0x7f110018;

  public static final int abc_shareactionprovider_share_with_application = 0x7f110019;

  public static final int abc_toolbar_collapse_description = 0x7f11001a;

  /**
   * The ordering here is decided by the third character: "abc_..." sorts before "act..." because
   * 'b' is below 't'. That is why the last "abc_" name gets 0x1a and this name gets the next
   * value, 0x1b.
   */
  public static final int action_base_cancel_connecting_tip = 0x7f11001b;

  public static final int action_base_client_stop_share_dialog_title = 0x7f11001c;

  public static final int action_base_detail_confirm_button_text = 0x7f11001d;

  public static final int action_base_disconnect_dialog_title = 0x7f11001e;

  public static final int action_base_header_tips_fail_receiver = 0x7f11001f;

  public static final int action_base_header_tips_fail_receiver_exception = 0x7f110020;

  public static final int action_base_header_tips_fail_sender = 0x7f110021;

  public static final int action_base_header_tips_fail_sender_exception = 0x7f110022;

  public static final int action_base_header_tips_left_hour = 0x7f110023;

  public static final int action_base_header_tips_left_hour_minitue = 0x7f110024;

  public static final int action_base_header_tips_left_minitue = 0x7f110025;

  public static final int action_base_header_tips_left_second = 0x7f110026;

  public static final int action_base_header_tips_prediction_hour = 0x7f110027;

  public static final int action_base_header_tips_prediction_hour_minute = 0x7f110028;

  public static final int action_base_header_tips_prediction_minute = 0x7f110029;

  public static final int action_base_header_tips_prediction_second = 0x7f11002a;

  public static final int action_base_header_tips_timeout_exception = 0x7f11002b;

  public static final int action_base_item_header_title_basic = 0x7f11002c;

  public static final int action_base_item_header_title_fail = 0x7f11002d;

  public static final int action_base_item_header_title_media = 0x7f11002e;

  public static final int action_base_item_none_tips = 0x7f11002f;

  public static final int action_base_operation_complete = 0x7f110030;

  public static final int action_base_operation_receive_stop = 0x7f110031;

  public static final int action_base_operation_recover = 0x7f110032;

  public static final int action_base_operation_send_preparing = 0x7f110033;

  public static final int action_base_operation_send_stop = 0x7f110034;

  public static final int action_base_operation_start_text = 0x7f110035;

  public static final int action_base_server_stop_share_dialog_title = 0x7f110036;

  /**
   * Digits have lower character codes than lowercase letters. The name containing "5G" (lower half
   * 0x37) therefore comes before the one containing "ari" (0x38), even though both share the same
   * prefix.
   */
  public static final int action_base_socket_5G_timeout_dialog_title = 0x7f110037;

  public static final int action_base_socket_ari_dialog_title = 0x7f110038;

  public static final int action_base_socket_error_dialog_title = 0x7f110039;

  public static final int action_base_socket_system_downgrade_receiver = 0x7f11003a;

  public static final int action_base_socket_system_downgrade_sender = 0x7f11003b;

  public static final int action_base_stop_share_dialog_button_confirm = 0x7f11003c;

  public static final int action_base_stop_share_dialog_button_disconnect = 0x7f11003d;

  public static final int action_base_stop_share_dialog_button_negative = 0x7f11003e;

  public static final int action_base_stop_share_dialog_button_positive = 0x7f11003f;

  public static final int action_base_user_remote_cancel_waiting = 0x7f110040;

  public static final int action_item_calculating = 0x7f110041;

  public static final int action_item_detail_app_data_select = 0x7f110042;

  public static final int action_item_detail_app_send_desktop_layout = 0x7f110043;

  public static final int action_item_detail_doc_check_all = 0x7f110044;

  public static final int action_item_detail_doc_ebook = 0x7f110045;

  public static final int action_item_detail_doc_office = 0x7f110046;

  public static final int action_item_detail_doc_other = 0x7f110047;

  public static final int action_item_detail_doc_uncheck_all = 0x7f110048;

  public static final int action_item_detail_image_description = 0x7f110049;

  public static final int action_item_detail_list_title_select_multiple = 0x7f11004a;

  public static final int action_item_detail_list_title_select_none = 0x7f11004b;

  public static final int action_item_detail_vidio_description = 0x7f11004c;

  public static final int action_item_image_scale = 0x7f11004d;

  public static final int action_item_no_app_permission = 0x7f11004e;

  public static final int action_item_no_permission = 0x7f11004f;

  public static final int action_item_no_write_permission = 0x7f110050;

  public static final int action_item_none = 0x7f110051;

  public static final int action_item_none_or_no_permission = 0x7f110052;

  public static final int action_item_scale = 0x7f110053;

  public static final int action_item_vidio_scale = 0x7f110054;

  public static final int action_name_account = 0x7f110055;

  public static final int action_name_alarm_clock = 0x7f110056;

  public static final int action_name_app = 0x7f110057;

  public static final int action_name_app_data = 0x7f110058;

  public static final int action_name_browser_bookmarks = 0x7f110059;

  public static final int action_name_calllog = 0x7f11005a;

  public static final int action_name_contact = 0x7f11005b;

  public static final int action_name_default = 0x7f11005c;

  public static final int action_name_display_settings = 0x7f11005d;

  public static final int action_name_doc = 0x7f11005e;

  public static final int action_name_file = 0x7f11005f;

  public static final int action_name_image = 0x7f110060;

  public static final int action_name_input_method = 0x7f110061;

  public static final int action_name_mail = 0x7f110062;

  public static final int action_name_micromsg = 0x7f110063;

  public static final int action_name_mms = 0x7f110064;

  public static final int action_name_music = 0x7f110065;

  public static final int action_name_safe_box = 0x7f110066;

  public static final int action_name_settings = 0x7f110067;

  public static final int action_name_sms = 0x7f110068;

  public static final int action_name_sound_settings = 0x7f110069;

  public static final int action_name_vidio = 0x7f11006a;

  public static final int action_name_vpn_settings = 0x7f11006b;

  public static final int action_name_wallpaper = 0x7f11006c;

  public static final int action_name_wlan_password = 0x7f11006d;

  public static final int action_receive_actionbar_title = 0x7f11006e;

  public static final int action_send_actionbar_title = 0x7f11006f;

  public static final int action_send_undercapacity_title = 0x7f110070;

  public static final int agree = 0x7f110071;

  /**
   * Identifiers are case-sensitive, so this mixed-case name is distinct from any all-lowercase
   * spelling. It sorts after "agree" ('l' is above 'g') and before "and" ('l' is below 'n'), which
   * places it at 0x72 between 0x71 and 0x73.
   */
  public static final int alwaysUse = 0x7f110072;

  public static final int and = 0x7f110073;

  public static final int androidx_startup = 0x7f110074;

  public static final int app_and_data = 0x7f110075;

  public static final int app_data = 0x7f110076;

  public static final int app_install_failed = 0x7f110077;

  public static final int app_install_success = 0x7f110078;

  /**
   * Worked check: 0x7f110079 minus 0x7f110000 is 0x79, which is 121. This constant is also the
   * 122nd declared, at zero-based index 121. No value has been skipped up to this point, so the
   * lower half still equals the index.
   */
  public static final int app_name = 0x7f110079;

  public static final int app_recover_summary_txt = 0x7f11007a;

  public static final int appbar_scrolling_view_behavior = 0x7f11007b;

  public static final int available_size = 0x7f11007c;

  public static final int backup_channel_name = 0x7f11007d;

  public static final int backup_complement = 0x7f11007e;

  public static final int backup_date_title = 0x7f11007f;

  public static final int backup_failed = 0x7f110080;

  public static final int backup_finish = 0x7f110081;

  public static final int backup_folder_occupied_msg = 0x7f110082;

  public static final int backup_folder_occupied_title = 0x7f110083;

  public static final int backup_item = 0x7f110084;

  public static final int backup_loction = 0x7f110085;

  public static final int backup_path_notify = 0x7f110086;

  public static final int backup_perm_internet = 0x7f110087;

  public static final int backup_perm_r_call_log = 0x7f110088;

  public static final int backup_perm_r_contacts = 0x7f110089;

  public static final int backup_perm_r_sms = 0x7f11008a;

  public static final int backup_perm_w_call_log = 0x7f11008b;

  public static final int backup_perm_w_contacts = 0x7f11008c;

  public static final int backup_record = 0x7f11008d;

  public static final int backup_record_item_separtor = 0x7f11008e;

  public static final int backup_record_num = 0x7f11008f;

  public static final int backup_recover = 0x7f110090;

  public static final int backup_storge_location = 0x7f110091;

  public static final int backup_time = 0x7f110092;

  public static final int backup_working = 0x7f110093;

  public static final int backup_zip_failed = 0x7f110094;

  public static final int bottom_sheet_behavior = 0x7f110095;

  public static final int bottomsheet_action_expand_halfway = 0x7f110096;

  public static final int calendar = 0x7f110097;

  public static final int calllog = 0x7f110098;

  public static final int calllog_recover_summary_txt = 0x7f110099;

  public static final int can_not_support_action = 0x7f11009a;

  public static final int cancel = 0x7f11009b;

  public static final int character_counter_content_description = 0x7f11009c;

  public static final int character_counter_overflowed_content_description = 0x7f11009d;

  public static final int character_counter_pattern = 0x7f11009e;

  public static final int check_account_info = 0x7f11009f;

  public static final int child_privacy_policy = 0x7f1100a0;

  public static final int chip_text = 0x7f1100a1;

  public static final int choose_storage = 0x7f1100a2;

  public static final int clean_rubbish = 0x7f1100a3;

  public static final int clear_text_end_icon_content_description = 0x7f1100a4;

  public static final int closed = 0x7f1100a5;

  public static final int cmcc_notify = 0x7f1100a6;

  public static final int complete = 0x7f1100a7;

  public static final int contact = 0x7f1100a8;

  public static final int contact_recover_summary_txt = 0x7f1100a9;

  public static final int continuration = 0x7f1100aa;

  public static final int copy = 0x7f1100ab;

  public static final int data_migration_code_hint = 0x7f1100ac;

  /**
   * The values jump here from 0x7f1100ac straight to 0x7f1100af, and no constant in the class uses
   * 0xad or 0xae. From this point the lower half runs two ahead of the declaration index: this
   * field is at index 173 (0xad) but holds 0xaf, which is 175. Code must therefore not compute one
   * id by adding a count to another.
   */
  public static final int data_receiver_code_expired_tips = 0x7f1100af;

  public static final int data_receiver_code_generating = 0x7f1100b0;

  public static final int data_receiver_code_recreate = 0x7f1100b1;

  public static final int data_receiver_code_recreate_text = 0x7f1100b2;

  public static final int data_receiver_code_tips = 0x7f1100b3;

  public static final int data_receiver_fail_confirm_button = 0x7f1100b4;

  public static final int data_sender_code_connecting = 0x7f1100b5;

  public static final int data_sender_code_reenter_tips = 0x7f1100b6;

  public static final int data_sender_code_tips = 0x7f1100b7;

  public static final int data_sender_fail_confirm_button = 0x7f1100b8;

  public static final int date_time_set = 0x7f1100b9;

  public static final int default_recover_summary_txt = 0x7f1100ba;

  public static final int default_sans_serif = 0x7f1100bb;

  public static final int delete = 0x7f1100bc;

  public static final int desk_update = 0x7f1100bd;

  public static final int dir_change_text_1_tail_text = 0x7f1100be;

  public static final int dir_change_text_1_text = 0x7f1100bf;

  public static final int dir_change_text_2_text = 0x7f1100c0;

  public static final int dir_change_text_3_text = 0x7f1100c1;

  public static final int dir_change_text_4_text = 0x7f1100c2;

  public static final int dir_change_title = 0x7f1100c3;

  public static final int dir_change_title_text = 0x7f1100c4;

  public static final int disk_path = 0x7f1100c5;

  public static final int disk_scard_path = 0x7f1100c6;

  public static final int dm_notification_message = 0x7f1100c7;

  public static final int dm_notification_title = 0x7f1100c8;

  public static final int doc_recover_summary_txt = 0x7f1100c9;

  public static final int empty_res_text = 0x7f1100ca;

  public static final int empty_text = 0x7f1100cb;

  public static final int encry_account_error = 0x7f1100cc;

  public static final int encry_account_error_dialog_message = 0x7f1100cd;

  public static final int encry_backup = 0x7f1100ce;

  public static final int encry_backup_notify = 0x7f1100cf;

  public static final int encry_msg = 0x7f1100d0;

  public static final int encry_title = 0x7f1100d1;

  public static final int encrypt_record_tip = 0x7f1100d2;

  public static final int error_icon_content_description = 0x7f1100d3;

  public static final int estimate_backup_size = 0x7f1100d4;

  public static final int exit = 0x7f1100d5;

  public static final int expand_button_title = 0x7f1100d6;

  public static final int exposed_dropdown_menu_content_description = 0x7f1100d7;

  public static final int fab_transformation_scrim_behavior = 0x7f1100d8;

  public static final int fab_transformation_sheet_behavior = 0x7f1100d9;

  public static final int failed_to_enable_softap = 0x7f1100da;

  public static final int file_recover_summary_txt = 0x7f1100db;

  public static final int first_encry_backup_dialog_message = 0x7f1100dc;

  public static final int flyme_account = 0x7f1100dd;

  public static final int flyme_sans_serif_normal = 0x7f1100de;

  public static final int get_account_info = 0x7f1100df;

  public static final int get_it = 0x7f1100e0;

  public static final int has_know = 0x7f1100e1;

  public static final int has_skip = 0x7f1100e2;

  public static final int hide_bottom_view_on_scroll_behavior = 0x7f1100e3;

  public static final int home_policy_tip1 = 0x7f1100e4;

  public static final int home_policy_tip2 = 0x7f1100e5;

  public static final int home_policy_tip3 = 0x7f1100e6;

  public static final int home_policy_tip4 = 0x7f1100e7;

  public static final int icon_content_description = 0x7f1100e8;

  public static final int image_recover_summary_txt = 0x7f1100e9;

  public static final int item_is_selected = 0x7f1100ea;

  public static final int item_view_role_description = 0x7f1100eb;

  public static final int just_backup = 0x7f1100ec;

  public static final int just_backup_ago = 0x7f1100ed;

  public static final int just_backup_msg = 0x7f1100ee;

  public static final int key_about = 0x7f1100ef;

  public static final int label = 0x7f1100f0;

  public static final int launcher = 0x7f1100f1;

  public static final int launcher_description = 0x7f1100f2;

  public static final int loading_records = 0x7f1100f3;

  public static final int login = 0x7f1100f4;

  public static final int m3_ref_typeface_brand_medium = 0x7f1100f5;

  public static final int m3_ref_typeface_brand_regular = 0x7f1100f6;

  public static final int m3_ref_typeface_plain_medium = 0x7f1100f7;

  public static final int m3_ref_typeface_plain_regular = 0x7f1100f8;

  public static final int m3_sys_motion_easing_emphasized = 0x7f1100f9;

  public static final int m3_sys_motion_easing_emphasized_accelerate = 0x7f1100fa;

  public static final int m3_sys_motion_easing_emphasized_decelerate = 0x7f1100fb;

  public static final int m3_sys_motion_easing_emphasized_path_data = 0x7f1100fc;

  public static final int m3_sys_motion_easing_legacy = 0x7f1100fd;

  public static final int m3_sys_motion_easing_legacy_accelerate = 0x7f1100fe;

  public static final int m3_sys_motion_easing_legacy_decelerate = 0x7f1100ff;

  /**
   * The lower half carries from 0x00ff to 0x0100 at this constant, while the upper half stays
   * 0x7f11. Values in the 0x7f1101xx range follow, all still ordered by name.
   */
  public static final int m3_sys_motion_easing_linear = 0x7f110100;

  public static final int m3_sys_motion_easing_standard = 0x7f110101;

  public static final int m3_sys_motion_easing_standard_accelerate = 0x7f110102;

  public static final int m3_sys_motion_easing_standard_decelerate = 0x7f110103;

  public static final int material_clock_display_divider = 0x7f110104;

  public static final int material_clock_toggle_content_description = 0x7f110105;

  public static final int material_hour_selection = 0x7f110106;

  public static final int material_hour_suffix = 0x7f110107;

  public static final int material_minute_selection = 0x7f110108;

  public static final int material_minute_suffix = 0x7f110109;

  public static final int material_motion_easing_accelerated = 0x7f11010a;

  public static final int material_motion_easing_decelerated = 0x7f11010b;

  public static final int material_motion_easing_emphasized = 0x7f11010c;

  public static final int material_motion_easing_linear = 0x7f11010d;

  public static final int material_motion_easing_standard = 0x7f11010e;

  public static final int material_slider_range_end = 0x7f11010f;

  public static final int material_slider_range_start = 0x7f110110;

  public static final int material_timepicker_am = 0x7f110111;

  public static final int material_timepicker_clock_mode_description = 0x7f110112;

  public static final int material_timepicker_hour = 0x7f110113;

  public static final int material_timepicker_minute = 0x7f110114;

  public static final int material_timepicker_pm = 0x7f110115;

  public static final int material_timepicker_select_time = 0x7f110116;

  public static final int material_timepicker_text_input_mode_description = 0x7f110117;

  public static final int mc_action_settings = 0x7f110118;

  public static final int mc_allow = 0x7f110119;

  public static final int mc_alway_allow = 0x7f11011a;

  public static final int mc_app_name = 0x7f11011b;

  public static final int mc_cancel = 0x7f11011c;

  public static final int mc_cancel_button_text = 0x7f11011d;

  public static final int mc_cancel_collected_message = 0x7f11011e;

  public static final int mc_cancel_praised_message = 0x7f11011f;

  public static final int mc_change_num = 0x7f110120;

  public static final int mc_collected_message = 0x7f110121;

  public static final int mc_custom_date_time_days_after = 0x7f110122;

  public static final int mc_custom_date_time_days_before = 0x7f110123;

  public static final int mc_custom_date_time_gregorian = 0x7f110124;

  public static final int mc_custom_date_time_hide_lunar = 0x7f110125;

  public static final int mc_custom_date_time_lunar = 0x7f110126;

  public static final int mc_custom_date_time_one_day_after = 0x7f110127;

  public static final int mc_custom_date_time_one_day_before = 0x7f110128;

  public static final int mc_custom_date_time_show_gregorian = 0x7f110129;

  public static final int mc_custom_date_time_show_lunar = 0x7f11012a;

  public static final int mc_custom_date_time_today = 0x7f11012b;

  public static final int mc_date_time_day = 0x7f11012c;

  public static final int mc_date_time_hour = 0x7f11012d;

  public static final int mc_date_time_min = 0x7f11012e;

  public static final int mc_date_time_month = 0x7f11012f;

  public static final int mc_date_time_sec = 0x7f110130;

  public static final int mc_date_time_set = 0x7f110131;

  public static final int mc_date_time_year = 0x7f110132;

  public static final int mc_description_target_answer = 0x7f110133;

  public static final int mc_description_target_decline = 0x7f110134;

  public static final int mc_disable = 0x7f110135;

  public static final int mc_downloading_patch_prefix = 0x7f110136;

  public static final int mc_downloading_prefix = 0x7f110137;

  public static final int mc_enhanceseekbar = 0x7f110138;

  public static final int mc_every_day = 0x7f110139;

  public static final int mc_friday = 0x7f11013a;

  public static final int mc_go_Refreshing = 0x7f11013b;

  public static final int mc_hello_world = 0x7f11013c;

  public static final int mc_hour = 0x7f11013d;

  public static final int mc_is_Refreshing = 0x7f11013e;

  public static final int mc_last_refresh = 0x7f11013f;

  public static final int mc_last_refresh_hour = 0x7f110140;

  public static final int mc_last_refresh_just_now = 0x7f110141;

  public static final int mc_last_refresh_minute = 0x7f110142;

  public static final int mc_last_refresh_second = 0x7f110143;

  public static final int mc_loading_animation_alert = 0x7f110144;

  public static final int mc_loading_view_text = 0x7f110145;

  public static final int mc_minute = 0x7f110146;

  public static final int mc_monday = 0x7f110147;

  public static final int mc_never = 0x7f110148;

  public static final int mc_pattern_a_hour_before = 0x7f110149;

  public static final int mc_pattern_a_minute_before = 0x7f11014a;

  public static final int mc_pattern_hour_before = 0x7f11014b;

  public static final int mc_pattern_hour_minute = 0x7f11014c;

  public static final int mc_pattern_hour_minute_12 = 0x7f11014d;

  public static final int mc_pattern_minute_before = 0x7f11014e;

  public static final int mc_pattern_month_day = 0x7f11014f;

  public static final int mc_pattern_month_day_hour_minute = 0x7f110150;

  public static final int mc_pattern_month_day_hour_minute_12 = 0x7f110151;

  public static final int mc_pattern_today = 0x7f110152;

  public static final int mc_pattern_week = 0x7f110153;

  public static final int mc_pattern_week_hour_minute = 0x7f110154;

  public static final int mc_pattern_week_hour_minute_12 = 0x7f110155;

  public static final int mc_pattern_week_month_day_hour_minute = 0x7f110156;

  public static final int mc_pattern_week_month_day_hour_minute_12 = 0x7f110157;

  public static final int mc_pattern_year_month = 0x7f110158;

  public static final int mc_pattern_year_month_day = 0x7f110159;

  public static final int mc_pattern_year_month_day_hour_minute = 0x7f11015a;

  public static final int mc_pattern_year_month_day_hour_minute_12 = 0x7f11015b;

  public static final int mc_pattern_yesterday = 0x7f11015c;

  public static final int mc_permission_apply = 0x7f11015d;

  public static final int mc_permission_message_content = 0x7f11015e;

  public static final int mc_pm_allow_check_app = 0x7f11015f;

  public static final int mc_pm_allow_dialog_push = 0x7f110160;

  public static final int mc_pm_bluetooth = 0x7f110161;

  public static final int mc_pm_call = 0x7f110162;

  public static final int mc_pm_call_log = 0x7f110163;

  public static final int mc_pm_camera = 0x7f110164;

  public static final int mc_pm_close = 0x7f110165;

  public static final int mc_pm_contacts = 0x7f110166;

  public static final int mc_pm_dialog_push = 0x7f110167;

  public static final int mc_pm_dlg_cancel = 0x7f110168;

  public static final int mc_pm_dlg_ok = 0x7f110169;

  public static final int mc_pm_location = 0x7f11016a;

  public static final int mc_pm_network = 0x7f11016b;

  public static final int mc_pm_nfc = 0x7f11016c;

  public static final int mc_pm_not_allow_check_app = 0x7f11016d;

  public static final int mc_pm_not_allow_dialog_push = 0x7f11016e;

  public static final int mc_pm_online_intenert = 0x7f11016f;

  public static final int mc_pm_open = 0x7f110170;

  public static final int mc_pm_r_mms = 0x7f110171;

  public static final int mc_pm_r_sms = 0x7f110172;

  public static final int mc_pm_recordaudio_local = 0x7f110173;

  public static final int mc_pm_recordaudio_phone = 0x7f110174;

  public static final int mc_pm_s_mms = 0x7f110175;

  public static final int mc_pm_s_sms = 0x7f110176;

  public static final int mc_pm_set_bluetooth_on = 0x7f110177;

  public static final int mc_pm_set_gprs_on = 0x7f110178;

  public static final int mc_pm_set_wifi_on = 0x7f110179;

  public static final int mc_pm_wlan = 0x7f11017a;

  public static final int mc_praised_message = 0x7f11017b;

  public static final int mc_pull_refresh = 0x7f11017c;

  public static final int mc_reject = 0x7f11017d;

  public static final int mc_saturday = 0x7f11017e;

  public static final int mc_search = 0x7f11017f;

  public static final int mc_search_button_text = 0x7f110180;

  public static final int mc_search_description = 0x7f110181;

  public static final int mc_search_icon = 0x7f110182;

  public static final int mc_search_icon_input_clear = 0x7f110183;

  public static final int mc_search_text = 0x7f110184;

  public static final int mc_search_view_container_transition_name = 0x7f110185;

  public static final int mc_search_view_share_element_name = 0x7f110186;

  public static final int mc_search_view_toolbar_transition_name = 0x7f110187;

  public static final int mc_second = 0x7f110188;

  public static final int mc_selectionbutton_all = 0x7f110189;

  public static final int mc_simple_pattern_month_day = 0x7f11018a;

  public static final int mc_simple_pattern_year_month_day = 0x7f11018b;

  public static final int mc_sunday = 0x7f11018c;

  public static final int mc_thursday = 0x7f11018d;

  public static final int mc_time_picker_dialog_title = 0x7f11018e;

  public static final int mc_time_picker_leap = 0x7f11018f;

  public static final int mc_tuesday = 0x7f110190;

  public static final int mc_updating_prefix = 0x7f110191;

  public static final int mc_value_checked = 0x7f110192;

  public static final int mc_value_not_checked = 0x7f110193;

  public static final int mc_voice_icon = 0x7f110194;

  public static final int mc_wednesday = 0x7f110195;

  public static final int mc_weekend = 0x7f110196;

  public static final int mc_working_day = 0x7f110197;

  public static final int mc_yes = 0x7f110198;

  public static final int message = 0x7f110199;

  public static final int micromsg_recover_summary_txt = 0x7f11019a;

  /**
   * Uppercase letters have lower codes than lowercase ones. This name, with 'R' (0x52) after the
   * prefix, sorts before the following "migration_added..." name with 'a' (0x61). That gives 0x19b
   * here and 0x19c next, not the order a case-insensitive sort would give.
   */
  public static final int migration_Refresh_app = 0x7f11019b;

  public static final int migration_added_to_download_queue = 0x7f11019c;

  public static final int migration_app_button = 0x7f11019d;

  public static final int migration_app_check_network = 0x7f11019e;

  public static final int migration_app_configure_network = 0x7f11019f;

  public static final int migration_app_failed_title = 0x7f1101a0;

  public static final int migration_app_install_tip_menu_ignore = 0x7f1101a1;

  public static final int migration_app_message = 0x7f1101a2;

  public static final int migration_app_try_again = 0x7f1101a3;

  public static final int migration_application_migration = 0x7f1101a4;

  public static final int migration_application_tip = 0x7f1101a5;

  public static final int migration_base_dialog_clear_now = 0x7f1101a6;

  public static final int migration_base_dialog_confirm_button = 0x7f1101a7;

  public static final int migration_base_notification_text_client_failed_sdcard_full = 0x7f1101a8;

  public static final int migration_base_notification_text_complete = 0x7f1101a9;

  public static final int migration_base_notification_text_failed = 0x7f1101aa;

  public static final int migration_base_notification_text_server_failed_sdcard_full = 0x7f1101ab;

  public static final int migration_base_notification_text_server_recovering = 0x7f1101ac;

  public static final int migration_base_notification_text_update = 0x7f1101ad;

  public static final int migration_base_notification_title_client_complete = 0x7f1101ae;

  public static final int migration_base_notification_title_client_failed = 0x7f1101af;

  public static final int migration_base_notification_title_client_running = 0x7f1101b0;

  public static final int migration_base_notification_title_server_complete = 0x7f1101b1;

  public static final int migration_base_notification_title_server_failed = 0x7f1101b2;

  public static final int migration_base_notification_title_server_recovering = 0x7f1101b3;

  public static final int migration_base_notification_title_server_running = 0x7f1101b4;

  public static final int migration_base_notification_title_update = 0x7f1101b5;

  public static final int migration_base_receiver_fail_sdcard_full = 0x7f1101b6;

  public static final int migration_base_sender_fail_sdcard_full = 0x7f1101b7;

  public static final int migration_base_transfer_tip = 0x7f1101b8;

  public static final int migration_battery_low_dialog_confirm = 0x7f1101b9;

  public static final int migration_battery_low_dialog_msg = 0x7f1101ba;

  public static final int migration_bootup_failed_tip_text = 0x7f1101bb;

  public static final int migration_bootup_passby_btn_text = 0x7f1101bc;

  /**
   * The same case rule orders this pair: "...breakpoint_Resuming" takes 0x1bd and
   * "...breakpoint_resend" takes 0x1be, because 'R' sorts below 'r'.
   */
  public static final int migration_breakpoint_Resuming = 0x7f1101bd;

  public static final int migration_breakpoint_resend = 0x7f1101be;

  public static final int migration_breakpoint_resume = 0x7f1101bf;

  public static final int migration_breakpoint_stop_and_reselect = 0x7f1101c0;

  public static final int migration_breakpoint_unfinished_task = 0x7f1101c1;

  public static final int migration_click_not_ready_toast = 0x7f1101c2;

  public static final int migration_compatibility_ok = 0x7f1101c3;

  public static final int migration_compatibility_tip = 0x7f1101c4;

  public static final int migration_confirm_button_txt = 0x7f1101c5;

  public static final int migration_connect_info_label = 0x7f1101c6;

  /**
   * The five numbered small_text names hold 0x1c7 through 0x1cb, and the six numbered text_title
   * names hold 0x1cc through 0x1d1. Each run is contiguous only because no other name sorts
   * between its members. A new name inserted into that range would break the run if the ordering
   * pattern were kept.
   */
  public static final int migration_connect_info_small_text_1 = 0x7f1101c7;

  public static final int migration_connect_info_small_text_2 = 0x7f1101c8;

  public static final int migration_connect_info_small_text_3 = 0x7f1101c9;

  public static final int migration_connect_info_small_text_4 = 0x7f1101ca;

  public static final int migration_connect_info_small_text_5 = 0x7f1101cb;

  public static final int migration_connect_info_text_title_1 = 0x7f1101cc;

  public static final int migration_connect_info_text_title_2 = 0x7f1101cd;

  public static final int migration_connect_info_text_title_3 = 0x7f1101ce;

  public static final int migration_connect_info_text_title_4 = 0x7f1101cf;

  public static final int migration_connect_info_text_title_5 = 0x7f1101d0;

  public static final int migration_connect_info_text_title_6 = 0x7f1101d1;

  public static final int migration_content_desc_action_success = 0x7f1101d2;

  public static final int migration_content_desc_action_transfering = 0x7f1101d3;

  public static final int migration_content_desc_action_waitting = 0x7f1101d4;

  public static final int migration_content_desc_download_code = 0x7f1101d5;

  public static final int migration_content_desc_screen_off = 0x7f1101d6;

  public static final int migration_content_desc_screen_on = 0x7f1101d7;

  public static final int migration_default_channel_name = 0x7f1101d8;

  public static final int migration_doing_update_app = 0x7f1101d9;

  public static final int migration_easypermissions_title = 0x7f1101da;

  public static final int migration_enable_screen_always_on = 0x7f1101db;

  public static final int migration_err_app_data = 0x7f1101dc;

  public static final int migration_err_app_details = 0x7f1101dd;

  public static final int migration_err_app_summery = 0x7f1101de;

  public static final int migration_err_app_tip = 0x7f1101df;

  public static final int migration_failed_txt_receive = 0x7f1101e0;

  public static final int migration_faq = 0x7f1101e1;

  public static final int migration_fast_scroller_letter = 0x7f1101e2;

  public static final int migration_finished_txt_receive = 0x7f1101e3;

  public static final int migration_finished_txt_send = 0x7f1101e4;

  public static final int migration_got_it = 0x7f1101e5;

  public static final int migration_icloud_code_device = 0x7f1101e6;

  public static final int migration_icloud_code_device_tips = 0x7f1101e7;

  public static final int migration_icloud_code_edit = 0x7f1101e8;

  public static final int migration_icloud_code_error = 0x7f1101e9;

  public static final int migration_icloud_code_resend = 0x7f1101ea;

  public static final int migration_icloud_code_sms = 0x7f1101eb;

  public static final int migration_icloud_code_tips = 0x7f1101ec;

  public static final int migration_icloud_code_title = 0x7f1101ed;

  public static final int migration_icloud_code_verify = 0x7f1101ee;

  public static final int migration_icloud_import_failed = 0x7f1101ef;

  public static final int migration_icloud_import_title = 0x7f1101f0;

  public static final int migration_icloud_intro_btn_text = 0x7f1101f1;

  public static final int migration_icloud_intro_main_title = 0x7f1101f2;

  public static final int migration_icloud_intro_set_tip = 0x7f1101f3;

  public static final int migration_icloud_intro_sub_title = 0x7f1101f4;

  public static final int migration_icloud_intro_sync_tip = 0x7f1101f5;

  public static final int migration_icloud_load_data_finished = 0x7f1101f6;

  public static final int migration_icloud_load_data_finished_text = 0x7f1101f7;

  public static final int migration_icloud_load_data_retry = 0x7f1101f8;

  public static final int migration_icloud_load_data_running = 0x7f1101f9;

  public static final int migration_icloud_load_data_start = 0x7f1101fa;

  public static final int migration_icloud_load_data_stop = 0x7f1101fb;

  public static final int migration_icloud_loading_failed = 0x7f1101fc;

  public static final int migration_icloud_login_appleId = 0x7f1101fd;

  public static final int migration_icloud_login_btn = 0x7f1101fe;

  public static final int migration_icloud_login_password = 0x7f1101ff;

  /**
   * A second carry happens here, as the lower half moves from 0x01ff to 0x0200.
   */
  public static final int migration_icloud_login_tip = 0x7f110200;

  public static final int migration_icloud_login_title = 0x7f110201;

  public static final int migration_icloud_network_failed = 0x7f110202;

  public static final int migration_icloud_userlogin_failed = 0x7f110203;

  /**
   * The values skip from 0x7f110203 to 0x7f110206, leaving 0x204 and 0x205 unused by any constant
   * here. The running offset between lower half and index grows from 2 to 4: index 514 (0x202) now
   * holds 0x206.
   */
  public static final int migration_install_app = 0x7f110206;

  public static final int migration_install_app_and_quit = 0x7f110207;

  public static final int migration_install_app_code_receiver_tips = 0x7f110208;

  public static final int migration_install_app_code_sender_tips = 0x7f110209;

  public static final int migration_install_app_code_tips = 0x7f11020a;

  /**
   * A further skip, from 0x20a to 0x20d, leaves 0x20b and 0x20c unused and raises the offset to 6.
   */
  public static final int migration_install_app_num = 0x7f11020d;

  public static final int migration_install_app_receiver_title = 0x7f11020e;

  public static final int migration_install_app_sender_title = 0x7f11020f;

  public static final int migration_install_app_tip = 0x7f110210;

  public static final int migration_install_app_title = 0x7f110211;

  /**
   * Three values, 0x212 through 0x214, are skipped between the previous constant (0x211) and this
   * one (0x215). The offset becomes 9.
   */
  public static final int migration_install_or = 0x7f110215;

  public static final int migration_install_send_apk_by_bluetooth = 0x7f110216;

  /**
   * One value, 0x217, is skipped before this constant's 0x218, so the offset is now 10.
   */
  public static final int migration_install_share_receiver_tips = 0x7f110218;

  public static final int migration_install_share_sender_tips = 0x7f110219;

  public static final int migration_install_share_tips = 0x7f11021a;

  /**
   * This is the last skip: 0x21b and 0x21c are unused, bringing the offset to 12. Check: this
   * field sits at index 529 (0x211), and 0x211 + 12 = 0x21d, which matches its value. Every later
   * constant keeps the same offset of 12.
   */
  public static final int migration_ios_app_method = 0x7f11021d;

  public static final int migration_ios_app_tip = 0x7f11021e;

  public static final int migration_ios_click_trust = 0x7f11021f;

  public static final int migration_ios_device_management = 0x7f110220;

  public static final int migration_ios_meizu_com = 0x7f110221;

  public static final int migration_junk_clean = 0x7f110222;

  public static final int migration_loading = 0x7f110223;

  public static final int migration_location_perm_dialog_msg = 0x7f110224;

  public static final int migration_location_perm_dialog_title = 0x7f110225;

  public static final int migration_main_meizu_title = 0x7f110226;

  public static final int migration_main_menu_item_receive = 0x7f110227;

  public static final int migration_main_menu_item_send = 0x7f110228;

  public static final int migration_main_other_title = 0x7f110229;

  public static final int migration_main_permission_dialog_msg = 0x7f11022a;

  public static final int migration_main_tips = 0x7f11022b;

  public static final int migration_mobile_network_dialog_tip = 0x7f11022c;

  public static final int migration_network_failed_tip = 0x7f11022d;

  public static final int migration_next_step = 0x7f11022e;

  public static final int migration_no_network_tip = 0x7f11022f;

  public static final int migration_none_recommend_app = 0x7f110230;

  public static final int migration_not_enough_space = 0x7f110231;

  public static final int migration_overview_total_data_receive = 0x7f110232;

  public static final int migration_overview_total_data_send = 0x7f110233;

  public static final int migration_permission_expand_status_bar = 0x7f110234;

  public static final int migration_permission_get_pak_size = 0x7f110235;

  public static final int migration_permission_internet = 0x7f110236;

  public static final int migration_permission_location = 0x7f110237;

  public static final int migration_permission_network = 0x7f110238;

  public static final int migration_permission_r_calllog = 0x7f110239;

  public static final int migration_permission_r_contact = 0x7f11023a;

  public static final int migration_permission_r_phone_state = 0x7f11023b;

  public static final int migration_permission_r_sms = 0x7f11023c;

  public static final int migration_permission_w_calllog = 0x7f11023d;

  public static final int migration_permission_w_contact = 0x7f11023e;

  public static final int migration_permission_wakelock = 0x7f11023f;

  public static final int migration_permission_write_external_storage = 0x7f110240;

  public static final int migration_phone_recycle = 0x7f110241;

  public static final int migration_phone_recycle_summary = 0x7f110242;

  public static final int migration_qrcode_receiver_actionbar_title = 0x7f110243;

  public static final int migration_qrcode_sender_actionbar_title = 0x7f110244;

  public static final int migration_quit = 0x7f110245;

  public static final int migration_quit_dialog_tip = 0x7f110246;

  public static final int migration_recommend_app = 0x7f110247;

  public static final int migration_recommend_app_by_old_phone = 0x7f110248;

  public static final int migration_recover_status = 0x7f110249;

  public static final int migration_recover_title = 0x7f11024a;

  public static final int migration_request_default_sms = 0x7f11024b;

  public static final int migration_request_default_sms_cancel = 0x7f11024c;

  public static final int migration_request_default_sms_ok = 0x7f11024d;

  public static final int migration_run_on_cust_tip = 0x7f11024e;

  public static final int migration_screen_always_on_disabled = 0x7f11024f;

  public static final int migration_screen_always_on_enabled = 0x7f110250;

  public static final int migration_select_old_phone_type = 0x7f110251;

  public static final int migration_select_phone_type_android = 0x7f110252;

  public static final int migration_select_phone_type_android_tips = 0x7f110253;

  public static final int migration_select_phone_type_apple = 0x7f110254;

  public static final int migration_start_soft_ap_button = 0x7f110255;

  public static final int migration_start_soft_ap_manual_tip = 0x7f110256;

  public static final int migration_start_soft_ap_starting = 0x7f110257;

  public static final int migration_start_soft_ap_system_tip = 0x7f110258;

  public static final int migration_start_soft_ap_tip = 0x7f110259;

  public static final int migration_text_local_backup = 0x7f11025a;

  public static final int migration_transfer_partial_data = 0x7f11025b;

  public static final int migration_update_app_cancel = 0x7f11025c;

  public static final int migration_update_app_dialog = 0x7f11025d;

  public static final int migration_update_app_ok = 0x7f11025e;

  public static final int migration_update_app_other_phone = 0x7f11025f;

  public static final int migration_wifi_tips = 0x7f110260;

  public static final int miss_record = 0x7f110261;

  public static final int mms = 0x7f110262;

  public static final int more_item_label = 0x7f110263;

  public static final int movie_recover_summary_txt = 0x7f110264;

  public static final int mtrl_badge_numberless_content_description = 0x7f110265;

  public static final int mtrl_chip_close_icon_content_description = 0x7f110266;

  public static final int mtrl_exceed_max_badge_number_content_description = 0x7f110267;

  public static final int mtrl_exceed_max_badge_number_suffix = 0x7f110268;

  public static final int mtrl_picker_a11y_next_month = 0x7f110269;

  public static final int mtrl_picker_a11y_prev_month = 0x7f11026a;

  public static final int mtrl_picker_announce_current_selection = 0x7f11026b;

  public static final int mtrl_picker_cancel = 0x7f11026c;

  public static final int mtrl_picker_confirm = 0x7f11026d;

  public static final int mtrl_picker_date_header_selected = 0x7f11026e;

  public static final int mtrl_picker_date_header_title = 0x7f11026f;

  public static final int mtrl_picker_date_header_unselected = 0x7f110270;

  public static final int mtrl_picker_day_of_week_column_header = 0x7f110271;

  public static final int mtrl_picker_invalid_format = 0x7f110272;

  public static final int mtrl_picker_invalid_format_example = 0x7f110273;

  public static final int mtrl_picker_invalid_format_use = 0x7f110274;

  public static final int mtrl_picker_invalid_range = 0x7f110275;

  public static final int mtrl_picker_navigate_to_year_description = 0x7f110276;

  public static final int mtrl_picker_out_of_range = 0x7f110277;

  public static final int mtrl_picker_range_header_only_end_selected = 0x7f110278;

  public static final int mtrl_picker_range_header_only_start_selected = 0x7f110279;

  public static final int mtrl_picker_range_header_selected = 0x7f11027a;

  public static final int mtrl_picker_range_header_title = 0x7f11027b;

  public static final int mtrl_picker_range_header_unselected = 0x7f11027c;

  public static final int mtrl_picker_save = 0x7f11027d;

  public static final int mtrl_picker_text_input_date_hint = 0x7f11027e;

  public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f11027f;

  public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f110280;

  public static final int mtrl_picker_text_input_day_abbr = 0x7f110281;

  public static final int mtrl_picker_text_input_month_abbr = 0x7f110282;

  public static final int mtrl_picker_text_input_year_abbr = 0x7f110283;

  public static final int mtrl_picker_toggle_to_calendar_input_mode = 0x7f110284;

  public static final int mtrl_picker_toggle_to_day_selection = 0x7f110285;

  public static final int mtrl_picker_toggle_to_text_input_mode = 0x7f110286;

  public static final int mtrl_picker_toggle_to_year_selection = 0x7f110287;

  public static final int mtrl_timepicker_confirm = 0x7f110288;

  public static final int music_recover_summary_txt = 0x7f110289;

  public static final int mz_action_bar_multi_choice_cancel = 0x7f11028a;

  public static final int mz_action_bar_multi_choice_select_all = 0x7f11028b;

  public static final int mz_action_bar_multi_choice_select_all_cancel = 0x7f11028c;

  public static final int mz_action_bar_multi_choice_title = 0x7f11028d;

  public static final int mz_allow = 0x7f11028e;

  public static final int mz_alway_allow = 0x7f11028f;

  public static final int mz_appbar_scrolling_view_behavior = 0x7f110290;

  public static final int mz_backup_delete_dialog_ok_text = 0x7f110291;

  public static final int mz_date_time_day = 0x7f110292;

  public static final int mz_date_time_hour = 0x7f110293;

  public static final int mz_date_time_min = 0x7f110294;

  public static final int mz_date_time_month = 0x7f110295;

  public static final int mz_date_time_sec = 0x7f110296;

  public static final int mz_date_time_year = 0x7f110297;

  public static final int mz_network_unavailable_hint = 0x7f110298;

  public static final int mz_permission_agree = 0x7f110299;

  public static final int mz_permission_allow = 0x7f11029a;

  public static final int mz_permission_almost_deny = 0x7f11029b;

  public static final int mz_permission_always_allow = 0x7f11029c;

  public static final int mz_permission_apply = 0x7f11029d;

  public static final int mz_permission_continue_allow = 0x7f11029e;

  public static final int mz_permission_deny = 0x7f11029f;

  public static final int mz_permission_disagree = 0x7f1102a0;

  public static final int mz_permission_i_know = 0x7f1102a1;

  public static final int mz_permission_inform = 0x7f1102a2;

  public static final int mz_permission_inform_f9 = 0x7f1102a3;

  public static final int mz_permission_inform_f9_no_internet = 0x7f1102a4;

  public static final int mz_permission_inform_f9_only_internet = 0x7f1102a5;

  public static final int mz_permission_inform_secondary_confirmation_summary = 0x7f1102a6;

  public static final int mz_permission_message_content = 0x7f1102a7;

  public static final int mz_permission_message_supplement = 0x7f1102a8;

  public static final int mz_permission_policy_description = 0x7f1102a9;

  public static final int mz_permission_policy_description_f9 = 0x7f1102aa;

  public static final int mz_permission_policy_description_noly_internet = 0x7f1102ab;

  public static final int mz_permission_policy_description_update = 0x7f1102ac;

  public static final int mz_permission_secondary_confirmation_title = 0x7f1102ad;

  public static final int mz_permission_title_supplement = 0x7f1102ae;

  public static final int mz_permission_title_terms = 0x7f1102af;

  public static final int mz_permission_use_info = 0x7f1102b0;

  public static final int mz_permissiongroup_name_bluetooth = 0x7f1102b1;

  public static final int mz_permissiongroup_name_change_network = 0x7f1102b2;

  public static final int mz_permissiongroup_name_net = 0x7f1102b3;

  public static final int mz_permissiongroup_name_other = 0x7f1102b4;

  public static final int mz_pm_allow_check_app = 0x7f1102b5;

  public static final int mz_pm_allow_dialog_push = 0x7f1102b6;

  public static final int mz_pm_bluetooth = 0x7f1102b7;

  public static final int mz_pm_call = 0x7f1102b8;

  public static final int mz_pm_call_log = 0x7f1102b9;

  public static final int mz_pm_camera = 0x7f1102ba;

  public static final int mz_pm_close = 0x7f1102bb;

  public static final int mz_pm_contacts = 0x7f1102bc;

  public static final int mz_pm_dialog_push = 0x7f1102bd;

  public static final int mz_pm_dlg_cancel = 0x7f1102be;

  public static final int mz_pm_dlg_ok = 0x7f1102bf;

  public static final int mz_pm_location = 0x7f1102c0;

  public static final int mz_pm_network = 0x7f1102c1;

  public static final int mz_pm_nfc = 0x7f1102c2;

  public static final int mz_pm_not_allow_check_app = 0x7f1102c3;

  public static final int mz_pm_not_allow_dialog_push = 0x7f1102c4;

  public static final int mz_pm_online_intenert = 0x7f1102c5;

  public static final int mz_pm_open = 0x7f1102c6;

  public static final int mz_pm_r_mms = 0x7f1102c7;

  public static final int mz_pm_r_sms = 0x7f1102c8;

  public static final int mz_pm_recordaudio_local = 0x7f1102c9;

  public static final int mz_pm_recordaudio_phone = 0x7f1102ca;

  public static final int mz_pm_s_mms = 0x7f1102cb;

  public static final int mz_pm_s_sms = 0x7f1102cc;

  public static final int mz_pm_set_bluetooth_on = 0x7f1102cd;

  public static final int mz_pm_set_gprs_on = 0x7f1102ce;

  public static final int mz_pm_set_wifi_on = 0x7f1102cf;

  public static final int mz_pm_wlan = 0x7f1102d0;

  public static final int mz_privacy_policy = 0x7f1102d1;

  public static final int mz_reject = 0x7f1102d2;

  public static final int mz_specific_permission_allow = 0x7f1102d3;

  public static final int mz_specific_permission_deny = 0x7f1102d4;

  public static final int mz_user_agreement = 0x7f1102d5;

  public static final int mz_wif_setting_dialog_message = 0x7f1102d6;

  public static final int mz_wif_setting_dialog_set = 0x7f1102d7;

  public static final int mzuc_app_update_channel = 0x7f1102d8;

  public static final int mzuc_cancel = 0x7f1102d9;

  public static final int mzuc_cancel_download = 0x7f1102da;

  public static final int mzuc_cancel_install = 0x7f1102db;

  public static final int mzuc_delete = 0x7f1102dc;

  public static final int mzuc_download = 0x7f1102dd;

  public static final int mzuc_download_fail = 0x7f1102de;

  public static final int mzuc_download_finish_install = 0x7f1102df;

  public static final int mzuc_download_finish_s = 0x7f1102e0;

  public static final int mzuc_download_progress_desc_s = 0x7f1102e1;

  public static final int mzuc_downloading = 0x7f1102e2;

  public static final int mzuc_file_size_s = 0x7f1102e3;

  public static final int mzuc_found_update_s = 0x7f1102e4;

  public static final int mzuc_install_cancel_tip = 0x7f1102e5;

  public static final int mzuc_install_fail = 0x7f1102e6;

  public static final int mzuc_install_immediately = 0x7f1102e7;

  public static final int mzuc_install_later = 0x7f1102e8;

  public static final int mzuc_installing = 0x7f1102e9;

  public static final int mzuc_manual_checking_update = 0x7f1102ea;

  public static final int mzuc_manual_current_version = 0x7f1102eb;

  public static final int mzuc_manual_download_cancel = 0x7f1102ec;

  public static final int mzuc_manual_download_fail = 0x7f1102ed;

  public static final int mzuc_manual_downloading = 0x7f1102ee;

  public static final int mzuc_manual_found_new_version = 0x7f1102ef;

  public static final int mzuc_manual_install_fail = 0x7f1102f0;

  public static final int mzuc_manual_install_new_version = 0x7f1102f1;

  public static final int mzuc_manual_installing = 0x7f1102f2;

  public static final int mzuc_manual_latest_version = 0x7f1102f3;

  public static final int mzuc_manual_update_for_new_version = 0x7f1102f4;

  public static final int mzuc_manual_update_title = 0x7f1102f5;

  public static final int mzuc_msg_indicator = 0x7f1102f6;

  public static final int mzuc_notification_message_s = 0x7f1102f7;

  public static final int mzuc_ok = 0x7f1102f8;

  public static final int mzuc_reboot_update_now = 0x7f1102f9;

  public static final int mzuc_retry = 0x7f1102fa;

  public static final int mzuc_skip_version = 0x7f1102fb;

  public static final int mzuc_skip_warn_tip = 0x7f1102fc;

  public static final int mzuc_update_finish = 0x7f1102fd;

  public static final int mzuc_update_finish_format = 0x7f1102fe;

  public static final int mzuc_update_immediately = 0x7f1102ff;

  /**
   * The lower half carries again here, from 0x02ff to 0x0300, and stays in the 0x03xx range
   * through the end of the table.
   */
  public static final int mzuc_update_immediately_roaming = 0x7f110300;

  public static final int mzuc_update_later = 0x7f110301;

  public static final int mzuc_update_mobile_network = 0x7f110302;

  public static final int mzuc_update_msg_title_s = 0x7f110303;

  public static final int mzuc_update_title_s = 0x7f110304;

  public static final int mzuc_wait_tip = 0x7f110305;

  public static final int mzuc_warn_later = 0x7f110306;

  public static final int new_backup = 0x7f110307;

  public static final int no = 0x7f110308;

  public static final int no_tip_next_time = 0x7f110309;

  public static final int not_enough_size = 0x7f11030a;

  public static final int not_set = 0x7f11030b;

  public static final int now_backup = 0x7f11030c;

  public static final int ok = 0x7f11030d;

  public static final int open_source_code_agreement = 0x7f11030e;

  public static final int open_wifi_permission = 0x7f11030f;

  public static final int operate_permission_tip = 0x7f110310;

  public static final int operate_settings_permission_title = 0x7f110311;

  public static final int operate_storage_permission_summery = 0x7f110312;

  public static final int operate_storage_permission_title = 0x7f110313;

  public static final int operate_wifi_no_permission_msg = 0x7f110314;

  public static final int operate_wifi_permission_msg_on_meizu = 0x7f110315;

  public static final int operation_detail = 0x7f110316;

  public static final int operation_help = 0x7f110317;

  public static final int password_toggle_content_description = 0x7f110318;

  public static final int path_password_eye = 0x7f110319;

  public static final int path_password_eye_mask_strike_through = 0x7f11031a;

  public static final int path_password_eye_mask_visible = 0x7f11031b;

  public static final int path_password_strike_through = 0x7f11031c;

  public static final int percent = 0x7f11031d;

  public static final int percent_data = 0x7f11031e;

  public static final int permission_notify = 0x7f11031f;

  public static final int phone_recycle_url = 0x7f110320;

  public static final int photo = 0x7f110321;

  public static final int please_select_data = 0x7f110322;

  public static final int policy_app = 0x7f110323;

  public static final int policy_app_desc = 0x7f110324;

  public static final int policy_call_log = 0x7f110325;

  public static final int policy_call_log_desc = 0x7f110326;

  public static final int policy_camera = 0x7f110327;

  public static final int policy_camera_desc = 0x7f110328;

  public static final int policy_contact = 0x7f110329;

  public static final int policy_contact_desc = 0x7f11032a;

  public static final int policy_location = 0x7f11032b;

  public static final int policy_location_desc = 0x7f11032c;

  public static final int policy_mz_wif_setting_dialog_message = 0x7f11032d;

  public static final int policy_read_phone_state = 0x7f11032e;

  public static final int policy_read_phone_state_desc = 0x7f11032f;

  public static final int policy_sdk_btn_setting_network = 0x7f110330;

  public static final int policy_sdk_network_error = 0x7f110331;

  public static final int policy_sdk_network_retry = 0x7f110332;

  public static final int policy_sms = 0x7f110333;

  public static final int policy_sms_desc = 0x7f110334;

  public static final int policy_storage = 0x7f110335;

  public static final int policy_storage_desc = 0x7f110336;

  public static final int policy_wlan = 0x7f110337;

  public static final int policy_wlan_desc = 0x7f110338;

  public static final int power_low_backup = 0x7f110339;

  public static final int power_low_recover = 0x7f11033a;

  public static final int preference_copied = 0x7f11033b;

  public static final int privacy_policy = 0x7f11033c;

  public static final int progress_percent_scale = 0x7f11033d;

  public static final int progress_recover_app = 0x7f11033e;

  public static final int qr_scanner_wifi_connection_failed = 0x7f11033f;

  public static final int quit_account = 0x7f110340;

  public static final int rationale_ask = 0x7f110341;

  public static final int rationale_ask_again = 0x7f110342;

  public static final int recall_agree = 0x7f110343;

  public static final int recall_privacy_policy = 0x7f110344;

  public static final int recall_protocols_tip1 = 0x7f110345;

  /**
   * Names are ordered character by character, not by any trailing number. "...tip3" (0x346) comes
   * before "...tp2" (0x347) because at the second differing position 'i' is below 'p'.
   */
  public static final int recall_protocols_tip3 = 0x7f110346;

  public static final int recall_protocols_tp2 = 0x7f110347;

  public static final int receive_failed_reason_softap_error = 0x7f110348;

  public static final int recommend_backup_msg = 0x7f110349;

  public static final int recover = 0x7f11034a;

  public static final int recover_encry_backup = 0x7f11034b;

  public static final int recover_encry_backup_message = 0x7f11034c;

  public static final int recover_finish = 0x7f11034d;

  public static final int remark = 0x7f11034e;

  public static final int remark_hint = 0x7f11034f;

  public static final int replace_by_computer = 0x7f110350;

  public static final int replace_by_computer_head = 0x7f110351;

  public static final int replace_by_sd = 0x7f110352;

  public static final int replace_by_sd_head = 0x7f110353;

  public static final int retry_backup_zip = 0x7f110354;

  public static final int safebox_overwrite_tip = 0x7f110355;

  public static final int sd_card_notify = 0x7f110356;

  public static final int search_menu_title = 0x7f110357;

  public static final int select_app = 0x7f110358;

  public static final int select_backup = 0x7f110359;

  public static final int select_micromsg_prompt_msg = 0x7f11035a;

  public static final int select_record_item_no_use = 0x7f11035b;

  public static final int select_storage = 0x7f11035c;

  public static final int select_system_setting = 0x7f11035d;

  public static final int settings_recover_summary_txt = 0x7f11035e;

  public static final int sim_card_select = 0x7f11035f;

  public static final int skip = 0x7f110360;

  /**
   * These two names differ only in their final digit, '1' versus '2'. That makes them adjacent,
   * with values 0x361 and 0x362.
   */
  public static final int slot_1 = 0x7f110361;

  public static final int slot_2 = 0x7f110362;

  public static final int sms = 0x7f110363;

  public static final int sms_recover_summary_txt = 0x7f110364;

  public static final int space_backup_failed = 0x7f110365;

  public static final int space_check = 0x7f110366;

  public static final int space_check_storge = 0x7f110367;

  public static final int space_restore_failed = 0x7f110368;

  public static final int start_backup = 0x7f110369;

  public static final int start_recover = 0x7f11036a;

  public static final int status_bar_notification_info_overflow = 0x7f11036b;

  public static final int stop_backup = 0x7f11036c;

  public static final int stop_recover = 0x7f11036d;

  public static final int suffix_count = 0x7f11036e;

  public static final int suffix_item = 0x7f11036f;

  public static final int suffix_order = 0x7f110370;

  public static final int suffix_page = 0x7f110371;

  public static final int suffix_ren = 0x7f110372;

  public static final int summary_collapsed_preference_list = 0x7f110373;

  public static final int sure = 0x7f110374;

  public static final int sure_continue_action = 0x7f110375;

  public static final int sure_delete_action = 0x7f110376;

  public static final int sure_stop_action = 0x7f110377;

  public static final int sync_update = 0x7f110378;

  public static final int system_setting = 0x7f110379;

  public static final int text_input_hint_text = 0x7f11037a;

  public static final int title_activity_main = 0x7f11037b;

  public static final int title_settings_dialog = 0x7f11037c;

  public static final int unknown_file = 0x7f11037d;

  public static final int user_agreement = 0x7f11037e;

  public static final int v7_preference_off = 0x7f11037f;

  public static final int v7_preference_on = 0x7f110380;

  public static final int warning = 0x7f110381;

  public static final int without_card = 0x7f110382;

  public static final int without_sd_card = 0x7f110383;

  public static final int yes = 0x7f110384;

  /**
   * This is the last and largest value: 0x7f110385, or 2131820544 + 901 = 2131821445. Its index is
   * 889 (0x379), and 0x379 + 12 = 0x385, consistent with the offset fixed earlier. It confirms 890
   * constants in total.
   */
  public static final int zip_file = 0x7f110385;

  /**
   * The empty private constructor is the only one, so no instance can be created outside this
   * class. All members are static, so none is ever needed.
   */
  private R$string() {}
}
