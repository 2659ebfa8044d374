package de.briredex.ife.bc;

/**
 *
 *	Helper class to keep constans never changing.
 *
 */

public interface Constans
{	/** Protocol prefix for building addresses */
	public static final String HTTP = "http://";

	/** Path where images are in assets or extracted archive */
	public static final String THEME_IMAGES_PATH = "images/";
	/**
	 * The trailing slash lets a file name be appended directly, as THEME_IMAGES_PATH does for
	 * images. For example, THEME_VALUES_PATH + "colors" gives "values/colors".
	 */
	public static final String THEME_VALUES_PATH = "values/";

	/* Image files */

	/**
	 * The key that corresponds to the airline logo
	 */
	public static final String THEME_KEY_IMAGE_AIRLINE_LOGO = "airline_logo";
	/**
	 * The key that corresponds to the airline logo on the new design login page
	 */
	public static final String THEME_KEY_IMAGE_AIRLINE_LOGO_LOGIN = "airline_logo_login";
	/**
	 * The key that corresponds to the home action bar button background image
	 */
	public static final String THEME_KEY_IMAGE_AB_LOGO = "ab_logo";
	/**
	 * The key that corresponds to the play button image for audio item
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_ITEM_PLAY_BUTTON = "audio_item_play_button";
	/**
	 * The key that corresponds to the play button image for the current audio track
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_ITEM_PLAY_BUTTON_CURRENT = "audio_item_play_button_current_track";
	/**
	 * The key that corresponds to the pause button image for audio item
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_ITEM_PAUSE_BUTTON = "audio_item_pause_button";
	/**
	 * The key that corresponds to the audio player next button
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_NEXT = "audio_player_next";
	/**
	 * The key that corresponds to the audio player next button pressed state
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_NEXT_PRESSED = "audio_player_next_pressed";
	/**
	 * The key that corresponds to the audio player pause button
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_PAUSE = "audio_player_pause";
	/**
	 * The key that corresponds to the audio player pause button pressed state
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_PAUSE_PRESSED = "audio_player_pause_pressed";
	/**
	 * The key that corresponds to the audio player play button
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_PLAY = "audio_player_play";
	/**
	 * The key that corresponds to the audio player play button pressed state
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_PLAY_PRESSED = "audio_player_play_pressed";
	/**
	 * The key that corresponds to the audio player previous button
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_PREV = "audio_player_prev";
	/**
	 * The key that corresponds to the audio player previous button pressed state
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_PREV_PRESSED = "audio_player_prev_pressed";
	/**
	 * The key that corresponds to the audio player stop button
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_STOP = "audio_player_stop";
	/**
	 * The key that corresponds to the audio player stop button pressed state
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_STOP_PRESSED = "audio_player_stop_pressed";
	/**
	 * The key that corresponds to the audio player shuffle button
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_SHUFFLE = "audio_player_shuffle";
	/**
	 * The key that corresponds to the audio player shuffle button on pressed state
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_SHUFFLE_PRESSED = "audio_player_shuffle_pressed";
	/**
	 * The key that corresponds to the audio player shuffle button when selected
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_SHUFFLE_SELECTED = "audio_player_shuffle_selected";
	/**
	 * The key that corresponds to the audio player shuffle button when selected and pressed
	 */
	public static final String THEME_KEY_IMAGE_AUDIO_PLAYER_SHUFFLE_SELECTED_PRESSED = "audio_player_shuffle_selected_pressed";
	/**
	 * The key that corresponds to the background image
	 */
	public static final String THEME_KEY_IMAGE_BG = "bg";
	/**
	 * The key that corresponds to the stretchable button background image
	 */
	public static final String THEME_KEY_IMAGE_BUTTON = "button.9";
	/**
	 * The key that corresponds to the welcome page trailer button background image
	 */
	public static final String THEME_KEY_IMAGE_BUTTON_TRAILER = "button_trailer.9";
	/**
	 * The key that corresponds to the chat exit button image.
	 */
	public static final String THEME_KEY_IMAGE_CHAT_EXIT = "chat_exit";
	/**
	 * The key that corresponds to the stretchable chat input background image.
	 */
	public static final String THEME_KEY_IMAGE_CHAT_INPUT_BG = "input_chat.9";
	/**
	 * The key that corresponds to the lock icon.
	 */
	public static final String THEME_KEY_IMAGE_CHAT_LOCK = "chat_lock";
	/**
	 * The key that corresponds to the chat notification background image.
	 */
	public static final String THEME_KEY_IMAGE_CHAT_NOTIFICATION_BG = "chat_notification_bg";
	/**
	 * The key that corresponds to the unlock icon.
	 */
	public static final String THEME_KEY_IMAGE_CHAT_UNLOCK = "chat_unlock";
	/**
	 * The key that corresponds to the remove user icon.
	 */
	public static final String THEME_KEY_IMAGE_CHAT_USER_REMOVE = "chat_user_remove";
	/**
	 * The key that corresponds to the chat pane open button.
	 */
	public static final String THEME_KEY_IMAGE_CHAT_PANE = "chat_pane";
	/**
	 * The key that corresponds to the close chat pane image.
	 */
	public static final String THEME_KEY_IMAGE_CHAT_PANE_CLOSE = "chat_pane_close";
	/**
	 * The key that corresponds to the checkbox image background
	 */
	public static final String THEME_KEY_IMAGE_CHECKBOX = "checkbox";
	/**
	 * The key that corresponds to the checked checkbox image
	 */
	public static final String THEME_KEY_IMAGE_CHECKBOX_CHECK = "checkbox_check";
	/**
	 * The key that corresponds to the close button image.
	 */
	public static final String THEME_KEY_IMAGE_CLOSE = "close";
	/**
	 * The key that corresponds to the close survey button image.
	 */
	public static final String THEME_KEY_IMAGE_CLOSE_SURVEY = "close_survey";
	/**
	 * The key that corresponds to the phone mymedia item text
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_PHONE_IMAGE_TEXT = "default_phone_image_text";
	/**
	 * The key that corresponds to the phone mymedia item details
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_PHONE_DETAILS = "default_phone_details";
	/**
	 * The key that corresponds to the default phone image
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_PHONE_IMAGE = "default_phone_image";
	/**
	 * The key that corresponds to the phone mymedia item image
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_PHONE_IMAGE_IMAGE = "default_phone_image_image";
	/**
	 * The key that corresponds to the phone main navigation menu
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_PHONE_MAIN_NAVIGATION = "default_phone_main_navigation";
	/**
	 * The key that corresponds to the phone subnavigation
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_PHONE_SUBNAVIGATION = "default_phone_subnavigation";
	/**
	 * The key that corresponds to the band image background for tablet
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_TABLET_BAND = "default_tablet_band";
	/**
	 * The key that corresponds to the coverflow image for tablet
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_TABLET_COVERFLOW = "default_tablet_coverflow";
	/**
	 * The key that corresponds to the upper details part of mymedia item details
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_TABLET_DETAILS_TOP = "default_tablet_details_top";
	/**
	 * The key that corresponds to the item image in first level of navigation on tablet
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_TABLET_LIST = "default_tablet_list";
	/**
	 * The key that corresponds to the main navigation image background on tablet
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_TABLET_MAIN_NAVIGATION = "default_tablet_main_navigation";
	/**
	 * The key that corresponds to the sub navigation image background on tablet
	 */
	public static final String THEME_KEY_IMAGE_DEFAULT_TABLET_SUBNAVIGATION_MATRIX = "default_tablet_subnavigation_matrix";
	/**
	 * The key that corresponds to the ribbon image background
	 */
	public static final String THEME_KEY_IMAGE_DETAIL_RIBBON = "detail_ribbon";
	/**
	 * The key that corresponds to the ebook fit screen button
	 */
	public static final String THEME_KEY_IMAGE_EBOOK_FIT = "ebook_fit";
	/**
	 * The key that corresponds to the ebook horizontal fit screen button
	 */
	public static final String THEME_KEY_IMAGE_EBOOK_FIT_HORIZONTAL = "ebook_fit_horizontal";
	/**
	 * The key that corresponds to the ebook left arrow button
	 */
	public static final String THEME_KEY_IMAGE_EBOOK_LEFT = "ebook_left";
	/**
	 * The key that corresponds to the ebook right arrow button
	 */
	public static final String THEME_KEY_IMAGE_EBOOK_RIGHT = "ebook_right";
	/**
	 * The key that corresponds to the ebook zoom in button button
	 */
	public static final String THEME_KEY_IMAGE_EBOOK_ZOOM_IN = "ebook_zoom_in";
	/**
	 * The key that corresponds to the ebook zoom out button
	 */
	public static final String THEME_KEY_IMAGE_EBOOK_ZOOM_OUT = "ebook_zoom_out";
	/**
	 * The key that corresponds to the favorites image
	 */
	public static final String THEME_KEY_IMAGE_FAVORITES = "favorites";
	/**
	 * The key that corresponds to the add to favorites image
	 */
	public static final String THEME_KEY_IMAGE_FAVORITE_ADD = "favorite_add";
	/**
	 * The key that corresponds to the add to player favorites image
	 */
	public static final String THEME_KEY_IMAGE_FAVORITE_ADD_CURRENT_TRACK = "favorite_add_current_track";
	/**
	 * The key that corresponds to the remove from favorites image
	 */
	public static final String THEME_KEY_IMAGE_FAVORITE_REMOVE = "favorite_remove";
	/**
	 * The key that corresponds to the remove from player favorites image
	 */
	public static final String THEME_KEY_IMAGE_FAVORITE_REMOVE_CURRENT_TRACK = "favorite_remove_current_track";
	/**
	 * The key that corresponds to the stretchable footer background image
	 */
	public static final String THEME_KEY_IMAGE_FOOTER = "footer.9";
	/**
	 * The key that corresponds to the stretchable header background image
	 */
	public static final String THEME_KEY_IMAGE_HEADER = "header.9";
	/**
	 * The key that corresponds to the image used to represent a infopage link
	 */
	public static final String THEME_KEY_IMAGE_INFOPAGE_LINK = "infopage_link";
	/**
	 * The key that corresponds to the stretchable input background image
	 */
	public static final String THEME_KEY_IMAGE_INPUT_BG = "input.9";
	/**
	 * The key that corresponds to the stretchable md item text overlay image
	 */
	public static final String THEME_KEY_IMAGE_ITEM_TEXTBLOCK_OVERLAY = "item_textblock_overlay.9";
	/**
	 * The key that corresponds to the backgroud of the icon on the show survey login page used to
	 * represent additional information for the survey involvement
	 */
	public static final String THEME_KEY_IMAGE_LOGIN_QUESTION_MARK_ICON = "login_question_mark_icon";
	/**
	 * The key that corresponds to the minus button
	 */
	public static final String THEME_KEY_IMAGE_MINUS = "minus";
	/**
	 * The key that corresponds to the minus button on pressed
	 */
	public static final String THEME_KEY_IMAGE_MINUS_PRESSED = "minus_pressed";
	/**
	 * The key that corresponds to the downloaded image for mymedia item
	 */
	public static final String THEME_KEY_IMAGE_MYMEDIA = "mymedia";
	/**
	 * The key that corresponds to the background for audio item on mymedia screen
	 */
	public static final String THEME_KEY_IMAGE_MYMEDIA_ITEM = "mymedia_item.9";
	/**
	 * The key that corresponds to the background for the playing audio item on mymedia screen
	 */
	public static final String THEME_KEY_IMAGE_MYMEDIA_CURRENT_ITEM = "mymedia_current_item.9";
	/**
	 * The key that corresponds to the onboard entry button
	 */
	public static final String THEME_KEY_IMAGE_ONBOARD = "onboard";
	/**
	 * The key that corresponds to the default onboard entry button
	 */
	public static final String THEME_KEY_IMAGE_ONBOARD_DEFAULT = "onboard_default";
	/**
	 * The key that corresponds to the plus button
	 */
	public static final String THEME_KEY_IMAGE_PLUS = "plus";
	/**
	 * The key that corresponds to the plus button on pressed
	 */
	public static final String THEME_KEY_IMAGE_PLUS_PRESSED = "plus_pressed";
	/**
	 * The key that corresponds to the postflight entry button
	 */
	public static final String THEME_KEY_IMAGE_POSTFLIGHT = "postflight";
	/**
	 * The key that corresponds to the default postflight entry button
	 */
	public static final String THEME_KEY_IMAGE_POSTFLIGHT_DEFAULT = "postflight_default";
	/**
	 * The key that corresponds to the setting radio background
	 */
	public static final String THEME_KEY_IMAGE_RADIO = "radio";
	/**
	 * The key that corresponds to the setting radio check icon image
	 */
	public static final String THEME_KEY_IMAGE_RADIO_CHECK = "radio_check";
	/**
	 * The key that corresponds to the seek thumb background
	 */
	public static final String THEME_KEY_IMAGE_SEEK_THUMB = "seek_thumb";
	/**
	 * The key that corresponds to the cart item delete button image.
	 */
	public static final String THEME_KEY_IMAGE_SHOP_CART_ITEM_DELETE = "shop_cart_item_delete";
	/**
	 * The key that corresponds to the cart item edit button image.
	 */
	public static final String THEME_KEY_IMAGE_SHOP_CART_ITEM_EDIT = "shop_cart_item_edit";
	/**
	 * The key that corresponds to the stretchable payment input field background image
	 */
	public static final String THEME_KEY_IMAGE_SHOP_PAYMENT_INPUT_BG = "input_payment.9";
	/**
	 * The key that corresponds to the shop step image
	 */
	public static final String THEME_KEY_IMAGE_SHOP_STEP_IMAGE = "step_image";
	/**
	 * The key that corresponds to the shop step image empty
	 */
	public static final String THEME_KEY_IMAGE_SHOP_STEP_IMAGE_EMPTY = "step_image_empty";
	/**
	 * The key that corresponds to the shop payment credit card icon
	 */
	public static final String THEME_KEY_IMAGE_SHOP_PAYMENT_CARD_EXPRESS = "american_express";
	/**
	 * The key that corresponds to the boa credit card icon
	 */
	public static final String THEME_KEY_IMAGE_SHOP_PAYMENT_CARD_BOA = "boa";
	/**
	 * The key that corresponds to the shop payment credit card icon
	 */
	public static final String THEME_KEY_IMAGE_SHOP_PAYMENT_CARD_MASTER = "mastercard";
	/**
	 * The key that corresponds to the shop payment credit card icon
	 */
	public static final String THEME_KEY_IMAGE_SHOP_PAYMENT_CARD_VISA = "visa";
	/**
	 * The key that corresponds to the shop payment credit card icon
	 */
	public static final String THEME_KEY_IMAGE_SHOP_PAYMENT_CARD_MAESTRO = "maestro";
	/**
	 * The key that corresponds to the shop payment credit card icon
	 */
	public static final String THEME_KEY_IMAGE_SHOP_PAYMENT_CARD_WESTERN = "western_union";
	/**
	 * The key that corresponds to the setting switch left background
	 */
	public static final String THEME_KEY_IMAGE_SWITCH_LEFT = "switch_left";
	/**
	 * The key that corresponds to the setting switch left background on pressed
	 */
	public static final String THEME_KEY_IMAGE_SWITCH_LEFT_PRESSED = "switch_left_pressed";
	/**
	 * The key that corresponds to the setting switch right background
	 */
	public static final String THEME_KEY_IMAGE_SWITCH_RIGHT = "switch_right";
	/**
	 * The key that corresponds to the setting switch right background on pressed
	 */
	public static final String THEME_KEY_IMAGE_SWITCH_RIGHT_PRESSED = "switch_right_pressed";
	/**
	 * The key that corresponds to the video player close button
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_CLOSE = "video_player_close";
	/**
	 * The key that corresponds to the video player mute button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_MUTE = "video_player_mute";
	/**
	 * The key that corresponds to the video player next button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_NEXT = "video_player_next";
	/**
	 * The key that corresponds to the video player next movie button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_NEXT_MOVIE = "video_player_next_movie";
	/**
	 * The key that corresponds to the video player next movie button background on pressed
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_NEXT_MOVIE_PRESSED = "video_player_next_movie_pressed";
	/**
	 * The key that corresponds to the video player next button background on pressed
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_NEXT_PRESSED = "video_player_next_pressed";
	/**
	 * The key that corresponds to the video player pause button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_PAUSE = "video_player_pause";
	/**
	 * The key that corresponds to the video player pause button background on pressed
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_PAUSE_PRESSED = "video_player_pause_pressed";
	/**
	 * The key that corresponds to the video player play button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_PLAY = "video_player_play";
	/**
	 * The key that corresponds to the video player play button background on pressed
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_PLAY_PRESSED = "video_player_play_pressed";
	/**
	 * The key that corresponds to the video player previous button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_PREV = "video_player_prev";
	/**
	 * The key that corresponds to the video player previous movie button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_PREV_MOVIE = "video_player_prev_movie";
	/**
	 * The key that corresponds to the video player previous movie button background on pressed
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_PREV_MOVIE_PRESSED = "video_player_prev_movie_pressed";
	/**
	 * The key that corresponds to the video player previous button background on pressed
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_PREV_PRESSED = "video_player_prev_pressed";
	/**
	 * The key that corresponds to the video player skip description button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_SKIP = "video_player_skip";
	/**
	 * The key that corresponds to the video player settings button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_SETTINGS = "video_player_settings";
	/**
	 * The key that corresponds to the video player settings button background when one of the sub-menus is selected
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_SETTINGS_SELECTED = "video_player_settings_selected";
	/**
	 * The key that corresponds to the video player unmute button background
	 */
	public static final String THEME_KEY_IMAGE_VIDEO_PLAYER_UNMUTE = "video_player_unmute";
	/**
	 * The key that corresponds to the volume image shown on brightness/volume player seek bar
	 */
	public static final String THEME_KEY_IMAGE_VOLUME = "volume";
	/**
	 * The key that corresponds to the mute volume image shown on brightness/volume player seek bar
	 */
	public static final String THEME_KEY_IMAGE_VOLUME_MUTE = "volume_mute";
	/**
	 * The key that corresponds to the welcome screen background for only theme type
	 */
	public static final String THEME_KEY_IMAGE_WELCOME_PAGE_ONLY_BG = "welcome_only";
	/**
	 * The key that corresponds to the welcome screen logo for only theme type
	 */
	public static final String THEME_KEY_IMAGE_WELCOME_PAGE_ONLY_LOGO = "welcome_logo";
	/**
	 * The key that corresponds to the wheel center item background
	 */
	public static final String THEME_KEY_IMAGE_WHEEL_CENTER_ITEM_BG = "wheel_center_item_bg.9";

	/* Action bar icons */

	/**
	 * The key that corresponds to the back button image.
	 */
	public static final String THEME_KEY_AB_BACK = "ab_back";
	/**
	 * The key that corresponds to the back button image presed state image.
	 */
	public static final String THEME_KEY_AB_BACK_PRESSED = "ab_back_pressed";
	/**
	 * The key that corresponds to the favorites action bar button image.
	 */
	public static final String THEME_KEY_AB_FAVORITES = "ab_favorites";
	/**
	 * The key that corresponds to the favorites action bar button background image
	 */
	public static final String THEME_KEY_AB_FAVORITES_PRESSED = "ab_favorites_pressed";
	/**
	 * The key that corresponds to the filter action bar button image.
	 */
	public static final String THEME_KEY_AB_FILTER = "ab_filter";
	/**
	 * The key that corresponds to the filter action bar button background image
	 */
	public static final String THEME_KEY_AB_FILTER_PRESSED = "ab_filter_pressed";
	/**
	 * The key that corresponds to the filter active action bar button image.
	 */
	public static final String THEME_KEY_AB_FILTER_ACTIVE = "ab_filter_selected";
	/**
	 * The key that corresponds to the filter active action bar button background image
	 */
	public static final String THEME_KEY_AB_FILTER_ACTIVE_PRESSED = "ab_filter_selected_pressed";
	/**
	 * The key that corresponds to the home action bar button image.
	 */
	public static final String THEME_KEY_AB_HOME = "ab_home";
	/**
	 * The key that corresponds to the home action bar button background image
	 */
	public static final String THEME_KEY_AB_HOME_PRESSED = "ab_home_pressed";
	/**
	 * The key that corresponds to the downloaded image for mymedia image.
	 */
	public static final String THEME_KEY_AB_MYMEDIA = "ab_mymedia";
	/**
	 * The key that corresponds to the downloaded image for mymedia action bar button
	 * background image
	 */
	public static final String THEME_KEY_AB_MYMEDIA_PRESSED = "ab_mymedia_pressed";
	/**
	 * The key that corresponds to the notification action bar button image.
	 */
	public static final String THEME_KEY_AB_NOTIFICATION = "ab_notification";
	/**
	 * The key that corresponds to the notification action bar button background image
	 */
	public static final String THEME_KEY_AB_NOTIFICATION_PRESSED = "ab_notification_pressed";
	/**
	 * The key that corresponds to the player action bar button image.
	 */
	public static final String THEME_KEY_AB_PLAYBACK = "ab_playback";
	/**
	 * The key that corresponds to the player action bar button background image
	 */
	public static final String THEME_KEY_AB_PLAYBACK_PRESSED = "ab_playback_pressed";
	/**
	 * The key that corresponds to the refresh action bar button image.
	 */
	public static final String THEME_KEY_AB_REFRESH = "ab_refresh";
	/**
	 * The key that corresponds to the refresh action bar button background image
	 */
	public static final String THEME_KEY_AB_REFRESH_PRESSED = "ab_refresh_pressed";
	/**
	 * The key that corresponds to the search action bar button image.
	 */
	public static final String THEME_KEY_AB_SEARCH = "ab_search";
	/**
	 * The key that corresponds to the search action bar button background image
	 */
	public static final String THEME_KEY_AB_SEARCH_PRESSED = "ab_search_pressed";
	/**
	 * The key that corresponds to the setting action bar button image.
	 */
	public static final String THEME_KEY_AB_SETTING = "ab_settings";
	/**
	 * The key that corresponds to the setting action bar button background image
	 */
	public static final String THEME_KEY_AB_SETTING_PRESSED = "ab_settings_pressed";
	/**
	 * The key that corresponds to the shop action bar button image.
	 */
	public static final String THEME_KEY_AB_SHOP = "ab_shop";
	/**
	 * The key that corresponds to the shop action bar button background image
	 */
	public static final String THEME_KEY_AB_SHOP_PRESSED = "ab_shop_pressed";

	/* Color values */

	/**
	 * The key that corresponds to the Theme Designer uses this color as background for action bar
	 */
	public static final String THEME_KEY_VALUE_COLOR_AB_BG = "color.ab.bg";
	/**
	 * The key that corresponds to the Theme Designer uses this color as background of the
	 * mymedia duration
	 */
	public static final String THEME_KEY_VALUE_COLOR_AUDIO_DURATION_FRAME_BG = "color.audio.duration.frame.bg";
	/**
	 * The key that corresponds to the Theme Designer uses this color for audio player tracks
	 */
	public static final String THEME_KEY_VALUE_COLOR_AUDIO_TRACK = "color.audio.track";
	/**
	 * The key that corresponds to the Theme Designer uses this color for audio player current track text
	 */
	public static final String THEME_KEY_VALUE_COLOR_AUDIO_TRACK_CURRENT_TEXT = "color.audio.track.current.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color for audio player current track
	 * gradient starting color
	 */
	public static final String THEME_KEY_VALUE_COLOR_AUDIO_TRACK_CURRENT_GRADIENT_STARTING = "color.audio.track.current.gradient.starting";
	/**
	 * The key that corresponds to the Theme Designer uses this color for audio player current track
	 * gradient ending color
	 */
	public static final String THEME_KEY_VALUE_COLOR_AUDIO_TRACK_CURRENT_GRADIENT_ENDING = "color.audio.track.current.gradient.ending";
	/**
	 * The key that corresponds to the Theme Designer uses this color for audio player tracks text
	 */
	public static final String THEME_KEY_VALUE_COLOR_AUDIO_TRACK_TEXT = "color.audio.track.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color as base text color
	 */
	public static final String THEME_KEY_VALUE_COLOR_BASE = "color.base";
	/**
	 * The key that corresponds to the Theme Designer uses this color as text color on light base background
	 */
	public static final String THEME_KEY_VALUE_COLOR_BASE_DARK_TEXT = "color.base.dark.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color as text color on gray base background
	 */
	public static final String THEME_KEY_VALUE_COLOR_BASE_GRAY_TEXT = "color.base.gray.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color as text color on dark base background
	 */
	public static final String THEME_KEY_VALUE_COLOR_BASE_LIGHT_TEXT = "color.base.light.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color as text color for the Board Connect
	 * off message
	 */
	public static final String THEME_KEY_VALUE_COLOR_BC_OFF_TEXT = "color.bc.off.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color as text color for buttons
	 */
	public static final String THEME_KEY_VALUE_COLOR_BUTTON_TEXT = "color.button.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color as text color for chat input field
	 */
	public static final String THEME_KEY_VALUE_COLOR_CHAT_INPUT_FIELD = "color.chat.input.field";
	/**
	 * The key that corresponds to the Theme Designer uses this color as text color for chat input field hint
	 */
	public static final String THEME_KEY_VALUE_COLOR_CHAT_INPUT_FIELD_HINT = "color.chat.input.field.hint";
	/**
	 * The key that corresponds to the Theme Designer uses this color for message text color
	 */
	public static final String THEME_KEY_VALUE_COLOR_CHAT_TEXT = "color.chat.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color for infopage link color
	 */
	public static final String THEME_KEY_VALUE_COLOR_INFOPAGE_LINK = "color.infopage.link";
	/**
	 * The key that corresponds to the Theme Designer uses this color for input fileds text color
	 */
	public static final String THEME_KEY_VALUE_COLOR_INPUT_TEXT = "color.input.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color for infopage text color
	 */
	public static final String THEME_KEY_VALUE_COLOR_INFOPAGE_TEXT = "color.infopage.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color in center item on wheel
	 */
	public static final String THEME_KEY_VALUE_COLOR_ITEM_TEXT = "color.item.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color in news read more button text
	 */
	public static final String THEME_KEY_VALUE_COLOR_NEWS_READMORE = "color.news.read.more";
	/**
	 * The key that corresponds to the Theme Designer uses this color for starting choice text on parental settings menu
	 */
	public static final String THEME_KEY_VALUE_COLOR_PARENTAL_STARTING_CHOICE_TEXT = "color.parental.starting.choice.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color in search item
	 */
	public static final String THEME_KEY_VALUE_COLOR_SEARCH_ITEM_TEXT = "color.search.item.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color for switch background on details page
	 */
	public static final String THEME_KEY_VALUE_COLOR_SWITCH_DETAILS_BG = "color.switch.details.bg";
	/**
	 * The key that corresponds to the Theme Designer uses this color as player texts background
	 * when media is played from details page
	 */
	public static final String THEME_KEY_VALUE_COLOR_SWITCH_PLAYER_BG = "color.switch.player.bg";
	/**
	 * The key that corresponds to the Theme Designer uses this color for link text on welcome page
	 * only theme
	 */
	public static final String THEME_KEY_VALUE_COLOR_WELCOME_ONLY_LINK_TEXT = "color.welcome.only.link.text";
	/**
	 * The key that corresponds to the Theme Designer uses this color for text on welcome page
	 * only theme
	 */
	public static final String THEME_KEY_VALUE_COLOR_WELCOME_ONLY_TEXT = "color.welcome.only.text";

	/* Value values */

	/**
	 * Theme Designer uses this value to enable back button on AOD devices
	 */
	public static final String THEME_KEY_VALUE_BACK_BUTTON_FOR_AOD_DEVICES = "show.back.button.for.aod.devices";

	/**
	 * Theme Designer uses this value as text size for detail page title
	 */
	public static final String THEME_KEY_VALUE_DETAIL_TITLE_TEXT_SIZE = "detail.title.text.size";
	/**
	 * Theme Designer uses this value as text size for detail page subtitle
	 */
	public static final String THEME_KEY_VALUE_DETAIL_SUBTITLE_TEXT_SIZE = "detail.subtitle.text.size";
	/**
	 * Theme Designer uses this value as style number one for infopage
	 */
	public static final String THEME_KEY_VALUE_INFOPAGE_STYLE_SIZE_ONE = "infopage.style.size.one";
	/**
	 * Theme Designer uses this value as style number two for infopage
	 */
	public static final String THEME_KEY_VALUE_INFOPAGE_STYLE_SIZE_TWO = "infopage.style.size.two";
	/**
	 * Theme Designer uses this value as style number three for infopage
	 */
	public static final String THEME_KEY_VALUE_INFOPAGE_STYLE_SIZE_THREE = "infopage.style.size.three";
	/**
	 * Theme Designer uses this value as style number four for infopage
	 */
	public static final String THEME_KEY_VALUE_INFOPAGE_STYLE_SIZE_FOUR = "infopage.style.size.four";
	/**
	 * Theme Designer uses this value as style number five for infopage
	 */
	public static final String THEME_KEY_VALUE_INFOPAGE_STYLE_SIZE_FIVE = "infopage.style.size.five";
	/**
	 * Theme Designer uses this value as style number six for infopage
	 */
	public static final String THEME_KEY_VALUE_INFOPAGE_STYLE_SIZE_SIX = "infopage.style.size.six";
	/**
	 * Theme Designer uses this value as background color for payment for shop
	 */
	public static final String THEME_KEY_VALUE_SHOP_PAYMENT_BACKGROUND_COLOR = "shop.payment.background.color";
	/**
	 * Theme Designer uses this value as edit text color for payment for shop
	 */
	public static final String THEME_KEY_VALUE_SHOP_PAYMENT_EDITTEXT_COLOR = "shop.payment.edittext.color";
	/**
	 * Theme Designer uses this value as text color for payment for shop
	 */
	public static final String THEME_KEY_VALUE_SHOP_PAYMENT_TEXT_COLOR = "shop.payment.text.color";

	/* Language strings */

	/**
	 * The key that corresponds to the string of board connect on/off button
	 */
	public static final String LANG_KEY_BOARDCONNERCT_ON_OFF_BUTTON = "boardconnect.on.off.button";
	/**
	 * The key that corresponds to the string of board connect off message
	 */
	public static final String LANG_KEY_BOARDCONNERCT_ON_OFF_HINT = "boardconnect.on.off.hint";
	/**
	 * Language string key for next button title on chat join page
	 */
	public static final String LANG_KEY_CHAT_ENTER_BUTTON = "chat.enter.button";
	/**
	 * Language string key for text in chat edit text
	 */
	public static final String LANG_KEY_CHAT_INPUT_HINT = "chat.input.hint";
	/**
	 * Language string key for title on chat join chatroom page
	 */
	public static final String LANG_KEY_CHAT_JOIN_CHATROOM_TITLE = "chat.join.chatroom.title";
	/**
	 * Language string key for title on chat join mychatroom page
	 */
	public static final String LANG_KEY_CHAT_JOIN_MYCHATROOM_TITLE = "chat.join.mychatroom.title";
	/**
	 * Language string key shown when user try to send username empty
	 */
	public static final String LANG_KEY_CHAT_JOIN_USERNAME_EMPTY = "chat.join.username.empty";
	/**
	 * Language string key for title on chat client list page
	 */
	public static final String LANG_KEY_CHAT_LIST_TITLE = "chat.list.title";
	/**
	 * Language string key for sender button in chat
	 */
	public static final String LANG_KEY_CHAT_MESSAGE_SEND = "chat.message.send";
	/**
	 * Language string key for message shown when my chat room is not available
	 */
	public static final String LANG_KEY_CHAT_MYCHAT_ROOM_NOT_AVALIBLE = "chat.mychat.room.not.avalible";
	/**
	 * Language string key for chat message notification
	 */
	public static final String LANG_KEY_CHAT_NOTIFICATION_UNREAD_MESSAGE = "chat.notification.unread.message";
	/**
	 * Language string key for chat messages notification
	 */
	public static final String LANG_KEY_CHAT_NOTIFICATION_UNREAD_MESSAGES = "chat.notification.unread.messages";
	/**
	 * Language string key displayed for chat off
	 */
	public static final String LANG_KEY_CHAT_OFF = "chat.off";
	/**
	 * Language string key displayed for chat on
	 */
	public static final String LANG_KEY_CHAT_ON = "chat.on";
	/**
	 * Language string key shown when user is not available for chat
	 */
	public static final String LANG_KEY_CHAT_USER_NOT_AVAILABLE = "chat.user.not.available";
	/**
	 * Language string key for new room
	 */
	public static final String LANG_KEY_CREATE_NEW_ROOM = "create.new.room";
	/**
	 * Language string key for filter
	 */
	public static final String LANG_KEY_FILTER_BUTTON_SETFILTER = "filter.button.setfilter";
	/*
	  * Language string key for filter label
	  */
	public static final String LANG_KEY_FILTER_HINT = "filter.hint";
	/**
	 * Language string key for filtered language selection
	 */
	public static final String LANG_KEY_FILTER_LANGUAGE_AUDIO = "filter.language.audio";
	/**
	 * Language string key for filter page title
	 */
	public static final String LANG_KEY_FILTER_TITLE = "filter.title";
	/**
	 * Language string for invalid email error
	 */
	public static final String LANG_KEY_GETERECEIPT_INVALID_EMAIL = "getereceipt.invalid.email";
	/**
	 * Language string for html app games off on settings page
	 */
	public static final String LANG_KEY_HTML_APP_GAMES_OFF = "html.app.games.off";
	/**
	 * Language string key for info page: move up message
	 */
	public static final String LANG_KEY_INFOPAGE_MOVE_UP = "infopage.move.up";
	/**
	 * Language string key for join chat button
	 */
	public static final String LANG_KEY_JOIN_CHAT = "join.chat";
	/**
	 * Language string key for joining existing my chats
	 */
	public static final String LANG_KEY_JOIN_EXISTING_MY_CHATS = "join.existing.my.chats";
	/**
	 * Language string key for loading theme text label
	 */
	public static final String LANG_KEY_LOADING_THEME_TEXT = "loading.theme.text";
	/**
	 * Language string key for login page login button text
	 */
	public static final String LANG_KEY_LOGIN_PAGE_BUTTON = "login.page.button";
	/**
	 * Language string key for login page code input field hint
	 */
	public static final String LANG_KEY_LOGIN_PAGE_CODE_FIELD_HINT = "login.page.code.field.hint";
	/**
	 * Language string key for login page help text for code id
	 */
	public static final String LANG_KEY_LOGIN_PAGE_CODE_HELP_TEXT = "login.page.code.help.text";
	/**
	 * Language string key for login page help title for code id
	 */
	public static final String LANG_KEY_LOGIN_PAGE_CODE_HELP_TITLE = "login.page.code.help.title";
	/**
	 * Language string key for login page error on wrong data
	 */
	public static final String LANG_KEY_LOGIN_PAGE_ERROR_MESSAGE = "login.page.error.message";
	/**
	 * Language string key for login page policy title
	 */
	public static final String LANG_KEY_LOGIN_PAGE_HEADER_POLICY_TITLE = "login.page.header.policy.title";
	/**
	 * Language string key for login page title under logo
	 */
	public static final String LANG_KEY_LOGIN_PAGE_HEADER_TITLE = "login.page.header.title";
	/**
	 * Language string key for login page help text for continue switch
	 */
	public static final String LANG_KEY_LOGIN_PAGE_LOGINANONYMOUSLY_HELP_TEXT = "login.page.loginanonymously.help.text";
	/**
	 * Language string key for login page help title for continue switch
	 */
	public static final String LANG_KEY_LOGIN_PAGE_LOGINANONYMOUSLY_HELP_TITLE = "login.page.loginanonymously.help.title";
	/**
	 * Language string key for login page, continue button title
	 */
	public static final String LANG_KEY_LOGIN_PAGE_LOGINANONYMOUSLY_HINT = "login.page.loginanonymously.hint";
	/**
	 * Language string key for privacy policy button
	 */
	public static final String LANG_KEY_LOGIN_PAGE_PRIVACYPOLICY_BUTTON = "login.page.privacypolicy.button";
	/**
	 * Language string key for privacy policy hint
	 */
	public static final String LANG_KEY_LOGIN_PAGE_PRIVACYPOLICY_HINT = "login.page.privacypolicy.hint";
	/**
	 * Language string key for privacy policy link
	 */
	public static final String LANG_KEY_LOGIN_PAGE_PRIVACYPOLICY_LINK = "login.page.privacypolicy.link";
	/**
	 * Language string key for privacy policy text
	 */
	public static final String LANG_KEY_LOGIN_PAGE_PRIVACYPOLICY_TEXT = "login.page.privacypolicy.text";
	/**
	 * Language string key for login page normal, seat input field hint
	 */
	public static final String LANG_KEY_LOGIN_PAGE_SEAT_FIELD_HINT = "login.page.seat.field.hint";
	/**
	 * Language string key for login page help text for seat id
	 */
	public static final String LANG_KEY_LOGIN_PAGE_SEAT_HELP_TEXT = "login.page.seat.help.text";
	/**
	 * Language string key for login page help title for seat id
	 */
	public static final String LANG_KEY_LOGIN_PAGE_SEAT_HELP_TITLE = "login.page.seat.help.title";
	/**
	 * Language string key for create mychat in maypage
	 */
	public static final String LANG_KEY_MYCHAT_CREATE_BUTTON = "mychat.create.button";
	/**
	 * Language string key for accept join request
	 */
	public static final String LANG_KEY_MYCHAT_JOIN_ACCEPTED_MESSAGE = "mychat.join.accepted.message";
	/**
	 * Language string key for already sent join request
	 */
	public static final String LANG_KEY_MYCHAT_JOIN_ALREADY_SENT_MESSAGE = "mychat.join.already.sent.message";
	/**
	 * Language string key for denied join request
	 */
	public static final String LANG_KEY_MYCHAT_JOIN_DENIED_MESSAGE = "mychat.join.denied.message";
	/**
	 * Language string key for my chat rooms notification
	 */
	public static final String LANG_KEY_MYCHAT_ROOMS_NOTIFICATION = "mychat.rooms.notification";
	/**
	 * Language string key for refresh my chat rooms
	 */
	public static final String LANG_KEY_MYCHAT_ROOMS_REFRESH = "mychat.rooms.refresh";
	/**
	 * Language string key for request submit button in request dialog for joining my chat
	 */
	public static final String LANG_KEY_MYCHAT_SEND_REQUEST_BUTTON = "mychat.send.request.button";
	/**
	 * Language string key displayed for mymedia
	 */
	public static final String LANG_KEY_MYMEDIA = "mymedia";
	/**
	 * Language string key for public announcement text
	 */
	public static final String LANG_KEY_PA_TEXT = "public.announcement.text";
	/**
	 * Language string key displayed for playback
	 */
	public static final String LANG_KEY_PLAYBACK = "playback";
	/**
	 * Language string key for details: display for daration
	 */
	public static final String LANG_KEY_DETAILS_DURATION_FORMAT = "details.durationFormat";
	/*
	* Language string key for settings page logged in hint
	*/
	public static final String LANG_KEY_SETTING_LOGIN_PAGE_LOGGED_IN_HINT = "setting.login.page.logged.in.hint";
	/*
	* Language string key for login page label
	*/
	public static final String LANG_KEY_SETTING_LOGIN_PAGE_LOGIN_HINT = "setting.login.page.login.hint";
	/**
	 * Language string key for setting login page header title
	 */
	public static final String LANG_KEY_SETTING_LOGIN_PAGE_TITLE = "setting.login.page.title";
	/**
	 * Language string key for setting login page seat title
	 */
	public static final String LANG_KEY_SETTING_LOGIN_PAGE_SEAT_TITLE = "setting.login.page.seat.title";
	/**
	 * Language string key for setting login page name title
	 */
	public static final String LANG_KEY_SETTING_LOGIN_PAGE_NAME_TITLE = "setting.login.page.name.title";
	/**
	 * Language string key for setting login page class title
	 */
	public static final String LANG_KEY_SETTING_LOGIN_PAGE_CLASS_TITLE = "setting.login.page.class.title";
	/**
	 * Language string key for login page logout button text
	 */
	public static final String LANG_KEY_SETTING_LOGIN_PAGE_BUTTON_LOGOUT = "setting.login.page.button.logout";
	/**
	 * Language string key for survey start button text
	 */
	public static final String LANG_KEY_SURVEY_BUTTON_START = "survey.button.start";
	/**
	 * Language string key for survey quit button text
	 */
	public static final String LANG_KEY_SURVEY_BUTTON_QUIT = "survey.button.quit";
	/**
	 * Language string key for message text on setting dialog
	 */
	public static final String LANG_KEY_TEXT_MESSAGE_DIALOG_TITLE = "text.message.dialog.title";
	/**
	 * Language string key for number of users in chat.
	 */
	public static final String LANG_KEY_USERS_COUNT_IN_CHAT_ROOM = "users.count.in.chat.room";

	/* Further language strings */

	public static final String LANG_KEY_ADD_ALL_TO_FAVORITES = "add.all.to.favorites";
	/**
	 * Constants below this point have no per-key comments. Each value is a lookup key into the
	 * language strings, so it must match that key character for character. Renaming the Java
	 * constant is harmless; changing the string changes which text is shown.
	 */
	public static final String LANG_KEY_ADD_TO_FAVORITES = "add.to.favorites";
	public static final String LANG_KEY_ALERT_UNEXPECTED_BUTTON = "alert.unexpected.button";
	public static final String LANG_KEY_ALERT_UNEXPECTED_MESSAGE = "alert.unexpected.message";
	public static final String LANG_KEY_ALERT_UNEXPECTED_TITLE = "alert.unexpected.title";
	public static final String LANG_KEY_ALLOW = "allow";
	public static final String LANG_KEY_AUDIO_COLLECTION_PAUSE = "audio.collection.pause";
	public static final String LANG_KEY_AUDIO_COLLECTION_PLAY = "audio.collection.play";
	public static final String LANG_KEY_AUDIO_FAVORITES = "audio.favorites";
	public static final String LANG_KEY_AUDIO_LANGUAGE = "audio.language";
	public static final String LANG_KEY_AVAILABLE_MYCHAT_ROOMS = "available.mychat.rooms";
	/**
	 * Unlike its neighbours, this key uses underscores rather than dots as separators. Lookups
	 * compare the whole string, so a dotted form would not find this entry.
	 */
	public static final String LANG_KEY_AVAILABLE_MYCHAT_ROOMS_EMPTY = "available_mychat_rooms_empty";
	public static final String LANG_KEY_AVOD_OFF = "avod.off";
	public static final String LANG_KEY_AVOD_ON = "avod.on";
	public static final String LANG_KEY_CANCEL = "cancel";
	public static final String LANG_KEY_CARD_CVV_CODE_TITLE = "card.cvv.code.title";
	public static final String LANG_KEY_CARD_HOLDER_NAME_TITLE = "card.holder.name.title";
	public static final String LANG_KEY_CARD_NUMBER_TITLE = "card.number.title";
	public static final String LANG_KEY_CARD_PAGE_DESCRIPTION = "card.page.description";
	public static final String LANG_KEY_CARD_VALID_DATE_TITLE = "card.valid.date.title";
	public static final String LANG_KEY_CHAT_CLIENT_JOINED = "chat.client.joined";
	public static final String LANG_KEY_CHAT_CLIENT_LEFT = "chat.client.left";
	public static final String LANG_KEY_CHAT_CLOSED_MESSAGE = "chat.closed.message";
	public static final String LANG_KEY_CHAT_CREATE_MYCHATROOM_TITLE = "chat.create.mychatroom.title";
	public static final String LANG_KEY_CHAT_DIALOG_CLOSE_MESSAGE = "chat.dialog.close.message";
	public static final String LANG_KEY_CHAT_DIALOG_KICKED_MESSAGE = "chat.dialog.kicked.message";
	public static final String LANG_KEY_CHAT_DIALOG_KICK_MESSAGE = "chat.dialog.kick.message";
	public static final String LANG_KEY_CHAT_DIALOG_LEAVE_MESSAGE = "chat.dialog.leave.message";
	public static final String LANG_KEY_CHAT_ROOM_NOTIFICATIONS_TITLE = "chat.room.notifications.title";
	public static final String LANG_KEY_CONFIRM = "confirm";
	public static final String LANG_KEY_COUNTRY_ESTONIA = "country.estonia";
	public static final String LANG_KEY_COUNTRY_GERMANY = "country.germany";
	public static final String LANG_KEY_COUNTRY_UNITED_STATES = "country.united.states";
	public static final String LANG_KEY_COUPON_AOD_MULTIPLY_NOTE = "coupon.aod.multiply.note";
	public static final String LANG_KEY_COUPON_AOD_NOTE = "coupon.aod.note";
	public static final String LANG_KEY_COUPON_DOWNLOAD = "coupon.download";
	/**
	 * The string value is matched exactly as written here, independent of the constant's name. Any
	 * change has to be made in the language data at the same time.
	 */
	public static final String LANG_KEY_COUPON_MULTIPLY_NOTE = "coupon.multipy.note";
	/**
	 * The value is spelled differently from the constant name. Only the string value matters for
	 * the lookup.
	 */
	public static final String LANG_KEY_COUPON_SINGLE_DOWNLOAD_NOW_NOTE = "coupon.single.donwload.now.note";
	public static final String LANG_KEY_COUPON_SINGLE_NOTE = "coupon.single.note";
	public static final String LANG_KEY_CREATE_MYCHATROOM_CHATROOM_TITLE = "create.mychatroom.chatroom.title";
	public static final String LANG_KEY_CREATE_MYCHATROOM_DESCRIPTION_TITLE = "create.mychatroom.description.title";
	public static final String LANG_KEY_DENY = "deny";
	public static final String LANG_KEY_DIALOG_BUTTON_TRYAGAIN = "dialog.button.tryagain";
	public static final String LANG_KEY_DISCLAIMER_ACCEPT = "disclaimer.accept";
	public static final String LANG_KEY_DISCLAIMER_CANCEL = "disclaimer.cancel";
	public static final String LANG_KEY_DISCLAIMER_CONTENT_CHATROOM = "disclaimer.content.chatroom";
	public static final String LANG_KEY_DISCLAIMER_CONTENT_MYCHATROOM = "disclaimer.content.mychatroom";
	public static final String LANG_KEY_DISCLAIMER_TITLE = "disclaimer.title";
	public static final String LANG_KEY_DOCUMENT_READER_BUTTON_OPEN_TEXT = "document.reader.button.open.text";
	public static final String LANG_KEY_DOCUMENT_READER_ERROR_TEXT = "document.reader.error.text";
	public static final String LANG_KEY_ERECEIPT_CITY_TITLE = "ereceipt.city.title";
	public static final String LANG_KEY_ERECEIPT_CURRENCY = "ereceipt.currency";
	public static final String LANG_KEY_ERECEIPT_DATE_TITLE = "ereceipt.date.title";
	public static final String LANG_KEY_ERECEIPT_FINEPRINT = "ereceipt.fineprint";
	public static final String LANG_KEY_ERECEIPT_ROUTE_TITLE = "ereceipt.route.title";
	public static final String LANG_KEY_ERECEIPT_SEAT_TITLE = "ereceipt.seat.title";
	public static final String LANG_KEY_ERECEIPT_TOTAL_DISCOUNT_TITLE = "ereceipt.total.discount.title";
	/**
	 * This key mixes a dot and an underscore ("total_price"). The lookup uses the exact string, so
	 * both separators stay as written.
	 */
	public static final String LANG_KEY_ERECEIPT_TOTAL_PRICE_TITLE = "ereceipt.total_price.title";
	public static final String LANG_KEY_EXIT_NOTIFICATION_MESSAGE = "exit.notification.message";
	public static final String LANG_KEY_FAVORITES = "favorites";
	public static final String LANG_KEY_FAVORITES_NOT_AVAILABLE = "favorites.not.available";
	public static final String LANG_KEY_GETERECEIPT_INFO_TEXT = "getereceipt.info.text";
	public static final String LANG_KEY_HEADSET_UNPLUGGED = "headset.unplugged";
	public static final String LANG_KEY_HOME = "home";
	public static final String LANG_KEY_HTML_APP_EJOURNAL_NOT_AVAILABLE = "html.app.ejournal.not.available";
	public static final String LANG_KEY_HTML_APP_EJOURNAL_OFF = "html.app.ejournal.off";
	public static final String LANG_KEY_HTML_APP_GAME_NOT_AVAILABLE = "html.app.game.not.available";
	public static final String LANG_KEY_HTML_APP_MAP_NOT_AVAILABLE = "html.app.map.not.available";
	public static final String LANG_KEY_HTML_APP_MAP_OFF = "html.app.map.off";
	public static final String LANG_KEY_INFOPAGE_IFE_LINK_NOT_AVAILABLE_MESSAGE = "infopage.ife.link.not.available.message";
	public static final String LANG_KEY_JOIN = "join";
	public static final String LANG_KEY_JOIN_CHATROOM_USERNAME_TITLE = "join.chatroom.username.title";
	public static final String LANG_KEY_JOIN_MYCHATROOM_DESCRIPTION_TITLE = "join.mychatroom.description.title";
	public static final String LANG_KEY_LICENSE_ERROR_MESSAGE = "license.error.message";
	public static final String LANG_KEY_LIVE_TICKER_WELCOME = "live.ticker.welcome";
	public static final String LANG_KEY_LOADING_TEXT = "loading.text";
	public static final String LANG_KEY_LOGIN_PAGE_MAX_COUNT_REACHED = "login.page.max.count.reached";
	public static final String LANG_KEY_MYCHAT_JOIN_REQUEST_DIALOG_MESSAGE = "mychat.join.request.dialog.message";
	public static final String LANG_KEY_MYCHAT_JOIN_REQUEST_DIALOG_MESSAGE_WITHOUT_DESCRIPTION = "mychat.join.request.dialog.message.without.description";
	public static final String LANG_KEY_MYCHAT_REQUEST_SENT_MESSAGE = "mychat.request.sent.message";
	public static final String LANG_KEY_MYCHAT_ROOM_ITEM_CREATED_BY = "mychat.room.item.created.by";
	public static final String LANG_KEY_MYMEDIA_EMPTY = "mymedia.empty";
	/**
	 * The value is longer than the constant name suggests. Only the string is used for the lookup.
	 */
	public static final String LANG_KEY_MYMEDIA_ITEM_NOT_AVAILABLE = "mymedia.item.not.available.on.current.flight";
	/**
	 * The value begins with "my.media" rather than "mymedia", unlike LANG_KEY_MYMEDIA and
	 * LANG_KEY_MYMEDIA_EMPTY. Both forms are kept exactly as they appear.
	 */
	public static final String LANG_KEY_MYMEDIA_ITEM_TYPE_AUDIO = "my.media.audio.type.title";
	public static final String LANG_KEY_MYMEDIA_ITEM_TYPE_MOVIE = "my.media.movie.type.title";
	public static final String LANG_KEY_NEWS_FEED_OFF_TITLE = "news.feed.off.title";
	public static final String LANG_KEY_NEWS_FEED_READ_MORE = "news.feed.read.more";
	public static final String LANG_KEY_NO = "no";
	public static final String LANG_KEY_OK = "ok";
	public static final String LANG_KEY_ORDER_HISTORY_EMPTY = "order.history.empty";
	public static final String LANG_KEY_ORDER_HISTORY_PRICE = "order.history.price";
	public static final String LANG_KEY_ORDER_HISTORY_PRODUCT_NAME = "order.history.product.name";
	public static final String LANG_KEY_ORDER_HISTORY_QUANTITY = "order.history.quantity";
	public static final String LANG_KEY_PARENTAL_BUTTON = "parental.button";
	public static final String LANG_KEY_PARENTAL_CHOICE_BUTTON = "parental.choice.button";
	public static final String LANG_KEY_PARENTAL_CHOICE_HINT = "parental.choice.hint";
	public static final String LANG_KEY_PARENTAL_CODE_BUTTON = "parental.code.button";
	public static final String LANG_KEY_PARENTAL_CODE_HINT = "parental.code.hint";
	public static final String LANG_KEY_PARENTAL_CODE_INPUT_HINT = "parental.code.input.hint";
	public static final String LANG_KEY_PARENTAL_ERROR_INVALID_CODE = "parental.error.invalid.code";
	public static final String LANG_KEY_PARENTAL_ERROR_INVALID_PIN = "parental.error.invalid.pin";
	public static final String LANG_KEY_PARENTAL_ERROR_OK = "parental.error.ok";
	public static final String LANG_KEY_PARENTAL_ERROR_RATELIST_NOT_ATTACHED_MESSAGE = "parental.error.ratelist.not.attached.message";
	public static final String LANG_KEY_PARENTAL_ERROR_TITLE = "parental.error.title";
	public static final String LANG_KEY_PARENTAL_ERROR_WRONG_PIN = "parental.error.wrong.pin";
	public static final String LANG_KEY_PARENTAL_PIN_BUTTON_ENTER = "parental.pin.button.enter";
	public static final String LANG_KEY_PARENTAL_PIN_BUTTON_HINT = "parental.pin.button.hint";
	public static final String LANG_KEY_PARENTAL_PIN_BUTTON_SET = "parental.pin.button.set";
	public static final String LANG_KEY_PARENTAL_PIN_DESCRIPTION = "parental.pin.description";
	public static final String LANG_KEY_PARENTAL_PIN_HINT = "parental.pin.hint";
	/**
	 * The value drops the "restriction" part of the constant name. The lookup uses
	 * "parental.description" as written.
	 */
	public static final String LANG_KEY_PARENTAL_RESTRICTION_DESCRIPTION = "parental.description";
	public static final String LANG_KEY_PARENTAL_RESTRICTION_HINT = "parental.hint";
	/**
	 * The value has no "parental" prefix, so it is looked up as "restriction.set" alone.
	 */
	public static final String LANG_KEY_PARENTAL_RESTRICTION_SET = "restriction.set";
	public static final String LANG_KEY_PARENTAL_RESTRICTION_UNSET = "restriction.unset";
	public static final String LANG_KEY_PLAY_ALL = "play.all";
	public static final String LANG_KEY_POPUP_MANDATORY_INFO = "popup.mandatory.info";
	public static final String LANG_KEY_REMOVE_FROM_FAVORITES = "remove.from.favorites";
	public static final String LANG_KEY_SEARCH_INPUT_HINT = "search.input.hint";
	/**
	 * The constant name ends in ALL, but the value ends in "allitems".
	 */
	public static final String LANG_KEY_SEARCH_ITEMS_ALL = "search.items.allitems";
	public static final String LANG_KEY_SEARCH_ITEMS_AUDIOCOLLECTIONS = "search.items.audiocollections";
	public static final String LANG_KEY_SEARCH_ITEMS_BUNDLES = "search.items.bundles";
	public static final String LANG_KEY_SEARCH_ITEMS_CHATROOMS = "search.items.chatrooms";
	public static final String LANG_KEY_SEARCH_ITEMS_COUPON = "search.items.coupon";
	public static final String LANG_KEY_SEARCH_ITEMS_DOCUMENTS = "search.items.documents";
	public static final String LANG_KEY_SEARCH_ITEMS_EBOOK = "search.items.ebook";
	public static final String LANG_KEY_SEARCH_ITEMS_HTMLAPP = "search.items.htmlapp";
	public static final String LANG_KEY_SEARCH_ITEMS_INFOPAGES = "search.items.infopages";
	public static final String LANG_KEY_SEARCH_ITEMS_NEWSFEED = "search.items.newsfeed";
	public static final String LANG_KEY_SEARCH_ITEMS_ORDERHISTORY = "search.items.orderhistory";
	public static final String LANG_KEY_SEARCH_ITEMS_POST_FLIGHT_PRODUCT = "search.items.post.flight.product";
	public static final String LANG_KEY_SEARCH_ITEMS_PRODUCT = "search.items.product";
	public static final String LANG_KEY_SEARCH_ITEMS_SURVEYS = "search.items.surveys";
	public static final String LANG_KEY_SEARCH_ITEMS_VIDEOS = "search.items.videos";
	/**
	 * The constant name says RESULTS_EMPTY, but the value is "search.no.result".
	 */
	public static final String LANG_KEY_SEARCH_RESULTS_EMPTY = "search.no.result";
	public static final String LANG_KEY_SEARCH_TITLE = "search.title";
	public static final String LANG_KEY_SETTINGS_BUTTON_DONE = "settings.button.done";
	public static final String LANG_KEY_SETTINGS_DOMAIN_DESCRIPTION = "settings.domain.description";
	public static final String LANG_KEY_SETTINGS_DOMAIN_TITLE = "settings.domain.title";
	public static final String LANG_KEY_SETTINGS_LANG_DESCRIPTION = "settings.lang.description";
	public static final String LANG_KEY_SETTINGS_LANG_TITLE = "settings.lang.title";
	public static final String LANG_KEY_SETTINGS_LOGIN_TITLE = "settings.login.title";
	public static final String LANG_KEY_SETTINGS_PARENTAL_TITLE = "settings.parental.title";
	public static final String LANG_KEY_SETTINGS_TITLE = "settings.title";
	public static final String LANG_KEY_SHOP = "shop";
	public static final String LANG_KEY_SHOPPING_CART_TAXES = "shopping.cart.taxes";
	public static final String LANG_KEY_SHOPPING_CART_TAXES_INFLIGHT = "shopping.cart.taxes.inflight";
	public static final String LANG_KEY_SHOPPING_CART_TITLE_ONBOARD = "shopping.cart.title.onboard";
	public static final String LANG_KEY_SHOPPING_CART_TITLE_POSTFLIGHT = "shopping.cart.title.postflight";
	public static final String LANG_KEY_SHOP_ACCEPT = "shop.accept";
	public static final String LANG_KEY_SHOP_ADD_TO_CART = "shop.add.to.cart";
	public static final String LANG_KEY_SHOP_AGREEMENT_OPENTAB = "shop.agreement.opentab";
	public static final String LANG_KEY_SHOP_AGREEMENT_OPENTAB_TITLE = "shop.agreement.opentab.title";
	public static final String LANG_KEY_SHOP_AGREEMENT_TERMS = "shop.agreement.terms";
	public static final String LANG_KEY_SHOP_AGREEMENT_TERMS_TITLE = "shop.agreement.terms.title";
	public static final String LANG_KEY_SHOP_APPLY_CHANGES = "shop.apply.changes";
	public static final String LANG_KEY_SHOP_ARE_YOU_SURE_ALERT_MESSAGE = "shop.are.you.sure.alert.message";
	public static final String LANG_KEY_SHOP_AVAILABILITY_TITLE = "shop.availability.title";
	public static final String LANG_KEY_SHOP_BACK = "shop.back";
	public static final String LANG_KEY_SHOP_BILLING_ADDRESS_AREA_TITLE = "shop.billing.address.area.title";
	public static final String LANG_KEY_SHOP_BILLING_CHECKBOX = "shop.billing.checkbox";
	public static final String LANG_KEY_SHOP_BUTTON_MYMEDIA = "shop.button.mymedia";
	public static final String LANG_KEY_SHOP_BUY = "shop.buy";
	public static final String LANG_KEY_SHOP_CANCEL = "shop.cancel";
	public static final String LANG_KEY_SHOP_CART_PRICE_TITLE = "shop.cart.price.title";
	public static final String LANG_KEY_SHOP_CART_QUANTITY_TITLE = "shop.cart.quantity.title";
	public static final String LANG_KEY_SHOP_CART_SUBTOTAL_TITLE = "shop.cart.subtotal.title";
	public static final String LANG_KEY_SHOP_CART_TITLE = "shop.cart.title";
	public static final String LANG_KEY_SHOP_CHECKOUT = "shop.checkout";
	public static final String LANG_KEY_SHOP_CITY_TITLE = "shop.city.title";
	public static final String LANG_KEY_SHOP_CLOSE_TAB = "shop.close.tab";
	public static final String LANG_KEY_SHOP_CONFIRMATION_ADDRESS_TEXT = "shop.confirmation.address.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_COUPONS_AOD_TEXT = "shop.confirmation.coupons.aod.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_COUPON_AOD_TEXT = "shop.confirmation.coupon.aod.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_DOWNLOADS_DETAIL_TEXT = "shop.confirmation.downloads.detail.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_DOWNLOAD_BELOW_TEXT = "shop.confirmation.download.below.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_DOWNLOAD_DETAIL_TEXT = "shop.confirmation.download.detail.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_EMAIL_TEXT = "shop.confirmation.email.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_MORE_MOVIES_TEXT = "shop.confirmation.more.movies.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_ONE_VIDEO_TEXT = "shop.confirmation.one.video.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_POSTFLIGHT_TEXT = "shop.confirmation.postflight.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_PRODUCTS_TEXT = "shop.confirmation.products.text";
	public static final String LANG_KEY_SHOP_CONFIRMATION_SUCCESS_TEXT = "shop.confirmation.success.text";
	public static final String LANG_KEY_SHOP_CONFIRM_CLOSE_TAB = "shop.confirm.close.tab";
	public static final String LANG_KEY_SHOP_CONTENTS_TITLE = "shop.contents.title";
	public static final String LANG_KEY_SHOP_COUNTRY_TITLE = "shop.country.title";
	public static final String LANG_KEY_SHOP_CREDITCARD_INFO_LABLE = "shop.creditcard.info.lable";
	public static final String LANG_KEY_SHOP_DECLINE = "shop.decline";
	public static final String LANG_KEY_SHOP_DELIVERY_CONTACT_AREA_TITLE = "shop.delivery.contact.area.title";
	public static final String LANG_KEY_SHOP_DELIVERY_EMAIL_TITLE = "shop.delivery.email.title";
	public static final String LANG_KEY_SHOP_DELIVERY_FIRSTNAME_TITLE = "shop.delivery.firstname.title";
	public static final String LANG_KEY_SHOP_DELIVERY_LASTNAME_TITLE = "shop.delivery.lastname.title";
	public static final String LANG_KEY_SHOP_DELIVERY_NAME_AREA_TITLE = "shop.delivery.name.area.title";
	public static final String LANG_KEY_SHOP_DELIVERY_PHONE_TITLE = "shop.delivery.phone.title";
	public static final String LANG_KEY_SHOP_DELIVERY_POPUP_POSTFLIGHT = "shop.delivery.popup.postflight";
	public static final String LANG_KEY_SHOP_DELIVERY_SALUTATION_TITLE = "shop.delivery.salutation.title";
	public static final String LANG_KEY_SHOP_EMPTY = "shop.empty";
	public static final String LANG_KEY_SHOP_E_RECEIPT = "shop.e.receipt";
	public static final String LANG_KEY_SHOP_FINAL_LABLE = "shop.final.lable";
	public static final String LANG_KEY_SHOP_GET_E_RECEIPT = "shop.get.e.receipt";
	public static final String LANG_KEY_SHOP_IN_FLIGHT_PRODUCT_ADD_ERROR = "shop.in.flight.product.add.error";
	public static final String LANG_KEY_SHOP_IS_INVALID_EMAIL = "shop.is.invalid.email";
	public static final String LANG_KEY_SHOP_IS_INVALID_SEAT = "shop.is.invalid.seat";
	public static final String LANG_KEY_SHOP_MIXTURE_TITLE = "shop.mixture.title";
	public static final String LANG_KEY_SHOP_OFF = "shop.off";
	public static final String LANG_KEY_SHOP_OK = "shop.ok";
	public static final String LANG_KEY_SHOP_ON = "shop.on";
	public static final String LANG_KEY_SHOP_OPEN_TAB = "shop.open.tab";
	public static final String LANG_KEY_SHOP_ORDER_CONFIRMATION_DESCRIPTION = "shop.order.confirmation.description";
	public static final String LANG_KEY_SHOP_ORDER_CONFIRMATION_OPEN_TAB_INFO = "shop.order.confirmation.open.tab.info";
	public static final String LANG_KEY_SHOP_ORDER_CONFIRMATION_TITLE = "shop.order.confirmation.title";
	public static final String LANG_KEY_SHOP_ORDER_ERROR = "shop.order.error";
	public static final String LANG_KEY_SHOP_ORDER_REVIEW_TERMS_TITLE = "shop.order.review.terms.title";
	public static final String LANG_KEY_SHOP_PAY = "shop.pay";
	/**
	 * The shop payment-done keys below have no "shop." prefix in their values, although their
	 * constant names start with SHOP.
	 */
	public static final String LANG_KEY_SHOP_PAYMENT_DONE_MOVIES_TEXT = "payment.done.movies.text";
	public static final String LANG_KEY_SHOP_PAYMENT_DONE_MOVIE_TEXT = "payment.done.movie.text";
	public static final String LANG_KEY_SHOP_PAYMENT_DONE_PRODUCTS_TEXT = "payment.done.products.text";
	public static final String LANG_KEY_SHOP_PAYMENT_DONE_THANK_YOU_TEXT = "payment.done.thank.you.text";
	public static final String LANG_KEY_SHOP_PAYMENT_LIMIT_REACHED = "shop.payment.limit.reached";
	public static final String LANG_KEY_SHOP_PAYMENT_OPTION_CASH = "shop.payment.option.cash";
	public static final String LANG_KEY_SHOP_PAYMENT_OPTION_CREDIT_CARD = "shop.payment.option.credit.card";
	public static final String LANG_KEY_SHOP_PAYMENT_TIMEOUT_REACHED = "shop.payment.timeout.reached";
	public static final String LANG_KEY_SHOP_PAY_WITH_CREDIT_CARD = "shop.pay.with.credit.card";
	public static final String LANG_KEY_SHOP_PAY_WITH_TAB = "shop.pay.with.tab";
	/**
	 * This holds the same string as LANG_KEY_PLAYBACK, so both constants resolve to a single
	 * language entry. Changing one value would split them into two entries.
	 */
	public static final String LANG_KEY_SHOP_PLAYBACK = "playback";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN = "shop.please.fill.in";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_BLACKLIST = "shop.please.fill.in.blacklist";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_CANCELLED = "shop.please.fill.in.cancelled";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_CCTYPE = "shop.please.fill.in.cctype";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_CCN = "shop.please.fill.in.valid.ccn";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_CVV = "shop.please.fill.in.valid.cvv";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_DATE_EXPIRED = "shop.please.fill.in.valid.date.expired";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_DATE_WILL_EXPIRE = "shop.please.fill.in.valid.date.will.expire";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_EMAIL = "shop.please.fill.in.valid.email";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_MONTH = "shop.please.fill.in.valid.month";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_NAME = "shop.please.fill.in.valid.name";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_PHONE_NUMBER = "shop.please.fill.in.valid.phone.number";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_YEAR = "shop.please.fill.in.valid.year";
	public static final String LANG_KEY_SHOP_PLEASE_FILL_IN_VALID_ZIP = "shop.please.fill.in.valid.zip";
	public static final String LANG_KEY_SHOP_POSTFLIGHT_SHIPPING = "shop.postflight.shipping";
	public static final String LANG_KEY_SHOP_POST_FLIGHT_PRODUCT_ADD_ERROR = "shop.post.flight.product.add.error";
	public static final String LANG_KEY_SHOP_PRICE_TITLE = "shop.price.title";
	public static final String LANG_KEY_SHOP_PRODUCTEDIT_AMOUNT_INVALID = "shop.productedit.amount.invalid";
	public static final String LANG_KEY_SHOP_QUANTITY_TITLE = "shop.quantity.title";
	public static final String LANG_KEY_SHOP_QUIT = "shop.quit";
	public static final String LANG_KEY_SHOP_REMOVE_FROM_CART = "shop.remove.from.cart";
	public static final String LANG_KEY_SHOP_REQUEST_E_RECEIPT = "shop.request.e.receipt";
	public static final String LANG_KEY_SHOP_REVIEW_DATE_TITLE = "shop.review.date.title";
	public static final String LANG_KEY_SHOP_REVIEW_EMAIL_TITLE = "shop.review.email.title";
	public static final String LANG_KEY_SHOP_REVIEW_NOTPROVIDED = "shop.review.notprovided";
	public static final String LANG_KEY_SHOP_REVIEW_PAYMENT_TITLE = "shop.review.payment.title";
	public static final String LANG_KEY_SHOP_REVIEW_ROUTE_TITLE = "shop.review.route.title";
	public static final String LANG_KEY_SHOP_REVIEW_SEATNR_TITLE = "shop.review.seatnr.title";
	public static final String LANG_KEY_SHOP_SEAT_EMAIL_TITLE = "shop.seat.email.title";
	public static final String LANG_KEY_SHOP_SEAT_INFO_TEXT = "shop.seat.info.text";
	public static final String LANG_KEY_SHOP_SEAT_NUMBER_TITLE = "shop.seat.number.title";
	public static final String LANG_KEY_SHOP_SEAT_NUMBER_TITLE_NOSTAR = "shop.seat.number.title.nostar";
	public static final String LANG_KEY_SHOP_SEAT_TITLE = "shop.seat.title";
	public static final String LANG_KEY_SHOP_SHIPPING_ADDRESS_AREA_TITLE = "shop.shipping.address.area.title";
	public static final String LANG_KEY_SHOP_SHIPPING_COST = "shop.shipping.cost";
	public static final String LANG_KEY_SHOP_SHIPPING_DETAILS_BACK = "shop.shipping.details.back";
	public static final String LANG_KEY_SHOP_SHIPPING_DETAILS_CONTINUE = "shop.shipping.details.continue";
	public static final String LANG_KEY_SHOP_SKIP_AND_PAY_IN_CASH = "shop.skip.and.pay.in.cash";
	public static final String LANG_KEY_SHOP_STEP_TEXT = "shop.step.text";
	public static final String LANG_KEY_SHOP_STREET2_TITLE = "shop.street2.title";
	public static final String LANG_KEY_SHOP_STREET_TITLE = "shop.street.title";
	public static final String LANG_KEY_SHOP_TAXES_TEXT = "shop.taxes.text";
	public static final String LANG_KEY_SHOP_TOTAL = "shop.total";
	public static final String LANG_KEY_SHOP_TOTAL_DISCOUNT = "shop.total.discount";
	public static final String LANG_KEY_SHOP_TOTAL_LABLE = "shop.total.lable";
	public static final String LANG_KEY_SHOP_WATCH_MOVIE = "shop.watch.movie";
	public static final String LANG_KEY_SHOP_WE_RECEIVED_YOUR_ORDER = "shop.we.received.your.order";
	public static final String LANG_KEY_SHOP_WITH = "shop.with";
	public static final String LANG_KEY_SHOP_ZIP_TITLE = "shop.zip.title";
	public static final String LANG_KEY_SUBTITLES_LANGUAGE = "subtitles.language";
	public static final String LANG_KEY_SUBTITLES_OFF = "subtitles.off";
	public static final String LANG_KEY_SURVEY_ALERT_EMPTY = "survey.alert.empty";
	public static final String LANG_KEY_SURVEY_ALERT_NOT_FOUND = "survey.alert.not.found";
	public static final String LANG_KEY_SURVEY_ALERT_SELECT_ATLEAST_ONE = "survey.alert.select.atleast.one";
	public static final String LANG_KEY_SURVEY_ALERT_SELECT_MANY = "survey.alert.select.many";
	public static final String LANG_KEY_SURVEY_ALERT_SELECT_ONE = "survey.alert.select.one";
	public static final String LANG_KEY_SURVEY_ALREADY_ANSWERED = "survey.already.answered";
	public static final String LANG_KEY_SURVEY_BUTTON_FINISH = "survey.button.finish";
	public static final String LANG_KEY_SURVEY_BUTTON_NEXT = "survey.button.next";
	public static final String LANG_KEY_SURVEY_BUTTON_SKIP = "survey.button.skip";
	public static final String LANG_KEY_SURVEY_CANCEL_ALERT_TEXT = "survey.cancel.alert.text";
	public static final String LANG_KEY_SURVEY_TEXT_NUMBER = "survey.text.number";
	public static final String LANG_KEY_UNAVAILABLE_BUTTON_CLOSE = "unavailable.button.close";
	public static final String LANG_KEY_UNAVAILABLE_BUTTON_TRYAGAIN = "unavailable.button.tryagain";
	/**
	 * Numbered descriptions spell their index out in words in the value ("one", "two", "three"),
	 * while the constant names use digits.
	 */
	public static final String LANG_KEY_UNAVAILABLE_DESCRIPTION_1 = "unavailable.description.one";
	public static final String LANG_KEY_UNAVAILABLE_DESCRIPTION_2 = "unavailable.description.two";
	public static final String LANG_KEY_UNAVAILABLE_DESCRIPTION_3 = "unavailable.description.three";
	public static final String LANG_KEY_UNAVAILABLE_SUBTITLE = "unavailable.subtitle";
	public static final String LANG_KEY_UNAVAILABLE_TITLE = "unavailable.title";
	public static final String LANG_KEY_VIDEO_DETAILS_AUDIENCE_TITLE = "video.details.audience.title";
	public static final String LANG_KEY_VIDEO_DETAILS_BUTTON_BUY = "video.details.button.buy";
	public static final String LANG_KEY_VIDEO_DETAILS_BUTTON_PLAY = "video.details.button.play";
	public static final String LANG_KEY_VIDEO_DETAILS_BUTTON_TRAILER = "video.details.button.trailer";
	public static final String LANG_KEY_VIDEO_DETAILS_DIRECTORS_TITLE = "video.details.directors.title";
	public static final String LANG_KEY_VIDEO_DETAILS_DURATION_TITLE = "video.details.duration.title";
	public static final String LANG_KEY_VIDEO_DETAILS_GENRES_TITLE = "video.details.genres.title";
	public static final String LANG_KEY_VIDEO_DETAILS_PRICE_TITLE = "video.details.price.title";
	public static final String LANG_KEY_VIDEO_DETAILS_STARRING_TITLE = "video.details.starring.title";
	public static final String LANG_KEY_VIDEO_DETAILS_STORYLINE_TITLE = "video.details.storyline.title";
	public static final String LANG_KEY_VIDEO_FAVORITES = "video.favorites";
	public static final String LANG_KEY_VIDEO_NOT_BOUGHT = "video.not.bought";
	public static final String LANG_KEY_VIDEO_PLAYER_CONTINUE = "video.player.continue";
	public static final String LANG_KEY_VIDEO_PLAYER_EXIT_ALERT_TEXT = "video.player.exit.alert.text";
	public static final String LANG_KEY_VIDEO_PLAYER_PROGRESS_TITLE = "video.player.progress.title";
	public static final String LANG_KEY_VIDEO_PLAYER_SKIP = "video.player.skip";
	public static final String LANG_KEY_VOLUME_RAISE_TOAST_TEXT = "volume.raise.toast.text";
	public static final String LANG_KEY_VOUCHER_ACTIONBAR_TITLE = "voucher.actionbar.title";
	public static final String LANG_KEY_VOUCHER_BUTTON_TRYAGAIN = "voucher.button.tryagain";
	public static final String LANG_KEY_VOUCHER_BUTTON_VALIDATE = "voucher.button.validate";
	public static final String LANG_KEY_VOUCHER_DESCRIPTION = "voucher.description";
	public static final String LANG_KEY_VOUCHER_ERROR = "voucher.error";
	public static final String LANG_KEY_VOUCHER_SUBTITLE = "voucher.subtitle";
	public static final String LANG_KEY_VOUCHER_TITLE = "voucher.title";
	public static final String LANG_KEY_WELCOME_SCREEN_ONLY_TEXT = "welcome.screen.only.text";
	/**
	 * Fields declared in an interface are implicitly public, static and final. Any class that
	 * implements Constans can therefore use these names without qualifying them.
	 */
	public static final String LANG_KEY_YES = "yes";

}
