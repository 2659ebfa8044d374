package com.cytavex.hss;

public final class R {
	private R() {
	}

	public static final class attr {
		private attr() {
		}

		public static final int audioDrawable = 0x7f020002;
		public static final int captionsDrawable = 0x7f020007;
		public static final int closeDrawable = 0x7f02000b;
		public static final int controlsBackground = 0x7f02000c;
		public static final int controlsLayout = 0x7f02000d;
		public static final int fullscreenDrawable = 0x7f020022;
		public static final int nextDrawable = 0x7f02003a;
		public static final int pauseDrawable = 0x7f02003b;
		public static final int playDrawable = 0x7f02003c;
		public static final int previousDrawable = 0x7f02003d;
		public static final int ratioDrawable = 0x7f02003f;
		public static final int seekBackground = 0x7f020041;
		public static final int seekThumbDrawable = 0x7f020042;
		public static final int trackSelectionBackground = 0x7f020049;
		public static final int trackSelectionItemLayout = 0x7f02004a;
		public static final int trackSelectionTextColor = 0x7f02004b;
		public static final int windowedDrawable = 0x7f02004e;
		public static final int hssPlayerViewStyle = 0x7f020027;

	}

	public static final class drawable {
		private drawable() {
		}

		public static final int cursor = 0x7f060009;
		public static final int cursor_active = 0x7f06000a;
		public static final int default_audio = 0x7f06000b;
		public static final int default_captions = 0x7f06000c;
		public static final int default_close = 0x7f06000d;
		public static final int default_fullscreen = 0x7f06000e;
		public static final int default_next = 0x7f06000f;
		public static final int default_pause = 0x7f060010;
		public static final int default_play = 0x7f060011;
		public static final int default_previous = 0x7f060012;
		public static final int default_ratio = 0x7f060013;
		public static final int default_seek_background = 0x7f060014;
		public static final int default_seek_thumb = 0x7f060015;
		public static final int default_windowed = 0x7f060016;
		public static final int icon_close = 0x7f06001a;
		public static final int icon_close_active = 0x7f06001b;
		public static final int icon_fullscreen = 0x7f06001c;
		public static final int icon_fullscreen_active = 0x7f06001d;
		public static final int icon_language = 0x7f06001e;
		public static final int icon_language_active = 0x7f06001f;
		public static final int icon_language_disabled = 0x7f060020;
		public static final int icon_next = 0x7f060021;
		public static final int icon_next_active = 0x7f060022;
		public static final int icon_next_disabled = 0x7f060023;
		public static final int icon_pause = 0x7f060024;
		public static final int icon_pause_active = 0x7f060025;
		public static final int icon_play = 0x7f060026;
		public static final int icon_play_active = 0x7f060027;
		public static final int icon_playlist = 0x7f060028;
		public static final int icon_playlist_active = 0x7f060029;
		public static final int icon_playlist_disabled = 0x7f06002a;
		public static final int icon_previous = 0x7f06002b;
		public static final int icon_previous_active = 0x7f06002c;
		public static final int icon_previous_disabled = 0x7f06002d;
		public static final int icon_ratio = 0x7f06002e;
		public static final int icon_ratio_active = 0x7f06002f;
		public static final int icon_ratio_disabled = 0x7f060030;
		public static final int icon_subtitles = 0x7f060031;
		public static final int icon_subtitles_active = 0x7f060032;
		public static final int icon_subtitles_disabled = 0x7f060033;
		public static final int icon_windowed = 0x7f060034;
		public static final int icon_windowed_active = 0x7f060035;
		public static final int progress_bg = 0x7f06004a;
		public static final int progress_primary = 0x7f06004b;
		public static final int progress_secondary = 0x7f06004c;
	}

	public static final class color {
		private color() {
		}

		public static final int default_track_selection_color = 0x7f040029;
	}

	public static final class style {
		private style() {
		}

		public static final int hssPlayerViewStyleDefault = 0x7f0d0036;
		public static final int Theme_HSS = 0x7f0d0016;
	}

	public static final class id {
		private id() {
		}
		public static final int bufferingIndicator = 0x7f070047;
		public static final int surfaceView = 0x7f070206;
		public static final int subtitlesContainer = 0x7f070204;
		public static final int controlsContainer= 0x7f07007e;
		public static final int playPauseButton = 0x7f070131;
		public static final int previousButton = 0x7f070160;
		public static final int nextButton = 0x7f07011d;
		public static final int positionView = 0x7f07015d;
		public static final int durationView = 0x7f070095;
		public static final int positionSlider = 0x7f07015c;
		public static final int ratioButton = 0x7f070179;
		public static final int closeButton = 0x7f070073;
		public static final int fullscreenButton = 0x7f0700b6;
		public static final int captionsButton = 0x7f070052;
		public static final int audioButton = 0x7f070021;
		public static final int statusView = 0x7f0701f7;
	}

	public static final class layout {
		private layout() {
		}

		public static final int player_layout_default = 0x7f09008b;
		public static final int default_track_item = 0x7f090023;
	}

	public static final class string {
		private string() {
		}

		public static final int hss_sdk_name = 0x7f0c006d;

		public static final int player_error_drm = 0x7f0c00ce;
		public static final int player_error_generic = 0x7f0c00cf;
		public static final int player_error_rooted = 0x7f0c00d0;
		public static final int player_error_tv_output = 0x7f0c00d1;
		public static final int player_error_update_components = 0x7f0c00d2;
		public static final int player_track_unselected = 0x7f0c00d3;
	}

	public static final class raw {
		private raw() {
		}

		public static final int truststore = 0x7f0b0008;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int[] HSSPlayerView = {
				attr.audioDrawable, attr.captionsDrawable, attr.closeDrawable,
				attr.controlsBackground, attr.controlsLayout,
				attr.fullscreenDrawable, attr.nextDrawable,
				attr.pauseDrawable, attr.playDrawable,
				attr.previousDrawable, attr.ratioDrawable, attr.seekBackground,
				attr.seekThumbDrawable, attr.trackSelectionBackground,
				attr.trackSelectionItemLayout, attr.trackSelectionTextColor,
				attr.windowedDrawable };

		public static final int HSSPlayerView_audioDrawable = 0;
		public static final int HSSPlayerView_captionsDrawable = 1;
		public static final int HSSPlayerView_closeDrawable = 2;
		public static final int HSSPlayerView_controlsBackground = 3;
		public static final int HSSPlayerView_controlsLayout = 4;
		public static final int HSSPlayerView_fullscreenDrawable = 5;
		public static final int HSSPlayerView_nextDrawable = 6;
		public static final int HSSPlayerView_pauseDrawable = 7;
		public static final int HSSPlayerView_playDrawable = 8;
		public static final int HSSPlayerView_previousDrawable = 9;
		public static final int HSSPlayerView_ratioDrawable = 10;
		public static final int HSSPlayerView_seekBackground = 11;
		public static final int HSSPlayerView_seekThumbDrawable = 12;
		public static final int HSSPlayerView_trackSelectionBackground = 13;
		public static final int HSSPlayerView_trackSelectionItemLayout = 14;
		public static final int HSSPlayerView_trackSelectionTextColor = 15;
		public static final int HSSPlayerView_windowedDrawable = 16;
	}
}
