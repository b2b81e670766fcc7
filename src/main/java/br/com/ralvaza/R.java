package br.com.ralvaza;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050040;
    }

    public static final class drawable {
        private drawable() {}

        public static int tb_archive = 0x7f07007f;

        public static int tb_arrow_back_up = 0x7f070080;

        public static int tb_arrow_forward_up = 0x7f070081;

        public static int tb_arrow_left = 0x7f070082;

        public static int tb_arrows_sort = 0x7f070083;

        public static int tb_bold = 0x7f070084;

        public static int tb_bolt = 0x7f070085;

        public static int tb_braces = 0x7f070086;

        public static int tb_calendar_event = 0x7f070087;

        public static int tb_calendar_month = 0x7f070088;

        public static int tb_camera = 0x7f070089;

        public static int tb_cards = 0x7f07008a;

        public static int tb_checklist = 0x7f07008b;

        public static int tb_chevron_down = 0x7f07008c;

        public static int tb_chevron_left = 0x7f07008d;

        public static int tb_chevron_right = 0x7f07008e;

        public static int tb_chevron_up = 0x7f07008f;

        public static int tb_circle_check = 0x7f070090;

        public static int tb_clock = 0x7f070091;

        public static int tb_cloud_lock = 0x7f070092;

        public static int tb_cloud_upload = 0x7f070093;

        public static int tb_code = 0x7f070094;

        public static int tb_database = 0x7f070095;

        public static int tb_dots = 0x7f070096;

        public static int tb_download = 0x7f070097;

        public static int tb_eye = 0x7f070098;

        public static int tb_file_code = 0x7f070099;

        public static int tb_file_description = 0x7f07009a;

        public static int tb_file_plus = 0x7f07009b;

        public static int tb_folder_down = 0x7f07009c;

        public static int tb_folder_open = 0x7f07009d;

        public static int tb_folder_up = 0x7f07009e;

        public static int tb_h_1 = 0x7f07009f;

        public static int tb_hash = 0x7f0700a0;

        public static int tb_help_circle = 0x7f0700a1;

        public static int tb_history = 0x7f0700a2;

        public static int tb_home = 0x7f0700a3;

        public static int tb_indent_decrease = 0x7f0700a4;

        public static int tb_indent_increase = 0x7f0700a5;

        public static int tb_italic = 0x7f0700a6;

        public static int tb_key = 0x7f0700a7;

        public static int tb_link = 0x7f0700a8;

        public static int tb_list = 0x7f0700a9;

        public static int tb_list_numbers = 0x7f0700aa;

        public static int tb_list_tree = 0x7f0700ab;

        public static int tb_lock = 0x7f0700ac;

        public static int tb_microphone = 0x7f0700ad;

        public static int tb_note = 0x7f0700ae;

        public static int tb_notebook = 0x7f0700af;

        public static int tb_paperclip = 0x7f0700b0;

        public static int tb_pencil = 0x7f0700b1;

        public static int tb_photo = 0x7f0700b2;

        public static int tb_pin = 0x7f0700b3;

        public static int tb_player_pause = 0x7f0700b4;

        public static int tb_player_play = 0x7f0700b5;

        public static int tb_player_stop = 0x7f0700b6;

        public static int tb_plus = 0x7f0700b7;

        public static int tb_quote = 0x7f0700b8;

        public static int tb_refresh = 0x7f0700b9;

        public static int tb_replace = 0x7f0700ba;

        public static int tb_scan = 0x7f0700bb;

        public static int tb_search = 0x7f0700bc;

        public static int tb_separator_horizontal = 0x7f0700bd;

        public static int tb_share = 0x7f0700be;

        public static int tb_shield_lock = 0x7f0700bf;

        public static int tb_square_check = 0x7f0700c0;

        public static int tb_strikethrough = 0x7f0700c1;

        public static int tb_table = 0x7f0700c2;

        public static int tb_template = 0x7f0700c3;

        public static int tb_trash = 0x7f0700c4;

        public static int tb_triangle_square_circle = 0x7f0700c5;

        public static int tb_x = 0x7f0700c6;

        public static int widget_fundo = 0x7f0700ca;
        public static int ralvaza_logo = 0x7f0700cb;

        public static int tb_unlink = 0x7f0700cc;

    }

    public static final class id {
        private id() {}

        public static int widget_box_1 = 0x7f0800e2;

        public static int widget_box_2 = 0x7f0800e3;

        public static int widget_box_3 = 0x7f0800e4;

        public static int widget_box_4 = 0x7f0800e5;

        public static int widget_box_5 = 0x7f0800e6;

        public static int widget_capture = 0x7f0800e7;

        public static int widget_new_task = 0x7f0800e8;

        public static int widget_photo = 0x7f0800e9;

        public static int widget_pin_1 = 0x7f0800ea;

        public static int widget_pin_2 = 0x7f0800eb;

        public static int widget_pin_3 = 0x7f0800ec;

        public static int widget_pins_title = 0x7f0800ed;

        public static int widget_task_1 = 0x7f0800ee;

        public static int widget_task_2 = 0x7f0800ef;

        public static int widget_task_3 = 0x7f0800f0;

        public static int widget_task_4 = 0x7f0800f1;

        public static int widget_task_5 = 0x7f0800f2;

        public static int widget_tasks_title = 0x7f0800f3;

        public static int widget_text_1 = 0x7f0800f4;

        public static int widget_text_2 = 0x7f0800f5;

        public static int widget_text_3 = 0x7f0800f6;

        public static int widget_text_4 = 0x7f0800f7;

        public static int widget_text_5 = 0x7f0800f8;

        public static int widget_today = 0x7f0800f9;
    }

    public static final class layout {
        private layout() {}

        public static int widget_quick = 0x7f0b0029;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class plurals {
        private plurals() {}

        public static int cloud_preview_files = 0x7f0d0000;

        public static int cloud_removal_undone = 0x7f0d0001;

        public static int cloud_waiting_unmetered = 0x7f0d0002;

        public static int conflict_copies_open = 0x7f0d0003;

        public static int git_pending = 0x7f0d0004;

        public static int import_renamed = 0x7f0d0005;

        public static int import_skipped = 0x7f0d0006;

        public static int interval_days = 0x7f0d0007;

        public static int interval_months = 0x7f0d0008;

        public static int interval_years = 0x7f0d0009;

        public static int lock_after_minutes = 0x7f0d000a;

        public static int search_more_lines = 0x7f0d000b;

        public static int space_remove_pending = 0x7f0d000c;

        public static int sync_copies = 0x7f0d000d;

        public static int sync_received = 0x7f0d000e;

        public static int sync_skipped_large = 0x7f0d000f;

        public static int sync_skipped_secret = 0x7f0d0010;

        public static int trash_days_left = 0x7f0d0011;
        public static int changes = 0x7f0d0012;

        public static int commits_to_push = 0x7f0d0013;

        public static int trash_expires_days = 0x7f0d0014;

    }

    public static final class string {
        private string() {}

        public static int about = 0x7f0e001b;

        public static int about_desktop = 0x7f0e001c;

        public static int about_text = 0x7f0e001d;

        public static int about_version = 0x7f0e001e;

        public static int account_add = 0x7f0e001f;

        public static int account_create_token = 0x7f0e0020;

        public static int account_remove = 0x7f0e0021;

        public static int account_remove_explain = 0x7f0e0022;

        public static int account_server = 0x7f0e0023;

        public static int account_token_hint = 0x7f0e0024;

        public static int account_verify = 0x7f0e0025;

        public static int accounts_empty = 0x7f0e0026;

        public static int accounts_title = 0x7f0e0027;

        public static int add_capture_tile = 0x7f0e0028;

        public static int add_capture_tile_sub = 0x7f0e0029;

        public static int and_more = 0x7f0e002a;

        public static int app_lock = 0x7f0e002e;

        public static int app_lock_needs_screen_lock = 0x7f0e002f;

        public static int app_lock_sub = 0x7f0e0030;

        public static int app_locked = 0x7f0e0031;

        public static int app_name = 0x7f0e0032;

        public static int apply_template = 0x7f0e0033;

        public static int author_email = 0x7f0e0034;

        public static int author_name = 0x7f0e0035;

        public static int author_title = 0x7f0e0036;

        public static int auto_sync = 0x7f0e0037;

        public static int auto_sync_sub = 0x7f0e0038;

        public static int back = 0x7f0e0039;

        public static int backlinks = 0x7f0e003a;

        public static int backlinks_see_all = 0x7f0e003b;

        public static int backup_daily = 0x7f0e003c;

        public static int backup_every = 0x7f0e003d;

        public static int backup_failed = 0x7f0e003e;

        public static int backup_folder = 0x7f0e003f;

        public static int backup_folder_none = 0x7f0e0040;

        public static int backup_last = 0x7f0e0041;

        public static int backup_never = 0x7f0e0042;

        public static int backup_now = 0x7f0e0043;

        public static int backup_off = 0x7f0e0044;

        public static int backup_running = 0x7f0e0045;

        public static int backup_sub = 0x7f0e0046;

        public static int backup_title = 0x7f0e0047;

        public static int backup_weekly = 0x7f0e0048;

        public static int base_cell_nested = 0x7f0e0049;

        public static int base_clear = 0x7f0e004a;

        public static int base_edit_cell = 0x7f0e004b;

        public static int base_group_empty = 0x7f0e004c;

        public static int base_no_date = 0x7f0e004d;

        public static int base_no_dated = 0x7f0e004e;

        public static int board_col_doing = 0x7f0e004f;

        public static int board_col_done = 0x7f0e0050;

        public static int board_col_review = 0x7f0e0051;

        public static int board_col_todo = 0x7f0e0052;

        public static int bucket_count = 0x7f0e0053;

        public static int bucket_later = 0x7f0e0054;

        public static int bucket_no_date = 0x7f0e0055;

        public static int bucket_overdue = 0x7f0e0056;

        public static int bucket_week = 0x7f0e0057;

        public static int calendar_create = 0x7f0e0058;

        public static int calendar_create_note = 0x7f0e0059;

        public static int calendar_has_note = 0x7f0e005a;

        public static int calendar_next_month = 0x7f0e005b;

        public static int calendar_prev_month = 0x7f0e005c;

        public static int camera_unavailable = 0x7f0e0064;

        public static int cannot_show = 0x7f0e0065;

        public static int canvas_file_missing = 0x7f0e0066;

        public static int canvas_invalid = 0x7f0e0067;

        public static int canvas_newer = 0x7f0e0068;

        public static int canvas_too_large = 0x7f0e0069;

        public static int capture_discard_title = 0x7f0e006a;

        public static int capture_title = 0x7f0e006b;

        public static int captured = 0x7f0e006c;

        public static int cell_refused = 0x7f0e006d;

        public static int checklist_add = 0x7f0e006e;

        public static int checklist_edit = 0x7f0e006f;

        public static int checklist_remove = 0x7f0e0070;

        public static int clone_access = 0x7f0e0071;

        public static int clone_by_url = 0x7f0e0072;

        public static int clone_create_token = 0x7f0e0073;

        public static int clone_from_account = 0x7f0e0074;

        public static int clone_ok = 0x7f0e0075;

        public static int clone_public_hint = 0x7f0e0076;

        public static int clone_with_account = 0x7f0e0077;

        public static int close = 0x7f0e0078;

        public static int cloud_activate = 0x7f0e007b;

        public static int cloud_already_synced = 0x7f0e007c;

        public static int cloud_beta_account = 0x7f0e007d;

        public static int cloud_beta_badge = 0x7f0e007e;

        public static int cloud_beta_end1_body = 0x7f0e007f;

        public static int cloud_beta_end1_title = 0x7f0e0080;

        public static int cloud_beta_end2_body = 0x7f0e0081;

        public static int cloud_beta_end2_title = 0x7f0e0082;

        public static int cloud_beta_end3_body = 0x7f0e0083;

        public static int cloud_beta_end3_title = 0x7f0e0084;

        public static int cloud_beta_end4_body = 0x7f0e0085;

        public static int cloud_beta_end4_title = 0x7f0e0086;

        public static int cloud_beta_join = 0x7f0e0087;

        public static int cloud_beta_join_hint = 0x7f0e0088;

        public static int cloud_beta_join_hint_nodate = 0x7f0e0089;

        public static int cloud_beta_over_account = 0x7f0e008a;

        public static int cloud_code_help = 0x7f0e008b;

        public static int cloud_code_label = 0x7f0e008c;

        public static int cloud_counting = 0x7f0e008d;

        public static int cloud_create = 0x7f0e008e;

        public static int cloud_create_body = 0x7f0e008f;

        public static int cloud_create_go = 0x7f0e0090;

        public static int cloud_create_name = 0x7f0e0091;

        public static int cloud_create_title = 0x7f0e0092;

        public static int cloud_device_name = 0x7f0e0093;

        public static int cloud_done_code = 0x7f0e0094;

        public static int cloud_done_title = 0x7f0e0095;

        public static int cloud_done_trial = 0x7f0e0096;

        public static int cloud_err_generic = 0x7f0e0097;

        public static int cloud_err_invalid_code = 0x7f0e0098;

        public static int cloud_err_network = 0x7f0e0099;

        public static int cloud_err_old_client = 0x7f0e009a;

        public static int cloud_err_pair_expired = 0x7f0e009b;

        public static int cloud_err_pair_invalid = 0x7f0e009c;

        public static int cloud_err_pair_open = 0x7f0e009d;

        public static int cloud_err_pair_refused = 0x7f0e009e;

        public static int cloud_err_rate_limited = 0x7f0e009f;

        public static int cloud_err_recovery_elsewhere = 0x7f0e00a0;

        public static int cloud_err_recovery_limit = 0x7f0e00a1;

        public static int cloud_err_recovery_no_key = 0x7f0e00a2;

        public static int cloud_err_recovery_not_set = 0x7f0e00a3;

        public static int cloud_err_subscription = 0x7f0e00a4;

        public static int cloud_err_trial_network = 0x7f0e00a5;

        public static int cloud_err_trial_paused = 0x7f0e00a6;

        public static int cloud_err_trial_used = 0x7f0e00a7;

        public static int cloud_err_vault = 0x7f0e00a8;

        public static int cloud_err_weak_phrase = 0x7f0e00a9;

        public static int cloud_err_wrong_phrase = 0x7f0e00aa;

        public static int cloud_err_wrong_recovery = 0x7f0e00ab;

        public static int cloud_fetch_corrupt = 0x7f0e00ac;

        public static int cloud_fetch_download = 0x7f0e00ad;

        public static int cloud_fetch_gone = 0x7f0e00ae;

        public static int cloud_fetch_local = 0x7f0e00af;

        public static int cloud_fetch_metered_body = 0x7f0e00b0;

        public static int cloud_fetch_metered_title = 0x7f0e00b1;

        public static int cloud_fetch_newer = 0x7f0e00b2;

        public static int cloud_fetch_no_space = 0x7f0e00b3;

        public static int cloud_fetch_not_linked = 0x7f0e00b4;

        public static int cloud_fetching = 0x7f0e00b5;

        public static int cloud_first_cloud = 0x7f0e00b6;

        public static int cloud_first_cloud_detail = 0x7f0e00b7;

        public static int cloud_first_sub = 0x7f0e00b8;

        public static int cloud_first_this = 0x7f0e00b9;

        public static int cloud_first_title = 0x7f0e00ba;

        public static int cloud_folder_more = 0x7f0e00bb;

        public static int cloud_folder_never = 0x7f0e00bc;

        public static int cloud_folders_here = 0x7f0e00bd;

        public static int cloud_folders_intro = 0x7f0e00be;

        public static int cloud_folders_none = 0x7f0e00bf;

        public static int cloud_follow = 0x7f0e00c0;

        public static int cloud_follow_new = 0x7f0e00c1;

        public static int cloud_follow_not_empty = 0x7f0e00c2;

        public static int cloud_follow_where = 0x7f0e00c3;

        public static int cloud_followed_here = 0x7f0e00c4;

        public static int cloud_forgot = 0x7f0e00c5;

        public static int cloud_forgot_intro = 0x7f0e00c6;

        public static int cloud_forgot_key_label = 0x7f0e00c7;

        public static int cloud_forgot_request = 0x7f0e00c8;

        public static int cloud_forgot_sub = 0x7f0e00c9;

        public static int cloud_forgot_title = 0x7f0e00ca;

        public static int cloud_have_code = 0x7f0e00cb;

        public static int cloud_health_clock = 0x7f0e00cc;

        public static int cloud_health_conflict = 0x7f0e00cd;

        public static int cloud_health_integrity = 0x7f0e00ce;

        public static int cloud_health_mass = 0x7f0e00cf;

        public static int cloud_health_mismatch = 0x7f0e00d0;

        public static int cloud_health_more = 0x7f0e00d1;

        public static int cloud_health_resurrected = 0x7f0e00d2;

        public static int cloud_health_title = 0x7f0e00d3;

        public static int cloud_hide = 0x7f0e00d4;

        public static int cloud_how_it_works = 0x7f0e00d5;

        public static int cloud_intro = 0x7f0e00d6;

        public static int cloud_join = 0x7f0e00d7;

        public static int cloud_join_body = 0x7f0e00d8;

        public static int cloud_join_title = 0x7f0e00d9;

        public static int cloud_kit_back = 0x7f0e00da;

        public static int cloud_kit_copy_key = 0x7f0e00db;

        public static int cloud_kit_create_without = 0x7f0e00dc;

        public static int cloud_kit_intro = 0x7f0e00dd;

        public static int cloud_kit_later = 0x7f0e00de;

        public static int cloud_kit_later_confirm = 0x7f0e00df;

        public static int cloud_kit_later_warning = 0x7f0e00e0;

        public static int cloud_kit_new_title = 0x7f0e00e1;

        public static int cloud_kit_note = 0x7f0e00e2;

        public static int cloud_kit_pdf = 0x7f0e00e3;

        public static int cloud_kit_title = 0x7f0e00e4;

        public static int cloud_kit_where = 0x7f0e00e5;

        public static int cloud_line_never = 0x7f0e00e6;

        public static int cloud_line_no_account = 0x7f0e00e7;

        public static int cloud_line_ok = 0x7f0e00e8;

        public static int cloud_line_old_client = 0x7f0e00e9;

        public static int cloud_line_proof = 0x7f0e00ea;

        public static int cloud_line_quota = 0x7f0e00eb;

        public static int cloud_line_read_only = 0x7f0e00ec;

        public static int cloud_line_removal = 0x7f0e00ed;

        public static int cloud_line_retry = 0x7f0e00ee;

        public static int cloud_line_revoked = 0x7f0e00ef;

        public static int cloud_line_space_deleted = 0x7f0e00f0;

        public static int cloud_news_body = 0x7f0e00f1;

        public static int cloud_news_later = 0x7f0e00f2;

        public static int cloud_news_open = 0x7f0e00f3;

        public static int cloud_news_title = 0x7f0e00f4;

        public static int cloud_news_title_beta = 0x7f0e00f5;

        public static int cloud_next = 0x7f0e00f6;

        public static int cloud_not_now = 0x7f0e00f7;

        public static int cloud_notice_ok = 0x7f0e00f8;

        public static int cloud_only = 0x7f0e00f9;

        public static int cloud_only_size = 0x7f0e00fa;

        public static int cloud_open_account = 0x7f0e00fb;

        public static int cloud_open_space = 0x7f0e00fc;

        public static int cloud_pair = 0x7f0e00fd;

        public static int cloud_pair_already = 0x7f0e00fe;

        public static int cloud_pair_hint = 0x7f0e00ff;

        public static int cloud_pair_wait = 0x7f0e0100;

        public static int cloud_pair_wait_sub = 0x7f0e0101;

        public static int cloud_phrase = 0x7f0e0102;

        public static int cloud_phrase_again = 0x7f0e0103;

        public static int cloud_phrase_common = 0x7f0e0104;

        public static int cloud_phrase_mismatch = 0x7f0e0105;

        public static int cloud_phrase_new = 0x7f0e0106;

        public static int cloud_phrase_new_title = 0x7f0e0107;

        public static int cloud_phrase_not = 0x7f0e0108;

        public static int cloud_phrase_short = 0x7f0e0109;

        public static int cloud_phrase_simple = 0x7f0e010a;

        public static int cloud_phrase_strong = 0x7f0e010b;

        public static int cloud_phrase_sub = 0x7f0e010c;

        public static int cloud_phrase_title = 0x7f0e010d;

        public static int cloud_phrase_very_strong = 0x7f0e010e;

        public static int cloud_phrase_weak = 0x7f0e010f;

        public static int cloud_pick_folders = 0x7f0e0110;

        public static int cloud_pill_awaiting = 0x7f0e0111;

        public static int cloud_pill_connected = 0x7f0e0112;

        public static int cloud_pill_error = 0x7f0e0113;

        public static int cloud_pill_free_until = 0x7f0e0114;

        public static int cloud_pill_grace = 0x7f0e0115;

        public static int cloud_pill_readonly = 0x7f0e0116;

        public static int cloud_pill_syncing = 0x7f0e0117;

        public static int cloud_pill_trial_until = 0x7f0e0118;

        public static int cloud_pill_up_to_date = 0x7f0e0119;

        public static int cloud_pill_waiting = 0x7f0e011a;

        public static int cloud_pill_waiting_you = 0x7f0e011b;

        public static int cloud_pill_wifi = 0x7f0e011c;

        public static int cloud_privacy_link = 0x7f0e011d;

        public static int cloud_quota = 0x7f0e011e;

        public static int cloud_recovery_alert_body = 0x7f0e011f;

        public static int cloud_recovery_alert_body_due = 0x7f0e0120;

        public static int cloud_recovery_alert_body_nodate = 0x7f0e0121;

        public static int cloud_recovery_alert_hint = 0x7f0e0122;

        public static int cloud_recovery_alert_title = 0x7f0e0123;

        public static int cloud_recovery_ask_again = 0x7f0e0124;

        public static int cloud_recovery_block = 0x7f0e0125;

        public static int cloud_recovery_block_failed = 0x7f0e0126;

        public static int cloud_recovery_blocked_body = 0x7f0e0127;

        public static int cloud_recovery_blocked_body_nodate = 0x7f0e0128;

        public static int cloud_recovery_blocked_here = 0x7f0e0129;

        public static int cloud_recovery_blocked_here_nodate = 0x7f0e012a;

        public static int cloud_recovery_blocked_title = 0x7f0e012b;

        public static int cloud_recovery_cancel = 0x7f0e012c;

        public static int cloud_recovery_cancel_body = 0x7f0e012d;

        public static int cloud_recovery_cancel_confirm = 0x7f0e012e;

        public static int cloud_recovery_cancel_title = 0x7f0e012f;

        public static int cloud_recovery_channel = 0x7f0e0130;

        public static int cloud_recovery_channel_desc = 0x7f0e0131;

        public static int cloud_recovery_entered_body = 0x7f0e0132;

        public static int cloud_recovery_entered_title = 0x7f0e0133;

        public static int cloud_recovery_finish = 0x7f0e0134;

        public static int cloud_recovery_finished = 0x7f0e0135;

        public static int cloud_recovery_gone = 0x7f0e0136;

        public static int cloud_recovery_intro = 0x7f0e0137;

        public static int cloud_recovery_it_was_me = 0x7f0e0138;

        public static int cloud_recovery_key = 0x7f0e0139;

        public static int cloud_recovery_notify_body = 0x7f0e013a;

        public static int cloud_recovery_notify_body_nodate = 0x7f0e013b;

        public static int cloud_recovery_opened = 0x7f0e013c;

        public static int cloud_recovery_permission_allow = 0x7f0e013d;

        public static int cloud_recovery_permission_body = 0x7f0e013e;

        public static int cloud_recovery_permission_title = 0x7f0e013f;

        public static int cloud_recovery_ready = 0x7f0e0140;

        public static int cloud_recovery_refresh = 0x7f0e0141;

        public static int cloud_recovery_renewed = 0x7f0e0142;

        public static int cloud_recovery_saved = 0x7f0e0143;

        public static int cloud_recovery_wait_body = 0x7f0e0144;

        public static int cloud_recovery_wait_body_nodate = 0x7f0e0145;

        public static int cloud_release = 0x7f0e0146;

        public static int cloud_release_changed = 0x7f0e0147;

        public static int cloud_release_confirm = 0x7f0e0148;

        public static int cloud_release_not_uploaded = 0x7f0e0149;

        public static int cloud_reminder_changed_body = 0x7f0e014a;

        public static int cloud_reminder_changed_title = 0x7f0e014b;

        public static int cloud_reminder_check = 0x7f0e014c;

        public static int cloud_reminder_later = 0x7f0e014d;

        public static int cloud_reminder_no_copy = 0x7f0e014e;

        public static int cloud_reminder_ok = 0x7f0e014f;

        public static int cloud_reminder_phrase_body = 0x7f0e0150;

        public static int cloud_reminder_phrase_title = 0x7f0e0151;

        public static int cloud_reminder_recovery_body = 0x7f0e0152;

        public static int cloud_reminder_recovery_title = 0x7f0e0153;

        public static int cloud_removal_body = 0x7f0e0154;

        public static int cloud_removal_confirm = 0x7f0e0155;

        public static int cloud_removal_undo = 0x7f0e0156;

        public static int cloud_review_removal = 0x7f0e0157;

        public static int cloud_row_sub = 0x7f0e0158;

        public static int cloud_show = 0x7f0e0159;

        public static int cloud_space_limit = 0x7f0e015a;

        public static int cloud_start_title = 0x7f0e015b;

        public static int cloud_state_active = 0x7f0e015c;

        public static int cloud_state_awaiting = 0x7f0e015d;

        public static int cloud_state_broken = 0x7f0e015e;

        public static int cloud_state_grace = 0x7f0e015f;

        public static int cloud_state_readonly = 0x7f0e0160;

        public static int cloud_state_revoked = 0x7f0e0161;

        public static int cloud_state_revoked_reset = 0x7f0e0162;

        public static int cloud_step_folder = 0x7f0e0163;

        public static int cloud_step_kit = 0x7f0e0164;

        public static int cloud_step_new_kit = 0x7f0e0165;

        public static int cloud_step_new_password = 0x7f0e0166;

        public static int cloud_step_of = 0x7f0e0167;

        public static int cloud_step_password = 0x7f0e0168;

        public static int cloud_step_recovery_key = 0x7f0e0169;

        public static int cloud_step_start = 0x7f0e016a;

        public static int cloud_step_terms = 0x7f0e016b;

        public static int cloud_step_wait = 0x7f0e016c;

        public static int cloud_stop = 0x7f0e016d;

        public static int cloud_stop_body = 0x7f0e016e;

        public static int cloud_sync_now = 0x7f0e016f;

        public static int cloud_synced_ago = 0x7f0e0170;

        public static int cloud_term_1 = 0x7f0e0171;

        public static int cloud_term_1_detail = 0x7f0e0172;

        public static int cloud_term_2 = 0x7f0e0173;

        public static int cloud_term_2_detail = 0x7f0e0174;

        public static int cloud_term_3 = 0x7f0e0175;

        public static int cloud_term_3_detail = 0x7f0e0176;

        public static int cloud_term_4 = 0x7f0e0177;

        public static int cloud_term_4_detail = 0x7f0e0178;

        public static int cloud_terms_agree = 0x7f0e0179;

        public static int cloud_terms_link = 0x7f0e017a;

        public static int cloud_terms_more_1 = 0x7f0e017b;

        public static int cloud_terms_more_2 = 0x7f0e017c;

        public static int cloud_terms_more_3 = 0x7f0e017d;

        public static int cloud_terms_more_4 = 0x7f0e017e;

        public static int cloud_terms_more_5 = 0x7f0e017f;

        public static int cloud_terms_more_6 = 0x7f0e0180;

        public static int cloud_terms_more_7 = 0x7f0e0181;

        public static int cloud_terms_more_8 = 0x7f0e0182;

        public static int cloud_terms_sub = 0x7f0e0183;

        public static int cloud_terms_title = 0x7f0e0184;

        public static int cloud_this_device = 0x7f0e0185;

        public static int cloud_title = 0x7f0e0186;

        public static int cloud_trash_hint = 0x7f0e0187;

        public static int cloud_trash_none = 0x7f0e0188;

        public static int cloud_trash_title = 0x7f0e0189;

        public static int cloud_trial = 0x7f0e018a;

        public static int cloud_trial_hint = 0x7f0e018b;

        public static int cloud_unfollow = 0x7f0e018c;

        public static int cloud_unfollow_body = 0x7f0e018d;

        public static int cloud_unlock = 0x7f0e018e;

        public static int cloud_unlock_intro = 0x7f0e018f;

        public static int cloud_unlock_intro_phrase = 0x7f0e0190;

        public static int cloud_update = 0x7f0e0191;

        public static int cloud_usage = 0x7f0e0192;

        public static int cloud_version_recommended = 0x7f0e0193;

        public static int cloud_version_recommended_by = 0x7f0e0194;

        public static int cloud_version_recommended_title = 0x7f0e0195;

        public static int cloud_version_required_body = 0x7f0e0196;

        public static int cloud_version_required_body_nover = 0x7f0e0197;

        public static int cloud_version_required_title = 0x7f0e0198;

        public static int cloud_wait_blocked_title = 0x7f0e0199;

        public static int cloud_wait_gone_title = 0x7f0e019a;

        public static int cloud_wait_over_title = 0x7f0e019b;

        public static int cloud_wait_pending_title = 0x7f0e019c;

        public static int colors_app = 0x7f0e019d;

        public static int colors_system = 0x7f0e019e;

        public static int colors_title = 0x7f0e019f;

        public static int conflict_copy_banner = 0x7f0e01b2;

        public static int conflict_diff_copy = 0x7f0e01b3;

        public static int conflict_diff_original = 0x7f0e01b4;

        public static int conflict_diff_same = 0x7f0e01b5;

        public static int conflict_keep_copy = 0x7f0e01b6;

        public static int conflict_keep_copy_confirm = 0x7f0e01b7;

        public static int conflict_keep_original = 0x7f0e01b8;

        public static int conflict_keep_original_confirm = 0x7f0e01b9;

        public static int conflict_merge_on_computer = 0x7f0e01ba;

        public static int conflict_view_diff = 0x7f0e01bb;

        public static int connect_empty_repo = 0x7f0e01bc;

        public static int connect_has_remote = 0x7f0e01bd;

        public static int connect_hint = 0x7f0e01be;

        public static int connect_ok = 0x7f0e01bf;

        public static int connect_title = 0x7f0e01c0;

        public static int connections = 0x7f0e01c1;

        public static int connections_empty = 0x7f0e01c2;

        public static int copy = 0x7f0e01c3;

        public static int core_err_cannot_read = 0x7f0e01c4;

        public static int core_err_cannot_write = 0x7f0e01c5;

        public static int core_err_missing = 0x7f0e01c6;

        public static int core_err_newer_format = 0x7f0e01c7;

        public static int core_err_no_vault = 0x7f0e01c8;

        public static int core_err_outside = 0x7f0e01c9;

        public static int core_err_too_large = 0x7f0e01ca;

        public static int core_err_unexpected = 0x7f0e01cb;

        public static int core_failed = 0x7f0e01cc;

        public static int core_version_mismatch = 0x7f0e01cd;

        public static int daily_folder = 0x7f0e01ce;

        public static int daily_folder_default = 0x7f0e01cf;

        public static int daily_folder_hint = 0x7f0e01d0;

        public static int daily_folder_invalid = 0x7f0e01d1;

        public static int daily_folder_sub = 0x7f0e01d2;

        public static int daily_next = 0x7f0e01d3;

        public static int daily_prev = 0x7f0e01d4;

        public static int date_hours_ago = 0x7f0e01d5;

        public static int date_just_now = 0x7f0e01d6;

        public static int date_minutes_ago = 0x7f0e01d7;

        public static int date_placeholder = 0x7f0e01d8;

        public static int date_yesterday = 0x7f0e01d9;

        public static int delete = 0x7f0e01dc;

        public static int desktop_only = 0x7f0e01dd;

        public static int discard = 0x7f0e01de;

        public static int discard_changes_title = 0x7f0e01df;

        public static int due_overdue_word = 0x7f0e01e1;

        public static int due_today_word = 0x7f0e01e2;

        public static int edit = 0x7f0e01e3;

        public static int editor_hint = 0x7f0e01e4;

        public static int embed_base_card = 0x7f0e01e5;

        public static int embed_canvas_card = 0x7f0e01e6;

        public static int empty_base = 0x7f0e01e7;

        public static int empty_folder = 0x7f0e01e8;

        public static int empty_table = 0x7f0e01e9;

        public static int err_auth = 0x7f0e01ea;

        public static int err_certificate = 0x7f0e01eb;

        public static int err_exists = 0x7f0e01ec;

        public static int err_file_op = 0x7f0e01ed;

        public static int err_network = 0x7f0e01ee;

        public static int err_no_remote = 0x7f0e01ef;

        public static int err_not_empty = 0x7f0e01f0;

        public static int err_rejected = 0x7f0e01f1;

        public static int err_sync_failed = 0x7f0e01f2;

        public static int export_failed = 0x7f0e01f3;

        public static int export_zip = 0x7f0e01f4;

        public static int exported = 0x7f0e01f5;

        public static int feature_audio = 0x7f0e01f6;

        public static int feature_audio_sub = 0x7f0e01f7;

        public static int feature_cards = 0x7f0e01f8;

        public static int feature_cards_sub = 0x7f0e01f9;

        public static int feature_off = 0x7f0e01fa;

        public static int feature_tasks = 0x7f0e01fb;

        public static int feature_tasks_sub = 0x7f0e01fc;

        public static int file_captured = 0x7f0e01fd;

        public static int find = 0x7f0e01fe;

        public static int find_next = 0x7f0e01ff;

        public static int find_prev = 0x7f0e0200;

        public static int first_run_body = 0x7f0e0201;

        public static int first_run_computer = 0x7f0e0202;

        public static int first_run_computer_body = 0x7f0e0203;

        public static int first_run_fresh = 0x7f0e0204;

        public static int first_run_fresh_body = 0x7f0e0205;

        public static int first_run_title = 0x7f0e0206;

        public static int first_run_zip = 0x7f0e0207;

        public static int first_run_zip_body = 0x7f0e0208;

        public static int first_run_zip_pick = 0x7f0e0209;

        public static int fmt_bar_hint = 0x7f0e020a;

        public static int fmt_bar_pin = 0x7f0e020b;

        public static int fmt_bar_reset = 0x7f0e020c;

        public static int fmt_bar_unpin = 0x7f0e020d;

        public static int fmt_bold = 0x7f0e020e;

        public static int fmt_camera = 0x7f0e020f;

        public static int fmt_code = 0x7f0e0210;

        public static int fmt_code_block = 0x7f0e0211;

        public static int fmt_date = 0x7f0e0212;

        public static int fmt_heading = 0x7f0e0213;

        public static int fmt_image = 0x7f0e0214;

        public static int fmt_indent = 0x7f0e0215;

        public static int fmt_italic = 0x7f0e0216;

        public static int fmt_link = 0x7f0e0217;

        public static int fmt_list = 0x7f0e0218;

        public static int fmt_more = 0x7f0e0219;

        public static int fmt_numbered = 0x7f0e021a;

        public static int fmt_outdent = 0x7f0e021b;

        public static int fmt_quote = 0x7f0e021c;

        public static int fmt_record_here = 0x7f0e021d;

        public static int fmt_rule = 0x7f0e021e;

        public static int fmt_scan = 0x7f0e021f;

        public static int fmt_strike = 0x7f0e0220;

        public static int fmt_table = 0x7f0e0221;

        public static int fmt_task = 0x7f0e0222;

        public static int fmt_time = 0x7f0e0223;

        public static int folder_read_failed = 0x7f0e0224;

        public static int from_template = 0x7f0e0225;

        public static int git_branch = 0x7f0e0226;

        public static int git_clone = 0x7f0e0227;

        public static int git_lfs_warning = 0x7f0e0228;

        public static int git_merge_message = 0x7f0e0229;

        public static int git_save_message = 0x7f0e022a;

        public static int git_side_label = 0x7f0e022b;

        public static int git_submodule_warning = 0x7f0e022c;

        public static int git_token = 0x7f0e022d;

        public static int git_url = 0x7f0e022e;

        public static int git_user = 0x7f0e022f;

        public static int grade_again = 0x7f0e0230;

        public static int grade_easy = 0x7f0e0231;

        public static int grade_good = 0x7f0e0232;

        public static int grade_hard = 0x7f0e0233;

        public static int help = 0x7f0e0234;

        public static int help_page = 0x7f0e0235;

        public static int home_jot = 0x7f0e0236;

        public static int home_record = 0x7f0e0237;

        public static int import_failed = 0x7f0e0238;

        public static int import_zip = 0x7f0e0239;

        public static int imported = 0x7f0e023a;

        public static int interval_again = 0x7f0e023d;

        public static int keep_editing = 0x7f0e023e;

        public static int keep_writing = 0x7f0e023f;

        public static int keyboard_suggestions = 0x7f0e0240;

        public static int keyboard_suggestions_sub = 0x7f0e0241;

        public static int kind_lnc = 0x7f0e0242;

        public static int kind_lnh = 0x7f0e0243;

        public static int kind_lns = 0x7f0e0244;

        public static int language_system = 0x7f0e0245;

        public static int link_missing = 0x7f0e0246;

        public static int lock_after = 0x7f0e0247;

        public static int lock_immediately = 0x7f0e0248;

        public static int marker_1 = 0x7f0e028b;

        public static int marker_2 = 0x7f0e028c;

        public static int marker_3 = 0x7f0e028d;

        public static int marker_4 = 0x7f0e028e;

        public static int marker_5 = 0x7f0e028f;

        public static int marker_6 = 0x7f0e0290;

        public static int mic_denied = 0x7f0e0291;

        public static int more = 0x7f0e0292;

        public static int move_here = 0x7f0e0293;

        public static int move_to = 0x7f0e0294;

        public static int new_board = 0x7f0e0296;

        public static int new_folder = 0x7f0e0297;

        public static int new_note = 0x7f0e0298;

        public static int new_row = 0x7f0e0299;

        public static int new_secure = 0x7f0e029a;

        public static int new_task = 0x7f0e029b;

        public static int newer_board = 0x7f0e029c;

        public static int newer_table = 0x7f0e029d;

        public static int no_app_opens = 0x7f0e029e;

        public static int no_browser_page = 0x7f0e029f;

        public static int no_cards_due = 0x7f0e02a0;

        public static int no_templates = 0x7f0e02a1;

        public static int note_name = 0x7f0e02a3;

        public static int note_too_large = 0x7f0e02a4;

        public static int notebook_empty = 0x7f0e02a5;

        public static int notebook_hint = 0x7f0e02a6;

        public static int notebook_run = 0x7f0e02a7;

        public static int notebook_truncated = 0x7f0e02a8;

        public static int on_demand_large = 0x7f0e02a9;

        public static int on_demand_large_sub = 0x7f0e02aa;

        public static int open_editing = 0x7f0e02ab;

        public static int open_notes_in = 0x7f0e02ac;

        public static int open_reading = 0x7f0e02ad;

        public static int open_tasks_all = 0x7f0e02ae;

        public static int open_tasks_fewer = 0x7f0e02af;

        public static int open_tasks_none = 0x7f0e02b0;

        public static int open_tasks_title = 0x7f0e02b1;

        public static int open_tasks_today = 0x7f0e02b2;

        public static int open_with = 0x7f0e02b3;

        public static int outgoing_links = 0x7f0e02b4;

        public static int outline_title = 0x7f0e02b5;

        public static int pane_pick = 0x7f0e02b6;

        public static int pause = 0x7f0e02b7;

        public static int pin_add = 0x7f0e02b8;

        public static int pin_capture = 0x7f0e02b9;

        public static int pin_capture_sub = 0x7f0e02ba;

        public static int pin_capture_unsupported = 0x7f0e02bb;

        public static int pin_remove = 0x7f0e02bc;

        public static int pinned_section = 0x7f0e02bd;

        public static int play = 0x7f0e02be;

        public static int priority_0 = 0x7f0e02bf;

        public static int priority_1 = 0x7f0e02c0;

        public static int priority_2 = 0x7f0e02c1;

        public static int priority_3 = 0x7f0e02c2;

        public static int priority_4 = 0x7f0e02c3;

        public static int privacy = 0x7f0e02c4;

        public static int progress_of = 0x7f0e02c5;

        public static int props_add = 0x7f0e02c6;

        public static int props_empty = 0x7f0e02c7;

        public static int props_item_add = 0x7f0e02c8;

        public static int props_key = 0x7f0e02c9;

        public static int props_key_duplicate = 0x7f0e02ca;

        public static int props_key_invalid = 0x7f0e02cb;

        public static int props_kind_checkbox = 0x7f0e02cc;

        public static int props_kind_date = 0x7f0e02cd;

        public static int props_kind_list = 0x7f0e02ce;

        public static int props_kind_number = 0x7f0e02cf;

        public static int props_kind_text = 0x7f0e02d0;

        public static int props_nested_hint = 0x7f0e02d1;

        public static int props_title = 0x7f0e02d2;

        public static int props_value = 0x7f0e02d3;

        public static int provider_other = 0x7f0e02d4;

        public static int qr_access_hint = 0x7f0e02d5;

        public static int qr_corrupt = 0x7f0e02d6;

        public static int qr_newer = 0x7f0e02d7;

        public static int qr_not_repo = 0x7f0e02d8;

        public static int qr_password = 0x7f0e02d9;

        public static int qr_unavailable = 0x7f0e02da;

        public static int qr_wrong_password = 0x7f0e02db;

        public static int quick_capture = 0x7f0e02dc;

        public static int read = 0x7f0e02df;

        public static int recent_notes = 0x7f0e02e0;

        public static int record_files = 0x7f0e02e1;

        public static int record_voice = 0x7f0e02e2;

        public static int recording_channel = 0x7f0e02e3;

        public static int recording_discard_confirm = 0x7f0e02e4;

        public static int recording_elapsed = 0x7f0e02e5;

        public static int recording_finish = 0x7f0e02e6;

        public static int recording_now = 0x7f0e02e7;

        public static int recording_paused = 0x7f0e02e8;

        public static int recording_resume = 0x7f0e02e9;

        public static int recording_saved = 0x7f0e02ea;

        public static int recording_saved_note = 0x7f0e02eb;

        public static int recording_state_on = 0x7f0e02ec;

        public static int recording_state_paused = 0x7f0e02ed;

        public static int recur_daily = 0x7f0e02ee;

        public static int recur_every_days = 0x7f0e02ef;

        public static int recur_every_months = 0x7f0e02f0;

        public static int recur_every_weeks = 0x7f0e02f1;

        public static int recur_every_years = 0x7f0e02f2;

        public static int recur_monthly = 0x7f0e02f3;

        public static int recur_none = 0x7f0e02f4;

        public static int recur_weekly = 0x7f0e02f5;

        public static int recur_yearly = 0x7f0e02f6;

        public static int redo = 0x7f0e02f7;

        public static int reminders_title = 0x7f0e02f8;

        public static int rename = 0x7f0e02f9;

        public static int replace = 0x7f0e02fa;

        public static int replace_all = 0x7f0e02fb;

        public static int replace_show = 0x7f0e02fc;

        public static int replace_with = 0x7f0e02fd;

        public static int repo_private = 0x7f0e02fe;

        public static int repos_empty = 0x7f0e02ff;

        public static int repos_search = 0x7f0e0300;

        public static int reveal = 0x7f0e0301;

        public static int review_cards = 0x7f0e0302;

        public static int save_failed = 0x7f0e0303;

        public static int save_token = 0x7f0e0304;

        public static int scan_qr = 0x7f0e0305;

        public static int scan_reading = 0x7f0e0306;

        public static int scan_unavailable = 0x7f0e0307;

        public static int search = 0x7f0e0308;

        public static int search_clear_query = 0x7f0e0309;

        public static int search_create_note = 0x7f0e030a;

        public static int search_failed = 0x7f0e030b;

        public static int search_files = 0x7f0e030c;

        public static int search_filter_any = 0x7f0e030d;

        public static int search_filter_folder = 0x7f0e030e;

        public static int search_filter_kind = 0x7f0e030f;

        public static int search_filter_period = 0x7f0e0310;

        public static int search_filter_tag = 0x7f0e0311;

        public static int search_in_text = 0x7f0e0312;

        public static int search_kind_daily = 0x7f0e0313;

        public static int search_kind_note = 0x7f0e0314;

        public static int search_kind_package = 0x7f0e0315;

        public static int search_limit = 0x7f0e0316;

        public static int search_nothing = 0x7f0e0318;

        public static int search_period_month = 0x7f0e0319;

        public static int search_period_week = 0x7f0e031a;

        public static int search_period_year = 0x7f0e031b;

        public static int search_recent = 0x7f0e031c;

        public static int search_recent_clear = 0x7f0e031d;

        public static int search_space_hint = 0x7f0e031e;

        public static int section_collapse = 0x7f0e031f;

        public static int section_expand = 0x7f0e0320;

        public static int section_files = 0x7f0e0321;

        public static int secure_explain = 0x7f0e0322;

        public static int secure_mismatch = 0x7f0e0323;

        public static int secure_new_explain = 0x7f0e0324;

        public static int secure_new_name = 0x7f0e0325;

        public static int secure_open = 0x7f0e0326;

        public static int secure_passphrase = 0x7f0e0327;

        public static int secure_repeat = 0x7f0e0328;

        public static int secure_screen = 0x7f0e0329;

        public static int secure_screen_sub = 0x7f0e032a;

        public static int secure_wrong = 0x7f0e032b;

        public static int settings_appearance = 0x7f0e032d;

        public static int settings_editor = 0x7f0e032e;

        public static int settings_features = 0x7f0e032f;

        public static int settings_language = 0x7f0e0330;

        public static int settings_quick_capture = 0x7f0e0331;

        public static int settings_theme = 0x7f0e0332;

        public static int settings_title = 0x7f0e0333;

        public static int share_as_pdf = 0x7f0e0334;

        public static int share_as_text = 0x7f0e0335;

        public static int share_empty = 0x7f0e0336;

        public static int share_failed = 0x7f0e0337;

        public static int share_label = 0x7f0e0338;

        public static int share_note = 0x7f0e0339;

        public static int show_answer = 0x7f0e033a;

        public static int sort_by = 0x7f0e033c;

        public static int sort_created = 0x7f0e033d;

        public static int sort_modified = 0x7f0e033e;

        public static int sort_name = 0x7f0e033f;

        public static int space_local = 0x7f0e0340;

        public static int space_name = 0x7f0e0341;

        public static int space_new_empty = 0x7f0e0342;

        public static int space_remove = 0x7f0e0343;

        public static int space_remove_anyway = 0x7f0e0344;

        public static int space_remove_current = 0x7f0e0345;

        public static int space_remove_git = 0x7f0e0346;

        public static int space_remove_kept = 0x7f0e0347;

        public static int space_remove_local = 0x7f0e0348;

        public static int space_remove_only = 0x7f0e0349;

        public static int space_sync_remove = 0x7f0e034a;

        public static int spaces_bring = 0x7f0e034b;

        public static int spaces_title = 0x7f0e034c;

        public static int stop = 0x7f0e0351;

        public static int sync_author = 0x7f0e0353;

        public static int sync_author_none = 0x7f0e0354;

        public static int sync_exit_cloud_body = 0x7f0e0355;

        public static int sync_exit_git_body = 0x7f0e0356;

        public static int sync_exit_local = 0x7f0e0357;

        public static int sync_exit_local_body = 0x7f0e0358;

        public static int sync_explain = 0x7f0e0359;

        public static int sync_just_now = 0x7f0e035a;

        public static int sync_last_failed = 0x7f0e035b;

        public static int sync_last_ok = 0x7f0e035c;

        public static int sync_no_account = 0x7f0e035d;

        public static int sync_no_repo = 0x7f0e035e;

        public static int sync_nothing_new = 0x7f0e035f;

        public static int sync_nothing_set_up = 0x7f0e0360;

        public static int sync_now = 0x7f0e0361;

        public static int sync_title = 0x7f0e0362;

        public static int tab_calendar = 0x7f0e0364;

        public static int tab_home = 0x7f0e0365;

        public static int tab_review = 0x7f0e0366;

        public static int tab_search = 0x7f0e0367;

        public static int tab_tasks = 0x7f0e0368;

        public static int table_truncated = 0x7f0e0369;

        public static int tag_expand = 0x7f0e036a;

        public static int tag_notes_empty = 0x7f0e036b;

        public static int tags_empty = 0x7f0e036c;

        public static int tags_title = 0x7f0e036d;

        public static int task_archive = 0x7f0e036e;

        public static int task_assignees = 0x7f0e036f;

        public static int task_checklist = 0x7f0e0370;

        public static int task_delete_confirm = 0x7f0e0371;

        public static int task_deps = 0x7f0e0372;

        public static int task_due = 0x7f0e0373;

        public static int task_due_clear = 0x7f0e0374;

        public static int task_due_none = 0x7f0e0375;

        public static int task_due_on = 0x7f0e0376;

        public static int task_effort = 0x7f0e0377;

        public static int task_fields = 0x7f0e0378;

        public static int task_files_count = 0x7f0e0379;

        public static int task_gone = 0x7f0e037a;

        public static int task_has_note = 0x7f0e037b;

        public static int task_marker = 0x7f0e037c;

        public static int task_note = 0x7f0e037d;

        public static int task_note_edit = 0x7f0e037e;

        public static int task_note_none = 0x7f0e037f;

        public static int task_note_write = 0x7f0e0380;

        public static int task_overdue_on = 0x7f0e0381;

        public static int task_percent = 0x7f0e0382;

        public static int task_priority = 0x7f0e0383;

        public static int task_recurrence = 0x7f0e0384;

        public static int task_schedule = 0x7f0e0385;

        public static int task_tags = 0x7f0e0386;

        public static int task_title_hint = 0x7f0e0387;

        public static int template_fields_hint = 0x7f0e0388;

        public static int template_fields_title = 0x7f0e0389;

        public static int text_size = 0x7f0e038b;

        public static int theme_dark = 0x7f0e038c;

        public static int theme_light = 0x7f0e038d;

        public static int theme_system = 0x7f0e038e;

        public static int third_party = 0x7f0e038f;

        public static int tile_add_manually = 0x7f0e0390;

        public static int tile_already_added = 0x7f0e0391;

        public static int today = 0x7f0e0392;

        public static int token_description_phone = 0x7f0e0393;

        public static int token_label_phone = 0x7f0e0394;

        public static int token_lost = 0x7f0e0395;

        public static int token_saved = 0x7f0e0396;

        public static int transcribe = 0x7f0e0399;

        public static int transcribe_downloading = 0x7f0e039a;

        public static int transcribe_empty = 0x7f0e039b;

        public static int transcribe_failed = 0x7f0e039c;

        public static int transcribe_no_language = 0x7f0e039d;

        public static int transcribing = 0x7f0e039e;

        public static int trash_confirm = 0x7f0e039f;

        public static int trash_delete_forever = 0x7f0e03a0;

        public static int trash_delete_forever_confirm = 0x7f0e03a1;

        public static int trash_empty_action = 0x7f0e03a2;

        public static int trash_empty_confirm = 0x7f0e03a3;

        public static int trash_folder_confirm = 0x7f0e03a4;

        public static int trash_hint = 0x7f0e03a5;

        public static int trash_none = 0x7f0e03a6;

        public static int trash_restore = 0x7f0e03a7;

        public static int trash_restored = 0x7f0e03a8;

        public static int trash_title = 0x7f0e03a9;

        public static int undo = 0x7f0e03aa;

        public static int unlock = 0x7f0e03ab;

        public static int unlock_title = 0x7f0e03ac;

        public static int view_as_text = 0x7f0e03ad;

        public static int welcome_body = 0x7f0e03ae;

        public static int welcome_code = 0x7f0e03af;

        public static int welcome_computer = 0x7f0e03b0;

        public static int welcome_core = 0x7f0e03b1;

        public static int welcome_desktop = 0x7f0e03b2;

        public static int welcome_diagrams = 0x7f0e03b3;

        public static int welcome_edit_hint = 0x7f0e03b4;

        public static int welcome_list_1 = 0x7f0e03b5;

        public static int welcome_list_2 = 0x7f0e03b6;

        public static int welcome_list_3 = 0x7f0e03b7;

        public static int welcome_lists = 0x7f0e03b8;

        public static int welcome_math = 0x7f0e03b9;

        public static int welcome_phone = 0x7f0e03ba;

        public static int welcome_task_done = 0x7f0e03bb;

        public static int welcome_task_open = 0x7f0e03bc;

        public static int welcome_tasks = 0x7f0e03bd;

        public static int widget_mark_done = 0x7f0e03be;

        public static int widget_pending = 0x7f0e03bf;

        public static int wifi_only = 0x7f0e03c0;

        public static int wifi_only_sub = 0x7f0e03c1;
        public static int account_host = 0x7f0e03c2;

        public static int account_open_tokens = 0x7f0e03c3;

        public static int account_save = 0x7f0e03c4;

        public static int account_token = 0x7f0e03c5;

        public static int account_username = 0x7f0e03c6;

        public static int accounts = 0x7f0e03c7;

        public static int action_back = 0x7f0e03c8;

        public static int action_save = 0x7f0e03c9;

        public static int apply = 0x7f0e03ca;

        public static int author_none = 0x7f0e03cb;

        public static int backup_done = 0x7f0e03cc;

        public static int backup_every_days = 0x7f0e03cd;

        public static int backup_manual = 0x7f0e03ce;

        public static int backup_none = 0x7f0e03cf;

        public static int backup_save_now = 0x7f0e03d0;

        public static int board_empty = 0x7f0e03d1;

        public static int board_move_to = 0x7f0e03d2;

        public static int browse_repos = 0x7f0e03d3;

        public static int button_edit = 0x7f0e03d4;

        public static int button_sync = 0x7f0e03d5;

        public static int calendar_back = 0x7f0e03d6;

        public static int calendar_today = 0x7f0e03d7;

        public static int cancel = 0x7f0e03d8;

        public static int cd_mais = 0x7f0e03d9;

        public static int clear = 0x7f0e03da;

        public static int clone = 0x7f0e03db;

        public static int clone_repository = 0x7f0e03dc;

        public static int cloud_beta_end_later = 0x7f0e03dd;

        public static int cloud_beta_end_plans = 0x7f0e03de;

        public static int cloud_health_dismiss = 0x7f0e03df;

        public static int cloud_news_dismiss = 0x7f0e03e0;

        public static int cloud_notice_dismiss = 0x7f0e03e1;

        public static int cloud_notice_update = 0x7f0e03e2;

        public static int cloud_recovery_ack_continue = 0x7f0e03e3;

        public static int cloud_recovery_blocked_dismiss = 0x7f0e03e4;

        public static int cloud_recovery_entered_dismiss = 0x7f0e03e5;

        public static int cloud_recovery_later = 0x7f0e03e6;

        public static int cloud_removal_pending_short = 0x7f0e03e7;

        public static int cmd_enter = 0x7f0e03e8;

        public static int cmd_follow = 0x7f0e03e9;

        public static int cmd_stop_pair = 0x7f0e03ea;

        public static int colors_dynamic = 0x7f0e03eb;

        public static int conflict_copies = 0x7f0e03ec;

        public static int conflict_copy = 0x7f0e03ed;

        public static int conflict_original = 0x7f0e03ee;

        public static int conflict_show_diff = 0x7f0e03ef;

        public static int connect = 0x7f0e03f0;

        public static int connect_repo = 0x7f0e03f1;

        public static int create = 0x7f0e03f2;

        public static int create_token_link = 0x7f0e03f3;

        public static int daily_default_folder = 0x7f0e03f4;

        public static int daily_folder_label = 0x7f0e03f5;

        public static int daily_folder_title = 0x7f0e03f6;

        public static int drive_menu_trash = 0x7f0e03f7;

        public static int drive_menu_unfollow = 0x7f0e03f8;

        public static int err_no_account = 0x7f0e03f9;

        public static int error_auth = 0x7f0e03fa;

        public static int first_run_cloud_by_url = 0x7f0e03fb;

        public static int first_run_fresh_action = 0x7f0e03fc;

        public static int first_run_scan_qr = 0x7f0e03fd;

        public static int first_run_zip_action = 0x7f0e03fe;

        public static int git_repo_url = 0x7f0e03ff;

        public static int git_token_optional = 0x7f0e0400;

        public static int git_username_optional = 0x7f0e0401;

        public static int go_library = 0x7f0e0402;

        public static int link_btn = 0x7f0e0403;

        public static int lock_after_minutes = 0x7f0e0404;

        public static int log_title = 0x7f0e0405;

        public static int note_cannot_open = 0x7f0e0406;

        public static int note_cd = 0x7f0e0407;

        public static int open_external = 0x7f0e0408;

        public static int open_in_edit = 0x7f0e0409;

        public static int open_in_read = 0x7f0e040a;

        public static int open_source_licences = 0x7f0e040b;

        public static int open_token_page = 0x7f0e040c;

        public static int properties_title = 0x7f0e040d;

        public static int props_item_remove = 0x7f0e040e;

        public static int ralvaza_empty = 0x7f0e040f;

        public static int ralvaza_title = 0x7f0e0410;

        public static int remove = 0x7f0e0411;

        public static int replace_one = 0x7f0e0412;

        public static int repo_public = 0x7f0e0413;

        public static int repos_filter_placeholder = 0x7f0e0414;

        public static int repos_title = 0x7f0e0415;

        public static int repository_url = 0x7f0e0416;

        public static int save = 0x7f0e0417;

        public static int search_more = 0x7f0e0418;

        public static int share = 0x7f0e0419;

        public static int space_clone = 0x7f0e041a;

        public static int space_remove_discard = 0x7f0e041b;

        public static int space_remove_title = 0x7f0e041c;

        public static int spaces_by_address = 0x7f0e041d;

        public static int spaces_create_empty = 0x7f0e041e;

        public static int spaces_pairing_code = 0x7f0e041f;

        public static int spaces_qr_off = 0x7f0e0420;

        public static int spaces_remove = 0x7f0e0421;

        public static int spaces_rename = 0x7f0e0422;

        public static int spaces_scan_qr = 0x7f0e0423;

        public static int sync_exit_cloud_open = 0x7f0e0424;

        public static int tab_author = 0x7f0e0425;

        public static int template_title = 0x7f0e0426;

        public static int token = 0x7f0e0427;

        public static int trashed_from_n_folder = 0x7f0e0428;

        public static int username_for_token = 0x7f0e0429;

        public static int version = 0x7f0e042a;

    }

    public static final class style {
        private style() {}

        public static int Theme_RalvaZa = 0x7f0f010e;

        public static int Theme_RalvaZa_Quick = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f110000;

        public static int data_extraction_rules = 0x7f110001;

        public static int file_paths = 0x7f110002;

        public static int locales_config = 0x7f110003;

        public static int shortcuts = 0x7f110004;

        public static int widget_quick_info = 0x7f110005;
    }
}
