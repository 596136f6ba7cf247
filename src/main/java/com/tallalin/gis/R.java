package com.tallalin.gis;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099751;
        public static int splash_background = 2131100594;
        public static int widget_primary = 2131100603;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_car_back = 2131230866;
        public static int ic_car_dot = 2131230867;
        public static int ic_car_heading = 2131230868;
        public static int ic_car_list = 2131230869;
        public static int ic_car_location = 2131230870;
        public static int ic_car_mark = 2131230871;
        public static int ic_car_north = 2131230872;
        public static int ic_car_settings = 2131230873;
        public static int ic_car_zoom_in = 2131230874;
        public static int ic_car_zoom_out = 2131230875;
        public static int ic_launcher_background = 2131230881;
        public static int ic_launcher_foreground = 2131230882;
        public static int splash = 2131230967;
        public static int zw_action_primary = 2131230971;
        public static int zw_action_secondary = 2131230972;
        public static int zw_action_secondary_dark = 2131230973;
        public static int zw_background = 2131230974;
        public static int zw_background_dark = 2131230975;
        public static int zw_progress = 2131230976;
        public static int zw_pv_g_capture = 2131230977;
        public static int zw_pv_g_coord = 2131230978;
        public static int zw_pv_g_feature = 2131230979;
        public static int zw_pv_g_layers = 2131230980;
        public static int zw_pv_g_map = 2131230981;
        public static int zw_pv_g_near = 2131230982;
        public static int zw_pv_g_offline = 2131230983;
        public static int zw_pv_g_project = 2131230984;
        public static int zw_pv_g_records = 2131230985;
        public static int zw_pv_g_stats = 2131230986;
        public static int zw_pv_g_tools = 2131230987;
        public static int zw_tile = 2131230988;
        public static int zw_tile_dark = 2131230989;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131951616;
        public static int config = 2131951617;
        public static int file_paths = 2131951618;
        public static int widget_g_capture = 2131951624;
        public static int widget_g_coord = 2131951625;
        public static int widget_g_feature = 2131951626;
        public static int widget_g_layers = 2131951627;
        public static int widget_g_map = 2131951628;
        public static int widget_g_near = 2131951629;
        public static int widget_g_offline = 2131951630;
        public static int widget_g_project = 2131951631;
        public static int widget_g_records = 2131951632;
        public static int widget_g_stats = 2131951633;
        public static int widget_g_tools = 2131951634;

        private xml() {
        }
    }

    public static final class id {
        public static int zw_action = 2131296783;
        public static int zw_actions = 2131296784;
        public static int zw_big = 2131296785;
        public static int zw_big_v = 2131296786;
        public static int zw_body = 2131296787;
        public static int zw_brand = 2131296788;
        public static int zw_caption = 2131296789;
        public static int zw_chart = 2131296790;
        public static int zw_chart_side = 2131296791;
        public static int zw_config = 2131296792;
        public static int zw_empty = 2131296793;
        public static int zw_filler = 2131296794;
        public static int zw_header = 2131296795;
        public static int zw_icon = 2131296796;
        public static int zw_image = 2131296797;
        public static int zw_items = 2131296798;
        public static int zw_left = 2131296799;
        public static int zw_list = 2131296800;
        public static int zw_list_row = 2131296801;
        public static int zw_metric = 2131296802;
        public static int zw_metric_label = 2131296803;
        public static int zw_metric_value = 2131296804;
        public static int zw_metrics = 2131296805;
        public static int zw_metrics_text = 2131296806;
        public static int zw_progress = 2131296807;
        public static int zw_root = 2131296808;
        public static int zw_row = 2131296809;
        public static int zw_row_chevron = 2131296810;
        public static int zw_row_dot = 2131296811;
        public static int zw_row_subtitle = 2131296812;
        public static int zw_row_title = 2131296813;
        public static int zw_row_value = 2131296814;
        public static int zw_subtitle = 2131296815;
        public static int zw_title = 2131296816;
        public static int zw_top = 2131296817;
        public static int zw_value = 2131296818;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492893;
        public static int splash_overlay = 2131492986;
        public static int zw_action = 2131492989;
        public static int zw_action_v = 2131492990;
        public static int zw_list_row = 2131492991;
        public static int zw_metric = 2131492992;
        public static int zw_metric_s = 2131492993;
        public static int zw_row = 2131492994;
        public static int zw_row_s = 2131492995;
        public static int zw_widget = 2131492996;
        public static int zw_widget_list = 2131492997;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int car_address = 2131755050;
        public static int car_capture_confirm = 2131755052;
        public static int car_capture_title = 2131755053;
        public static int car_captured_at = 2131755054;
        public static int car_coordinates = 2131755055;
        public static int car_create = 2131755056;
        public static int car_created = 2131755057;
        public static int car_default_element = 2131755058;
        public static int car_description = 2131755059;
        public static int car_edit_on_phone = 2131755060;
        public static int car_element_none = 2131755061;
        public static int car_empty = 2131755062;
        public static int car_feature_count = 2131755063;
        public static int car_features_hint = 2131755064;
        public static int car_follow = 2131755065;
        public static int car_heading_up = 2131755066;
        public static int car_location_enable = 2131755067;
        public static int car_location_needed = 2131755068;
        public static int car_mark = 2131755069;
        public static int car_navigate_here = 2131755070;
        public static int car_navigation_unavailable = 2131755071;
        public static int car_no_feature_details = 2131755072;
        public static int car_no_features = 2131755073;
        public static int car_north_up = 2131755074;
        public static int car_overlay_catastro = 2131755075;
        public static int car_overlay_comunidades = 2131755076;
        public static int car_overlay_galicia_only = 2131755077;
        public static int car_overlay_municipios = 2131755078;
        public static int car_overlay_parroquias = 2131755079;
        public static int car_overlay_spain_only = 2131755080;
        public static int car_parked_only = 2131755081;
        public static int car_parked_warning = 2131755082;
        public static int car_position_estimated = 2131755083;
        public static int car_position_map = 2131755084;
        public static int car_position_vehicle = 2131755085;
        public static int car_project_missing = 2131755086;
        public static int car_projects = 2131755087;
        public static int car_satellite = 2131755088;
        public static int car_selected = 2131755089;
        public static int car_settings = 2131755090;
        public static int car_settings_data = 2131755091;
        public static int car_settings_data_title = 2131755092;
        public static int car_settings_generated = 2131755093;
        public static int car_settings_refresh = 2131755094;
        public static int car_severity = 2131755095;
        public static int car_show_features = 2131755096;
        public static int car_show_on_map = 2131755097;
        public static int car_status = 2131755098;
        public static int car_theme = 2131755099;
        public static int car_theme_auto = 2131755100;
        public static int car_theme_day = 2131755101;
        public static int car_theme_night = 2131755102;
        public static int custom_url_scheme = 2131755108;
        public static int package_name = 2131755236;
        public static int title_activity_main = 2131755250;
        public static int widget_about = 2131755251;
        public static int widget_base_url = 2131755252;
        public static int widget_configuration_help = 2131755253;
        public static int widget_configure = 2131755254;
        public static int widget_desc_g_capture = 2131755255;
        public static int widget_desc_g_coord = 2131755256;
        public static int widget_desc_g_feature = 2131755257;
        public static int widget_desc_g_layers = 2131755258;
        public static int widget_desc_g_map = 2131755259;
        public static int widget_desc_g_near = 2131755260;
        public static int widget_desc_g_offline = 2131755261;
        public static int widget_desc_g_project = 2131755262;
        public static int widget_desc_g_records = 2131755263;
        public static int widget_desc_g_stats = 2131755264;
        public static int widget_desc_g_tools = 2131755265;
        public static int widget_g_capture = 2131755266;
        public static int widget_g_coord = 2131755267;
        public static int widget_g_feature = 2131755268;
        public static int widget_g_layers = 2131755269;
        public static int widget_g_map = 2131755270;
        public static int widget_g_near = 2131755271;
        public static int widget_g_offline = 2131755272;
        public static int widget_g_project = 2131755273;
        public static int widget_g_records = 2131755274;
        public static int widget_g_stats = 2131755275;
        public static int widget_g_tools = 2131755276;
        public static int widget_no_options = 2131755277;
        public static int widget_no_options_title = 2131755278;
        public static int widget_no_options_yet = 2131755279;
        public static int widget_no_options_yet_title = 2131755280;
        public static int widget_old_data = 2131755281;
        public static int widget_open_app = 2131755282;
        public static int widget_options = 2131755283;
        public static int widget_pending = 2131755284;
        public static int widget_prepare = 2131755285;
        public static int widget_save = 2131755286;
        public static int widget_saved_image = 2131755287;
        public static int zg_supabase_anon_key = 2131755288;
        public static int zg_supabase_url = 2131755289;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820557;
        public static int AppTheme_NoActionBarLaunch = 2131820558;
        public static int ZeltaWidgetConfig = 2131821794;

        private style() {
        }
    }
}
