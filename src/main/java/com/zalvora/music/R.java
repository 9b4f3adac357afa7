package com.zalvora.music;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int no_anim = 0x7f010000;
        public static int slide_in_bottom = 0x7f010001;
        public static int slide_out_bottom = 0x7f010002;

        private anim() {
        }
    }

    public static final class attr {
        public static int cornerRadius = 0x7f020000;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 0x7f030000;
        public static int hot_tag_bg = 0x7f030001;
        public static int icon_color = 0x7f030002;
        public static int playing_highlight = 0x7f030003;
        public static int text_highlight = 0x7f030004;
        public static int text_normal = 0x7f030005;
        public static int white = 0x7f030006;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_hot_tag = 0x7f040000;
        public static int bg_playlist_dialog = 0x7f040001;
        public static int default_cover = 0x7f040002;
        public static int ic_arrow_back = 0x7f040003;
        public static int ic_back = 0x7f040004;
        public static int ic_delete = 0x7f040005;
        public static int ic_download = 0x7f040006;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_list = 0x7f040009;
        public static int ic_lyric_settings = 0x7f04000a;
        public static int ic_menu = 0x7f04000b;
        public static int ic_mode_shuffle = 0x7f04000c;
        public static int ic_mode_single = 0x7f04000d;
        public static int ic_more_horiz = 0x7f04000e;
        public static int ic_next = 0x7f04000f;
        public static int ic_pause = 0x7f040010;
        public static int ic_play = 0x7f040011;
        public static int ic_play_item = 0x7f040012;
        public static int ic_prev = 0x7f040013;
        public static int ic_repeat = 0x7f040014;
        public static int ic_search = 0x7f040015;
        public static int ic_settings = 0x7f040016;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_all_artists = 0x7f050000;
        public static int btn_all_playlists = 0x7f050001;
        public static int btn_back = 0x7f050002;
        public static int btn_batch_cancel = 0x7f050003;
        public static int btn_batch_download = 0x7f050004;
        public static int btn_clear_history = 0x7f050005;
        public static int btn_list = 0x7f050006;
        public static int btn_load_more = 0x7f050007;
        public static int btn_menu = 0x7f050008;
        public static int btn_mini_play_pause = 0x7f050009;
        public static int btn_mode = 0x7f05000a;
        public static int btn_next = 0x7f05000b;
        public static int btn_play_pause = 0x7f05000c;
        public static int btn_prev = 0x7f05000d;
        public static int btn_search = 0x7f05000e;
        public static int btn_settings = 0x7f05000f;
        public static int checkbox = 0x7f050010;
        public static int et_search = 0x7f050011;
        public static int flow_history = 0x7f050012;
        public static int flow_hot = 0x7f050013;
        public static int fluid_bg = 0x7f050014;
        public static int grid_playlist = 0x7f050015;
        public static int grid_view = 0x7f050016;
        public static int iv_artist_avatar = 0x7f050017;
        public static int iv_artist_cover = 0x7f050018;
        public static int iv_bg_cover = 0x7f050019;
        public static int iv_cover = 0x7f05001a;
        public static int iv_item_cover = 0x7f05001b;
        public static int iv_item_download = 0x7f05001c;
        public static int iv_item_play = 0x7f05001d;
        public static int iv_mini_cover = 0x7f05001e;
        public static int iv_playlist_cover = 0x7f05001f;
        public static int layout_about = 0x7f050020;
        public static int layout_api_url = 0x7f050021;
        public static int layout_artists = 0x7f050022;
        public static int layout_controls_container = 0x7f050023;
        public static int layout_history_header = 0x7f050024;
        public static int layout_info = 0x7f050025;
        public static int layout_multimatch = 0x7f050026;
        public static int layout_new_songs = 0x7f050027;
        public static int layout_progress = 0x7f050028;
        public static int layout_songs = 0x7f050029;
        public static int list_result = 0x7f05002a;
        public static int list_songs = 0x7f05002b;
        public static int ll_area_filter = 0x7f05002c;
        public static int ll_categories = 0x7f05002d;
        public static int ll_type_filter = 0x7f05002e;
        public static int lyrics = 0x7f05002f;
        public static int main = 0x7f050030;
        public static int main_list = 0x7f050031;
        public static int mini_lyrics = 0x7f050032;
        public static int mini_lyrics_view = 0x7f050033;
        public static int mini_player = 0x7f050034;
        public static int rl_cover = 0x7f050035;
        public static int scroll_result = 0x7f050036;
        public static int scroll_start = 0x7f050037;
        public static int scroll_view = 0x7f050038;
        public static int seekbar = 0x7f050039;
        public static int switch_bluetooth_lyric = 0x7f05003a;
        public static int switch_download_lyric = 0x7f05003b;
        public static int switch_fluid_bg = 0x7f05003c;
        public static int switch_keep_screen_on = 0x7f05003d;
        public static int switch_meizu_lyric = 0x7f05003e;
        public static int tv_artist = 0x7f05003f;
        public static int tv_artist_desc = 0x7f050040;
        public static int tv_artist_name = 0x7f050041;
        public static int tv_current_time = 0x7f050042;
        public static int tv_current_url = 0x7f050043;
        public static int tv_hot = 0x7f050044;
        public static int tv_item_artist = 0x7f050045;
        public static int tv_item_title = 0x7f050046;
        public static int tv_mini_title = 0x7f050047;
        public static int tv_playlist_name = 0x7f050048;
        public static int tv_status = 0x7f050049;
        public static int tv_title = 0x7f05004a;
        public static int tv_total_time = 0x7f05004b;

        private id() {
        }
    }

    public static final class integer {
        public static int grid_column_count = 0x7f060000;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_artist_detail = 0x7f070000;
        public static int activity_artist_list = 0x7f070001;
        public static int activity_main = 0x7f070002;
        public static int activity_player = 0x7f070003;
        public static int activity_playlist_detail = 0x7f070004;
        public static int activity_playlist_list = 0x7f070005;
        public static int activity_search = 0x7f070006;
        public static int activity_settings = 0x7f070007;
        public static int item_artist = 0x7f070008;
        public static int item_hot_search = 0x7f070009;
        public static int item_playlist = 0x7f07000a;
        public static int item_track = 0x7f07000b;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Music = 0x7f0a0000;
        public static int Theme_Music = 0x7f0a0001;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] SquareRoundedImageView = {0x7f020000};
        public static int SquareRoundedImageView_cornerRadius;

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;

        private xml() {
        }
    }
}
