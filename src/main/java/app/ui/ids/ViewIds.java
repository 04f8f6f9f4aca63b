/*
 * Declares a large set of named int identifiers as public static final fields of one final class
 * that has no methods and no other state. Most fields carry a literal initializer, which makes
 * them compile-time constants that javac copies into every class that reads them. The rest are
 * blank finals that get their values only in the static block at the end, so callers read those
 * from the field at run time, and the first such read runs the class's initialization. Nothing
 * here needs calls in a set order. Initialization runs the static block once, before any blank
 * final can be read from outside.
 */
package app.ui.ids;

/**
 * Final, so no subclass can add or hide ids. It declares no constructor and no methods, so the
 * compiler supplies the default constructor. Every field is static, so an instance would carry no
 * data. Values range from 2131296256 (ALT) up to 2131297169 (zxing_viewfinder_view), which leaves
 * 16186478 before Integer.MAX_VALUE if a caller does arithmetic on them.
 */
public final class ViewIds {
    /**
     * Blank final with no initializer here. The static block gives it 2131296337, the highest of
     * the four activityCustomList values, even though it is declared first. As a result these four
     * declarations run in descending value order.
     */
    public static final int activityCustomListSearchList;
    /**
     * Gets 2131296336 at class initialization. Because it is not a constant variable, using it as
     * a switch case label fails to compile with a constant-expression error.
     */
    public static final int activityCustomListSearchField;
    /**
     * Gets 2131296335 in the static block. When another class reads it, this class is initialized
     * first if that has not yet happened; a read of one of the inline constants does not cause
     * that.
     */
    public static final int activityCustomListSearchCaption;
    /**
     * Gets 2131296334, the lowest value in this group. The static block lists the group in
     * ascending order, but since each statement sets a different field, neither order changes the
     * result.
     */
    public static final int activityCustomListScanButton;
    /**
     * Compile-time constant: javac copies 2131296338 into each class that reads it, so a changed
     * value only reaches a caller when that caller is recompiled. It sits between the
     * activityCustomList run that ends at 2131296337 and activityDropDownSearch at 2131296339.
     */
    public static final int activityDropDownList = 2131296338;
    /**
     * Assigned 2131296339 in the static block, one above activityDropDownList. Callers read it
     * from the field at run time instead of from a copied literal.
     */
    public static final int activityDropDownSearch;
    /**
     * Constant 2131296399, one below the 2131296400 that the static block gives
     * changePasswordCurrentPassword. The nine changePassword fields fill every value from
     * 2131296398 to 2131296406, mixing inline constants with blank finals.
     */
    public static final int changePasswordContainer = 2131296399;
    /**
     * Constant 2131296406, the top of the changePassword span, although it is declared second.
     */
    public static final int changePasswordTitle = 2131296406;
    /**
     * Blank final, set to 2131296400 during class initialization.
     */
    public static final int changePasswordCurrentPassword;
    /**
     * Set to 2131296401 in the static block.
     */
    public static final int changePasswordNewPassword;
    /**
     * Set to 2131296402 in the static block. Like the two fields before it, it cannot serve as an
     * annotation element value, because that requires a constant expression.
     */
    public static final int changePasswordNewPasswordAgain;
    /**
     * Inline constant 2131296404. It sits between changePasswordPolicyText (2131296403) and
     * changePasswordSave (2131296405), both of which come from the static block.
     */
    public static final int changePasswordPolicyTextScroll = 2131296404;
    /**
     * Gets 2131296403 at class initialization.
     */
    public static final int changePasswordPolicyText;
    /**
     * Gets 2131296398, the lowest changePassword value, at class initialization.
     */
    public static final int changePasswordCancel;
    /**
     * Gets 2131296405 at class initialization, one below changePasswordTitle.
     */
    public static final int changePasswordSave;
    /**
     * Constant 2131296881. It sits between progresDialogMessage (2131296880, set in the static
     * block) and progressDialogProgressBar (2131296882), both declared far below.
     */
    public static final int progressBar = 2131296881;
    public static final int customPanel = 2131296432;
    public static final int customListEmptyMessage = 2131296430;
    public static final int customListLoadingProgress = 2131296431;
    /**
     * The dialog_image_options fields span 2131296467 to 2131296472, and dialog_image_buttons
     * takes 2131296466 just below them. Their declaration order does not follow their values:
     * image is 470 in its last digits and delete is 468.
     */
    public static final int dialog_image_options_image = 2131296470;
    public static final int dialog_image_options_note = 2131296471;
    public static final int dialog_image_options_edit = 2131296469;
    public static final int dialog_image_options_delete = 2131296468;
    public static final int dialog_image_options_notes = 2131296472;
    public static final int dialog_image_options_cancel = 2131296467;
    public static final int dialog_image_buttons = 2131296466;
    /**
     * The thirteen edit_button fields fill every value from 2131296500 to 2131296512. The values
     * follow the text order of the suffixes, not this declaration order: brush 500, cancel 501,
     * clear 502, delete 503, edit 504, note 505, note_image 506, note_text 507, row1 508, row2
     * 509, row3 510, save 511, table 512.
     */
    public static final int edit_button_note = 2131296505;
    public static final int edit_button_edit = 2131296504;
    public static final int edit_button_delete = 2131296503;
    public static final int edit_button_cancel = 2131296501;
    public static final int edit_button_row1 = 2131296508;
    public static final int edit_button_save = 2131296511;
    public static final int edit_button_brush = 2131296500;
    public static final int edit_button_clear = 2131296502;
    public static final int edit_button_table = 2131296512;
    public static final int edit_button_row2 = 2131296509;
    public static final int edit_button_note_text = 2131296507;
    public static final int edit_button_note_image = 2131296506;
    public static final int edit_button_row3 = 2131296510;
    /**
     * The signature fields take 2131296944 to 2131296948 in the text order of their suffixes:
     * button_cancel 944, button_clear 945, button_layout 946, button_save 947, container 948.
     */
    public static final int signature_container = 2131296948;
    public static final int signature_button_layout = 2131296946;
    public static final int signature_button_save = 2131296947;
    public static final int signature_button_cancel = 2131296944;
    public static final int signature_button_clear = 2131296945;
    /**
     * Together with edit_query (2131296515) and edit_text_container (2131296516), these continue
     * directly after the edit_button run that ends at 2131296512.
     */
    public static final int edit_image_container = 2131296513;
    public static final int edit_image_imageview = 2131296514;
    public static final int edit_text_container = 2131296516;
    /**
     * Constant 2131296278, between about_fragment_debug_log (2131296277) and about_privacy
     * (2131296279), both declared much further down.
     */
    public static final int about_fragment_layout = 2131296278;
    /**
     * These capitalised names take values in the same low range as the block that begins with ALT
     * (2131296256) further down. For example, AndroidVersion 2131296257 and AppVersion 2131296258
     * sit right after ALT.
     */
    public static final int Button01 = 2131296261;
    public static final int AndroidVersion = 2131296257;
    public static final int DeviceModel = 2131296264;
    public static final int powered_by = 2131296873;
    public static final int AppVersion = 2131296258;
    public static final int ExternalLibrary = 2131296265;
    /**
     * The landing fields take 2131296628 to 2131296634 in suffix text order: button_about first,
     * fragment_welcome last.
     */
    public static final int landing_button_logout = 2131296629;
    public static final int landing_button_about = 2131296628;
    public static final int landing_container = 2131296630;
    public static final int landing_fragment_layout = 2131296631;
    public static final int landing_fragment_logo = 2131296632;
    public static final int landing_fragment_logo_2 = 2131296633;
    public static final int landing_fragment_welcome = 2131296634;
    /**
     * The login values from 2131296695 to 2131296706 are split between this group and later
     * declarations. login_container (695), login_fragment_brand (696), login_privacy (700),
     * login_terms (701) and the two terms_privacy fields (702, 703) are declared further down.
     */
    public static final int login_fragment_layout = 2131296697;
    public static final int login_fragment_logo = 2131296698;
    public static final int login_title = 2131296704;
    public static final int login_username = 2131296705;
    public static final int login_password = 2131296699;
    public static final int login_version = 2131296706;
    /**
     * The ten main_menu fields fill 2131296707 to 2131296716 in suffix text order, from about
     * (707) to web_portal (716). That is why submission_history, declared first, has 715.
     */
    public static final int main_menu_submission_history = 2131296715;
    public static final int main_menu_location_history = 2131296711;
    public static final int main_menu_force_ping_rate = 2131296710;
    public static final int main_menu_refresh = 2131296713;
    public static final int main_menu_change_password = 2131296708;
    public static final int main_menu_disable_sentrify = 2131296709;
    public static final int main_menu_select_language = 2131296714;
    public static final int main_menu_web_portal = 2131296716;
    public static final int main_menu_about = 2131296707;
    public static final int main_menu_logout = 2131296712;
    /**
     * Constant 2131296748, which falls inside the messaging_compose run (739 to 747) and the
     * messaging_list_button run (749 onward) in value order.
     */
    public static final int messaging_container = 2131296748;
    public static final int message_list_bottom_nav_bar = 2131296735;
    public static final int message_list_bottom_nav_bar_divider = 2131296736;
    public static final int message_read_bottom_nav_bar = 2131296737;
    public static final int message_read_bottom_nav_bar_divider = 2131296738;
    /**
     * The menu_messaging fields fill 2131296721 to 2131296729 in suffix text order. That range
     * sits between menu_dispatch_refresh and menu_dispatch_sort_order (719, 720) and the
     * menu_transfer_form fields (730 to 733).
     */
    public static final int menu_messaging_folder_inbox = 2131296723;
    public static final int menu_messaging_folder_unread = 2131296725;
    public static final int menu_messaging_folder_sent = 2131296724;
    public static final int menu_messaging_delete = 2131296722;
    public static final int menu_messaging_cancel = 2131296721;
    public static final int menu_messaging_send = 2131296729;
    public static final int menu_messaging_replyall = 2131296728;
    public static final int menu_messaging_forward = 2131296726;
    public static final int menu_messaging_reply = 2131296727;
    /**
     * The list_row_messaging fields fill 2131296672 to 2131296677, with arrow lowest and subject
     * highest.
     */
    public static final int list_row_messaging_checkbox_container = 2131296674;
    public static final int list_row_messaging_checkbox = 2131296673;
    public static final int list_row_messaging_arrow = 2131296672;
    public static final int list_row_messaging_sender = 2131296676;
    public static final int list_row_messaging_subject = 2131296677;
    public static final int list_row_messaging_date = 2131296675;
    /**
     * The messaging_read fields fill 2131296752 to 2131296761, from body (752) through the four
     * buttons (753 to 756) to subject (761).
     */
    public static final int messaging_read_recipients = 2131296758;
    public static final int messaging_read_separator = 2131296760;
    public static final int messaging_read_date = 2131296757;
    public static final int messaging_read_sender = 2131296759;
    public static final int messaging_read_subject = 2131296761;
    public static final int messaging_read_body = 2131296752;
    public static final int messaging_read_button_forward = 2131296754;
    public static final int messaging_read_button_reply = 2131296755;
    public static final int messaging_read_button_reply_all = 2131296756;
    public static final int messaging_read_button_delete = 2131296753;
    /**
     * The messaging_compose fields fill 2131296739 (body) to 2131296747 (subject), so the spinner
     * declared first holds 746.
     */
    public static final int messaging_compose_spinner = 2131296746;
    public static final int messaging_compose_separator = 2131296745;
    public static final int messaging_compose_button_contacts = 2131296740;
    public static final int messaging_compose_flow_layout = 2131296742;
    public static final int messaging_compose_label_subject = 2131296743;
    public static final int messaging_compose_label_to = 2131296744;
    public static final int messaging_compose_subject = 2131296747;
    public static final int messaging_compose_body = 2131296739;
    public static final int messaging_compose_button_send = 2131296741;
    public static final int messaging_list_button_compose = 2131296749;
    public static final int messaging_list_button_delete = 2131296750;
    public static final int messaging_listview = 2131296751;
    public static final int messaging_scrollview = 2131296762;
    public static final int list_messaging_search = 2131296662;
    /**
     * Constant 2131296829, one above orderReadTopDivider (2131296828) and one below
     * order_push_bottom_divider (2131296830).
     */
    public static final int order_list = 2131296829;
    public static final int orders_list_header = 2131296850;
    public static final int orders_list_row_label = 2131296851;
    /**
     * Blank final; the static block sets it to 2131296911. The scan and scanner ids from
     * 2131296907 to 2131296916 alternate between inline constants (907, 910, 912) and static-block
     * values (the rest).
     */
    public static final int scanListView;
    /**
     * Inline constant 2131296907, the lowest of the scan group and the only one below the two
     * static-block count and close fields.
     */
    public static final int scanListBottomNavSeparator = 2131296907;
    public static final int scanListTopTitleSeparator = 2131296910;
    /**
     * Set to 2131296909 at class initialization.
     */
    public static final int scanListCountLabel;
    /**
     * Set to 2131296908 at class initialization, so it sorts below scanListCountLabel even though
     * it is declared after it.
     */
    public static final int scanListCloseButton;
    /**
     * Set to 2131296916, the highest scan-group value, in the static block.
     */
    public static final int scannerView;
    /**
     * Constant 2131296912. It is the only scanner field with an inline value, and it lies between
     * scanListView (911) and scannerCloseButton (913).
     */
    public static final int scannerBottomNavBar = 2131296912;
    /**
     * Set to 2131296915 at class initialization.
     */
    public static final int scannerStatusLabel;
    /**
     * Set to 2131296914 at class initialization.
     */
    public static final int scannerManualEntryButton;
    /**
     * Set to 2131296913 at class initialization.
     */
    public static final int scannerCloseButton;
    /**
     * The listRow fields fill 2131296657 to 2131296660. The two CustomListSearch ones come before
     * the two Scan ones in value.
     */
    public static final int listRowScanValue = 2131296660;
    public static final int listRowScanTrashIcon = 2131296659;
    public static final int listRowCustomListSearchId = 2131296657;
    public static final int listRowCustomListSearchText = 2131296658;
    /**
     * Constant 2131296548, one above forgot_password (2131296547) and one below form_container
     * (2131296549).
     */
    public static final int form_bottom_nav_bar = 2131296548;
    /**
     * The audio fields fill 2131296356 to 2131296367. audio_amplitude_meter has the lowest value
     * and audio_seekbar the highest, even though the meter container is declared first.
     */
    public static final int audio_meter_seek_container = 2131296366;
    public static final int audio_amplitude_meter = 2131296356;
    public static final int audio_seekbar = 2131296367;
    public static final int audio_bottom_nav_bar = 2131296357;
    public static final int audio_button_delete = 2131296360;
    public static final int audio_button_action = 2131296358;
    public static final int audio_button_save = 2131296362;
    public static final int audio_button_done = 2131296361;
    public static final int audio_button_cancel = 2131296359;
    public static final int audio_label_timer = 2131296365;
    public static final int audio_label_recording = 2131296364;
    public static final int audio_label_mode = 2131296363;
    /**
     * The timekeeping values run from 2131297043 (button_break) to 2131297066
     * (timkeeping_submission_separator_bottom). They are spread across this group and the
     * submission and list-row groups below.
     */
    public static final int timekeeping_container = 2131297047;
    public static final int timekeeping_left_container = 2131297051;
    public static final int timekeeping_duration = 2131297048;
    public static final int timekeeping_total_label = 2131297063;
    public static final int timekeeping_total = 2131297062;
    public static final int timekeeping_status_label = 2131297058;
    public static final int timekeeping_menu_list = 2131297057;
    public static final int timekeeping_event_list_container = 2131297050;
    public static final int timekeeping_event_list = 2131297049;
    public static final int timekeeping_button_container = 2131297045;
    public static final int timekeeping_button_clock = 2131297044;
    public static final int timekeeping_button_break = 2131297043;
    public static final int timekeeping_button_lunch = 2131297046;
    /**
     * The submission_history_read fields fill 2131296988 to 2131296999.
     * submission_history_container (2131296981) sits below the submission_history line fields (982
     * to 987).
     */
    public static final int submission_history_container = 2131296981;
    public static final int submission_history_read_sent = 2131296994;
    public static final int submission_history_read_header = 2131296988;
    public static final int submission_history_read_scroll = 2131296993;
    public static final int submission_history_read_separator = 2131296995;
    public static final int submission_history_read_line_one = 2131296990;
    public static final int submission_history_read_line_two = 2131296992;
    public static final int submission_history_read_separator_2 = 2131296996;
    public static final int submission_history_read_line_three = 2131296991;
    public static final int submission_history_read_separator_3 = 2131296997;
    public static final int submission_history_read_line_four = 2131296989;
    public static final int submission_history_read_status_check_url = 2131296998;
    public static final int submission_history_read_status_error = 2131296999;
    /**
     * The form_toc fields fill 2131296586 to 2131296590, directly after the form_time_menu run
     * that ends at 2131296585.
     */
    public static final int form_toc_bottom_nav_bar = 2131296586;
    public static final int form_toc_bottom_nav_bar_divider = 2131296587;
    public static final int form_toc_button_close = 2131296588;
    public static final int form_toc_pages_list = 2131296589;
    public static final int form_toc_title = 2131296590;
    public static final int timekeeping_submission_event_list = 2131297059;
    /**
     * These three separator ids take 2131297064 to 2131297066, the top of the timekeeping span.
     */
    public static final int timkeeping_separator_bottom = 2131297064;
    public static final int timkeeping_separator_top = 2131297065;
    public static final int timekeeping_submission_total_label = 2131297061;
    public static final int timekeeping_submission_total = 2131297060;
    public static final int timkeeping_submission_separator_bottom = 2131297066;
    public static final int timekeeping_list_row = 2131297052;
    public static final int timekeeping_list_row_date = 2131297053;
    public static final int timekeeping_list_row_status = 2131297055;
    public static final int timekeeping_list_row_event = 2131297054;
    public static final int timekeeping_list_row_total = 2131297056;
    /**
     * The driver_punch fields fill 2131296490 to 2131296495, and the list_row_driver_punch fields
     * take 2131296668 to 2131296670.
     */
    public static final int driver_punch_new = 2131296494;
    public static final int driver_punch_listview = 2131296492;
    public static final int driver_punch_listview_empty = 2131296493;
    public static final int driver_punch_close = 2131296491;
    public static final int driver_punch_bottom_nav_bar = 2131296490;
    public static final int driver_punch_timer_label = 2131296495;
    public static final int list_row_driver_punch_timestamp = 2131296670;
    public static final int list_row_driver_punch_status = 2131296669;
    public static final int list_row_driver_punch_employee_number = 2131296668;
    /**
     * The form_menu fields fill 2131296562 to 2131296565, starting one above form_listview
     * (2131296561).
     */
    public static final int form_menu_save = 2131296564;
    public static final int form_menu_send = 2131296565;
    public static final int form_menu_cancel = 2131296562;
    public static final int form_menu_help = 2131296563;
    public static final int form_viewpager = 2131296591;
    public static final int form_webview = 2131296592;
    /**
     * The form_footer_button fields fill 2131296553 to 2131296560, between the
     * form_drafts_listview date and time pair (551, 552) and form_listview (561).
     */
    public static final int form_footer_button_cancel = 2131296553;
    public static final int form_footer_button_previous = 2131296558;
    public static final int form_footer_button_save_add = 2131296559;
    public static final int form_footer_button_pages = 2131296557;
    public static final int form_footer_button_draft = 2131296555;
    public static final int form_footer_button_next = 2131296556;
    public static final int form_footer_button_done = 2131296554;
    public static final int form_footer_button_send = 2131296560;
    public static final int form_container = 2131296549;
    /**
     * The form_options fields fill 2131296566 to 2131296570. The form_submissions values start at
     * 2131296571.
     */
    public static final int form_options_container = 2131296566;
    public static final int form_options_new_textview = 2131296568;
    public static final int form_options_draft_textview = 2131296567;
    public static final int form_options_separator = 2131296569;
    public static final int form_options_submissions_textview = 2131296570;
    public static final int form_drafts_listview = 2131296550;
    public static final int form_listview = 2131296561;
    /**
     * Constant 2131296341. It sits just below activity_list_info_button (2131296342) and
     * activity_main_info_button (2131296344), which are declared further down.
     */
    public static final int activity_form_options_info_button = 2131296341;
    /**
     * The form_time_menu fields take 2131296583 to 2131296585, with cancel lowest.
     */
    public static final int form_time_menu_send = 2131296585;
    public static final int form_time_menu_cancel = 2131296583;
    public static final int form_time_menu_help = 2131296584;
    public static final int fragment_forms_draft_title = 2131296598;
    /**
     * The form_submissions ids are spread over 2131296571 to 2131296582 across this group and the
     * counts and titles declared later. completed_list is 573 and failed_list is 576.
     */
    public static final int form_submissions_completed_list = 2131296573;
    public static final int form_submissions_failed_list = 2131296576;
    /**
     * The section_items_list fields fill 2131296933 to 2131296937, and the delete id on the
     * matching list row is 2131296688.
     */
    public static final int section_items_list_listview = 2131296937;
    public static final int section_items_list_bottom_nav_bar = 2131296933;
    public static final int section_items_list_bottom_nav_bar_separator = 2131296934;
    public static final int section_items_list_button_add = 2131296935;
    public static final int section_items_list_button_close = 2131296936;
    public static final int contacts_listview = 2131296423;
    public static final int contacts_button_close = 2131296422;
    public static final int contacts_button_add = 2131296421;
    /**
     * The dialog_get_recipients fields fill 2131296460 to 2131296465, directly after the two
     * dialog_drop_down ids (458, 459).
     */
    public static final int dialog_get_recipients_Apply = 2131296460;
    public static final int dialog_get_recipients_Cancel = 2131296463;
    public static final int dialog_get_recipients_search = 2131296464;
    public static final int dialog_get_recipients_users_groups_listView = 2131296465;
    public static final int dialog_get_recipients_BottomNavSeparator = 2131296462;
    public static final int dialog_get_recipients_BottomNavDivider = 2131296461;
    public static final int dialog_drop_down_search = 2131296459;
    public static final int dialog_drop_down_listView = 2131296458;
    public static final int edit_query = 2131296515;
    /**
     * The eula fields fill 2131296521 to 2131296529, with eula_bottom_nav_bar lowest and
     * eula_top_divider highest.
     */
    public static final int eula_content = 2131296526;
    public static final int eula_button_ok = 2131296523;
    public static final int eula_button_accept = 2131296522;
    public static final int eula_button_separator = 2131296525;
    public static final int eula_button_reject = 2131296524;
    public static final int eula_bottom_nav_bar = 2131296521;
    public static final int eula_label = 2131296527;
    public static final int eula_top_divider = 2131296529;
    public static final int eula_scrollview = 2131296528;
    public static final int fragment_dialog_input = 2131296597;
    public static final int image = 2131296620;
    public static final int layout = 2131296643;
    /**
     * The debug_dialog fields fill 2131296439 to 2131296446, directly after datetime_time_picker
     * (2131296438).
     */
    public static final int debug_dialog_data = 2131296444;
    public static final int debug_dialog_bottom_divider = 2131296439;
    public static final int debug_dialog_buttons = 2131296442;
    public static final int debug_dialog_button_divider1 = 2131296440;
    public static final int debug_dialog_button_divider2 = 2131296441;
    public static final int debug_dialog_enable_debug = 2131296445;
    public static final int debug_dialog_copy_debug = 2131296443;
    public static final int debug_dialog_send_debug = 2131296446;
    public static final int forgot_password = 2131296547;
    /**
     * The reset_password fields fill 2131296888 to 2131296895, except that
     * reset_password_container takes the lowest one, 888.
     */
    public static final int reset_password_fragment_layout = 2131296889;
    public static final int reset_password_fragment_logo = 2131296890;
    public static final int reset_password_title = 2131296893;
    public static final int reset_password_container = 2131296888;
    public static final int reset_password_username_label = 2131296895;
    public static final int reset_password_username = 2131296894;
    /**
     * The button_ ids from 2131296383 to 2131296389 mix both kinds. button_back_to_signin (383)
     * and button_close (385) come from the static block; cancel (384), continue (386), divider
     * (387), login (388) and success (389) are inline.
     */
    public static final int button_continue = 2131296386;
    public static final int button_login = 2131296388;
    public static final int reset_password_instructions = 2131296891;
    public static final int reset_password_success_instructions = 2131296892;
    public static final int button_success = 2131296389;
    public static final int button_cancel = 2131296384;
    /**
     * Constant 2131296862. The passwordExpiration ids fill 2131296859 to 2131296864, alternating
     * between inline values (859, 862, 864) and static-block values (860, 861, 863).
     */
    public static final int passwordExpirationLine1 = 2131296862;
    /**
     * Constant 2131296534, one above expiredPasswordText, which gets 2131296533 in the static
     * block.
     */
    public static final int expiredPasswordTitle = 2131296534;
    /**
     * Blank final set to 2131296533 during class initialization.
     */
    public static final int expiredPasswordText;
    /**
     * Blank final set to 2131296863, between passwordExpirationLine1 (862) and
     * passwordExpirationTopDivider (864).
     */
    public static final int passwordExpirationLine2;
    /**
     * Inline constant 2131296864, the top of the passwordExpiration range.
     */
    public static final int passwordExpirationTopDivider = 2131296864;
    public static final int passwordExpirationButtonDivider = 2131296859;
    /**
     * Set to 2131296860 in the static block, one above passwordExpirationButtonDivider.
     */
    public static final int passwordExpirationChangePasswordButton;
    /**
     * Set to 2131296861 in the static block.
     */
    public static final int passwordExpirationDismissButton;
    /**
     * The orderRead fields fill 2131296806 (orderReadAddress) to 2131296828 (orderReadTopDivider).
     * The two menu-item ids further down (811, 826) are included in that span.
     */
    public static final int orderReadHeaderCaption = 2131296815;
    public static final int orderReadExpandIcon = 2131296812;
    public static final int orderReadFieldCaption = 2131296813;
    public static final int orderReadFieldValue = 2131296814;
    /**
     * Blank final set to 2131296595. Together with the BottomNavBar below (593) and the inline
     * divider (594), the three fragmentNewOrderRead ids cover 2131296593 to 2131296595.
     */
    public static final int fragmentNewOrderReadList;
    /**
     * Blank final set to 2131296593, the lowest of the three.
     */
    public static final int fragmentNewOrderReadBottomNavBar;
    /**
     * Inline constant 2131296594, between the two static-block values of its group.
     */
    public static final int fragmentNewOrderReadBottomNavDivider = 2131296594;
    public static final int orderReadContactLabel = 2131296808;
    public static final int orderReadContactName = 2131296809;
    public static final int orderReadContactPhone = 2131296810;
    public static final int orderReadOrderNumber = 2131296817;
    public static final int orderReadOrderNumberLabel = 2131296818;
    public static final int orderReadAddress = 2131296806;
    public static final int orderReadClientName = 2131296807;
    public static final int orderReadStartEndTime = 2131296825;
    public static final int orderReadTimesLabel = 2131296827;
    public static final int orderReadReferenceNumber = 2131296821;
    public static final int orderReadReferenceNumberLabel = 2131296822;
    public static final int orderReadOrderStatus = 2131296819;
    public static final int orderReadOrderStatusLabel = 2131296820;
    public static final int orderReadServiceType = 2131296823;
    public static final int orderReadServiceTypeLabel = 2131296824;
    public static final int orderReadTopDivider = 2131296828;
    public static final int orderReadMap = 2131296816;
    /**
     * The menu_transfer_form fields fill 2131296730 to 2131296733, directly after
     * menu_messaging_send (2131296729).
     */
    public static final int menu_transfer_form_cancel = 2131296730;
    public static final int menu_transfer_form_decline = 2131296731;
    public static final int menu_transfer_form_decline_message = 2131296732;
    public static final int menu_transfer_form_help = 2131296733;
    /**
     * The order_status fields fill 2131296842 to 2131296848, with order_status_label lowest and
     * order_status_value highest.
     */
    public static final int order_status_list = 2131296843;
    public static final int order_status_top_divider = 2131296847;
    public static final int order_status_label = 2131296842;
    public static final int order_status_value = 2131296848;
    public static final int order_status_list_bottom_nav_bar = 2131296844;
    public static final int order_status_list_button_cancel = 2131296845;
    public static final int order_status_list_button_save = 2131296846;
    public static final int orderReadStatusMenuItem = 2131296826;
    public static final int orderReadContinueFormMenuItem = 2131296811;
    /**
     * The order_push fields fill 2131296830 to 2131296841 in suffix text order, from
     * bottom_divider (830) to view_note2 (841).
     */
    public static final int order_push_view_note1 = 2131296840;
    public static final int order_push_view_note2 = 2131296841;
    public static final int order_push_top_divider = 2131296839;
    public static final int order_push_label_top = 2131296837;
    public static final int order_push_label_removed = 2131296836;
    public static final int order_push_label_new = 2131296835;
    public static final int order_push_label_updated = 2131296838;
    public static final int order_push_buttons = 2131296834;
    public static final int order_push_button_view = 2131296833;
    public static final int order_push_button_ignore = 2131296832;
    public static final int order_push_button_divider = 2131296831;
    public static final int order_push_bottom_divider = 2131296830;
    /**
     * The list_row fields here, including the orders row and draft ids, fall between 2131296664
     * and 2131296690. They interleave with the messaging and driver_punch row ids declared
     * earlier.
     */
    public static final int list_row_container = 2131296664;
    public static final int list_row_title = 2131296690;
    public static final int list_row_description = 2131296665;
    public static final int list_row_image = 2131296671;
    public static final int list_row_text = 2131296689;
    public static final int list_row_orders_status = 2131296683;
    public static final int list_row_orders_type = 2131296687;
    public static final int list_row_orders_time = 2131296686;
    public static final int list_row_orders_client_name = 2131296679;
    public static final int list_row_orders_street_address = 2131296684;
    public static final int list_row_orders_city_state_postal_code = 2131296678;
    public static final int list_row_orders_distance = 2131296680;
    public static final int list_row_orders_distance_units = 2131296681;
    public static final int list_row_orders_sync_status_color = 2131296685;
    public static final int list_row_orders_separator = 2131296682;
    public static final int list_row_draft_text = 2131296667;
    public static final int list_row_draft_icon = 2131296666;
    public static final int list_row_section_items_delete = 2131296688;
    /**
     * Constant 2131297002, one above swipe_container (2131297001).
     */
    public static final int swipe_container_empty_list = 2131297002;
    /**
     * The about and login terms and privacy ids pair up in value: about_privacy 279 and
     * about_terms 280, login_privacy 700 and login_terms 701.
     */
    public static final int about_terms = 2131296280;
    public static final int login_terms = 2131296701;
    public static final int about_privacy = 2131296279;
    public static final int login_privacy = 2131296700;
    public static final int about_fragment_debug_log = 2131296277;
    /**
     * Blank final set to 2131297119. The transferUsers ids fill 2131297113 to 2131297122, with the
     * nav bar, separator, title and two dividers inline and the other five set at class
     * initialization.
     */
    public static final int transferUsersListView;
    /**
     * Set to 2131297120 at class initialization.
     */
    public static final int transferUsersPleaseWait;
    /**
     * Set to 2131297121 at class initialization, one below transferUsersTitle.
     */
    public static final int transferUsersSearchField;
    /**
     * Inline constant 2131297113, the lowest transferUsers value.
     */
    public static final int transferUsersBottomNavBar = 2131297113;
    public static final int transferUsersBottomNavSeparator = 2131297114;
    /**
     * Set to 2131297115 at class initialization, just after the inline separator at 2131297114.
     */
    public static final int transferUsersClose;
    /**
     * Set to 2131297116 at class initialization.
     */
    public static final int transferUsersConfirm;
    /**
     * Inline constant 2131297122, the highest transferUsers value.
     */
    public static final int transferUsersTitle = 2131297122;
    public static final int transferUsersDivider1 = 2131297117;
    public static final int transferUsersDivider2 = 2131297118;
    /**
     * Inline constant 2131297131. The transfer_push ids fill 2131297123 to 2131297133; only this
     * one, label_top (130) and buttons (127) are inline.
     */
    public static final int transfer_push_top_divider = 2131297131;
    public static final int transfer_push_label_top = 2131297130;
    /**
     * Blank final set to 2131297129.
     */
    public static final int transfer_push_label_removed;
    /**
     * Blank final set to 2131297128, below label_removed though declared after it.
     */
    public static final int transfer_push_label_new;
    public static final int transfer_push_buttons = 2131297127;
    /**
     * Set to 2131297126 at class initialization.
     */
    public static final int transfer_push_button_view;
    /**
     * Set to 2131297125 at class initialization.
     */
    public static final int transfer_push_button_ignore;
    /**
     * Set to 2131297124 at class initialization.
     */
    public static final int transfer_push_button_divider;
    /**
     * Set to 2131297123, the lowest transfer_push value, at class initialization.
     */
    public static final int transfer_push_bottom_divider;
    /**
     * Set to 2131297132 at class initialization, one above transfer_push_top_divider.
     */
    public static final int transfer_push_view_note1;
    /**
     * Set to 2131297133, the highest value the static block assigns.
     */
    public static final int transfer_push_view_note2;
    /**
     * Constant 2131296578. The form_submissions counts, titles and lists declared here and above
     * fill 2131296571 to 2131296582.
     */
    public static final int form_submissions_listview = 2131296578;
    public static final int form_submissions_completed_title = 2131296574;
    public static final int form_submissions_pending_title = 2131296582;
    public static final int form_submissions_failed_title = 2131296577;
    public static final int form_submissions_pending_list = 2131296581;
    public static final int form_submissions_completed_count = 2131296571;
    public static final int form_submissions_completed_count_separator = 2131296572;
    public static final int form_submissions_failed_count = 2131296575;
    public static final int form_submissions_pending_count_separator = 2131296580;
    public static final int form_submissions_pending_count = 2131296579;
    public static final int form_drafts_listview_date = 2131296551;
    public static final int form_drafts_listview_time = 2131296552;
    /**
     * The language_packs fields fill 2131296635 to 2131296641, between landing_fragment_welcome
     * (634) and largeLabel (642).
     */
    public static final int language_packs_label = 2131296635;
    public static final int language_packs_value = 2131296641;
    public static final int language_packs_top_divider = 2131296640;
    public static final int language_packs_list = 2131296636;
    public static final int language_packs_list_bottom_nav_bar = 2131296637;
    public static final int language_packs_list_button_save = 2131296639;
    public static final int language_packs_list_button_cancel = 2131296638;
    /**
     * From here to the end of the declarations, the names run mostly in ascending value order.
     * This makes the gaps easy to see: each gap is filled by a screen-specific id declared above
     * or assigned in the static block.
     */
    public static final int ALT = 2131296256;
    public static final int BOTTOM_END = 2131296259;
    public static final int BOTTOM_START = 2131296260;
    public static final int CTRL = 2131296262;
    public static final int ConstraintLayout = 2131296263;
    public static final int FUNCTION = 2131296266;
    public static final int KEY_USER_OR_GROUP = 2131296267;
    public static final int META = 2131296268;
    public static final int NO_DEBUG = 2131296269;
    public static final int SHIFT = 2131296270;
    public static final int SHOW_ALL = 2131296271;
    public static final int SHOW_PATH = 2131296272;
    public static final int SHOW_PROGRESS = 2131296273;
    public static final int SYM = 2131296274;
    public static final int TOP_END = 2131296275;
    public static final int TOP_START = 2131296276;
    public static final int accelerate = 2131296281;
    public static final int accessibility_action_clickable_span = 2131296282;
    /**
     * The values follow the suffixes as text, not as numbers: 0, 1, 10 to 19, 2, 20 to 29, 3, 30,
     * 31, then 4 to 9. So accessibility_custom_action_2 is 2131296295, eleven above _1 at
     * 2131296284, and _4 is 2131296309.
     */
    public static final int accessibility_custom_action_0 = 2131296283;
    public static final int accessibility_custom_action_1 = 2131296284;
    public static final int accessibility_custom_action_10 = 2131296285;
    public static final int accessibility_custom_action_11 = 2131296286;
    public static final int accessibility_custom_action_12 = 2131296287;
    public static final int accessibility_custom_action_13 = 2131296288;
    public static final int accessibility_custom_action_14 = 2131296289;
    public static final int accessibility_custom_action_15 = 2131296290;
    public static final int accessibility_custom_action_16 = 2131296291;
    public static final int accessibility_custom_action_17 = 2131296292;
    public static final int accessibility_custom_action_18 = 2131296293;
    public static final int accessibility_custom_action_19 = 2131296294;
    public static final int accessibility_custom_action_2 = 2131296295;
    public static final int accessibility_custom_action_20 = 2131296296;
    public static final int accessibility_custom_action_21 = 2131296297;
    public static final int accessibility_custom_action_22 = 2131296298;
    public static final int accessibility_custom_action_23 = 2131296299;
    public static final int accessibility_custom_action_24 = 2131296300;
    public static final int accessibility_custom_action_25 = 2131296301;
    public static final int accessibility_custom_action_26 = 2131296302;
    public static final int accessibility_custom_action_27 = 2131296303;
    public static final int accessibility_custom_action_28 = 2131296304;
    public static final int accessibility_custom_action_29 = 2131296305;
    public static final int accessibility_custom_action_3 = 2131296306;
    public static final int accessibility_custom_action_30 = 2131296307;
    public static final int accessibility_custom_action_31 = 2131296308;
    public static final int accessibility_custom_action_4 = 2131296309;
    public static final int accessibility_custom_action_5 = 2131296310;
    public static final int accessibility_custom_action_6 = 2131296311;
    public static final int accessibility_custom_action_7 = 2131296312;
    public static final int accessibility_custom_action_8 = 2131296313;
    public static final int accessibility_custom_action_9 = 2131296314;
    public static final int action0 = 2131296315;
    public static final int action_bar = 2131296316;
    public static final int action_bar_activity_content = 2131296317;
    public static final int action_bar_container = 2131296318;
    public static final int action_bar_root = 2131296319;
    public static final int action_bar_spinner = 2131296320;
    public static final int action_bar_subtitle = 2131296321;
    public static final int action_bar_title = 2131296322;
    public static final int action_container = 2131296323;
    public static final int action_context_bar = 2131296324;
    public static final int action_divider = 2131296325;
    public static final int action_image = 2131296326;
    public static final int action_menu_divider = 2131296327;
    public static final int action_menu_presenter = 2131296328;
    public static final int action_mode_bar = 2131296329;
    public static final int action_mode_bar_stub = 2131296330;
    public static final int action_mode_close_button = 2131296331;
    public static final int action_text = 2131296332;
    public static final int actions = 2131296333;
    /**
     * Constant 2131296340. The two activityCustomList-to-activityDropDown runs above fill
     * 2131296334 to 2131296339 just below it.
     */
    public static final int activity_chooser_view_content = 2131296340;
    public static final int activity_list_info_button = 2131296342;
    public static final int activity_main_container = 2131296343;
    public static final int activity_main_info_button = 2131296344;
    public static final int add = 2131296345;
    public static final int adjust_height = 2131296346;
    public static final int adjust_width = 2131296347;
    public static final int alertTitle = 2131296348;
    public static final int aligned = 2131296349;
    public static final int all = 2131296350;
    public static final int always = 2131296351;
    public static final int animateToEnd = 2131296352;
    public static final int animateToStart = 2131296353;
    public static final int asConfigured = 2131296354;
    public static final int async = 2131296355;
    public static final int auto = 2131296368;
    public static final int autoComplete = 2131296369;
    public static final int autoCompleteToEnd = 2131296370;
    public static final int autoCompleteToStart = 2131296371;
    public static final int barrier = 2131296372;
    public static final int baseline = 2131296373;
    public static final int beginOnFirstDraw = 2131296374;
    public static final int beginning = 2131296375;
    public static final int blocking = 2131296376;
    public static final int bottom = 2131296377;
    public static final int bounce = 2131296378;
    public static final int buttonNegative = 2131296379;
    public static final int buttonOK = 2131296380;
    public static final int buttonPanel = 2131296381;
    public static final int buttonPositive = 2131296382;
    /**
     * Blank final set to 2131296383, one above buttonPositive (2131296382).
     */
    public static final int button_back_to_signin;
    /**
     * Blank final set to 2131296385, between button_cancel (384) and button_continue (386).
     */
    public static final int button_close;
    public static final int button_divider = 2131296387;
    public static final int cancel_action = 2131296390;
    public static final int cancel_button = 2131296391;
    public static final int center = 2131296392;
    public static final int centerCrop = 2131296393;
    public static final int center_horizontal = 2131296394;
    public static final int center_vertical = 2131296395;
    public static final int chain = 2131296396;
    public static final int chains = 2131296397;
    /**
     * chains at 2131296397 and checkbox at 2131296407 leave 2131296398 to 2131296406 exactly to
     * the nine changePassword fields declared near the top.
     */
    public static final int checkbox = 2131296407;
    public static final int checked = 2131296408;
    public static final int chip = 2131296409;
    public static final int chip1 = 2131296410;
    public static final int chip2 = 2131296411;
    public static final int chip3 = 2131296412;
    public static final int chip_group = 2131296413;
    public static final int chronometer = 2131296414;
    public static final int clear_text = 2131296415;
    public static final int clip_horizontal = 2131296416;
    public static final int clip_vertical = 2131296417;
    public static final int collapseActionView = 2131296418;
    public static final int color_picker_view = 2131296419;
    public static final int confirm_button = 2131296420;
    public static final int container = 2131296424;
    public static final int content = 2131296425;
    public static final int contentPanel = 2131296426;
    public static final int coordinator = 2131296427;
    public static final int cos = 2131296428;
    public static final int custom = 2131296429;
    public static final int cut = 2131296433;
    public static final int dark = 2131296434;
    public static final int date_picker = 2131296435;
    public static final int date_picker_actions = 2131296436;
    public static final int datetime_date_picker = 2131296437;
    public static final int datetime_time_picker = 2131296438;
    public static final int decelerate = 2131296447;
    public static final int decelerateAndComplete = 2131296448;
    public static final int decor_content_parent = 2131296449;
    public static final int default_activity_button = 2131296450;
    public static final int deltaRelative = 2131296451;
    public static final int design_bottom_sheet = 2131296452;
    public static final int design_menu_item_action_area = 2131296453;
    public static final int design_menu_item_action_area_stub = 2131296454;
    public static final int design_menu_item_text = 2131296455;
    public static final int design_navigation_view = 2131296456;
    public static final int dialog_button = 2131296457;
    public static final int dialog_radiogroup = 2131296473;
    public static final int dialog_scan_error_icon = 2131296474;
    public static final int dialog_scan_message = 2131296475;
    public static final int dialog_scan_success_icon = 2131296476;
    public static final int dimensions = 2131296477;
    public static final int direct = 2131296478;
    public static final int disableHome = 2131296479;
    public static final int disablePostScroll = 2131296480;
    public static final int disableScroll = 2131296481;
    public static final int divider = 2131296482;
    public static final int do_not_sell_my_info = 2131296483;
    public static final int dragDown = 2131296484;
    public static final int dragEnd = 2131296485;
    public static final int dragLeft = 2131296486;
    public static final int dragRight = 2131296487;
    public static final int dragStart = 2131296488;
    public static final int dragUp = 2131296489;
    public static final int dropdown_menu = 2131296496;
    public static final int easeIn = 2131296497;
    public static final int easeInOut = 2131296498;
    public static final int easeOut = 2131296499;
    public static final int end = 2131296517;
    public static final int end_padder = 2131296518;
    public static final int enterAlways = 2131296519;
    public static final int enterAlwaysCollapsed = 2131296520;
    public static final int exitUntilCollapsed = 2131296530;
    public static final int expand_activities_button = 2131296531;
    public static final int expanded_menu = 2131296532;
    public static final int fade = 2131296535;
    public static final int fill = 2131296536;
    public static final int fill_horizontal = 2131296537;
    public static final int fill_vertical = 2131296538;
    public static final int filled = 2131296539;
    public static final int fitCenter = 2131296540;
    public static final int fitToContents = 2131296541;
    public static final int fitXY = 2131296542;
    public static final int fixed = 2131296543;
    public static final int flip = 2131296544;
    public static final int floating = 2131296545;
    public static final int forever = 2131296546;
    /**
     * Constant 2131296596. fragmentNewOrderReadList (595) and fragment_dialog_input (597) sit on
     * either side of it.
     */
    public static final int fragment_container_view_tag = 2131296596;
    public static final int ghost_view = 2131296599;
    public static final int ghost_view_holder = 2131296600;
    public static final int gone = 2131296601;
    public static final int graph = 2131296602;
    public static final int graph_wrap = 2131296603;
    public static final int grid_index = 2131296604;
    public static final int grid_pager = 2131296605;
    public static final int group_divider = 2131296606;
    public static final int groups = 2131296607;
    public static final int hex_val = 2131296608;
    public static final int hideable = 2131296609;
    public static final int home = 2131296610;
    public static final int homeAsUp = 2131296611;
    public static final int honorRequest = 2131296612;
    public static final int hybrid = 2131296613;
    public static final int icon = 2131296614;
    public static final int icon_group = 2131296615;
    public static final int icon_only = 2131296616;
    public static final int ifRoom = 2131296617;
    public static final int ignore = 2131296618;
    public static final int ignoreRequest = 2131296619;
    public static final int info = 2131296621;
    public static final int invisible = 2131296622;
    public static final int italic = 2131296623;
    public static final int item_touch_helper_previous_elevation = 2131296624;
    public static final int jumpToEnd = 2131296625;
    public static final int jumpToStart = 2131296626;
    public static final int labeled = 2131296627;
    public static final int largeLabel = 2131296642;
    public static final int left = 2131296644;
    public static final int light = 2131296645;
    public static final int line1 = 2131296646;
    public static final int line3 = 2131296647;
    public static final int line_1 = 2131296648;
    public static final int line_2 = 2131296649;
    public static final int line_3 = 2131296650;
    public static final int line_4 = 2131296651;
    public static final int line_5 = 2131296652;
    public static final int line_6 = 2131296653;
    public static final int linear = 2131296654;
    public static final int listDivider = 2131296655;
    public static final int listMode = 2131296656;
    public static final int list_item = 2131296661;
    public static final int list_orders_search = 2131296663;
    public static final int list_view = 2131296691;
    /**
     * listview_submission_history (692) and listview_timekeeping (693) follow list_view (691)
     * directly.
     */
    public static final int listview_submission_history = 2131296692;
    public static final int listview_timekeeping = 2131296693;
    public static final int locationHistoryMap = 2131296694;
    public static final int login_container = 2131296695;
    public static final int login_fragment_brand = 2131296696;
    public static final int login_terms_privacy_agree_message = 2131296702;
    public static final int login_terms_privacy_and = 2131296703;
    public static final int masked = 2131296717;
    public static final int media_actions = 2131296718;
    public static final int menu_dispatch_refresh = 2131296719;
    public static final int menu_dispatch_sort_order = 2131296720;
    public static final int message = 2131296734;
    public static final int middle = 2131296763;
    public static final int mini = 2131296764;
    public static final int month_grid = 2131296765;
    public static final int month_navigation_bar = 2131296766;
    public static final int month_navigation_fragment_toggle = 2131296767;
    public static final int month_navigation_next = 2131296768;
    public static final int month_navigation_previous = 2131296769;
    public static final int month_title = 2131296770;
    public static final int motion_base = 2131296771;
    public static final int mtrl_calendar_day_selector_frame = 2131296772;
    public static final int mtrl_calendar_days_of_week = 2131296773;
    public static final int mtrl_calendar_frame = 2131296774;
    public static final int mtrl_calendar_main_pane = 2131296775;
    public static final int mtrl_calendar_months = 2131296776;
    public static final int mtrl_calendar_selection_frame = 2131296777;
    public static final int mtrl_calendar_text_input_frame = 2131296778;
    public static final int mtrl_calendar_year_selector_frame = 2131296779;
    public static final int mtrl_card_checked_layer_id = 2131296780;
    public static final int mtrl_child_content_container = 2131296781;
    public static final int mtrl_internal_children_alpha_tag = 2131296782;
    public static final int mtrl_motion_snapshot_view = 2131296783;
    public static final int mtrl_picker_fullscreen = 2131296784;
    public static final int mtrl_picker_header = 2131296785;
    public static final int mtrl_picker_header_selection_text = 2131296786;
    public static final int mtrl_picker_header_title_and_selection = 2131296787;
    public static final int mtrl_picker_header_toggle = 2131296788;
    public static final int mtrl_picker_text_input_date = 2131296789;
    public static final int mtrl_picker_text_input_range_end = 2131296790;
    public static final int mtrl_picker_text_input_range_start = 2131296791;
    public static final int mtrl_picker_title_text = 2131296792;
    public static final int multiply = 2131296793;
    public static final int navigation_header_container = 2131296794;
    public static final int never = 2131296795;
    public static final int new_color_panel = 2131296796;
    public static final int noScroll = 2131296797;
    public static final int none = 2131296798;
    public static final int normal = 2131296799;
    public static final int notification_background = 2131296800;
    public static final int notification_main_column = 2131296801;
    public static final int notification_main_column_container = 2131296802;
    public static final int off = 2131296803;
    public static final int old_color_panel = 2131296804;
    public static final int on = 2131296805;
    public static final int orders_container = 2131296849;
    public static final int outline = 2131296852;
    public static final int packed = 2131296853;
    public static final int parallax = 2131296854;
    public static final int parent = 2131296855;
    public static final int parentPanel = 2131296856;
    public static final int parentRelative = 2131296857;
    public static final int parent_matrix = 2131296858;
    public static final int password_toggle = 2131296865;
    public static final int path = 2131296866;
    public static final int pathRelative = 2131296867;
    public static final int peekHeight = 2131296868;
    public static final int percent = 2131296869;
    public static final int pin = 2131296870;
    public static final int position = 2131296871;
    public static final int postLayout = 2131296872;
    public static final int privacy_bottom_nav_bar = 2131296874;
    public static final int privacy_button_ok = 2131296875;
    public static final int privacy_content = 2131296876;
    public static final int privacy_label = 2131296877;
    public static final int privacy_scrollview = 2131296878;
    public static final int privacy_top_divider = 2131296879;
    /**
     * Blank final set to 2131296880 in the static block, one below progressBar (2131296881).
     */
    public static final int progresDialogMessage;
    public static final int progressDialogProgressBar = 2131296882;
    public static final int progress_circular = 2131296883;
    public static final int progress_horizontal = 2131296884;
    public static final int radio = 2131296885;
    public static final int ratio = 2131296886;
    public static final int rectangles = 2131296887;
    public static final int reverseSawtooth = 2131296896;
    public static final int right = 2131296897;
    public static final int right_icon = 2131296898;
    public static final int right_side = 2131296899;
    public static final int rounded = 2131296900;
    public static final int row_index_key = 2131296901;
    public static final int satellite = 2131296902;
    public static final int save_non_transition_alpha = 2131296903;
    public static final int save_overlay_view = 2131296904;
    public static final int sawtooth = 2131296905;
    public static final int scale = 2131296906;
    public static final int screen = 2131296917;
    public static final int scroll = 2131296918;
    public static final int scrollIndicatorDown = 2131296919;
    public static final int scrollIndicatorUp = 2131296920;
    public static final int scrollView = 2131296921;
    public static final int scrollable = 2131296922;
    public static final int search_badge = 2131296923;
    public static final int search_bar = 2131296924;
    public static final int search_button = 2131296925;
    public static final int search_close_btn = 2131296926;
    public static final int search_edit_frame = 2131296927;
    public static final int search_go_btn = 2131296928;
    public static final int search_mag_icon = 2131296929;
    public static final int search_plate = 2131296930;
    public static final int search_src_text = 2131296931;
    public static final int search_voice_btn = 2131296932;
    public static final int select_dialog_listview = 2131296938;
    public static final int selected = 2131296939;
    public static final int shortcut = 2131296940;
    public static final int showCustom = 2131296941;
    public static final int showHome = 2131296942;
    public static final int showTitle = 2131296943;
    public static final int sin = 2131296949;
    public static final int skipCollapsed = 2131296950;
    public static final int slide = 2131296951;
    public static final int smallLabel = 2131296952;
    public static final int snackbar_action = 2131296953;
    public static final int snackbar_text = 2131296954;
    public static final int snap = 2131296955;
    public static final int snapMargins = 2131296956;
    public static final int spacer = 2131296957;
    /**
     * Set to 2131296958 at class initialization, one above spacer (2131296957).
     */
    public static final int splashLoadingLabel;
    /**
     * Set to 2131296959 at class initialization, one below spline (2131296960).
     */
    public static final int splashUpdatingLabel;
    public static final int spline = 2131296960;
    public static final int split_action_bar = 2131296961;
    public static final int spread = 2131296962;
    public static final int spread_inside = 2131296963;
    public static final int square = 2131296964;
    public static final int src_atop = 2131296965;
    public static final int src_in = 2131296966;
    public static final int src_over = 2131296967;
    public static final int standard = 2131296968;
    public static final int start = 2131296969;
    public static final int startHorizontal = 2131296970;
    public static final int startVertical = 2131296971;
    public static final int staticLayout = 2131296972;
    public static final int staticPostLayout = 2131296973;
    public static final int status_bar_latest_event_content = 2131296974;
    public static final int stop = 2131296975;
    public static final int stretch = 2131296976;
    public static final int submenuarrow = 2131296977;
    public static final int submission_group_arrow = 2131296978;
    public static final int submission_group_count = 2131296979;
    public static final int submission_group_title = 2131296980;
    public static final int submission_history_form_indicator = 2131296982;
    public static final int submission_history_line_five = 2131296983;
    public static final int submission_history_line_four = 2131296984;
    public static final int submission_history_line_one = 2131296985;
    public static final int submission_history_line_three = 2131296986;
    public static final int submission_history_line_two = 2131296987;
    public static final int submit_area = 2131297000;
    public static final int swipe_container = 2131297001;
    public static final int system_use = 2131297003;
    public static final int system_use_icon = 2131297004;
    public static final int system_use_notification_title = 2131297005;
    public static final int system_use_scrollview = 2131297006;
    public static final int system_use_text = 2131297007;
    public static final int system_use_text_container = 2131297008;
    public static final int system_use_text_read_more = 2131297009;
    public static final int tabMode = 2131297010;
    public static final int tag_accessibility_actions = 2131297011;
    public static final int tag_accessibility_clickable_spans = 2131297012;
    public static final int tag_accessibility_heading = 2131297013;
    public static final int tag_accessibility_pane_title = 2131297014;
    public static final int tag_screen_reader_focusable = 2131297015;
    public static final int tag_transition_group = 2131297016;
    public static final int tag_unhandled_key_event_manager = 2131297017;
    public static final int tag_unhandled_key_listeners = 2131297018;
    public static final int terrain = 2131297019;
    public static final int test_checkbox_android_button_tint = 2131297020;
    public static final int test_checkbox_app_button_tint = 2131297021;
    public static final int test_radiobutton_android_button_tint = 2131297022;
    public static final int test_radiobutton_app_button_tint = 2131297023;
    public static final int text = 2131297024;
    public static final int text2 = 2131297025;
    public static final int textEnd = 2131297026;
    public static final int textSpacerNoButtons = 2131297027;
    public static final int textSpacerNoTitle = 2131297028;
    public static final int textStart = 2131297029;
    public static final int textView2 = 2131297030;
    public static final int textView3 = 2131297031;
    public static final int text_hex_wrapper = 2131297032;
    public static final int text_input_end_icon = 2131297033;
    public static final int text_input_start_icon = 2131297034;
    public static final int textinput_counter = 2131297035;
    public static final int textinput_error = 2131297036;
    public static final int textinput_helper_text = 2131297037;
    public static final int textinput_placeholder = 2131297038;
    public static final int textinput_prefix_text = 2131297039;
    public static final int textinput_suffix_text = 2131297040;
    public static final int time = 2131297041;
    public static final int time_picker = 2131297042;
    public static final int title = 2131297067;
    public static final int titleDividerNoCustom = 2131297068;
    public static final int title_template = 2131297069;
    public static final int toggle = 2131297070;
    public static final int toolbar = 2131297071;
    public static final int toolbar_title = 2131297072;
    public static final int top = 2131297073;
    public static final int topPanel = 2131297074;
    public static final int touch_outside = 2131297075;
    /**
     * Inline constant 2131297076. The transferDecline ids from 2131297076 to 2131297094 alternate
     * between inline values and blank finals.
     */
    public static final int transferDeclineMessageDivider = 2131297076;
    /**
     * Set to 2131297077 at class initialization.
     */
    public static final int transferDeclineMessageNotes;
    /**
     * Inline constant 2131297078, between the static-block Notes (077) and Ok (079).
     */
    public static final int transferDeclineMessageNotesContainer = 2131297078;
    /**
     * Set to 2131297079 at class initialization.
     */
    public static final int transferDeclineMessageOk;
    /**
     * Set to 2131297080 at class initialization.
     */
    public static final int transferDeclineMessageTitle;
    /**
     * Set to 2131297081 at class initialization.
     */
    public static final int transferDeclineOrCancelAction;
    /**
     * Set to 2131297082 at class initialization.
     */
    public static final int transferDeclineOrCancelActionName;
    /**
     * Inline constants 2131297083 and 2131297084 for the nav bar and its separator.
     */
    public static final int transferDeclineOrCancelBottomNavBar = 2131297083;
    public static final int transferDeclineOrCancelBottomNavSeparator = 2131297084;
    /**
     * Set to 2131297085 at class initialization.
     */
    public static final int transferDeclineOrCancelClose;
    /**
     * Set to 2131297086 at class initialization.
     */
    public static final int transferDeclineOrCancelConfirm;
    public static final int transferDeclineOrCancelDivider1 = 2131297087;
    /**
     * Set to 2131297088 at class initialization, one above the inline Divider1.
     */
    public static final int transferDeclineOrCancelNotes;
    /**
     * Set to 2131297089 at class initialization.
     */
    public static final int transferDeclineOrCancelNotesLabel;
    /**
     * Set to 2131297090 at class initialization.
     */
    public static final int transferDeclineOrCancelTitle;
    public static final int transferDeclineOrCancelWarning = 2131297091;
    /**
     * Set to 2131297092 at class initialization, one above the inline Warning at 091.
     */
    public static final int transferDeclineOrCancelWarningContainer;
    /**
     * Set to 2131297093 at class initialization.
     */
    public static final int transferDeclineOrCancelWarningImage;
    public static final int transferDeclineOrCancelWarningTitle = 2131297094;
    /**
     * Set to 2131297095 at class initialization, directly after
     * transferDeclineOrCancelWarningTitle (094).
     */
    public static final int transferEmptySwipeLayout;
    public static final int transferFragmentContainer = 2131297096;
    public static final int transferHelpMenuItem = 2131297097;
    /**
     * Set to 2131297098 at class initialization, between transferHelpMenuItem (097) and
     * transferListRowDraftSaved (099).
     */
    public static final int transferListInfoButton;
    public static final int transferListRowDraftSaved = 2131297099;
    public static final int transferListRowFormName = 2131297100;
    public static final int transferListRowSyncStatusColor = 2131297101;
    public static final int transferListRowTransferStatus = 2131297102;
    public static final int transferListRowTransferSubmitted = 2131297103;
    /**
     * Set to 2131297104 at class initialization, after the five transferListRow constants (099 to
     * 103).
     */
    public static final int transferListView;
    public static final int transferRefreshMenuItem = 2131297105;
    public static final int transferSearchMenuItem = 2131297106;
    public static final int transferSortByMenuItem = 2131297107;
    public static final int transferSortDateTimeMenuItem = 2131297108;
    public static final int transferSortFormNameMenuItem = 2131297109;
    public static final int transferSubmissionHistoryMenuItem = 2131297110;
    /**
     * Set to 2131297111 at class initialization, after the six menu-item constants (105 to 110).
     */
    public static final int transferSwipeLayout;
    public static final int transferUserName = 2131297112;
    public static final int transition_current_scene = 2131297136;
    public static final int transition_layout_save = 2131297137;
    public static final int transition_position = 2131297138;
    public static final int transition_scene_layoutid_cache = 2131297139;
    public static final int transition_transform = 2131297140;
    public static final int triangle = 2131297141;
    public static final int unchecked = 2131297142;
    public static final int uniform = 2131297143;
    public static final int unlabeled = 2131297144;
    public static final int up = 2131297145;
    public static final int useLogo = 2131297146;
    public static final int view_offset_helper = 2131297147;
    public static final int visible = 2131297148;
    public static final int visible_removing_fragment_view_tag = 2131297149;
    public static final int wide = 2131297150;
    public static final int withText = 2131297151;
    public static final int withinBounds = 2131297152;
    public static final int workforce_manager = 2131297153;
    public static final int wrap = 2131297154;
    public static final int wrap_content = 2131297155;
    public static final int zero_corner_chip = 2131297156;
    /**
     * The zxing ids fill 2131297157 to 2131297169 in text order of their suffixes, with
     * back_button lowest.
     */
    public static final int zxing_back_button = 2131297157;
    public static final int zxing_barcode_scanner = 2131297158;
    public static final int zxing_barcode_surface = 2131297159;
    public static final int zxing_camera_closed = 2131297160;
    public static final int zxing_camera_error = 2131297161;
    public static final int zxing_decode = 2131297162;
    public static final int zxing_decode_failed = 2131297163;
    public static final int zxing_decode_succeeded = 2131297164;
    public static final int zxing_possible_result_points = 2131297165;
    public static final int zxing_preview_failed = 2131297166;
    public static final int zxing_prewiew_size_ready = 2131297167;
    public static final int zxing_status_view = 2131297168;
    /**
     * Constant 2131297169, the highest value in the class.
     */
    public static final int zxing_viewfinder_view = 2131297169;

    // These ids are assigned at class initialization, so they are not compile-time constants.
    static {
        // Runs once, during initialization of ViewIds, which the first read of any blank final
        // triggers. Each blank final must be assigned exactly once here: dropping an assignment or
        // repeating one is a compile error. The assignments run in ascending value order from
        // 2131296334 to 2131297133. A qualified read such as ViewIds.scannerView inside this
        // class's own static code, before its assignment runs, would give 0.
        activityCustomListScanButton = 2131296334;
        activityCustomListSearchCaption = 2131296335;
        activityCustomListSearchField = 2131296336;
        activityCustomListSearchList = 2131296337;
        activityDropDownSearch = 2131296339;
        // The button pair here (383, 385) sits between the activityDropDownSearch value (339) and
        // the changePassword values (398 onward), so the ascending order of the block holds.
        button_back_to_signin = 2131296383;
        button_close = 2131296385;
        changePasswordCancel = 2131296398;
        changePasswordCurrentPassword = 2131296400;
        changePasswordNewPassword = 2131296401;
        changePasswordNewPasswordAgain = 2131296402;
        changePasswordPolicyText = 2131296403;
        changePasswordSave = 2131296405;
        // These values (533, 593, 595) fall between the changePassword assignments and the
        // passwordExpiration assignments in the ascending run.
        expiredPasswordText = 2131296533;
        fragmentNewOrderReadBottomNavBar = 2131296593;
        fragmentNewOrderReadList = 2131296595;
        passwordExpirationChangePasswordButton = 2131296860;
        passwordExpirationDismissButton = 2131296861;
        passwordExpirationLine2 = 2131296863;
        // Assigned 2131296880, after the passwordExpiration values (860 to 863) and before the
        // scan values (908 onward).
        progresDialogMessage = 2131296880;
        scanListCloseButton = 2131296908;
        scanListCountLabel = 2131296909;
        scanListView = 2131296911;
        scannerCloseButton = 2131296913;
        scannerManualEntryButton = 2131296914;
        scannerStatusLabel = 2131296915;
        scannerView = 2131296916;
        // The two splash values, 2131296958 and 2131296959, are the last below 2131297000 in this
        // block.
        splashLoadingLabel = 2131296958;
        splashUpdatingLabel = 2131296959;
        // The transferDecline, transfer list and transferUsers assignments from 2131297077 to
        // 2131297121 skip the values held by inline constants, such as 078 and 083.
        transferDeclineMessageNotes = 2131297077;
        transferDeclineMessageOk = 2131297079;
        transferDeclineMessageTitle = 2131297080;
        transferDeclineOrCancelAction = 2131297081;
        transferDeclineOrCancelActionName = 2131297082;
        transferDeclineOrCancelClose = 2131297085;
        transferDeclineOrCancelConfirm = 2131297086;
        transferDeclineOrCancelNotes = 2131297088;
        transferDeclineOrCancelNotesLabel = 2131297089;
        transferDeclineOrCancelTitle = 2131297090;
        transferDeclineOrCancelWarningContainer = 2131297092;
        transferDeclineOrCancelWarningImage = 2131297093;
        transferEmptySwipeLayout = 2131297095;
        transferListInfoButton = 2131297098;
        transferListView = 2131297104;
        transferSwipeLayout = 2131297111;
        transferUsersClose = 2131297115;
        transferUsersConfirm = 2131297116;
        transferUsersListView = 2131297119;
        transferUsersPleaseWait = 2131297120;
        transferUsersSearchField = 2131297121;
        // The transfer_push assignments (2131297123 to 2131297133) skip 127, 130 and 131, which
        // belong to the inline transfer_push_buttons, label_top and top_divider.
        transfer_push_bottom_divider = 2131297123;
        transfer_push_button_divider = 2131297124;
        transfer_push_button_ignore = 2131297125;
        transfer_push_button_view = 2131297126;
        transfer_push_label_new = 2131297128;
        transfer_push_label_removed = 2131297129;
        transfer_push_view_note1 = 2131297132;
        // Last and highest assignment, 2131297133. After this statement every blank final has its
        // value, and any thread that reads one after initialization completes sees that value.
        transfer_push_view_note2 = 2131297133;
    }
}
