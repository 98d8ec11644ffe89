package com.zalvaza.im2sms;

public final class R {
    
    private R() {}

    public static final class color {
        private color() {}
        
        public static int md_theme_light_background = 0x7f050370;
        public static int tab_filter_text_colour_selector = 0x7f0503be;
    }

    public static final class dimen {
        private dimen() {}
        
        public static int chat_bubble_max_width = 0x7f060055;
    }

    public static final class drawable {
        private drawable() {}
        
        public static int date_header_background = 0x7f07008b;
        public static int gitlab = 0x7f070092;
        public static int handshake = 0x7f070093;
        public static int ic_add = 0x7f070094;
        public static int ic_arrow_scroll_down = 0x7f070096;
        public static int ic_contacts_permission = 0x7f07009f;
        public static int ic_display_name = 0x7f0700a0;
        public static int ic_folder = 0x7f0700a3;
        public static int ic_launcher_foreground = 0x7f0700a5;
        public static int ic_launcher_monochrome = 0x7f0700a6;
        public static int ic_menu_show_all = 0x7f0700aa;
        public static int ic_privacy_policy = 0x7f0700b0;
        public static int ic_settings = 0x7f0700b2;
        public static int ic_sms_permission = 0x7f0700b3;
        public static int ic_storage_permission = 0x7f0700b4;
        public static int message_bubble_received = 0x7f070105;
        public static int message_bubble_sent = 0x7f070106;
        public static int platform_whatsapp = 0x7f07013b;
        public static int tab_filter_background_selector = 0x7f07013e;
        public static int tab_filter_background_selector_inverted = 0x7f07013f;
        public static int tab_filter_selected_background_shape = 0x7f070140;
        public static int tab_filter_selected_background_shape_inverted = 0x7f070141;
    }

    public static final class id {
        private id() {}
        
        public static int actions_container = 0x7f080046;
        public static int appBarLayoutManageNames = 0x7f080059;
        public static int appBarLayoutSettings = 0x7f08005a;
        public static int app_bar_layout_chat_detail = 0x7f08005b;
        public static int app_bar_main = 0x7f08005c;
        public static int app_logo_welcome = 0x7f08005d;
        public static int btnSettingsChangeFolder = 0x7f080077;
        public static int btnSettingsContactsAccess = 0x7f080078;
        public static int btnSettingsDonate = 0x7f080079;
        public static int btnSettingsPrivacyPolicy = 0x7f08007a;
        public static int btnSettingsSetName = 0x7f08007b;
        public static int btnSettingsSourceCode = 0x7f08007c;
        public static int btn_finish = 0x7f08007d;
        public static int btn_import_chat = 0x7f08007e;
        public static int btn_nav_settings = 0x7f08007f;
        public static int btn_open_sms = 0x7f080080;
        public static int btn_select_folder_empty = 0x7f080081;
        public static int button_browse_no_files = 0x7f080083;
        public static int button_grant_permissions = 0x7f080084;
        public static int button_skip_storage = 0x7f080085;
        public static int chat_detail_empty_textview = 0x7f080092;
        public static int chat_detail_progressbar = 0x7f080093;
        public static int chat_detail_root = 0x7f080094;
        public static int chat_filter_background_view = 0x7f080095;
        public static int chat_filter_tabs = 0x7f080096;
        public static int checkbox_dont_show_again = 0x7f080098;
        public static int chipGroupNames = 0x7f08009a;
        public static int contact_photo_circular = 0x7f0800a9;
        public static int contact_photo_container = 0x7f0800aa;
        public static int contact_photo_square = 0x7f0800ab;
        public static int conversations_recyclerview = 0x7f0800b1;
        public static int date_header_text = 0x7f0800ba;
        public static int detail_container = 0x7f0800c7;
        public static int drawer_header_root = 0x7f0800db;
        public static int drawer_layout = 0x7f0800dc;
        public static int editTextName = 0x7f0800e3;
        public static int empty_detail_instructions = 0x7f0800e8;
        public static int empty_detail_text = 0x7f0800e9;
        public static int fab_scroll_to_bottom = 0x7f0800f3;
        public static int guideline_button_anchor = 0x7f08010f;
        public static int guideline_header_anchor = 0x7f080110;
        public static int guideline_image_end = 0x7f080111;
        public static int image_contact_photo_circular = 0x7f080123;
        public static int image_contact_photo_square = 0x7f080124;
        public static int import_complete_icon = 0x7f080126;
        public static int import_completion_instructions = 0x7f080127;
        public static int import_default_explanation = 0x7f080128;
        public static int import_progress_bar = 0x7f080129;
        public static int import_root = 0x7f08012a;
        public static int import_status_text = 0x7f08012b;
        public static int import_title = 0x7f08012c;
        public static int landscapeContentContainer = 0x7f08013b;
        public static int left_pane_container = 0x7f08013f;
        public static int message_bubble_container = 0x7f080166;
        public static int message_content_textview = 0x7f080167;
        public static int message_image_view = 0x7f080168;
        public static int message_video_container = 0x7f080169;
        public static int message_video_play_button = 0x7f08016a;
        public static int message_video_thumbnail = 0x7f08016b;
        public static int messages_recyclerview = 0x7f08016c;
        public static int nav_filter_all = 0x7f080191;
        public static int nav_header_app_name = 0x7f080192;
        public static int nav_header_icon_container = 0x7f080193;
        public static int nav_header_subtitle = 0x7f080194;
        public static int nav_status_bar_padding = 0x7f080195;
        public static int navigation_drawer_container = 0x7f08019e;
        public static int navigation_view = 0x7f0801a1;
        public static int no_files_instruction_text_view = 0x7f0801a7;
        public static int no_files_main_message_textview = 0x7f0801a8;
        public static int no_files_message_layout = 0x7f0801a9;
        public static int onboarding_buttons_container = 0x7f0801b3;
        public static int onboarding_view_pager = 0x7f0801b4;
        public static int permissions_page_title = 0x7f0801d6;
        public static int scrollViewManageNames = 0x7f0801f5;
        public static int scrollViewSettings = 0x7f0801f6;
        public static int sliding_pane_layout = 0x7f08020f;
        public static int summary_container = 0x7f08022d;
        public static int summary_details = 0x7f08022e;
        public static int swipe_refresh_layout = 0x7f080230;
        public static int textInputLayout = 0x7f080245;
        public static int textViewPrompt = 0x7f08024a;
        public static int text_contact_name = 0x7f08024b;
        public static int text_last_message = 0x7f08024f;
        public static int text_message_timestamp = 0x7f080250;
        public static int toolbarManageNames = 0x7f08025c;
        public static int toolbarSettings = 0x7f08025d;
        public static int toolbar_chat_detail = 0x7f08025e;
        public static int toolbar_main = 0x7f08025f;
        public static int toolbar_subtitle = 0x7f080260;
        public static int toolbar_text_container = 0x7f080261;
        public static int toolbar_title = 0x7f080262;
        public static int tvSettingsAbout = 0x7f080273;
        public static int welcome_subtitle = 0x7f080285;
        public static int welcome_title = 0x7f080286;
        public static int worm_dots_indicator = 0x7f08028c;
    }

    public static final class layout {
        private layout() {}
        
        public static int activity_import_progress = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_manage_display_names = 0x7f0b001e;
        public static int activity_onboarding = 0x7f0b001f;
        public static int activity_settings = 0x7f0b0020;
        public static int dialog_contacts_permission = 0x7f0b0031;
        public static int dialog_set_display_names = 0x7f0b0032;
        public static int drawer_header = 0x7f0b0034;
        public static int exported_chats = 0x7f0b0035;
        public static int fragment_chat_detail_empty = 0x7f0b0036;
        public static int individual_chat = 0x7f0b0039;
        public static int item_date_header = 0x7f0b003a;
        public static int onboarding_page_permissions = 0x7f0b007a;
        public static int onboarding_page_welcome = 0x7f0b007b;
        public static int sent_message = 0x7f0b007f;
        public static int single_message = 0x7f0b0080;
    }

    public static final class menu {
        private menu() {}
        
        public static int drawer_menu = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class plurals {
        private plurals() {}
        
        public static int importing_messages_count = 0x7f0f0000;
        public static int messages_imported_skipped = 0x7f0f0001;
    }

    public static final class raw {
        private raw() {}
        
        public static int keep = 0x7f100000;
    }

    public static final class string {
        private string() {}
        
        public static int about = 0x7f11001b;
        public static int access_error_title = 0x7f11001c;
        public static int all_files = 0x7f11001d;
        public static int app_icon = 0x7f110021;
        public static int app_logo_description = 0x7f110022;
        public static int app_name = 0x7f110023;
        public static int cancel = 0x7f110037;
        public static int change_source_folder = 0x7f110038;
        public static int chat_importer = 0x7f11003c;
        public static int chat_this_side = 0x7f11003d;
        public static int close = 0x7f11003f;
        public static int complete_setup_first = 0x7f110042;
        public static int contact_not_found = 0x7f110043;
        public static int contact_photo = 0x7f110044;
        public static int contacts_access = 0x7f110045;
        public static int contacts_permission_denied_permanently = 0x7f110046;
        public static int default_sms_prompt_confirm = 0x7f110049;
        public static int default_sms_required_cancel = 0x7f11004a;
        public static int default_sms_required_message = 0x7f11004b;
        public static int default_sms_required_title = 0x7f11004c;
        public static int display_name_saved = 0x7f11004d;
        public static int display_name_saved_no_match = 0x7f11004e;
        public static int donate = 0x7f11004f;
        public static int dont_show_again = 0x7f110050;
        public static int error_no_view_image_app = 0x7f110054;
        public static int error_no_view_video_app = 0x7f110055;
        public static int error_process_failed = 0x7f110056;
        public static int error_processing_text_file = 0x7f110057;
        public static int error_read_failed = 0x7f110058;
        public static int error_reading_preview = 0x7f110059;
        public static int filter_all_chats = 0x7f11005d;
        public static int filter_groups = 0x7f11005e;
        public static int filter_individuals = 0x7f11005f;
        public static int finish = 0x7f110060;
        public static int grant = 0x7f110061;
        public static int grant_contacts_access = 0x7f110062;
        public static int group_chat_name_prompt = 0x7f110063;
        public static int image_attachment = 0x7f110066;
        public static int import_chat = 0x7f110067;
        public static int import_complete = 0x7f110068;
        public static int import_complete_instructions = 0x7f110069;
        public static int import_ongoing_explanation = 0x7f11006a;
        public static int importing_chat = 0x7f11006b;
        public static int main_error_opening_url = 0x7f1100c4;
        public static int media_file = 0x7f1100e0;
        public static int missing_number_hint = 0x7f1100e1;
        public static int missing_number_message = 0x7f1100e2;
        public static int missing_number_title = 0x7f1100e3;
        public static int name_already_added = 0x7f11012c;
        public static int navigation_drawer_close = 0x7f11012f;
        public static int navigation_drawer_open = 0x7f110130;
        public static int no_relevant_files_found_instructions = 0x7f110132;
        public static int no_relevant_files_found_title = 0x7f110133;
        public static int no_source_folder_selected = 0x7f110134;
        public static int onboarding_could_not_open_folder_picker = 0x7f110136;
        public static int onboarding_failed_folder_access = 0x7f110137;
        public static int onboarding_folder_selection_cancelled = 0x7f110138;
        public static int onboarding_no_folder_selected = 0x7f110139;
        public static int onboarding_skip_storage = 0x7f11013a;
        public static int onboarding_welcome_subtitle = 0x7f11013b;
        public static int onboarding_welcome_title = 0x7f11013c;
        public static int open_image_with = 0x7f11013d;
        public static int open_messaging_app = 0x7f11013e;
        public static int open_video_with = 0x7f11013f;
        public static int permissions_button_continue = 0x7f110145;
        public static int permissions_button_select_folder = 0x7f110146;
        public static int permissions_contacts_explanation = 0x7f110147;
        public static int permissions_contacts_icon_description = 0x7f110148;
        public static int permissions_contacts_section_title = 0x7f110149;
        public static int permissions_sms_explanation = 0x7f11014a;
        public static int permissions_sms_icon_description = 0x7f11014b;
        public static int permissions_sms_section_title = 0x7f11014c;
        public static int permissions_storage_explanation = 0x7f11014d;
        public static int permissions_storage_icon_description = 0x7f11014e;
        public static int permissions_storage_section_title = 0x7f11014f;
        public static int permissions_title = 0x7f110150;
        public static int platform_instructions_messenger = 0x7f110151;
        public static int platform_instructions_signal = 0x7f110152;
        public static int platform_instructions_telegram = 0x7f110153;
        public static int platform_instructions_whatsapp = 0x7f110154;
        public static int platform_messenger = 0x7f110155;
        public static int platform_signal = 0x7f110156;
        public static int platform_telegram = 0x7f110157;
        public static int platform_whatsapp = 0x7f110158;
        public static int play_video = 0x7f110159;
        public static int preparing_import = 0x7f11015a;
        public static int privacy_policy = 0x7f11015b;
        public static int remove_name_desc = 0x7f11015e;
        public static int save = 0x7f11015f;
        public static int scroll_to_bottom = 0x7f110160;
        public static int select_contact_for_import = 0x7f110165;
        public static int select_folder = 0x7f110166;
        public static int select_your_sender_name = 0x7f110167;
        public static int sender_selected = 0x7f110169;
        public static int set_display_name = 0x7f11016a;
        public static int set_display_name_hint = 0x7f11016b;
        public static int set_display_names_hint = 0x7f11016c;
        public static int settings = 0x7f11016d;
        public static int source_code = 0x7f110171;
        public static int today = 0x7f110179;
        public static int unknown = 0x7f11017c;
        public static int url_donate = 0x7f11017d;
        public static int url_privacy_policy = 0x7f11017e;
        public static int url_source_code = 0x7f11017f;
        public static int video_attachment = 0x7f110180;
        public static int yesterday = 0x7f110181;
    }

    public static final class style {
        private style() {}
        
        public static int ChatBubble_Received = 0x7f12012e;
        public static int ChatBubble_Sent = 0x7f12012f;
        public static int TextAppearance_App_SmallFilterTab = 0x7f120201;
        public static int TextAppearance_App_Toolbar_Subtitle = 0x7f120202;
        public static int TextAppearance_App_Toolbar_Title = 0x7f120203;
        public static int Theme_IM2SMS = 0x7f1202b6;
        public static int Theme_IM2SMS_ChatDetail = 0x7f1202b7;
        public static int Theme_IM2SMS_Translucent = 0x7f1202b8;
        public static int Widget_App_BottomNavigationView = 0x7f1203fd;
        public static int Widget_App_Button = 0x7f1203fe;
        public static int Widget_App_CardView = 0x7f1203ff;
        public static int Widget_App_NavigationView = 0x7f120400;
        public static int Widget_App_SmallFilterTab = 0x7f120401;
        public static int Widget_App_Toolbar = 0x7f120402;
        public static int Widget_App_Toolbar_Button = 0x7f120403;
    }

    public static final class xml {
        private xml() {}
        
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
    }
}
