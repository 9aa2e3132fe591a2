package com.calraria.babyshuzi;

public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int pp_border_color_base = 2130968576;
		public static final int pp_brand_primary = 2130968577;
		public static final int pp_button_color_base = 2130968578;
		public static final int pp_button_color_disabled = 2130968579;
		public static final int pp_button_color_pressed = 2130968580;
		public static final int pp_color_text_base_inverse = 2130968581;
		public static final int pp_color_text_paragraph = 2130968582;
		public static final int pp_color_text_subtitle = 2130968583;
		public static final int pp_dialog_mask = 2130968584;
		public static final int pp_fill_base = 2130968585;
		public static final int pp_fill_base_pressed = 2130968586;
		public static final int pp_fill_body = 2130968587;
		public static final int pp_font_color_title_xl = 2130968588;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 2131034121;
		public static final int activity_vertical_margin = 2131034122;
		public static final int pp_button_min_width = 2131034112;
		public static final int pp_font_lint_height_xl = 2131034113;
		public static final int pp_font_size_l = 2131034114;
		public static final int pp_font_size_m = 2131034115;
		public static final int pp_font_size_s = 2131034116;
		public static final int pp_font_size_xl = 2131034117;
		public static final int pp_radius_m = 2131034118;
		public static final int pp_space1 = 2131034119;
		public static final int pp_space_content = 2131034120;
	}

	public static final class drawable {
		public static final int background = 2130837505;
		public static final int bga1 = 2130837514;
		public static final int bga2 = 2130837515;
		public static final int card_background = 2130837516;
		public static final int ic_launcher = 2130837504;
		public static final int icon = 2130837517;
		public static final int install_button = 2130837518;
		public static final int install_button_disable = 2130837519;
		public static final int install_button_enable = 2130837520;
		public static final int interstitial_close_banner = 2130837521;
		public static final int interstitial_close_non_banner = 2130837522;
		public static final int pp = 2130837523;
		public static final int pp_icon_checkbox_checked = 2130837506;
		public static final int pp_icon_checkbox_unchecked = 2130837507;
		public static final int pp_icon_default = 2130837508;
		public static final int pp_icon_error_network = 2130837509;
		public static final int pp_icon_error_noresource = 2130837510;
		public static final int pp_icon_error_server = 2130837511;
		public static final int pp_icon_header_back = 2130837512;
		public static final int pp_icon_loading = 2130837513;
	}

	public static final class id {
		public static final int ad_description = 2131165208;
		public static final int ad_editor_comment = 2131165206;
		public static final int ad_editor_comment_container = 2131165205;
		public static final int ad_icon = 2131165201;
		public static final int ad_install = 2131165209;
		public static final int ad_sub_title = 2131165203;
		public static final int ad_title = 2131165202;
		public static final int banner_container = 2131165198;
		public static final int crash = 2131165197;
		public static final int download = 2131165185;
		public static final int hb = 2131165207;
		public static final int imageView1 = 2131165199;
		public static final int img_close = 2131165204;
		public static final int lin_all = 2131165200;
		public static final int page_home = 2131165184;
		public static final int test9Y4 = 2131165192;
		public static final int test9Y5 = 2131165193;
		public static final int test9Y6 = 2131165194;
		public static final int test9Y7 = 2131165195;
		public static final int test9Y8 = 2131165196;
		public static final int testYK4 = 2131165187;
		public static final int testYK5 = 2131165188;
		public static final int testYK6 = 2131165189;
		public static final int testYK7 = 2131165190;
		public static final int testYK8 = 2131165191;
		public static final int update = 2131165186;
	}

	public static final class layout {
		public static final int activity_main = 2130903040;
		public static final int app_detail = 2130903041;
		public static final int app_detail_hsep = 2130903042;
		public static final int app_detail_land = 2130903043;
		public static final int banner = 2130903044;
	}

	public static final class string {
		public static final int app_name = 2131099648;
		public static final int d_desc = 2131099652;
		public static final int d_title = 2131099650;
		public static final int d_title_sub = 2131099651;
		public static final int install = 2131099649;
	}

	public static final class style {
		public static final int InstallButton = 2131230720;
	}
}
