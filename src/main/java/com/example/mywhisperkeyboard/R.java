package com.example.mywhisperkeyboard;

public final class R {

    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_settings = 2131427356;
        public static int dvorak_keyboard_view = 2131427373;
        public static int emoji_keyboard_view = 2131427374;
        public static int keyboard_layout = 2131427377;
        public static int left_handed_keyboard_view = 2131427378;
        public static int left_handed_symbols_keyboard_view = 2131427379;
        public static int preview_bar_layout = 2131427454;
        public static int quick_actions_bar = 2131427455;
        public static int qwerty_keyboard_view = 2131427456;
        public static int right_handed_keyboard_view = 2131427457;
        public static int stats_overview = 2131427461;
        public static int suggestion_bar = 2131427462;
        public static int symbols_keyboard_view = 2131427464;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_ai_ask = 2131165318;
        public static int ic_ai_dictation = 2131165319;
        public static int ic_ai_field = 2131165320;
        public static int ic_ai_history = 2131165321;
        public static int ic_ai_page = 2131165322;
        public static int ic_ai_project = 2131165323;
        public static int ic_ai_summary = 2131165324;
        public static int ic_ai_todo = 2131165325;
        public static int ic_arrow_left = 2131165327;
        public static int ic_arrow_right = 2131165328;
        public static int ic_attach = 2131165329;
        public static int ic_backspace = 2131165330;
        public static int ic_board_radio = 2131165331;
        public static int ic_camera = 2131165338;
        public static int ic_check_text = 2131165339;
        public static int ic_close = 2131165342;
        public static int ic_copy = 2131165343;
        public static int ic_cut = 2131165344;
        public static int ic_echo = 2131165345;
        public static int ic_emoji = 2131165346;
        public static int ic_enter = 2131165347;
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int ic_mic = 2131165355;
        public static int ic_paste = 2131165360;
        public static int ic_read_aloud = 2131165361;
        public static int ic_read_aloud_play = 2131165362;
        public static int ic_read_aloud_stop = 2131165363;
        public static int ic_read_aloud_summary = 2131165364;
        public static int ic_refine = 2131165365;
        public static int ic_select_all = 2131165367;
        public static int ic_send = 2131165368;
        public static int ic_settings = 2131165369;
        public static int ic_shift = 2131165370;
        public static int ic_shortcut_todo = 2131165371;
        public static int ic_skip_end = 2131165372;
        public static int ic_skip_start = 2131165373;
        public static int ic_spacebar = 2131165374;
        public static int ic_stat_read_aloud = 2131165375;
        public static int ic_tab = 2131165376;
        public static int ic_transcribe = 2131165377;
        public static int key_bg_action = 2131165378;
        public static int key_bg_control = 2131165379;
        public static int key_bg_letter = 2131165380;
        public static int key_bg_space = 2131165381;
        public static int key_bg_sym_bracket = 2131165382;
        public static int key_bg_sym_math = 2131165383;
        public static int key_bg_sym_punct = 2131165384;
        public static int long_press_hint = 2131165385;
        public static int preview_cursor = 2131165535;
        public static int ic_keyboard = 2131165348;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int keyboard_bottom_padding = 2131099808;
        public static int key_text_size = 2131099807;
        public static int key_min_height = 2131099806;
        public static int key_margin = 2131099805;
        public static int number_key_text_size = 2131100440;
        public static int number_key_min_height = 2131100439;
        public static int suggestion_row_height = 2131100446;
        public static int suggestion_text_size = 2131100447;
        public static int suggestion_text_size_best = 2131100448;
        public static int quick_action_height = 2131100445;
        public static int quick_action_divider_height = 2131100444;

        public static int preview_text_size = 2131100443;
        public static int preview_button_size = 2131100442;
        public static int panel_bottom_padding = 2131100441;
    }

    public static final class id {
        private id() {
        }

        public static int your_data_rows = 2131231349;
        public static int voice_meter = 2131231343;
        public static int voice_input_view = 2131231342;
        public static int version_text = 2131231334;
        public static int transcript_history_button = 2131231320;
        public static int toggle_keyboard_button = 2131231315;
        public static int symbols_number_row = 2131231265;
        public static int cut = 2131230866;
        public static int toggle_symbols_button = 2131231316;
        public static int toggle_alpha_button = 2131231314;
        public static int todo_list_button = 2131231312;
        public static int test_connection_button = 2131231291;
        public static int tab_voice = 2131231277;
        public static int tab_typing = 2131231276;
        public static int tab_read_aloud = 2131231275;
        public static int tab_files = 2131231274;
        public static int tab_data = 2131231273;
        public static int tab_dashboard = 2131231272;
        public static int symbols_tab_button = 2131231268;
        public static int symbols_transcribe_button = 2131231269;
        public static int symbols_undo_button = 2131231270;
        public static int symbols_space_button = 2131231267;
        public static int symbols_send_button = 2131231266;
        public static int symbols_keyboard_view = 2131231264;
        public static int symbols_emoji_button = 2131231263;
        public static int symbols_backspace_button = 2131231262;
        public static int switch_voice_sounds = 2131231261;
        public static int switch_touch_model = 2131231260;
        public static int switch_telemetry = 2131231259;
        public static int switch_sound = 2131231258;
        public static int switch_silence_gate = 2131231257;
        public static int switch_sentence_check = 2131231256;
        public static int switch_preview_bar = 2131231255;
        public static int switch_number_row = 2131231254;
        public static int switch_keyboard_first = 2131231253;
        public static int switch_key_hints = 2131231252;
        public static int switch_haptic = 2131231251;
        public static int switch_grammar_rules = 2131231250;
        public static int switch_glide_trail = 2131231249;
        public static int switch_glide = 2131231248;
        public static int switch_composing = 2131231247;
        public static int switch_clip_history = 2131231246;
        public static int switch_boundary_model = 2131231245;
        public static int switch_autocomplete = 2131231244;
        public static int switch_auto_correct_aggressive = 2131231243;
        public static int switch_auto_correct = 2131231242;
        public static int switch_alternates = 2131231241;
        public static int switch_address_memory = 2131231240;
        public static int suggestion_bar = 2131231239;
        public static int suggestion_3 = 2131231238;
        public static int suggestion_2 = 2131231237;
        public static int suggestion_1 = 2131231236;
        public static int status_text = 2131231231;
        public static int stats_words = 2131231228;
        public static int stats_wpm = 2131231229;
        public static int stats_voice = 2131231227;
        public static int stats_time = 2131231226;
        public static int stats_suggestions = 2131231225;
        public static int stats_since = 2131231224;
        public static int stats_pager_host = 2131231223;
        public static int stats_note = 2131231222;
        public static int stats_headline = 2131231221;
        public static int stats_empty = 2131231220;
        public static int stats_dots = 2131231219;
        public static int stats_details = 2131231217;
        public static int stats_dictated = 2131231218;
        public static int stats_corrections = 2131231216;
        public static int stats_clean = 2131231215;
        public static int stats_chars = 2131231214;
        public static int stats_card = 2131231213;
        public static int stats_backspaces = 2131231212;
        public static int speech_threads_button = 2131231196;
        public static int speech_provider_button = 2131231195;
        public static int speech_models_button = 2131231194;
        public static int speech_keep_button = 2131231193;
        public static int speech_bench_progress_text = 2131231192;
        public static int speech_bench_progress = 2131231191;
        public static int speech_bench_button = 2131231190;
        public static int space_button = 2131231187;
        public static int shift_button = 2131231175;
        public static int settings_tabs = 2131231174;
        public static int send_button = 2131231173;
        public static int save_button = 2131231149;
        public static int righty_transcribe_button = 2131231146;
        public static int righty_toggle_symbols_button = 2131231145;
        public static int righty_space_button = 2131231144;
        public static int righty_shift_button = 2131231143;
        public static int righty_send_button = 2131231142;
        public static int righty_expand_button = 2131231141;
        public static int righty_emoji_button = 2131231140;
        public static int righty_backspace_button = 2131231139;
        public static int right_handed_keyboard_view = 2131231136;
        public static int refine_history_button = 2131231131;
        public static int recordings_keep_button = 2131231129;
        public static int read_aloud_rows = 2131231128;
        public static int radio_righty = 2131231126;
        public static int radio_qwerty = 2131231125;
        public static int radio_lefty = 2131231124;
        public static int radio_dvorak = 2131231123;
        public static int qwerty_transcribe_button = 2131231121;
        public static int qwerty_toggle_symbols_button = 2131231120;
        public static int qwerty_space_button = 2131231119;
        public static int qwerty_shift_button = 2131231118;
        public static int qwerty_send_button = 2131231117;
        public static int qwerty_number_row = 2131231116;
        public static int qwerty_keyboard_view = 2131231115;
        public static int qwerty_emoji_button = 2131231114;
        public static int qwerty_backspace_button = 2131231113;
        public static int projects_button = 2131231112;
        public static int privacy_policy_button = 2131231109;
        public static int preview_text = 2131231108;
        public static int mic_button = 2131231027;
        public static int llm_test_button = 2131230998;
        public static int lefty_transcribe_button = 2131230991;
        public static int lefty_toggle_symbols_button = 2131230990;
        public static int lefty_symbols_undo_button = 2131230989;
        public static int lefty_symbols_toggle_alpha_button = 2131230988;
        public static int lefty_symbols_tab_button = 2131230987;
        public static int lefty_symbols_space_button = 2131230986;
        public static int lefty_symbols_send_button = 2131230985;
        public static int lefty_symbols_number_row = 2131230984;
        public static int lefty_symbols_backspace_button = 2131230983;
        public static int lefty_space_button = 2131230982;
        public static int lefty_shift_button = 2131230981;
        public static int lefty_send_button = 2131230980;
        public static int lefty_expand_button = 2131230979;
        public static int lefty_emoji_button = 2131230978;
        public static int lefty_backspace_button = 2131230977;
        public static int left_handed_symbols_keyboard_view = 2131230976;
        public static int left_handed_keyboard_view = 2131230975;
        public static int keyboard_layout_radio_group = 2131230970;
        public static int history_keep_button = 2131230952;
        public static int haptic_strength_button = 2131230948;
        public static int files_panel = 2131230925;
        public static int field_comma_key = 2131230924;
        public static int emoji_toggle_alpha_button = 2131230914;
        public static int emoji_space_button = 2131230913;
        public static int emoji_send_button = 2131230912;
        public static int emoji_keyboard_view = 2131230911;
        public static int emoji_grid = 2131230910;
        public static int emoji_category_row = 2131230909;
        public static int emoji_backspace_button = 2131230908;
        public static int dvorak_transcribe_button = 2131230899;
        public static int dvorak_space_button = 2131230898;
        public static int dvorak_send_button = 2131230897;
        public static int dvorak_number_row = 2131230896;
        public static int dvorak_keyboard_view = 2131230895;
        public static int dvorak_emoji_button = 2131230894;
        public static int dvorak_backspace_button = 2131230893;
        public static int dashboard_charts = 2131230867;
        public static int color_picker_row = 2131230853;
        public static int clear_preview_button = 2131230847;
        public static int camera_button = 2131230833;
        public static int btn_settings = 2131230831;
        public static int btn_select_all = 2131230830;
        public static int btn_refine = 2131230829;
        public static int btn_read_aloud = 2131230828;
        public static int btn_paste = 2131230827;
        public static int btn_enter = 2131230826;
        public static int btn_echo = 2131230825;
        public static int btn_cut = 2131230824;
        public static int btn_cursor_start = 2131230823;
        public static int btn_cursor_right = 2131230822;
        public static int btn_cursor_left = 2131230821;
        public static int btn_cursor_end = 2131230820;
        public static int btn_copy = 2131230819;
        public static int btn_clear = 2131230818;
        public static int btn_check = 2131230817;
        public static int btn_attach = 2131230816;
        public static int backspace_button = 2131230808;
        public static int autocorrect_count_badge = 2131230807;
        public static int auth_status_text = 2131230802;
        public static int ask_for_key_button = 2131230800;
        public static int api_url_display = 2131230797;
        public static int api_key_edit_text = 2131230796;
        public static int account_portal_button = 2131230768;
    }

    public static final class color {
        private color() {
        }

        public static int file_other = 2131034208;
        public static int file_doc = 2131034206;
        public static int file_audio = 2131034205;
        public static int file_archive = 2131034204;

        public static int purple_500 = 2131034849;
        public static int purple_700 = 2131034850;
        public static int teal_200 = 2131034872;
        public static int teal_700 = 2131034873;
        public static int black = 2131034145;
        public static int white = 2131034876;
        public static int file_image = 2131034207;
        public static int file_video = 2131034209;

        public static int settings_accent = 2131034857;
        public static int settings_bg = 2131034858;
        public static int settings_card = 2131034859;
        public static int settings_card_border = 2131034860;
        public static int settings_divider = 2131034861;
        public static int settings_input_bg = 2131034862;
        public static int settings_row_pressed = 2131034863;
        public static int settings_text = 2131034864;
        public static int settings_text_secondary = 2131034865;
    }

    public static final class bool {
        private bool() {
        }

        public static int settings_two_columns = 2130968582;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
        public static int read_aloud_channel = 2131755201;
        public static int read_screen_description = 2131755202;
        public static int read_screen_label = 2131755203;
        public static int read_screen_summary = 2131755204;
        public static int subtype_label_en_us = 2131755212;
        public static int todo_shortcut_long = 2131755213;
        public static int todo_shortcut_short = 2131755214;
        public static int toggle_symbols_text = 2131755215;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher_round = 2131558401;
        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {
        }

        public static int NumberKey = 2131820858;
        public static int ActionKey = 2131820544;

        public static int DvorakKey = 2131820836;
        public static int SpaceKey = 2131820955;
        public static int ControlKey = 2131820835;
        public static int KeyboardRow = 2131820837;
        public static int Ownword_Dialog = 2131820859;
        public static int Ownword_Dialog_Framework = 2131820860;
        public static int Ownword_Dialog_Material = 2131820861;
        public static int SymBracket = 2131820956;
        public static int SymMath = 2131820957;
        public static int SymPunct = 2131820958;
        public static int Theme_MyWhisperKeyboard = 2131821186;
        public static int Theme_MyWhisperKeyboard_NoActionBar = 2131821187;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131951616;
        public static int file_paths = 2131951617;
        public static int method = 2131951618;
        public static int network_security_config = 2131951619;
        public static int read_screen_service = 2131951620;
        public static int shortcuts = 2131951621;
    }

    public static final class raw {
        private raw() {
        }

        public static int bigrams = 2131689472;
        public static int dictionary = 2131689473;
        public static int lm = 2131689474;
        public static int word_forms = 2131689475;
    }
}
