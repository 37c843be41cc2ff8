package com.evlaro.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int evlaro_accent = 2131099723;

        public static int evlaro_accent_focus = 2131099724;

        public static int evlaro_bg = 2131099725;

        public static int evlaro_border = 2131099726;

        public static int evlaro_focus_stroke = 2131099727;

        public static int evlaro_scrubber_buffered = 2131099728;

        public static int evlaro_scrubber_played = 2131099729;

        public static int evlaro_scrubber_unplayed = 2131099730;

        public static int evlaro_surface = 2131099731;

        public static int evlaro_surface_elevated = 2131099732;

        public static int evlaro_text_primary = 2131099733;

        public static int evlaro_text_secondary = 2131099734;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_mode_button = 2131230799;

        public static int bg_player_scrim_bottom = 2131230800;

        public static int bg_player_scrim_top = 2131230801;

        public static int bg_tv_focusable = 2131230802;

        public static int ic_arrow_back = 2131230892;

        public static int ic_audio_track = 2131230893;

        public static int ic_forward = 2131230900;

        public static int ic_fullscreen = 2131230901;

        public static int ic_fullscreen_exit = 2131230902;

        public static int ic_launcher_background = 2131230903;

        public static int ic_launcher_foreground = 2131230904;

        public static int ic_pause = 2131230905;

        public static int ic_play = 2131230906;

        public static int ic_rewind = 2131230907;

        public static int ic_subtitles = 2131230908;

        public static int ic_volume_off = 2131230909;

        public static int ic_volume_up = 2131230910;

        public static int tv_banner = 2131230927;
    }

    public static final class id {
        private id() {}

        public static int audioStatusText = 2131361872;

        public static int bottomBar = 2131361886;

        public static int btnAudioOriginal = 2131361891;

        public static int btnAudioStereo20 = 2131361892;

        public static int btnAudioTracks = 2131361893;

        public static int btnBackToEvlaro = 2131361894;

        public static int btnCloseDialog = 2131361895;

        public static int btnErrorBack = 2131361896;

        public static int btnErrorRetry = 2131361897;

        public static int btnErrorStereoFallback = 2131361898;

        public static int btnErrorWebFallback = 2131361899;

        public static int btnForward = 2131361900;

        public static int btnFullscreen = 2131361901;

        public static int btnPlayPause = 2131361902;

        public static int btnRetryWeb = 2131361903;

        public static int btnRewind = 2131361904;

        public static int btnSubtitles = 2131361905;

        public static int btnVolumeMute = 2131361906;

        public static int bufferingIndicator = 2131361907;

        public static int centerControls = 2131361914;

        public static int controlsOverlay = 2131361929;

        public static int dialogTitle = 2131361940;

        public static int durationText = 2131361956;

        public static int emptyTracksText = 2131361963;

        public static int errorDetailText = 2131361966;

        public static int errorMessage = 2131361967;

        public static int errorOverlay = 2131361968;

        public static int errorPanel = 2131361969;

        public static int loadingBar = 2131362065;

        public static int nativeVideo = 2131362074;

        public static int playerSubtitle = 2131362097;

        public static int playerTitle = 2131362098;

        public static int playerView = 2131362099;

        public static int positionText = 2131362102;

        public static int timeBar = 2131362183;

        public static int topBar = 2131362189;

        public static int trackListContainer = 2131362191;

        public static int trackPrimaryText = 2131362192;

        public static int trackSecondaryText = 2131362193;

        public static int trackSelectedTag = 2131362194;

        public static int volumeSeekBar = 2131362212;

        public static int webView = 2131362213;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;

        public static int activity_player = 2131558429;

        public static int dialog_track_selection = 2131558431;

        public static int item_track_option = 2131558444;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;

        public static int audio_language = 2131755037;

        public static int audio_original = 2131755038;

        public static int audio_stereo_20 = 2131755039;

        public static int back_to_evlaro = 2131755040;

        public static int fallback_web = 2131755100;

        public static int no_subtitles_available = 2131755101;

        public static int retry = 2131755102;

        public static int subtitles = 2131755105;
    }

    public static final class style {
        private style() {}

        public static int Theme_Evlaro = 2131820847;

        public static int Theme_Evlaro_Player = 2131820848;
    }
}
