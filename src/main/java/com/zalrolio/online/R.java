package com.zalrolio.online;

public final class R {
	private R() {
	}

	public static final class anim {
		public static int button_click = 2130771992;
		public static int button_hide_alpha = 2130771993;
		public static int button_show_alpha = 2130771994;
		public static int click = 2130771995;
		public static int fade_in_slide_up = 2130772000;
		public static int fade_in_zoom = 2130772001;
		public static int fade_out_fast = 2130772002;
		public static int fade_out_slow = 2130772003;
		public static int popup_hide = 2130772022;
		public static int popup_hide_notification = 2130772023;
		public static int popup_show = 2130772024;
		public static int popup_show_notification = 2130772025;
		public static int scale = 2130772026;
		public static int slide_from_top = 2130772027;
		public static int slide_in_from_bottom_right = 2130772028;
		public static int slide_in_from_top_left = 2130772029;

		private anim() {
		}
	}

	public static final class animator {
		public static int reduce_size = 2130837542;
		public static int regain_size = 2130837543;

		private animator() {
		}
	}

	public static final class attr {
		public static int arcColor = 2130903099;
		public static int arcWidth = 2130903101;
		public static int clockwise = 2130903267;
		public static int enabled = 2130903481;
		public static int max = 2130903836;
		public static int progress = 2130903978;
		public static int progressColor = 2130903981;
		public static int progressWidth = 2130903982;
		public static int rotation = 2130904049;
		public static int roundEdges = 2130904052;
		public static int seekArcStyle = 2130904067;
		public static int startAngle = 2130904127;
		public static int sweepAngle = 2130904165;
		public static int thumb = 2130904271;
		public static int thumbOffset = 2130904277;
		public static int touchInside = 2130904323;

		private attr() {
		}
	}

	public static final class color {
		public static int black = 2131034145;
		public static int black60 = 2131034146;
		public static int blue = 2131034147;
		public static int car_hp_line = 2131034160;
		public static int colorAccent = 2131034165;
		public static int colorPrimary = 2131034166;
		public static int common_action_bar_splitter = 2131034167;
		public static int common_signin_btn_dark_text_default = 2131034179;
		public static int common_signin_btn_dark_text_disabled = 2131034180;
		public static int common_signin_btn_dark_text_focused = 2131034181;
		public static int common_signin_btn_dark_text_pressed = 2131034182;
		public static int common_signin_btn_default_background = 2131034183;
		public static int common_signin_btn_light_text_default = 2131034184;
		public static int common_signin_btn_light_text_disabled = 2131034185;
		public static int common_signin_btn_light_text_focused = 2131034186;
		public static int common_signin_btn_light_text_pressed = 2131034187;
		public static int default_blue_light = 2131034189;
		public static int default_news_color = 2131034190;
		public static int fuel_line = 2131034238;
		public static int gradient1 = 2131034239;
		public static int gradient2 = 2131034240;
		public static int gray = 2131034241;
		public static int menuText = 2131034813;
		public static int offline_red = 2131034872;
		public static int online_green = 2131034873;
		public static int orange1 = 2131034874;
		public static int orange2 = 2131034875;
		public static int progress_gray = 2131034884;
		public static int progress_gray_dark = 2131034885;
		public static int purple_200 = 2131034886;
		public static int purple_500 = 2131034887;
		public static int purple_700 = 2131034888;
		public static int recommended_background = 2131034889;
		public static int red = 2131034890;
		public static int round_corner_progress_bar_background_default = 2131034893;
		public static int round_corner_progress_bar_progress_default = 2131034894;
		public static int round_corner_progress_bar_secondary_progress_default = 2131034895;
		public static int secondaryText = 2131034896;
		public static int secondary_text_default_material_dark = 2131034897;
		public static int secondary_text_default_material_light = 2131034898;
		public static int secondary_text_disabled_material_dark = 2131034899;
		public static int secondary_text_disabled_material_light = 2131034900;
		public static int selected_news_color = 2131034901;
		public static int shadow_black = 2131034902;
		public static int shadow_white = 2131034903;
		public static int speed = 2131034904;
		public static int teal_200 = 2131034912;
		public static int teal_700 = 2131034913;
		public static int transparent = 2131034916;
		public static int wallet_bright_foreground_disabled_holo_light = 2131034917;
		public static int wallet_bright_foreground_holo_dark = 2131034918;
		public static int wallet_bright_foreground_holo_light = 2131034919;
		public static int wallet_dim_foreground_disabled_holo_dark = 2131034920;
		public static int wallet_dim_foreground_holo_dark = 2131034921;
		public static int wallet_dim_foreground_inverse_disabled_holo_dark = 2131034922;
		public static int wallet_dim_foreground_inverse_holo_dark = 2131034923;
		public static int wallet_highlighted_text_holo_dark = 2131034924;
		public static int wallet_highlighted_text_holo_light = 2131034925;
		public static int wallet_hint_foreground_holo_dark = 2131034926;
		public static int wallet_hint_foreground_holo_light = 2131034927;
		public static int wallet_holo_blue_light = 2131034928;
		public static int wallet_link_text_light = 2131034929;
		public static int white = 2131034931;
		public static int yellow = 2131034932;

		private color() {
		}
	}

	public static final class dimen {
		public static int fab_margin = 2131100456;

		private dimen() {
		}
	}

	public static final class drawable {
		public static int a = 2131165241;
		public static int activity_setting_not_select = 2131165321;
		public static int activity_setting_select = 2131165322;
		public static int ar_progress_bar = 2131165323;
		public static int armour = 2131165324;
		public static int arrow = 2131165325;
		public static int attach_black_round_rect = 2131165326;
		public static int attach_icon_left_right = 2131165327;
		public static int attach_icon_push_pull = 2131165328;
		public static int attach_icon_rot = 2131165329;
		public static int attach_icon_scale = 2131165330;
		public static int attach_icon_top_bott = 2131165331;
		public static int attach_left_button = 2131165332;
		public static int attach_right_button = 2131165333;
		public static int attach_top_rounded_yellow = 2131165334;
		public static int attach_yellow_icon_bg = 2131165335;
		public static int back = 2131165338;
		public static int back_actual_news = 2131165339;
		public static int back_btn = 2131165340;
		public static int back_edit_settings = 2131165341;
		public static int back_server_not_select = 2131165342;
		public static int back_server_select = 2131165343;
		public static int back_social = 2131165344;
		public static int background_br_input = 2131165345;
		public static int background_main = 2131165346;
		public static int background_main_gradient = 2131165347;
		public static int background_window_red = 2131165348;
		public static int baixandodata = 2131165349;
		public static int bg = 2131165350;
		public static int bg_loading_pill = 2131165351;
		public static int bg_music_pill = 2131165352;
		public static int bg_play = 2131165353;
		public static int bg_server = 2131165354;
		public static int bg_social_button = 2131165355;
		public static int br_dialog_scroll_thumb = 2131165356;
		public static int br_dialog_scroll_track = 2131165357;
		public static int br_list_active = 2131165358;
		public static int br_list_inactive = 2131165359;
		public static int btn_forum = 2131165364;
		public static int btn_fps_selected = 2131165365;
		public static int btn_fps_unselected = 2131165366;
		public static int btn_play = 2131165367;
		public static int button_br_red = 2131165372;
		public static int button_br_red_unfilled = 2131165373;
		public static int button_br_red_unfilled_ss = 2131165374;
		public static int button_red_rectangle = 2131165375;
		public static int button_red_stroke_rectangle = 2131165376;
		public static int capa_icon = 2131165377;
		public static int circle = 2131165378;
		public static int datpovorda = 2131165398;
		public static int datpovorne = 2131165399;
		public static int delete_game = 2131165400;
		public static int dialog_background = 2131165406;
		public static int dialog_bg = 2131165407;
		public static int dialog_button_0 = 2131165408;
		public static int dialog_button_1 = 2131165409;
		public static int dialog_first_btn_bg = 2131165410;
		public static int dialog_header_shadow = 2131165411;
		public static int dialog_input_bg = 2131165412;
		public static int dialog_item_bg = 2131165413;
		public static int dialog_item_btn = 2131165414;
		public static int dialog_second_btn_bg = 2131165415;
		public static int discord_icon = 2131165416;
		public static int donate_scrollbar_track = 2131165417;
		public static int donut_btn = 2131165418;
		public static int double_server_on = 2131165419;
		public static int edit = 2131165420;
		public static int edit_icon = 2131165421;
		public static int edit_rectangle = 2131165422;
		public static int edit_text_dark_rounded = 2131165423;
		public static int engine = 2131165424;
		public static int engineactive = 2131165425;
		public static int engineoff = 2131165426;
		public static int engineon = 2131165427;
		public static int farsss = 2131165428;
		public static int farsss_2 = 2131165429;
		public static int fps_icon = 2131165434;
		public static int glass_background = 2131165435;
		public static int glass_background_rounded = 2131165436;
		public static int glass_background_yellow = 2131165437;
		public static int google_account_avatar = 2131165438;
		public static int google_account_badge = 2131165439;
		public static int google_account_card = 2131165440;
		public static int google_account_chevron = 2131165441;
		public static int google_login_card = 2131165442;
		public static int google_sign_in_button = 2131165443;
		public static int gradient_donut = 2131165446;
		public static int gradient_dot = 2131165447;
		public static int gradient_overlay_top = 2131165448;
		public static int gradient_overlay_white = 2131165449;
		public static int graphic_icon = 2131165450;
		public static int heahth = 2131165451;
		public static int health = 2131165452;
		public static int heart = 2131165453;
		public static int helper_ic_dialog_select__0 = 2131165454;
		public static int home_spawn_icon = 2131165455;
		public static int hot_face = 2131165456;
		public static int hpbarr = 2131165457;
		public static int hud_c = 2131165458;
		public static int hud_logo_bg = 2131165459;
		public static int hud_progress_bar = 2131165460;
		public static int hud_s = 2131165461;
		public static int hud_star = 2131165462;
		public static int hud_star_opacity = 2131165463;
		public static int hud_star_yellow = 2131165464;
		public static int hud_time_bg = 2131165465;
		public static int hunger = 2131165466;
		public static int i_contact = 2131165467;
		public static int i_disc = 2131165468;
		public static int i_home = 2131165469;
		public static int i_insta = 2131165470;
		public static int i_play = 2131165471;
		public static int i_settings = 2131165472;
		public static int i_shop = 2131165473;
		public static int i_tele = 2131165474;
		public static int ic_armor = 2131165475;
		public static int ic_arrow_back = 2131165476;
		public static int ic_arrow_left = 2131165478;
		public static int ic_btn_bg = 2131165479;
		public static int ic_btn_bg_2 = 2131165480;
		public static int ic_bullet = 2131165481;
		public static int ic_buttoncolor = 2131165482;
		public static int ic_dialog_bg = 2131165487;
		public static int ic_dialog_button_negative = 2131165488;
		public static int ic_dialog_button_positive = 2131165489;
		public static int ic_dialog_input_bg = 2131165490;
		public static int ic_dialog_list_bg = 2131165491;
		public static int ic_dialog_scrollbar_thumb = 2131165492;
		public static int ic_dialog_scrollbar_track = 2131165493;
		public static int ic_dialog_select = 2131165494;
		public static int ic_discord = 2131165495;
		public static int ic_eat = 2131165496;
		public static int ic_edit_nik = 2131165497;
		public static int ic_heart = 2131165499;
		public static int ic_launcher_background = 2131165502;
		public static int ic_launcher_foreground = 2131165503;
		public static int ic_logo = 2131165504;
		public static int ic_name_input_bg = 2131165512;
		public static int ic_settings_btn = 2131165517;
		public static int ic_settings_btn_2 = 2131165518;
		public static int ic_settings_icon = 2131165519;
		public static int ic_settings_new_icon = 2131165520;
		public static int ic_speed_in_engine = 2131165521;
		public static int ic_speed_in_key = 2131165522;
		public static int ic_speed_in_light = 2131165523;
		public static int ic_star = 2131165524;
		public static int ic_store = 2131165525;
		public static int ic_telegram = 2131165526;
		public static int ic_telegram_png = 2131165527;
		public static int ic_user = 2131165528;
		public static int ic_vk = 2131165529;
		public static int ic_wallet = 2131165530;
		public static int ic_x_btn = 2131165531;
		public static int ic_y_star = 2131165532;
		public static int ic_yt = 2131165533;
		public static int ico_engine_off = 2131165534;
		public static int ico_engine_on = 2131165535;
		public static int ico_lights_off = 2131165536;
		public static int ico_lights_on = 2131165537;
		public static int ico_lock_off = 2131165538;
		public static int ico_lock_on = 2131165539;
		public static int ico_petrol = 2131165540;
		public static int ico_seatbelt_off = 2131165541;
		public static int ico_seatbelt_on = 2131165542;
		public static int ico_wrench = 2131165543;
		public static int indeterminate_drawable = 2131165544;
		public static int insta_icon = 2131165545;
		public static int internet = 2131165546;
		public static int key = 2131165547;
		public static int keyactive = 2131165548;
		public static int launcher_action_button = 2131165549;
		public static int launcher_auth_pill = 2131165550;
		public static int launcher_discord = 2131165551;
		public static int launcher_google = 2131165552;
		public static int launcher_google_account = 2131165553;
		public static int launcher_google_small = 2131165554;
		public static int launcher_home_avatar_circle = 2131165555;
		public static int launcher_home_glass = 2131165556;
		public static int launcher_home_online_dot = 2131165557;
		public static int launcher_instagram = 2131165558;
		public static int launcher_loading_background = 2131165559;
		public static int launcher_main_discord_ic__0 = 2131165560;
		public static int launcher_main_telegram_ic__0 = 2131165561;
		public static int launcher_main_vk_ic__0 = 2131165562;
		public static int launcher_people_original = 2131165563;
		public static int launcher_play = 2131165564;
		public static int launcher_play_small = 2131165565;
		public static int launcher_social_bg = 2131165566;
		public static int launcher_update = 2131165567;
		public static int launcher_update_small = 2131165568;
		public static int launcher_youtube = 2131165569;
		public static int left = 2131165570;
		public static int lights = 2131165571;
		public static int lightsactive = 2131165572;
		public static int loading_bg = 2131165573;
		public static int loading_progress_bar = 2131165574;
		public static int lock_spawn_icon = 2131165575;
		public static int locked = 2131165576;
		public static int locked_2 = 2131165577;
		public static int logo = 2131165578;
		public static int menu_close = 2131165600;
		public static int mileage_bg = 2131165601;
		public static int money_badge = 2131165602;
		public static int na_glavnuyu = 2131165640;
		public static int zalrolio_logo = 2131165642;
		public static int nexionl_interaction_button = 2131165643;
		public static int nik_rectangle = 2131165644;
		public static int notif_icon = 2131165645;
		public static int nr_progress_bar = 2131165658;
		public static int pensive_face = 2131165659;
		public static int people_server = 2131165660;
		public static int play_btn = 2131165661;
		public static int players_list_background = 2131165662;
		public static int players_list_bg_value_players = 2131165663;
		public static int players_list_border_item = 2131165664;
		public static int players_list_border_search = 2131165665;
		public static int players_list_scroll_thumb = 2131165666;
		public static int players_list_scroll_track = 2131165667;
		public static int progress_color = 2131165668;
		public static int progress_drawable_bg = 2131165669;
		public static int progressbar = 2131165670;
		public static int progressbar_custom = 2131165671;
		public static int progressbar_line = 2131165672;
		public static int protect2 = 2131165673;
		public static int protectico = 2131165674;
		public static int quest_item_bg = 2131165675;
		public static int quest_item_complete_btn_bg = 2131165676;
		public static int quest_item_reward_bg = 2131165677;
		public static int quest_item_start_btn_bg = 2131165678;
		public static int quest_progress_bar = 2131165679;
		public static int quest_scrollbar_vertical_thumb = 2131165680;
		public static int quest_scrollbar_vertical_track = 2131165681;
		public static int reinstall_game = 2131165682;
		public static int reinstall_icon = 2131165683;
		public static int right = 2131165684;
		public static int rockstar_games = 2131165685;
		public static int rockstar_north = 2131165686;
		public static int round_glass_background = 2131165687;
		public static int round_glass_background_grey = 2131165688;
		public static int round_glass_button = 2131165689;
		public static int round_glass_panel = 2131165690;
		public static int round_glass_progressbar = 2131165691;
		public static int rounded_button = 2131165692;
		public static int rubble = 2131165693;
		public static int safetyy = 2131165694;
		public static int screen = 2131165695;
		public static int scrubber_control_disabled_holo = 2131165696;
		public static int scrubber_control_focused_holo = 2131165697;
		public static int scrubber_control_normal_holo = 2131165698;
		public static int scrubber_control_pressed_holo = 2131165699;
		public static int seed = 2131165700;
		public static int seek_arc_control_selector = 2131165701;
		public static int seekbar_drawable = 2131165702;
		public static int select_rb_left_checked = 2131165703;
		public static int select_rb_left_selector = 2131165704;
		public static int select_rb_left_unchecked = 2131165705;
		public static int select_rb_right_checked = 2131165706;
		public static int select_rb_right_selector = 2131165707;
		public static int select_rb_right_unchecked = 2131165708;
		public static int selected_item_background = 2131165709;
		public static int server_img = 2131165710;
		public static int server_item_background = 2131165711;
		public static int server_item_ripple = 2131165712;
		public static int server_rectangle = 2131165713;
		public static int server_x2 = 2131165714;
		public static int servers_btn = 2131165715;
		public static int settings_btn = 2131165716;
		public static int settings_btn_2 = 2131165717;
		public static int shape_news = 2131165718;
		public static int shape_preview_news = 2131165719;
		public static int shipping_server_on = 2131165720;
		public static int social_button_bg = 2131165721;
		public static int spc_loading_initial = 2131165722;
		public static int speedometr_engine_off_icon = 2131165723;
		public static int speedometr_engine_on_icon = 2131165724;
		public static int speedometr_fuel_icon = 2131165725;
		public static int speedometr_hp_icon = 2131165726;
		public static int speedometr_light_off = 2131165727;
		public static int speedometr_milliage_bg = 2131165728;
		public static int speedometr_turn_off = 2131165729;
		public static int speedometr_turn_on = 2131165730;
		public static int star = 2131165731;
		public static int telainicial = 2131165732;
		public static int telegramm_btn = 2131165733;
		public static int top_gradient = 2131165738;
		public static int ui_speedo_mile = 2131165739;
		public static int update_info_icon = 2131165740;
		public static int veh_lit = 2131165741;
		public static int veh_safety = 2131165742;
		public static int vk_btn = 2131165743;
		public static int weapon_0 = 2131165744;
		public static int weapon_1 = 2131165745;
		public static int weapon_10 = 2131165746;
		public static int weapon_11 = 2131165747;
		public static int weapon_12 = 2131165748;
		public static int weapon_13 = 2131165749;
		public static int weapon_14 = 2131165750;
		public static int weapon_15 = 2131165751;
		public static int weapon_16 = 2131165752;
		public static int weapon_17 = 2131165753;
		public static int weapon_18 = 2131165754;
		public static int weapon_2 = 2131165755;
		public static int weapon_21 = 2131165756;
		public static int weapon_22 = 2131165757;
		public static int weapon_23 = 2131165758;
		public static int weapon_24 = 2131165759;
		public static int weapon_25 = 2131165760;
		public static int weapon_26 = 2131165761;
		public static int weapon_27 = 2131165762;
		public static int weapon_28 = 2131165763;
		public static int weapon_29 = 2131165764;
		public static int weapon_3 = 2131165765;
		public static int weapon_30 = 2131165766;
		public static int weapon_31 = 2131165767;
		public static int weapon_32 = 2131165768;
		public static int weapon_33 = 2131165769;
		public static int weapon_34 = 2131165770;
		public static int weapon_35 = 2131165771;
		public static int weapon_36 = 2131165772;
		public static int weapon_37 = 2131165773;
		public static int weapon_38 = 2131165774;
		public static int weapon_39 = 2131165775;
		public static int weapon_4 = 2131165776;
		public static int weapon_40 = 2131165777;
		public static int weapon_41 = 2131165778;
		public static int weapon_42 = 2131165779;
		public static int weapon_43 = 2131165780;
		public static int weapon_44 = 2131165781;
		public static int weapon_45 = 2131165782;
		public static int weapon_46 = 2131165783;
		public static int weapon_5 = 2131165784;
		public static int weapon_6 = 2131165785;
		public static int weapon_7 = 2131165786;
		public static int weapon_8 = 2131165787;
		public static int weapon_9 = 2131165788;
		public static int weaponbg = 2131165789;
		public static int yt_icon = 2131165790;

		private drawable() {
		}
	}

	public static final class font {
		public static int actaywidebold = 2131230720;
		public static int akrobat_bold = 2131230721;
		public static int akrobat_extra_bold = 2131230722;
		public static int akrobat_extrabold = 2131230723;
		public static int akrobat_semi_bold = 2131230724;
		public static int akrobat_semibold = 2131230725;
		public static int black_bot = 2131230726;
		public static int din_pro_black = 2131230727;
		public static int din_pro_black_italic = 2131230728;
		public static int din_pro_bold = 2131230729;
		public static int din_pro_medium = 2131230730;
		public static int gilroy_semibold = 2131230731;
		public static int gotham_pro_bold = 2131230732;
		public static int montserrat_black = 2131230733;
		public static int montserrat_bold = 2131230734;
		public static int montserrat_bolditalic = 2131230735;
		public static int montserrat_medium = 2131230736;
		public static int montserrat_regular = 2131230737;
		public static int montsserat_semibold = 2131230738;
		public static int muller_bold = 2131230739;
		public static int muller_medium = 2131230740;
		public static int muller_regular = 2131230741;
		public static int plate = 2131230742;
		public static int pricedownbl = 2131230743;
		public static int pt_root_ui_bold = 2131230744;
		public static int pt_root_ui_light = 2131230745;
		public static int pt_root_ui_medium = 2131230746;
		public static int pt_root_ui_regular = 2131230747;
		public static int roboto_black = 2131230748;
		public static int roboto_bold = 2131230749;
		public static int roboto_medium = 2131230750;
		public static int roboto_regular = 2131230751;
		public static int ru_font = 2131230752;
		public static int sfprodisplaybold = 2131230753;
		public static int sfprodisplaymedium = 2131230754;
		public static int sfprodisplaysemibold = 2131230755;
		public static int superwebcomic = 2131230756;
		public static int tajawal_regular = 2131230757;
		public static int ttnorms_blackitalic = 2131230758;
		public static int ttnorms_extrabold = 2131230759;
		public static int ttnorms_medium = 2131230760;
		public static int ttnorms_mediumitalic = 2131230761;
		public static int ua_font = 2131230762;
		public static int visby_cf_bold = 2131230763;
		public static int visby_round_cf_extra_bold = 2131230764;

		private font() {
		}
	}

	public static final class id {
		public static int background_loader = 2131296346;
		public static int btnNext = 2131296364;
		public static int btnPlayPause = 2131296365;
		public static int btnPrev = 2131296366;
		public static int btn_apply_restart = 2131296367;
		public static int btn_enable_gui = 2131296368;
		public static int buildVersion = 2131296369;
		public static int button_discord = 2131296371;
		public static int button_google_account = 2131296372;
		public static int button_instagram = 2131296373;
		public static int button_negative = 2131296374;
		public static int button_negative_text = 2131296375;
		public static int button_play = 2131296376;
		public static int button_positive = 2131296377;
		public static int button_positive_text = 2131296378;
		public static int button_share_diagnostics = 2131296379;
		public static int button_youtube = 2131296380;
		public static int container = 2131296407;
		public static int data_download_details = 2131296421;
		public static int dialog = 2131296434;
		public static int dialog_body = 2131296435;
		public static int dialog_buttons = 2131296437;
		public static int dialog_caption = 2131296438;
		public static int dialog_field1 = 2131296439;
		public static int dialog_field2 = 2131296440;
		public static int dialog_field3 = 2131296441;
		public static int dialog_field4 = 2131296442;
		public static int dialog_input = 2131296443;
		public static int dialog_input_layout = 2131296444;
		public static int dialog_list = 2131296445;
		public static int dialog_list_layout = 2131296446;
		public static int dialog_list_recycler = 2131296447;
		public static int dialog_tablist_row = 2131296448;
		public static int dialog_text = 2131296449;
		public static int dialog_text_layout = 2131296450;
		public static int download_bar_bottom = 2131296458;
		public static int download_bar_top = 2131296459;
		public static int download_left = 2131296460;
		public static int download_right = 2131296461;
		public static int google_account_avatar = 2131296511;
		public static int google_account_initial = 2131296512;
		public static int google_account_name = 2131296513;
		public static int google_sign_in_button = 2131296514;
		public static int google_sign_in_progress = 2131296515;
		public static int google_sign_in_status = 2131296516;
		public static int icon = 2131296528;
		public static int image = 2131296534;
		public static int item_bg = 2131296543;
		public static int item_field1 = 2131296544;
		public static int item_field2 = 2131296545;
		public static int item_field3 = 2131296546;
		public static int item_field4 = 2131296547;
		public static int launcher_loading_logo = 2131296553;
		public static int launcher_loading_overlay = 2131296554;
		public static int launcher_loading_progress = 2131296555;
		public static int launcher_loading_terms = 2131296556;
		public static int launcher_loading_title = 2131296557;
		public static int loadingBackground = 2131296573;
		public static int loadingSpinner = 2131296574;
		public static int loadingStatusLayout = 2131296575;
		public static int loadingStatusText = 2131296576;
		public static int loading_file = 2131296577;
		public static int loading_percent = 2131296578;
		public static int loading_text = 2131296579;
		public static int loading_warning = 2131296580;
		public static int loading_warning_text = 2131296581;
		public static int lock_message = 2131296583;
		public static int main_activity_root = 2131296586;
		public static int main_fl_root = 2131296587;
		public static int main_sv = 2131296588;
		public static int message = 2131296614;
		public static int mileagebg = 2131296616;
		public static int musicPlayerLayout = 2131296650;
		public static int musicSeekbar = 2131296651;
		public static int musicTitle = 2131296652;
		public static int online_card = 2131296676;
		public static int online_players = 2131296677;
		public static int online_status_dot = 2131296678;
		public static int progress_bar = 2131296698;
		public static int social_layout = 2131296768;
		public static int title = 2131296824;
		public static int tv_br = 2131296845;
		public static int tv_dialog_message = 2131296846;
		public static int tv_dialog_title = 2131296847;
		public static int tv_gui_warning_title = 2131296848;
		public static int tv_timer = 2131296850;
		public static int ui_layout = 2131296851;

		private id() {
		}
	}

	public static final class layout {
		public static int activity_apkupdate = 2131492892;
		public static int activity_client = 2131492893;
		public static int activity_google_login = 2131492894;
		public static int activity_install = 2131492895;
		public static int activity_main = 2131492896;
		public static int activity_update = 2131492897;
		public static int dialog = 2131492916;
		public static int dialog_apply_changes = 2131492917;
		public static int dialog_gui_warning = 2131492918;
		public static int dialog_item = 2131492919;
		public static int loadingscreen = 2131492924;
		public static int main_render_screen = 2131492930;
		public static int news_item = 2131492977;
		public static int notification = 2131492978;

		private layout() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131623936;
		public static int ic_launcher_round = 2131623937;

		private mipmap() {
		}
	}

	public static final class raw {
		public static int spc_loading_banner = 2131755009;

		private raw() {
		}
	}

	public static final class string {
		public static int action_settings = 2131820571;
		public static int app_name = 2131820575;
		public static int com_crashlytics_android_build_id = 2131820587;
		public static int default_web_client_id = 2131820609;
		public static int dialog_join_from_launcher_msg = 2131820612;
		public static int dialog_join_from_launcher_ok = 2131820613;
		public static int donate_pay = 2131820614;
		public static int first_fragment_label = 2131820638;
		public static int gcm_defaultSenderId = 2131820639;
		public static int google_account = 2131820640;
		public static int google_account_description = 2131820641;
		public static int google_api_key = 2131820642;
		public static int google_app_id = 2131820643;
		public static int google_connection_error = 2131820644;
		public static int google_crash_reporting_api_key = 2131820645;
		public static int google_keep_account = 2131820646;
		public static int google_login_button = 2131820647;
		public static int google_login_cancelled = 2131820648;
		public static int google_login_checking = 2131820649;
		public static int google_login_configuration_error = 2131820650;
		public static int google_login_description = 2131820651;
		public static int google_login_disabled = 2131820652;
		public static int google_login_hint = 2131820653;
		public static int google_login_invalid_credential = 2131820654;
		public static int google_login_network_error = 2131820655;
		public static int google_login_opening = 2131820656;
		public static int google_login_provider_error = 2131820657;
		public static int google_login_retry = 2131820658;
		public static int google_login_title = 2131820659;
		public static int google_storage_bucket = 2131820660;
		public static int google_switch_account = 2131820661;
		public static int hello_first_fragment = 2131820662;
		public static int hello_second_fragment = 2131820663;
		public static int new_graphics = 2131820777;
		public static int next = 2131820778;
		public static int nick_name = 2131820779;
		public static int online_count = 2131820780;
		public static int our_servers = 2131820781;
		public static int previous = 2131820787;
		public static int privacy = 2131820788;
		public static int project_id = 2131820789;
		public static int second_fragment_label = 2131820794;
		public static int share_game_diagnostics = 2131820795;
		public static int share_game_diagnostics_error = 2131820796;
		public static int share_game_diagnostics_title = 2131820797;

		private string() {
		}
	}

	public static final class style {
		public static int MontserratRegular12sp = 2131886384;
		public static int MontserratRegular14sp = 2131886385;
		public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131886617;
		public static int Theme_SAMPLauncher = 2131886700;
		public static int Theme_SAMPLauncher_AppBarOverlay = 2131886701;
		public static int Theme_SAMPLauncher_NoActionBar = 2131886702;
		public static int Theme_SAMPLauncher_PopupOverlay = 2131886703;
		public static int tab_layout_title = 2131887189;

		private style() {
		}
	}

	public static final class styleable {
		public static int SeekArcTheme_seekArcStyle = 0;
		public static int SeekArc_arcColor = 0;
		public static int SeekArc_arcWidth = 1;
		public static int SeekArc_clockwise = 2;
		public static int SeekArc_enabled = 3;
		public static int SeekArc_max = 4;
		public static int SeekArc_progress = 5;
		public static int SeekArc_progressColor = 6;
		public static int SeekArc_progressWidth = 7;
		public static int SeekArc_rotation = 8;
		public static int SeekArc_roundEdges = 9;
		public static int SeekArc_startAngle = 10;
		public static int SeekArc_sweepAngle = 11;
		public static int SeekArc_thumb = 12;
		public static int SeekArc_thumbOffset = 13;
		public static int SeekArc_touchInside = 14;
		public static int[] SeekArc = new int[]{2130903099, 2130903101, 2130903267, 2130903481, 2130903836,
				2130903978, 2130903981, 2130903982, 2130904049, 2130904052, 2130904127, 2130904165, 2130904271,
				2130904277, 2130904323};
		public static int[] SeekArcTheme = new int[]{2130904067};

		private styleable() {
		}
	}

	public static final class xml {
		public static int backup_rules = 2132017152;
		public static int data_extraction_rules = 2132017153;
		public static int network_security_config = 2132017155;
		public static int private_data_backup_rules = 2132017156;
		public static int private_data_extraction_rules = 2132017157;
		public static int provider_paths = 2132017158;

		private xml() {
		}
	}
}
